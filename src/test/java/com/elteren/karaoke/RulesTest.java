/*
 * Checks, without any activity, the pieces the screens rely on: song matching, duration text, LRC
 * parsing and decoding lyric bytes.
 */
package com.elteren.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elteren.karaoke.data.Song;
import com.elteren.karaoke.lyric.LrcParser;
import com.elteren.karaoke.lyric.LyricLine;
import com.elteren.karaoke.lyric.LyricStore;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The rules that the list, search and lyric jobs rest on. */
public class RulesTest {

    @Test
    public void songMatchesTextPinyinAndInitials() {
        Song s = new Song();
        s.artist = "G.E.M.邓紫棋";
        s.title = "光年之外";
        s.updatePinyin();
        // An empty query matches every song. Case, dots, spaces, dashes and underscores are
        // ignored, and a query longer than the initials does not match.
        assertTrue(s.matches(""));
        assertTrue(s.matches("GEM"));
        assertTrue(s.matches("dzq"));
        assertTrue(s.matches("guang nian-zhi_wai"));
        assertTrue(s.matches("gnzw"));
        assertFalse(s.matches("dzqq"));
    }

    @Test
    public void durationText() {
        Song s = new Song();
        assertEquals("--:--", s.durationText());
        // 125999 ms is 125 whole seconds, so it prints 2:05. An unset duration prints --:--.
        s.durationMs = 125999;
        assertEquals("2:05", s.durationText());
    }

    @Test
    public void lrcTagsOffsetAndFractions() {
        List<LyricLine> lines = LrcParser.parse("\ufeff[ti:x]\n[offset:-500]\n"
                + "[00:10.5][01:00.25]副歌\r\n[00:05.123]第一句\n[00:07.00]\n[00:00.20]开头");
        assertEquals(4, lines.size());
        assertEquals(0, lines.get(0).timeMs);
        assertEquals("开头", lines.get(0).text);
        assertEquals(4623, lines.get(1).timeMs);
        assertEquals(10000, lines.get(2).timeMs);
        assertEquals(59750, lines.get(3).timeMs);
        assertEquals("副歌", lines.get(3).text);
        assertTrue(LrcParser.parse("[ar:歌手]\n[ti:歌名]").isEmpty());
    }

    @Test
    public void decodeBomAndUtf8() {
        String text = "[00:01.00]你好";
        assertEquals(text, LyricStore.decode(text.getBytes(StandardCharsets.UTF_8)));
        byte[] le = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] withBom = new byte[le.length + 2];
        // FF FE is the UTF-16 little-endian byte order mark, which decode must detect.
        withBom[0] = (byte) 0xFF;
        withBom[1] = (byte) 0xFE;
        System.arraycopy(le, 0, withBom, 2, le.length);
        assertEquals(text, LyricStore.decode(withBom));
    }
}
