/*
 * Plays the tracks of the shared PlayerSession queue full-screen, pairing a MediaPlayer with a
 * time-synced single lyric line and a crossfading background slideshow. playCurrent resets the
 * screen for the track at index, then starts three independent loads: background images, lyrics on
 * the single worker thread, and asynchronous MediaPlayer preparation. A 250 ms main-thread tick
 * reads the playback position to drive the time labels, seek bar and lyric, while the slideshow
 * runs on its own Handler every five seconds. Async results come back through ui.post and are
 * dropped once destroyed is set or when they belong to a track or image load that has since been
 * replaced.
 */
package com.elteren.karaoke.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elteren.karaoke.R;
import com.elteren.karaoke.data.LibraryRepository;
import com.elteren.karaoke.data.PlayerSession;
import com.elteren.karaoke.data.Song;
import com.elteren.karaoke.lyric.LrcParser;
import com.elteren.karaoke.lyric.LyricLine;
import com.elteren.karaoke.lyric.LyricStore;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen player: rotating background images, a MediaPlayer for the audio tracks and a
 * single-line lyric display. Navigation is driven by {@link PlayerSession}'s queue + current index.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Time each background image stays before the next crossfade starts; the 800 ms fade runs
     * inside this interval.
     */
    private static final long SLIDE_INTERVAL_MS = 5000;

    /**
     * Two stacked background views that swap roles on every slide, so the new image fades in over
     * the old one.
     */
    private ImageView bgA, bgB;
    private TextView titleView, lyricView, lyricState, timeCurrent, timeTotal;
    private SeekBar seekBar;
    private ImageButton playButton;

    /**
     * ui carries the tick and all async results; slideshow is a separate Handler so that
     * removeCallbacksAndMessages(null) on it stops slides without cancelling the tick.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Handler slideshow = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for every lyric read and bitmap decode, so they run one after another in
     * submission order; it is shut down in onDestroy.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    private MediaPlayer player;
    private LibraryRepository repo;

    // Queue / track state (read from PlayerSession)
    private List<Song> queue = Collections.emptyList();
    /**
     * Position in queue; kept within bounds by the clamp in onCreate and the wraparound in move.
     */
    private int index = 0;
    private Song current;

    // Playback state
    private boolean prepared = false;
    /**
     * Set to false on pause, error or a user pause, and back to true when a track is started.
     */
    private boolean playDesired = true; // user intent, drives the play/pause icon
    /** True while the user is dragging the seek bar; progress updates must not fight their finger. */
    private boolean userDragging = false;
    /** Guard against touching UI/state after the activity has been destroyed. */
    private boolean destroyed = false;

    // Lyrics
    private List<LyricLine> lyrics = Collections.emptyList();
    /**
     * Index of the lyric line on screen: -1 means before the first line (note symbol shown), and
     * -2 means nothing has been drawn for the loaded list yet, so the next updateLyric always
     * redraws.
     */
    private int lyricIndex = -2;

    // Background slideshow
    private List<Uri> images = Collections.emptyList();
    private int imageIndex = 0;
    /**
     * Incremented by each new background load; a decode result is applied only if its captured
     * value still matches, so only the latest request can change the screen.
     */
    private int bgGeneration = 0; // guards against stale async decodes
    private boolean showingA = true;

    // Screen size for image downsampling
    private int viewWidth = 1080, viewHeight = 1920;

    /**
     * Reloads lyrics when the repository reports new lyrics for the song now playing and that song
     * has an LRC; it is registered only between onStart and onStop.
     */
    private final LibraryRepository.Listener repoListener = new LibraryRepository.Listener() {
        @Override
        public void onLyricsUpdated(Song song) {
            if (current != null && song.docId.equals(current.docId) && song.hasLrc) loadLyrics();
        }
    };

    /**
     * Reschedules itself every 250 ms for the life of the screen, even while nothing is prepared,
     * so the display picks up as soon as a track is ready.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (player != null && prepared) {
                // MediaPlayer methods throw on an invalid state; swallow so the ticker never dies.
                try {
                    int pos = player.getCurrentPosition();
                    int dur = player.getDuration();
                    if (dur > 0) {
                        timeTotal.setText(format(dur));
                        // Seek bar progress is in thousandths of the duration; the long multiply
                        // avoids int overflow, since pos 3,000,000 ms times 1000 exceeds
                        // Integer.MAX_VALUE. At pos 30000 of dur 120000 the bar shows 250.
                        if (!userDragging) seekBar.setProgress((int) (pos * 1000L / dur));
                    }
                    timeCurrent.setText(format(pos));
                    updateLyric(pos, false);
                } catch (Throwable ignored) {}
            }
            ui.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repo = LibraryRepository.get(this);

        // Nothing queued (e.g. after the process was killed): close instead of showing an empty player.
        if (PlayerSession.getQueue().isEmpty()) { finish(); return; }

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        // Example of the clamp below: a session index of 7 with five songs becomes 4, and -1
        // becomes 0.
        queue = PlayerSession.getQueue();
        // Clamp the session's track index to the queue bounds.
        index = Math.max(0, Math.min(PlayerSession.getIndex(), queue.size() - 1));

        // The screen size bounds the downsampling in decode; the field defaults only apply until
        // this runs.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        viewWidth = dm.widthPixels;
        viewHeight = dm.heightPixels;

        bgA = findViewById(R.id.bg_image_a);
        bgB = findViewById(R.id.bg_image_b);
        titleView = findViewById(R.id.song_title);
        lyricView = findViewById(R.id.lyric_text);
        lyricState = findViewById(R.id.lyric_state);
        timeCurrent = findViewById(R.id.time_current);
        timeTotal = findViewById(R.id.time_total);
        seekBar = findViewById(R.id.seek_bar);
        playButton = findViewById(R.id.btn_play);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        playButton.setOnClickListener(v -> togglePlay());
        // Previous and next wrap around the ends of the queue, see move.
        findViewById(R.id.btn_prev).setOnClickListener(v -> move(-1));
        findViewById(R.id.btn_next).setOnClickListener(v -> move(1));

        // While dragging, preview the time and lyric at the drag target; seek on release.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags are previewed; setProgress calls from the tick arrive with fromUser
            // false and are ignored here.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (!fromUser) return;
                // Falls back to the song's stored duration while the player is not prepared, so
                // the preview still works during loading.
                long dur = current == null ? 0 : current.durationMs;
                if (player != null && prepared) {
                    try { dur = player.getDuration(); } catch (Throwable ignored) {}
                }
                // Example: progress 500 on a 200000 ms track gives a target of 100000, shown as
                // 01:40.
                long target = (long) (dur * (p / 1000.0));
                timeCurrent.setText(format(target));
                updateLyric(target, true);
            }
            // Stops the tick from moving the bar while the finger is down.
            @Override public void onStartTrackingTouch(SeekBar s) { userDragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                userDragging = false;
                // Without a prepared player the drag only previewed; nothing is seeked.
                if (player == null || !prepared) return;
                try {
                    int dur = player.getDuration();
                    player.seekTo((int) (dur * (s.getProgress() / 1000.0)));
                    // Snap the highlighted lyric to the seek position right now (not 250 ms later).
                    updateLyric(player.getCurrentPosition(), true);
                } catch (Throwable ignored) {}
            }
        });

        // The tick starts before the player exists and idles until prepared becomes true.
        ui.post(tick);
        playCurrent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        repo.addListener(repoListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps a second copy of the tick from running, since onCreate
        // already posted one.
        ui.removeCallbacks(tick);
        ui.post(tick);
        // The slideshow restarts only when there are images, and the first slide after resuming
        // comes after a full interval.
        if (!images.isEmpty()) {
            slideshow.removeCallbacks(slideRunnable);
            slideshow.postDelayed(slideRunnable, SLIDE_INTERVAL_MS);
        }
    }

    @Override
    protected void onPause() {
        ui.removeCallbacks(tick);
        slideshow.removeCallbacksAndMessages(null);
        // Pause when backgrounded/locked and drop the play intent.
        if (player != null && prepared && player.isPlaying()) player.pause();
        // Clearing the intent even when nothing is playing makes a track that is still preparing
        // stay paused when its prepared listener fires.
        playDesired = false;
        updatePlayIcon();
        super.onPause();
    }

    @Override
    protected void onStop() {
        repo.removeListener(repoListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first so that any callback still delivered afterwards returns early.
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        slideshow.removeCallbacksAndMessages(null);
        releasePlayer();
        // Interrupts a running decode or lyric read and drops queued ones; any ui post they still
        // make is ignored because destroyed is set.
        bg.shutdownNow();
        super.onDestroy();
    }

    /** Pick up the new screen size and reload the background for it. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        viewWidth = dm.widthPixels;
        viewHeight = dm.heightPixels;
        // Restarts the slideshow from the first image, decoded for the new size.
        if (current != null) setupBackground();
    }

    // ---- Track loading & playback -----------------------------------------------------------

    private void playCurrent() {
        // Writes the index back to the session so it matches the track being shown.
        current = queue.get(index);
        PlayerSession.setIndex(index);
        titleView.setText(current.displayName());

        // Clears the previous track's lyrics at once so they never show against the new audio
        // while loadLyrics works.
        lyrics = Collections.emptyList();
        lyricIndex = -2;
        lyricView.setAlpha(0.6f);
        lyricView.setText(R.string.no_lyrics);
        // The status label follows the song's flag until loadLyrics finds out whether any lines
        // actually parsed.
        setLyricState(current.hasLrc);

        seekBar.setProgress(0);
        timeCurrent.setText("00:00");
        timeTotal.setText(format(current.durationMs));

        // Background and lyrics are queued on the worker before audio preparation starts; all
        // three then complete independently.
        setupBackground();
        loadLyrics();
        startPlayback();
    }

    private void setLyricState(boolean ready) {
        lyricState.setText(ready ? R.string.lyrics_ready : R.string.lyrics_pending);
        lyricState.setTextColor(ContextCompat.getColor(this,
                ready ? R.color.accent2 : R.color.text_dim));
    }

    /** Tear down any old player and start the current track. */
    private void startPlayback() {
        // Releasing first clears prepared, so the tick and seek handlers ignore the player until
        // the new one is ready.
        releasePlayer();
        playDesired = true;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setDataSource(this, current.uri);
            // Runs on the main thread when preparation finishes; the destroyed check stops a late
            // prepare from touching a screen that is gone.
            mp.setOnPreparedListener(m -> {
                if (destroyed) return;
                prepared = true;
                timeTotal.setText(format(m.getDuration()));
                // Paused meanwhile (onPause): the track waits for a tap on play.
                if (!playDesired) return;
                m.start();
                updatePlayIcon();
            });
            // A finished track advances to the next one, wrapping from the last back to the first.
            mp.setOnCompletionListener(m -> move(1));
            mp.setOnErrorListener((m, what, extra) -> {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and the queue stays on this track.
                prepared = false;
                playDesired = false;
                updatePlayIcon();
                Toast.makeText(PlayerActivity.this, "无法播放：" + current.displayName(), Toast.LENGTH_SHORT).show();
                return true; // handled
            });
            mp.prepareAsync();
            // Assigned only after setup succeeded; on failure player stays null, and a tap on play
            // retries through togglePlay.
            player = mp;
            updatePlayIcon();
        } catch (Throwable t) {
            if (mp != null) mp.release();
            Toast.makeText(this, "无法播放：" + current.displayName(), Toast.LENGTH_SHORT).show();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            // Separate tries so that a failing reset still lets release run.
            try { player.reset(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    private void togglePlay() {
        // Tapping play while a track is still preparing also lands here and restarts that
        // preparation.
        if (player == null || !prepared) {
            // No usable player (still loading or failed): restart the current track.
            startPlayback();
            return;
        }
        try {
            if (player.isPlaying()) { player.pause(); playDesired = false; }
            else { player.start(); playDesired = true; }
            updatePlayIcon();
        } catch (Throwable ignored) {}
    }

    private void updatePlayIcon() {
        if (playButton == null) return;
        playButton.setImageResource(playDesired ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void move(int delta) {
        if (queue.isEmpty()) return;
        // Floor modulo so negative steps wrap: index 0, delta -1 and size 5 give (-1 % 5 + 5) % 5
        // = 4.
        index = ((index + delta) % queue.size() + queue.size()) % queue.size();
        playCurrent();
    }

    // ---- Lyrics ----------------------------------------------------------------------------

    private void loadLyrics() {
        // Captures the song so the result can be compared with current after the background read.
        final Song song = current;
        if (song == null) return;
        bg.execute(() -> {
            String text = LyricStore.read(this, song);
            // A null read means no stored lyrics and yields an empty list, the same as text that
            // parses to nothing.
            List<LyricLine> parsed = text == null ? Collections.emptyList() : LrcParser.parse(text);
            ui.post(() -> {
                if (destroyed || current != song) return; // switched away meanwhile
                lyrics = parsed;
                lyricIndex = -2;
                if (lyrics.isEmpty()) {
                    lyricView.setAlpha(0.6f);
                    lyricView.setText(R.string.no_lyrics);
                    setLyricState(false);
                } else {
                    lyricView.setAlpha(1f);
                    setLyricState(true);
                    // Draws the first line or the note symbol right away instead of waiting for
                    // the next tick.
                    updateLyric(0, true);
                }
            });
        });
    }

    /** Show the last lyric line starting at or before {@code time} (with a 60 ms look-ahead). */
    private void updateLyric(long time, boolean force) {
        if (lyrics.isEmpty()) return;
        int newIndex = -1;
        // The scan stops at the first line starting after time + 60, so it relies on lines in
        // ascending time order. Example: lines at 0, 5000 and 9000 with time 4950 give 5010 ≥
        // 5000, so index 1.
        for (int i = 0; i < lyrics.size() && lyrics.get(i).timeMs <= time + 60; i++) {
            newIndex = i;
        }
        if (newIndex < 0) {
            // Before the first line a dimmed note is shown; without force it is drawn only once.
            if (force || lyricIndex != -1) { lyricIndex = -1; lyricView.setAlpha(0.55f); lyricView.setText("♪"); }
            return;
        }
        // Skips redrawing an unchanged line on every tick; seeks and fresh loads pass force to
        // redraw anyway.
        if (!force && newIndex == lyricIndex) return;

        lyricIndex = newIndex;
        lyricView.setAlpha(1f);
        lyricView.setText(lyrics.get(newIndex).text);
    }

    // ---- Background slideshow --------------------------------------------------------------

    private void setupBackground() {
        // Drops any pending slide of the previous song, and bumping the generation discards its
        // in-flight decode too.
        slideshow.removeCallbacksAndMessages(null);
        bgGeneration++;
        images = repo.getImagesForDir(current.dirId);
        // A null from the repository is treated the same as no images.
        if (images == null) images = Collections.emptyList();
        if (images.isEmpty()) {
            bgB.setImageDrawable(null);
            bgB.setAlpha(0f);
            bgA.setImageResource(R.drawable.default_landscape);
            bgA.setAlpha(1f);
            showingA = true;
            return;
        }
        imageIndex = 0;
        showingA = true;
        bgB.setImageDrawable(null);
        bgB.setAlpha(0f);
        loadFirstImage(images.get(0));
        // The next slide is timed from now, not from when the first decode lands.
        slideshow.postDelayed(slideRunnable, SLIDE_INTERVAL_MS);
    }

    private void loadFirstImage(Uri uri) {
        // Takes its own generation, so a later setupBackground or slide invalidates this decode.
        final int gen = ++bgGeneration;
        bg.execute(() -> {
            Bitmap b = decode(uri);
            ui.post(() -> {
                if (destroyed || gen != bgGeneration) return;
                if (b != null) { bgA.setImageBitmap(b); bgA.setAlpha(1f); }
                else { bgA.setImageResource(R.drawable.default_landscape); bgA.setAlpha(1f); }
            });
        });
    }

    private final Runnable slideRunnable = new Runnable() {
        @Override public void run() {
            if (images.isEmpty() || destroyed) return;
            // Advances before decoding, so when a decode fails the next run moves past that image.
            imageIndex = (imageIndex + 1) % images.size();
            final Uri uri = images.get(imageIndex);
            final boolean showA = showingA;
            // The hidden view receives the new bitmap; showingA flips only after a successful
            // decode, so a skipped slide leaves the roles unchanged.
            final ImageView incoming = showA ? bgB : bgA;
            final ImageView outgoing = showA ? bgA : bgB;
            final int gen = ++bgGeneration;
            bg.execute(() -> {
                Bitmap b = decode(uri);
                ui.post(() -> {
                    if (destroyed || gen != bgGeneration) return;
                    if (b == null) {
                        // Decode failed (corrupt/removed): skip this slide without wiping the screen.
                        slideshow.postDelayed(slideRunnable, SLIDE_INTERVAL_MS);
                        return;
                    }
                    incoming.setImageBitmap(b);
                    incoming.setAlpha(0f);
                    incoming.animate().alpha(1f).setDuration(800).start();
                    outgoing.animate().alpha(0f).setDuration(800).withEndAction(() ->
                            outgoing.setImageDrawable(null)).start();
                    showingA = !showA;
                    // The next slide is counted from when this one appeared, so slow decodes
                    // stretch the interval.
                    slideshow.postDelayed(slideRunnable, SLIDE_INTERVAL_MS);
                });
            });
        }
    };

    /** Decode a content Uri downsampled to roughly the screen size, off the UI thread. */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions and consumes the stream, so the second pass
            // opens a new one.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            // Doubles the sample size while halving again would still cover the screen in both
            // directions. Example: 4320×7680 on a 1080×1920 screen gives 2 (2160×3840 fits), then
            // 4 (1080×1920 still fits), then stops because 540 is too small.
            while (bounds.outWidth / (sample * 2) >= viewWidth && bounds.outHeight / (sample * 2) >= viewHeight)
                sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // RGB_565 uses two bytes per pixel instead of four and has no alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return in == null ? null : BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Throwable t) {
            // Any Throwable, including running out of memory, yields null, and the callers then
            // fall back to the default image or skip the slide.
            return null;
        }
    }

    private static String format(long ms) {
        // Negative input clamps to zero, and minutes are not capped at 59: 125000 ms gives 02:05
        // and 3723000 ms gives 62:03.
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
