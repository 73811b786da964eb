/*
 * Holds one parsed lyric line: its start time in milliseconds and its display text.
 */
package com.elteren.karaoke.lyric;

/** One timed lyric line. */
public final class LyricLine {
    public final long timeMs;
    public final String text;

    public LyricLine(long timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text;
    }
}
