package com.elteren.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elteren.karaoke.data.Prefs;
import com.elteren.karaoke.ui.MainActivity;
import com.elteren.karaoke.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from MainActivity. */
public class SettingsTest extends AppTest {

    @Test
    public void showsNotSetAndBackCloses() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(s.getString(R.string.not_set), text(s, R.id.dir_path));
        s.findViewById(R.id.btn_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void changeFolderSavesRescansAndShowsThePath() throws Exception {
        mp3("A-旧.mp3", 0);
        write("Karaoke/歌库/B-新.mp3", "ID3");
        Prefs.setTreeUri(app, tree("Music").toString());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = main.setup().get();
        awaitScan();
        a.findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        s.findViewById(R.id.btn_change_dir).performClick();
        pickFolder(s, null);
        assertEquals("内部存储 / Music", text(s, R.id.dir_path));
        assertEquals(tree("Music").toString(), Prefs.getTreeUri(app));

        s.findViewById(R.id.btn_change_dir).performClick();
        pickFolder(s, tree("Karaoke/歌库"));
        assertEquals(tree("Karaoke/歌库").toString(), Prefs.getTreeUri(app));
        assertEquals("内部存储 / Karaoke/歌库", text(s, R.id.dir_path));
        assertEquals(s.getString(R.string.folder_changed), ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.btn_back).performClick();
        main.restart().resume();
        awaitScan();
        assertEquals(1, rowCount(a));
        assertEquals("B - 新", text(row(a, 0), R.id.song_title));
    }
}
