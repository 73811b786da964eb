/*
 * Shows the current library folder and lets the user pick a new one with the system folder picker.
 * On a pick, applyFolder keeps access to the folder, saves its URI in Prefs and starts a rescan.
 * updatePath turns the saved URI into a readable label on create, on resume and after each change.
 */
package com.elteren.karaoke.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.elteren.karaoke.R;
import com.elteren.karaoke.data.LibraryRepository;
import com.elteren.karaoke.data.Prefs;

public class SettingsActivity extends AppCompatActivity {

    private TextView dirPath;

    /**
     * Registered when the activity is constructed, as the result API requires before the activity
     * starts; a cancelled picker delivers null and changes nothing.
     */
    private final ActivityResultLauncher<Uri> folderLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), uri -> {
                if (uri != null) applyFolder(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        dirPath = findViewById(R.id.dir_path);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Null opens the picker without a starting folder.
        findViewById(R.id.btn_change_dir).setOnClickListener(v -> folderLauncher.launch(null));
        updatePath();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePath();
    }

    private void updatePath() {
        String tree = Prefs.getTreeUri(this);
        if (tree == null) {
            dirPath.setText(R.string.not_set);
            return;
        }
        dirPath.setText(displayPath(tree));
    }

    /** Build a readable path like "内部存储 / 卡拉OK/歌库" from the treeUri, without touching more perms. */
    private String displayPath(String tree) {
        try {
            // Splits the tree's document id at its first colon into volume and path; for example,
            // the id "primary:Music" gives the internal-storage label plus " / Music". With no
            // colon the whole id is the volume and no path is appended.
            String docId = DocumentsContract.getTreeDocumentId(Uri.parse(tree));
            if (docId != null) {
                int colon = docId.indexOf(':');
                String volume = colon > 0 ? docId.substring(0, colon) : docId;
                String rest = colon >= 0 ? docId.substring(colon + 1) : "";
                String volumeName;
                if ("primary".equalsIgnoreCase(volume)) volumeName = "内部存储";
                else if (volume != null && volume.toLowerCase().startsWith("home")) volumeName = "文档";
                else volumeName = "存储卡 / U盘";
                return rest.isEmpty() ? volumeName : volumeName + " / " + rest;
            }
        } catch (Throwable ignored) {
        }
        // A null id or any parse failure shows the raw URI string instead.
        return tree;
    }

    private void applyFolder(Uri uri) {
        try {
            // Asks for read and write first, and if that is refused tries read only; the folder is
            // saved and scanned even if both requests throw.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException ignored) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored2) {
            }
        }
        Prefs.setTreeUri(this, uri.toString());
        LibraryRepository.get(this).scan();
        updatePath();
        Toast.makeText(this, R.string.folder_changed, Toast.LENGTH_SHORT).show();
    }
}
