package com.elteren.karaoke.data;

import android.net.Uri;

import com.elteren.karaoke.util.PinyinUtil;

import java.util.Locale;

/**
 * Song record with search keys. Call updatePinyin after changing artist or title, or the pinyin
 * keys stay stale.
 */
public class Song {
    public String docId = "";
    public String fileName = "";
    public String artist = "";
    public String title = "";
    public long durationMs = 0;
    public Uri uri;
    public Uri lrcUri;
    public volatile boolean hasLrc = false;
    /** Path of a cached local LRC copy, used when lrcUri cannot be read */
    public String cachedLrcPath;
    public Uri dirUri;
    public String dirId = "";

    public String pinyinArtist = "";
    public String pinyinTitle = "";
    public String initialArtist = "";
    public String initialTitle = "";

    public void updatePinyin() {
        pinyinArtist = PinyinUtil.full(artist);
        pinyinTitle = PinyinUtil.full(title);
        initialArtist = PinyinUtil.initials(artist);
        initialTitle = PinyinUtil.initials(title);
    }

    public String baseName() {
        return artist + "-" + title;
    }

    public String displayName() {
        return artist + " - " + title;
    }

    /**
     * Whole seconds only, e.g. 125000 ms gives "2:05"; zero or negative shows "--:--".
     */
    public String durationText() {
        if (durationMs <= 0) return "--:--";
        long sec = durationMs / 1000;
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }

    /**
     * An empty or null keyword matches every song. Pinyin fields are compared as stored, without
     * normalize.
     */
    public boolean matches(String keyword) {
        String q = normalize(keyword);
        if (q.isEmpty()) return true;
        return normalize(artist).contains(q)
                || normalize(title).contains(q)
                || pinyinArtist.contains(q)
                || pinyinTitle.contains(q)
                || initialArtist.contains(q)
                || initialTitle.contains(q);
    }

    /**
     * Lowercases and drops spaces, hyphens and underscores, so "A-B c" and "abc" compare equal.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "");
    }
}
