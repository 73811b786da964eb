/*
 * Opens PlayerActivity from a tapped row and advances the main-looper clock to check what it
 * shows. The tests cover the play and pause icon, elapsed time and seek bar, and queue wrap-around
 * with advance on completion. They also cover playback errors, lyric timing with offsets and
 * seeking, lyrics that arrive after playback starts, and the background pictures. Every
 * MediaPlayer the app creates is recorded, so a test can inspect or fail the current one.
 */
package com.elteren.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elteren.karaoke.ui.MainActivity;
import com.elteren.karaoke.ui.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** A tapped row plays in PlayerActivity, with its lyrics and its folder's pictures. */
public class PlayerTest extends AppTest {

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void capturePlayers() {
        // Registered before each test, so the last entry in players is the player for the song now
        // showing.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    @Test
    public void playPausePrevNextAndCompletion() throws Exception {
        mp3("A-1.mp3", 60000);
        mp3("A-2.mp3", 60000);
        mp3("A-3.mp3", 3000);
        PlayerActivity p = play(openLibrary(), 0);
        assertEquals("A - 1", text(p, R.id.song_title));
        assertEquals(R.drawable.ic_pause, icon(p));
        assertEquals("01:00", text(p, R.id.time_total));
        // After 10.5 s of a 60 s song the screen shows 00:10 and a seek position near 175, so the
        // bar counts thousandths of the song.
        idle(10.5);
        assertEquals("00:10", text(p, R.id.time_current));
        assertEquals(175, ((SeekBar) p.findViewById(R.id.seek_bar)).getProgress(), 5);

        p.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_play, icon(p));
        // While paused, the clock moves on but the time shown stays at 00:10.
        idle(5);
        assertEquals("00:10", text(p, R.id.time_current));
        p.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_pause, icon(p));

