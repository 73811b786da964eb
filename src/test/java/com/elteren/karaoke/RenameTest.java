/*
 * Opens the rename dialog from a song row, by long click or by the row's rename button. It checks
 * the dialog's input rules, a successful rename of the song and its lyrics, and a refused rename.
 * A failed check keeps the dialog open and puts the error on one field only, and a submitted
 * rename reports its outcome in a toast.
 */
package com.elteren.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elteren.karaoke.ui.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Rename a song from its row. */
public class RenameTest extends AppTest {

    @Test
    public void checksKeepTheDialogOpen() throws Exception {
        mp3("周杰伦-晴天.mp3", 0);
        MainActivity a = openLibrary();
        row(a, 0).performLongClick();
        AlertDialog d = dialog();
        assertEquals("周杰伦", field(d, R.id.input_artist).getText().toString());
        assertEquals("晴天", field(d, R.id.input_song).getText().toString());

        // Each bad value sets one error and keeps the dialog open: a blank artist, a dash in the
        // artist, a slash, an empty title, or a question mark in the title.
        assertError(d, " ", "晴天", R.id.layout_artist, R.string.artist_error_empty);
        assertError(d, "周-杰伦", "晴天", R.id.layout_artist, R.string.artist_error_dash);
        assertError(d, "AC/DC", "晴天", R.id.layout_artist, R.string.artist_error_illegal);
        assertError(d, "周杰伦", "", R.id.layout_song, R.string.song_error_empty);
        assertError(d, "周杰伦", "晴?天", R.id.layout_song, R.string.song_error_illegal);
    }

    @Test
    public void renamesSongAndLyrics() throws Exception {
        mp3("周杰伦-晴天.mp3", 0);
        write("Music/周杰伦-晴天.lrc", "[00:01.00]故事的小黄花");
        MainActivity a = openLibrary();
        // This server entry for the new name is the text the lyric file under the new name must
        // hold at the end.
        File lrc = new File(storage, "Music/周杰伦-晴天-Live.lrc");
        serverLyric("lrclib/周杰伦-晴天-Live.lrc", "[00:01.00]现场版");
        // The row's rename button opens the same dialog as a long click.
        row(a, 0).findViewById(R.id.btn_rename).performClick();
        AlertDialog d = dialog();
        submit(d, "周杰伦", "晴天-Live");
        assertFalse(d.isShowing());
        await(() -> a.getString(R.string.rename_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("周杰伦 - 晴天-Live", text(row(a, 0), R.id.song_title));
        assertTrue(new File(storage, "Music/周杰伦-晴天-Live.mp3").exists());
        assertFalse(new File(storage, "Music/周杰伦-晴天.mp3").exists());
        await(() -> read(lrc).equals("[00:01.00]现场版"));
    }

    @Test
    public void refusedRenameLeavesTheSong() throws Exception {
        mp3("周杰伦-晴天.mp3", 0);
        mp3("周杰伦-稻香.mp3", 0);
        MainActivity a = openLibrary();
        // Row 1 is qing, because dao sorts before it, and renaming it to the other song's name is
        // refused.
        row(a, 1).performLongClick();
        submit(dialog(), "周杰伦", "稻香");
        await(() -> "重命名失败，请检查文件权限".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("周杰伦 - 晴天", text(row(a, 1), R.id.song_title));
        assertTrue(new File(storage, "Music/周杰伦-晴天.mp3").exists());
    }

    /** The dialog just opened, once its show listener has run. */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText field(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    private static void submit(AlertDialog d, String artist, String title) {
        field(d, R.id.input_artist).setText(artist);
        field(d, R.id.input_song).setText(title);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the button's work and any dismissal are done before the caller checks
        // isShowing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertError(AlertDialog d, String artist, String title, int layout, int error) {
        submit(d, artist, title);
        assertTrue(d.isShowing());
        TextInputLayout failed = d.findViewById(layout);
        assertEquals(d.getContext().getString(error), String.valueOf(failed.getError()));
        // The field not under test must have no error, so each check is reported on one field
        // only.
        int other = layout == R.id.layout_artist ? R.id.layout_song : R.id.layout_artist;
        assertNull(((TextInputLayout) d.findViewById(other)).getError());
    }
}
