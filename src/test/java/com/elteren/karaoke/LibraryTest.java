/*
 * Drives MainActivity against songs written into the temporary music tree and checks the rows and
 * status text it shows. It covers picking a folder, which saves the folder and scans it, and the
 * scan's rules for naming, pairing and skipping files. It also covers searching by characters,
 * pinyin and initials, and the artist tab, which starts a player queue for one artist.
 */
package com.elteren.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elteren.karaoke.data.PlayerSession;
import com.elteren.karaoke.data.Prefs;
import com.elteren.karaoke.data.Song;
import com.elteren.karaoke.ui.MainActivity;
import com.elteren.karaoke.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Choose the folder, scan it, search it and browse it by artist, from MainActivity. */
public class LibraryTest extends AppTest {

    @Test
    public void chooseFolderSavesItAndScans() throws Exception {
        mp3("周杰伦-晴天.mp3", 0);
        write("Music/周杰伦-晴天.lrc", "[00:01.00]故事的小黄花");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btn_choose_folder).performClick();
        // peek leaves the intent in the queue, so pickFolder can still take it and answer it.
        Intent picker = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        pickFolder(a, tree("Music"));
        assertEquals(tree("Music").toString(), Prefs.getTreeUri(app));
        awaitScan();
        assertEquals("周杰伦 - 晴天", text(row(a, 0), R.id.song_title));
        assertEquals("共 1 首 · 歌词 1 首", text(a, R.id.status_text));
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void scanRules() throws Exception {
        mp3("周杰伦-晴天.mp3", 215600);
        // Only the first dash splits artist from title, so the title keeps "-Live". The lyric file
        // still pairs, even though the letter case of its name and extension differs.
        mp3("Beyond-海阔天空-Live.mp3", 0);
        write("Music/beyond-海阔天空-live.LRC", "[00:01.00]今天我");
        // A file with an empty artist part gets the unknown-artist label.
        mp3("-无名.mp3", 0);
        // Songs in subfolders are found, but a lyric file pairs only when it is in the song's own
        // folder, so this song shows no lyrics.
        mp3("sub/陈奕迅-十年.mp3", 0);
        write("Music/陈奕迅-十年.lrc", "[00:01.00]如果那两个字");
        // Dot-named folders and files are skipped, and so is the non-mp3 file, which leaves four
        // songs.
        mp3(".hidden/A-B.mp3", 0);
        mp3(".A-C.mp3", 0);
        write("Music/notes.txt", "x");
        MainActivity a = openLibrary();
        // Rows sort by the pinyin of "artist - title": beyond, chenyixun, weizhigeshou,
        // zhoujielun.
        assertEquals(List.of("Beyond - 海阔天空-Live", "陈奕迅 - 十年", "未知歌手 - 无名", "周杰伦 - 晴天"),
                titles(a));
        assertEquals("有歌词", text(row(a, 0), R.id.song_subtitle));
        assertEquals("暂无歌词", text(row(a, 1), R.id.song_subtitle));
        // 215600 ms shows as 3:35, with the seconds truncated. Songs with no known duration show
        // only their lyric state.
        assertEquals("3:35  ·  暂无歌词", text(row(a, 3), R.id.song_subtitle));
        assertEquals("共 4 首 · 歌词 1 首", text(a, R.id.status_text));

        mp3("阿杜-天天.mp3", 0);
        a.findViewById(R.id.btn_refresh).performClick();
        awaitScan();
        // Refresh rescans the folder, and the new artist's pinyin sorts it first.
        assertEquals("阿杜 - 天天", titles(a).get(0));
    }

    @Test
    public void emptyFolderShowsRetry() {
        MainActivity a = openLibrary();
        assertEquals(a.getString(R.string.empty_songs_title), text(a, R.id.empty_title));
        assertEquals(a.getString(R.string.retry_scan), text(a, R.id.btn_choose_folder));
    }

    @Test
    public void searchByTextPinyinAndInitials() throws Exception {
        mp3("周杰伦-晴天.mp3", 0);
        mp3("周杰伦-稻香.mp3", 0);
        mp3("陈奕迅-十年.mp3", 0);
        MainActivity a = openLibrary();
        EditText search = a.findViewById(R.id.search_input);
        search.setText("zjl");
        // The initials "zjl" match both of one artist's songs, listed dao before qing.
        assertEquals(List.of("周杰伦 - 稻香", "周杰伦 - 晴天"), titles(a));
        assertEquals("找到 2 首", text(a, R.id.status_text));
        // Spaces in the query are ignored, so "shi nian" matches the title's full pinyin.
        search.setText("shi nian");
        assertEquals(List.of("陈奕迅 - 十年"), titles(a));
        search.setText("晴天");
        assertEquals("找到 1 首", text(a, R.id.status_text));
        search.setText("xyz");
        assertEquals(0, rowCount(a));
        assertEquals(a.getString(R.string.search_empty_title), text(a, R.id.empty_title));
        // When a search finds nothing, the choose-folder button is hidden, unlike the empty-folder
        // case where it offers a rescan.
        assertEquals(View.GONE, a.findViewById(R.id.btn_choose_folder).getVisibility());
    }

    @Test
    public void browseByArtistPlaysThatArtistsQueue() throws Exception {
        mp3("周杰伦-晴天.mp3", 0);
        mp3("周杰伦-稻香.mp3", 0);
        mp3("Beyond-光辉岁月.mp3", 0);
        MainActivity a = openLibrary();
        a.findViewById(R.id.tab_artist).performClick();
        assertEquals(2, rowCount(a));
        View second = row(a, 1);
        // Artist rows sort by pinyin and show its first letter: B for position 0 and Z for
        // position 1.
        assertEquals("Z", text(second, R.id.artist_letter));
        assertEquals("周杰伦", text(second, R.id.artist_name));
        assertEquals("2 首歌曲", text(second, R.id.artist_count));
        assertEquals("B", text(row(a, 0), R.id.artist_letter));
        assertEquals("2 位歌手 · 共 3 首", text(a, R.id.status_text));

        second.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // The dialog lists the artist's songs in the same order as the song list, so item 1 is
        // qing. The player's queue holds only this artist's songs, with that song current.
        dialog.getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, PlayerSession.getQueue().size());
        assertEquals("晴天", PlayerSession.getQueue().get(PlayerSession.getIndex()).title);
    }

    private static List<String> titles(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rowCount(a); i++) out.add(text(row(a, i), R.id.song_title));
        return out;
    }
}
