/*
 * Base class for the app's Robolectric tests. Before each test it clears the LibraryRepository
 * singleton and points the documents provider at a new temporary "storage" folder that holds an
 * empty Music folder. It also starts a lyric server over its own temporary folder and puts the
 * server's address in a system property. The helpers build tree and document Uris the way the app
 * does and write songs and lyrics. They open MainActivity, wait for scans by running the main
 * looper, and lay out the song list to read its rows.
 */
package com.elteren.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elteren.karaoke.data.LibraryRepository;
import com.elteren.karaoke.data.Prefs;
import com.elteren.karaoke.stubs.FileDocumentsProvider;
import com.elteren.karaoke.stubs.LyricServer;
import com.elteren.karaoke.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The host the jobs run on: the storage stand-in over a temporary folder (the music tree is
 * "primary:Music"), the lyric servers' stand-in, and a fresh LibraryRepository per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected final Context app = RuntimeEnvironment.getApplication();
    protected File storage;
    protected File lyricFolder;
    protected LyricServer lyricServer;

    @Before
    public void setUpHost() throws Exception {
        // Clearing this static field makes LibraryRepository.get build a new repository, so no
        // song list or scan state carries over from an earlier test.
        Field instance = LibraryRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        storage = tmp.newFolder("storage");
        new File(storage, "Music").mkdir();
        FileDocumentsProvider.baseDir = storage;
        // Registers the provider under its authority, with MANAGE_DOCUMENTS as its read and write
        // permission and Uri grants allowed, so the Uris from tree() and doc() resolve to it.
        ProviderInfo info = new ProviderInfo();
        info.authority = FileDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FileDocumentsProvider.class).create(info);

        lyricFolder = tmp.newFolder("server");
        lyricServer = new LyricServer(lyricFolder, 0);
        // The app's lyric requests go to this address for the rest of the test, and
        // stopLyricServer ends the server afterwards.
        System.setProperty("karaoke.lyricServer", lyricServer.address());
    }

    @After
    public void stopLyricServer() {
        lyricServer.stop();
    }

    protected static Uri tree(String folder) {
        // Document ids are "primary:" plus a path below the storage folder, so tree("Music") names
        // the "primary:Music" tree.
        return DocumentsContract.buildTreeDocumentUri(FileDocumentsProvider.AUTHORITY, "primary:" + folder);
    }

    /** The Uri the app builds for a file of the music tree. */
    protected static Uri doc(String rel) {
        return DocumentsContract.buildDocumentUriUsingTree(tree("Music"), "primary:Music/" + rel);
    }

    protected File write(String rel, byte[] data) throws Exception {
        return put(new File(storage, rel), data);
    }

    protected File write(String rel, String text) throws Exception {
        return write(rel, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An entry of the lyric servers' stand-in, e.g. "lrclib/Artist-Title.lrc". */
    protected void serverLyric(String rel, String text) throws Exception {
        put(new File(lyricFolder, rel), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates any missing parent folders first, so callers may name files in new subfolders such
     * as "sub/A-B.mp3".
     */
    private static File put(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A file's text, or "" when it is missing. */
    protected static String read(File f) {
        // Any read failure gives "", so a wait such as await(() -> read(f).equals(x)) keeps
        // polling until the file appears with that text.
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** An mp3 of the music tree whose duration the audio shadows know (0: unknown, unplayable). */
    protected void mp3(String rel, long durationMs) throws Exception {
        // The file holds only a three-byte header, so the song's duration is known only through
        // the shadows registered below.
        write("Music/" + rel, "ID3");
        if (durationMs <= 0) return;
        // The shadows look up their data by this DataSource, so the Uri must be the same one the
        // app builds for the file. A song registered at 215600 ms then lists as 3:35.
        DataSource source = DataSource.toDataSource(app, doc(rel));
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // A preparation delay of 0 lets playback start as soon as the player is prepared. A test
        // that needs a delay registers its own MediaInfo.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }

    /** MainActivity opened with the music tree saved, after its first scan. */
    protected MainActivity openLibrary() {
        // With the tree saved first, MainActivity scans it on creation instead of showing the
        // choose-folder screen.
        Prefs.setTreeUri(app, tree("Music").toString());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitScan();
        return a;
    }

    protected void awaitScan() {
        LibraryRepository repo = LibraryRepository.get(app);
        // Waits for a finished scan, not just an idle one. isScanning is also false before the
        // first scan, so hasScanned must hold as well.
        await(() -> repo.hasScanned() && !repo.isScanning());
        // The scan thread posts the new list just after clearing its flag.
        try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work from the app's threads posts there). */
    protected static void await(BooleanSupplier cond) {
        // Gives up with an AssertionError after 10 seconds. Each round runs pending main-looper
        // work, checks the condition, then sleeps 10 ms so the app's other threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The folder picker answered with a tree (null: cancelled). */
    protected static void pickFolder(Activity a, Uri treeUri) {
        // Takes the picker intent off the queue of started activities, so each picker can be
        // answered only once. The chosen Uri is passed as the result intent's data.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, treeUri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(treeUri));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The row views of the list, laid out. */
    protected static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.song_list);
        // A RecyclerView creates no view holders without a measure and layout pass. Only rows that
        // fit in this 1080 by 4000 pixel area get one; any other position gives null, and reading
        // itemView then throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int rowCount(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.song_list)).getAdapter().getItemCount();
    }
}