        // Previous from the first song wraps to the last. That 3 s song completes within the next
        // 4 s and playback moves on, wrapping to the first song.
        p.findViewById(R.id.btn_prev).performClick();
        assertEquals("A - 3", text(p, R.id.song_title));
        idle(4);
        assertEquals("A - 1", text(p, R.id.song_title));
        p.findViewById(R.id.btn_next).performClick();
        assertEquals("A - 2", text(p, R.id.song_title));
        p.findViewById(R.id.btn_next).performClick();
        p.findViewById(R.id.btn_next).performClick();
        assertEquals("A - 1", text(p, R.id.song_title));
    }

    @Test
    public void leavingWhilePreparingKeepsItPaused() throws Exception {
        mp3("E-1.mp3", 60000);
        // Replaces the info that mp3() registered with one that has a 500 ms preparation delay, so
        // the activity can pause before the player is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, doc("E-1.mp3")),
                new ShadowMediaPlayer.MediaInfo(60000, 500));
        MainActivity a = openLibrary();
        row(a, 0).performClick();
        ActivityController<PlayerActivity> c =
                Robolectric.buildActivity(PlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        c.pause();
        // The 500 ms delay has passed by now, yet the player must stay paused because the activity
        // has left the screen.
        idle(1);
        MediaPlayer mp = players.get(players.size() - 1);
        assertFalse(mp.isPlaying());
        assertEquals(R.drawable.ic_play, icon(c.get()));
        c.resume();
        c.get().findViewById(R.id.btn_play).performClick();
        assertTrue(mp.isPlaying());
    }

    @Test
    public void unplayableFileShowsToastAndPlayIcon() throws Exception {
        mp3("B-坏.mp3", 60000);
        PlayerActivity p = play(openLibrary(), 0);
        // Error code 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN. The app shows a toast naming the song
        // and goes back to the play icon.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(1, 0);
        assertEquals("无法播放：B - 坏", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_play, icon(p));
    }

    @Test
    public void lyricsFollowPlaybackAndSeekAndArriveLate() throws Exception {
        mp3("C-甲.mp3", 60000);
        write("Music/C-甲.lrc", "[00:01.00]第一句\n[00:05.00]第二句".getBytes(Charset.forName("GBK")));
        mp3("C-乙.mp3", 60000);
        // The 1000 ms offset is added to every time, so 副歌 starts at 3000 ms and 9000 ms and 间奏
        // starts at 5000 ms.
        write("Music/C-乙.lrc", "[offset:1000]\n[00:02.00][00:08.00]副歌\n[00:04.00]间奏");
        mp3("C-丙.mp3", 60000);
        PlayerActivity p;
        // The whole body runs while this test holds the server's monitor. The late lyric entry is
        // written inside the block and only awaited after it ends.
        synchronized (lyricServer) {
            MainActivity a = openLibrary();
            // Row 1 is jia, whose GBK-encoded file shows ♪ until its first line at 1000 ms.
            p = play(a, 1);
            await(() -> text(p, R.id.lyric_text).equals("♪"));
            idle(1.5);
            assertEquals("第一句", text(p, R.id.lyric_text));

            p.findViewById(R.id.btn_next).performClick();
            await(() -> text(p, R.id.lyric_text).equals("♪"));
            idle(3.5);
            assertEquals("副歌", text(p, R.id.lyric_text));
            idle(2);
            assertEquals("间奏", text(p, R.id.lyric_text));
            SeekBar seek = p.findViewById(R.id.seek_bar);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seek);
            // Progress 150 of 1000 is 9000 ms of the 60 s song and shows during the drag. The line
            // due at 9000 ms is 副歌.
            seek.setProgress(150);
            drag.onProgressChanged(seek, 150, true);
            assertEquals("00:09", text(p, R.id.time_current));
            assertEquals("副歌", text(p, R.id.lyric_text));
            drag.onStopTrackingTouch(seek);
            idle(0.3);
            // After the drag is released, playback goes on from about 9000 ms and is near 9300 ms
            // 0.3 s later.
            assertEquals(9300, players.get(players.size() - 1).getCurrentPosition(), 100);
            assertEquals("副歌", text(p, R.id.lyric_text));

            p.findViewById(R.id.btn_next).performClick();
            idle(1);
            // bing has no lyric file and no server entry yet, so the screen shows the no-lyrics
            // text and the default landscape background.
            assertEquals(p.getString(R.string.no_lyrics), text(p, R.id.lyric_text));
            ImageView background = p.findViewById(R.id.bg_image_a);
            assertEquals(R.drawable.default_landscape, shadowOf(background.getDrawable()).getCreatedFromResId());
            serverLyric("lrclib/C-丙.lrc", "[00:00.00]迟到的歌词");
        }
        await(() -> text(p, R.id.lyric_text).equals("迟到的歌词"));
    }

    @Test
    public void slideshowUsesFolderThenRootPictures() throws Exception {
        write("Music/cover.png", png(30));
        mp3("album/D-有图.mp3", 60000);
        write("Music/album/a.png", png(40));
        write("Music/album/b.png", png(50));
        mp3("plain/D-无图.mp3", 60000);
        // Row 1 is you, because wu sorts before it.
        PlayerActivity p = play(openLibrary(), 1);
        assertEquals("D - 有图", text(p, R.id.song_title));
        // The pictures are told apart by width: 40 and 50 in the song's folder and 30 at the root.
        // After 5 s the next picture shows in bg_image_b.
        await(() -> width(p, R.id.bg_image_a) == 40);
        idle(5);
        await(() -> width(p, R.id.bg_image_b) == 50);
        p.findViewById(R.id.btn_next).performClick();
        // The wu song's folder has no pictures, so the picture at the root is used.
        await(() -> width(p, R.id.bg_image_a) == 30);
    }

    private PlayerActivity play(MainActivity a, int position) {
        row(a, position).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    private static void idle(double seconds) {
        // Moves the main-looper clock ahead and runs everything that falls due, so playback
        // progress, lyric changes and slideshow steps happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private static int icon(PlayerActivity p) {
        return shadowOf(((ImageButton) p.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId();
    }

    private static int width(PlayerActivity p, int id) {
        Object d = ((ImageView) p.findViewById(id)).getDrawable();
        // Returns -1 while the view shows no bitmap, so await keeps polling.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
