/*
 * Scans four 200-second songs and lets the app fetch their lyrics from the lyric server's entries.
 * It checks which entry each song's saved .lrc file holds, and that a song with no entry gets no
 * file. A second test checks that lyrics fetched while the song's folder was gone still count
 * after a rescan.
 */
package com.elteren.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elteren.karaoke.ui.MainActivity;

import org.junit.Test;

import java.io.File;

/** Missing lyrics are fetched after a scan, source by source, and saved beside the song. */
public class LyricsFetchTest extends AppTest {

    @Test
    public void sourcesInOrderAndSavedBesideTheSong() throws Exception {
        mp3("Ann-None.mp3", 200000);
        mp3("Bob-Get.mp3", 200000);
        mp3("Cat-Search.mp3", 200000);
        mp3("Dan-Cx.mp3", 200000);
        serverLyric("lrclib/bob1.lrc", "[ar:Bob][ti:Get][length:3:19]\n[00:01.00]get");
        serverLyric("lrclib/bob2.lrc", "[ar:Bob][ti:Get][length:3:20]\n[00:01.00]search");
        serverLyric("lrccx/Bob-Get.lrc", "[00:01.00]cx");
        serverLyric("lrclib/cat1.lrc", "[ar:Cat][ti:Search][length:3:10]\n[00:01.00]far");
        serverLyric("lrclib/cat2.lrc", "[ar:Cat][ti:Search][length:3:25]\n[00:01.00]closest");
        serverLyric("lrccx/Cat-Search.lrc", "[00:01.00]cx");
        serverLyric("lrccx/Dan-Cx.lrc", "[00:01.00]raw");
        MainActivity a = openLibrary();
        // Lyrics are fetched after the scan, so the lyric count climbs to 3 as the files are
        // saved.
        await(() -> text(a, R.id.status_text).equals("共 4 首 · 歌词 3 首"));
        assertEquals("[00:01.00]raw", read(new File(storage, "Music/Dan-Cx.lrc")));
        // For Bob, the 3:19 entry is kept rather than the 3:20 entry or the second source's entry.
        // For Cat, the 3:25 entry, 5 s from the song's 3:20, beats the 3:10 entry, which is 10 s
        // away.
        assertEquals("[ar:Bob][ti:Get][length:3:19]\n[00:01.00]get",
                read(new File(storage, "Music/Bob-Get.lrc")));
        assertEquals("[ar:Cat][ti:Search][length:3:25]\n[00:01.00]closest",
                read(new File(storage, "Music/Cat-Search.lrc")));
        File ann = new File(storage, "Music/Ann-None.lrc");
        assertFalse(ann.exists());
        assertEquals("3:20  ·  有歌词", text(row(a, 3), R.id.song_subtitle));

        // With lrcCxJson set, the file saved for Ann must still hold only the entry's bare text.
        lyricServer.lrcCxJson = true;
        serverLyric("lrccx/Ann-None.lrc", "[00:01.00]json");
        a.findViewById(R.id.btn_refresh).performClick();
        await(() -> read(ann).equals("[00:01.00]json"));
        // Saved under the names the scan pairs, so the rescan fetched nothing again.
        assertEquals(8, new File(storage, "Music").list().length);
    }

    @Test
    public void copyKeptByTheAppCountsOnRescan() throws Exception {
        mp3("sub/Eve-Kept.mp3", 200000);
        serverLyric("lrclib/Eve-Kept.lrc", "[00:01.00]kept");
        File sub = new File(storage, "Music/sub");
        File away = new File(storage, "Music/away");
        MainActivity a;
        synchronized (lyricServer) {
            // openLibrary returns after the scan, and the folder is moved while this test still
            // holds the server's monitor.
            a = openLibrary();
            // The song's folder is gone when the lyrics arrive: they are kept in the app's files.
            assertTrue(sub.renameTo(away));
        }
        await(() -> text(a, R.id.status_text).equals("共 1 首 · 歌词 1 首"));
        assertTrue(away.renameTo(sub));
        // Once the server entry is deleted, the lyric counted after the next rescan can only come
        // from the app's kept copy.
        new File(lyricFolder, "lrclib/Eve-Kept.lrc").delete();
        a.findViewById(R.id.btn_refresh).performClick();
        awaitScan();
        assertEquals("共 1 首 · 歌词 1 首", text(a, R.id.status_text));
    }
}
