/*
 * Turns a string into lowercase keys for searching and sorting. Each Han character becomes its
 * first pinyin reading, either in full or as its first letter. Other letters and digits are kept,
 * and everything else is dropped. Both public methods share one walk over the characters and one
 * output format, which is set up once when the class loads.
 */
package com.elteren.karaoke.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.Locale;

/** Search and sort keys: "周杰伦" gives full "zhoujielun" and initials "zjl". */
public final class PinyinUtil {

    /**
     * Set once below to lowercase output with no tone marks and with ü written as v.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private PinyinUtil() {}

    /** Pinyin of each Han character joined; other letters and digits kept, lowercased. */
    public static String full(String s) {
        return build(s, false);
    }

    /** First letter of each syllable; other letters and digits kept, lowercased. */
    public static String initials(String s) {
        return build(s, true);
    }

    private static String build(String s, boolean initialsOnly) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        // Works one char at a time, so each half of a surrogate pair counts as neither Han nor a
        // letter and is dropped, as are spaces and dots. For example, "G.E.M.邓紫棋" gives
        // "gemdengziqi" in full and "gemdzq" as initials.
        for (char c : s.toCharArray()) {
            String py = pinyin(c);
            if (py != null) {
                sb.append(initialsOnly ? py.substring(0, 1) : py);
            } else if (Character.isLetterOrDigit(c)) {
                sb.append(String.valueOf(c).toLowerCase(Locale.ROOT));
            }
        }
        return sb.toString();
    }

    /** The first reading of a Han character, or null for any other character. */
    private static String pinyin(char c) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return all == null || all.length == 0 || all[0].isEmpty() ? null : all[0];
        } catch (Exception e) {
            return null;
        }
    }
}
