package com.elteren.karaoke.lyric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LrcParser {

    /**
     * Minutes take 1 to 3 digits, seconds 1 to 2, and the optional fraction may follow '.' or ':'.
     */
    private static final Pattern TIME_TAG =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern OFFSET =
            Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

    private LrcParser() {}

    /** Parse LRC text into time-sorted lyric lines. Supports [mm:ss.xx] / [mm:ss.xxx] tags,
     *  multiple tags per line, and [offset:]. A pure metadata file yields an empty list. */
    public static List<LyricLine> parse(String content) {
        List<LyricLine> lines = new ArrayList<>();
        if (content == null) return lines;
        String text = content.replace("\ufeff", "");

        // Only the first [offset:] tag counts; an unparsable value leaves the offset at 0.
        long offset = 0;
        Matcher off = OFFSET.matcher(text);
        if (off.find()) {
            try {
                offset = Long.parseLong(off.group(1));
            } catch (NumberFormatException ignored) {
            }
        }

        for (String rawLine : text.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            List<Long> times = new ArrayList<>();
            int pos = 0;
            // Reads only tags packed at the start of the line, so "[00:01][00:05]text" gives two
            // entries with one text.
            while (pos < line.length()) {
                Matcher m = TIME_TAG.matcher(line);
                m.region(pos, line.length());
                if (!m.lookingAt()) break;
                long ms = parseLong(m.group(1)) * 60000L
                        + parseLong(m.group(2)) * 1000L
                        + parseFraction(m.group(3));
                times.add(ms);
                pos = m.end();
            }
            if (times.isEmpty()) continue;
            String lyricText = line.substring(pos).trim();
            // Timed lines with no text are dropped, along with untagged metadata lines.
            if (lyricText.isEmpty()) continue;
            for (long t : times) {
                // A positive offset moves lines later; results are clamped so none falls before 0.
                lines.add(new LyricLine(Math.max(0, t + offset), lyricText));
            }
        }
        // The sort is stable, so lines with equal times keep file order.
        Collections.sort(lines, Comparator.comparingLong(l -> l.timeMs));
        return lines;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One digit is tenths, two hundredths, three or more milliseconds: ".5" is 500, ".34" is 340.
     */
    private static long parseFraction(String group) {
        if (group == null || group.isEmpty()) return 0;
        switch (group.length()) {
            case 1:
                return parseLong(group) * 100;
            case 2:
                return parseLong(group) * 10;
            default:
                return parseLong(group.substring(0, 3));
        }
    }

    /**
     * True if any time tag appears anywhere, even in a line parse would skip.
     */
    public static boolean looksLikeLrc(String content) {
        return content != null && TIME_TAG.matcher(content).find();
    }
}
