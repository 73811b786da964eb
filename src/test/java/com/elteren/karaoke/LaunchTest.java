/*
 * Checks the first screen when no music folder is saved: the empty view with the no-folder title,
 * a visible choose-folder button, and a status that reads not set.
 */
package com.elteren.karaoke;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.elteren.karaoke.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher screen with no folder saved. Also the way to start the app here. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensWithNoFolder() {
        // This class does not extend AppTest, so nothing saves a tree Uri or sets up the provider
        // or the lyric server before the activity is created.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        assertEquals(a.getString(R.string.no_folder_title), text(a, R.id.empty_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_choose_folder).getVisibility());
        assertEquals(a.getString(R.string.choose_folder), text(a, R.id.btn_choose_folder));
        assertEquals(a.getString(R.string.not_set), text(a, R.id.status_text));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
