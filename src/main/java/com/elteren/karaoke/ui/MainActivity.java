/*
 * Runs the main song-library screen. It reads songs from the shared repository, filters them by
 * the search text, and shows them in one RecyclerView, either as a flat song list or as artist
 * groups, by swapping adapters. render() is the single refresh path: it is called on create, on
 * start, on each text change, on tab switch and on repository callbacks, and it recomputes the
 * list, status line, empty panel and scan spinner from current state. Picking a folder stores its
 * URI and starts a scan. Tapping a song hands a queue and index to PlayerSession before opening
 * the player, and the rename dialog validates input before calling the repository.
 */
package com.elteren.karaoke.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elteren.karaoke.R;
import com.elteren.karaoke.data.LibraryRepository;
import com.elteren.karaoke.data.PlayerSession;
import com.elteren.karaoke.data.Prefs;
import com.elteren.karaoke.data.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页：歌曲列表 / 按歌手浏览、搜索、点歌。
 */
public class MainActivity extends AppCompatActivity implements LibraryRepository.Listener {

    /**
     * Shared repository obtained in onCreate; it is the source of songs and scan state, and it
     * performs renames.
     */
    private LibraryRepository repo;
    /**
     * One list serves both modes; render() decides which adapter is attached.
     */
    private RecyclerView list;
    private EditText searchInput;
    private TextView tabAll;
    private TextView tabArtist;
    private TextView statusText;
    private View emptyView;
    private TextView emptyTitle;
    private TextView emptyDesc;
    private View scanProgress;
    /**
     * Labelled either "choose folder" or "retry scan" by updateEmpty; its click opens the picker
     * when no folder is stored and rescans otherwise.
     */
    private MaterialButton btnChooseFolder;

    private SongAdapter songAdapter;
    private ArtistAdapter artistAdapter;

    /**
     * Saved under "artist_mode" and restored in onCreate, so the chosen tab survives recreation.
     */
    private boolean artistMode = false;
    /**
     * Raw text as typed; it is trimmed only for filtering and status, so "  " behaves as no query.
     */
    private String query = "";

    /**
     * Registered at construction because result launchers must be registered before the activity
     * starts; a null uri means the picker was cancelled and nothing changes.
     */
    private final ActivityResultLauncher<Uri> folderLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
                if (uri != null) applyFolder(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repo = LibraryRepository.get(this);
        setContentView(R.layout.activity_main);

        // Restored before any listener or view state is set up, so the tab highlight and search
        // text below reflect the saved values.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query", "");
            artistMode = savedInstanceState.getBoolean("artist_mode", false);
        }

        list = findViewById(R.id.song_list);
        searchInput = findViewById(R.id.search_input);
        tabAll = findViewById(R.id.tab_all);
        tabArtist = findViewById(R.id.tab_artist);
        statusText = findViewById(R.id.status_text);
        emptyView = findViewById(R.id.empty_view);
        emptyTitle = findViewById(R.id.empty_title);
        emptyDesc = findViewById(R.id.empty_desc);
        scanProgress = findViewById(R.id.scan_progress);
        btnChooseFolder = findViewById(R.id.btn_choose_folder);

        // Songs get two callbacks: the first plays, the second receives rename requests.
        songAdapter = new SongAdapter(this::playSong, this::showRenameDialog);
        artistAdapter = new ArtistAdapter(this::openArtist);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(songAdapter);
        list.setHasFixedSize(false);

        // Tab highlight must mirror artistMode, since switchMode is not called on restore.
        tabAll.setSelected(!artistMode);
        tabArtist.setSelected(artistMode);
        tabAll.setOnClickListener(v -> switchMode(false));
        tabArtist.setOnClickListener(v -> switchMode(true));

        findViewById(R.id.btn_settings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        // Same branching as the empty-state button: with no stored folder, launch(null) opens the
        // tree picker with no initial location; otherwise the folder is rescanned.
        findViewById(R.id.btn_refresh).setOnClickListener(v -> {
            if (Prefs.getTreeUri(this) == null) {
                folderLauncher.launch(null);
            } else {
                repo.scan();
            }
        });
        btnChooseFolder.setOnClickListener(v -> {
            if (Prefs.getTreeUri(this) == null) {
                folderLauncher.launch(null);
            } else {
                repo.scan();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters the whole library synchronously on the UI thread.
                query = s == null ? "" : s.toString();
                render();
            }
        });

        // 首次打开自动扫描
        if (Prefs.getTreeUri(this) != null && !repo.hasScanned() && !repo.isScanning()) {
            repo.scan();
        }
        // Setting the restored text fires the watcher, which reassigns the same query and renders;
        // the cursor is then moved to the end.
        if (!query.isEmpty()) {
            searchInput.setText(query);
            if (searchInput.getText() != null) {
                searchInput.setSelection(searchInput.getText().length());
            }
        }
        // Covers the case where no query was restored and the watcher never fired.
        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("query", query);
        outState.putBoolean("artist_mode", artistMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is dropped in onStop, so changes made while stopped are missed; rendering
        // here catches up with them.
        repo.addListener(this);
        render();
    }

    @Override
    protected void onStop() {
        repo.removeListener(this);
        super.onStop();
    }

    @Override
    public void onScanStarted() {
        render();
    }

    @Override
    public void onSongsChanged(List<Song> songs) {
        render();
    }

    @Override
    public void onLyricsUpdated(Song song) {
        // Only rows and status are refreshed; the filtered list and groups are not rebuilt, so the
        // visible count is read back from whichever adapter is attached.
        songAdapter.notifyDataSetChanged();
        updateStatus(repo.getSongs(), currentVisibleCount());
    }

    private void render() {
        String tree = Prefs.getTreeUri(this);
        boolean hasFolder = tree != null;
        boolean scanning = repo.isScanning();
        List<Song> all = repo.getSongs();

        // 过滤
        List<Song> filtered = new ArrayList<>();
        // Matching is delegated to Song.matches with the trimmed text; an empty result means every
        // song is kept.
        String q = query.trim();
        if (q.isEmpty()) {
            filtered.addAll(all);
        } else {
            for (Song s : all) if (s.matches(q)) filtered.add(s);
        }

        // Stays null in song mode, which the count below accounts for.
        List<ArtistAdapter.ArtistGroup> groups = null;
        if (artistMode) {
            groups = buildGroups(filtered);
            artistAdapter.setGroups(groups);
            // The adapter is swapped only when it differs, so typing does not reattach it and
            // reset the list on each keystroke.
            if (list.getAdapter() != artistAdapter) list.setAdapter(artistAdapter);
        } else {
            songAdapter.setSongs(filtered);
            if (list.getAdapter() != songAdapter) list.setAdapter(songAdapter);
        }

        // In artist mode the count is groups, not songs: five matching songs by two artists yields
        // 2.
        int visibleCount = artistMode
                ? (groups == null ? 0 : groups.size())
                : filtered.size();
        updateStatus(all, visibleCount);
        updateEmpty(hasFolder, scanning, all.isEmpty(), filtered.isEmpty(), q.isEmpty());

        scanProgress.setVisibility(scanning ? View.VISIBLE : View.GONE);
    }

    private int currentVisibleCount() {
        return list.getAdapter() == artistAdapter
                ? artistAdapter.getItemCount()
                : songAdapter.getItemCount();
    }

    /**
     * Status priority is scanning, then no folder, then active search, then totals; the first
     * matching case wins and returns.
     */
    private void updateStatus(List<Song> all, int visible) {
        if (repo.isScanning()) {
            statusText.setText(R.string.scanning);
            return;
        }
        if (Prefs.getTreeUri(this) == null) {
            statusText.setText(R.string.not_set);
            return;
        }
        if (!query.trim().isEmpty()) {
            if (artistMode) {
                statusText.setText("找到 " + visible + " 位歌手");
            } else {
                statusText.setText("找到 " + visible + " 首");
            }
            return;
        }
        if (artistMode) {
            // With no query the groups cover every song, so all.size() equals the songs inside the
            // visible groups.
            statusText.setText(visible + " 位歌手 · 共 " + all.size() + " 首");
        } else {
            int withLrc = 0;
            for (Song s : all) if (s.hasLrc) withLrc++;
            // Example: ten songs, three with hasLrc set, gives "共 10 首 · 歌词 3 首".
            statusText.setText("共 " + all.size() + " 首 · 歌词 " + withLrc + " 首");
        }
    }

    private void updateEmpty(boolean hasFolder, boolean scanning,
                             boolean allEmpty, boolean visibleEmpty, boolean noQuery) {
        // During a scan the empty panel stays hidden so a half-built list is not shown as empty;
        // the spinner shows instead.
        if (scanning) {
            emptyView.setVisibility(View.GONE);
            return;
        }
        if (!hasFolder) {
            emptyView.setVisibility(View.VISIBLE);
            emptyTitle.setText(R.string.no_folder_title);
            emptyDesc.setText(R.string.no_folder_desc);
            btnChooseFolder.setVisibility(View.VISIBLE);
            btnChooseFolder.setText(R.string.choose_folder);
            return;
        }
        // A folder is set but the scan found nothing, so the button is relabelled to offer a
        // rescan.
        if (allEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            emptyTitle.setText(R.string.empty_songs_title);
            emptyDesc.setText(R.string.empty_songs_desc);
            btnChooseFolder.setVisibility(View.VISIBLE);
            btnChooseFolder.setText(R.string.retry_scan);
            return;
        }
        if (visibleEmpty && noQuery) {
            emptyView.setVisibility(View.VISIBLE);
            emptyTitle.setText(R.string.empty_songs_title);
            emptyDesc.setText(R.string.empty_songs_desc);
            btnChooseFolder.setVisibility(View.VISIBLE);
            btnChooseFolder.setText(R.string.retry_scan);
            return;
        }
        // The remaining empty case is a search with no matches; the button is hidden because
        // rescanning would not change the result.
        if (visibleEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            emptyTitle.setText(R.string.search_empty_title);
            emptyDesc.setText(R.string.search_empty_desc);
            btnChooseFolder.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
    }

    // ---------- 主逻辑 ----------

    private List<ArtistAdapter.ArtistGroup> buildGroups(List<Song> list) {
        // LinkedHashMap keeps artists in first-seen order and songs in filter order; keys are
        // exact artist strings, so any difference in spelling or spacing makes a separate group.
        Map<String, List<Song>> map = new LinkedHashMap<>();
        for (Song s : list) {
            List<Song> bucket = map.get(s.artist);
            if (bucket == null) {
                bucket = new ArrayList<>();
                map.put(s.artist, bucket);
            }
            bucket.add(s);
        }
        List<ArtistAdapter.ArtistGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<Song>> e : map.entrySet()) {
            List<Song> songs = e.getValue();
            // The group's sort key is taken from its first song's pinyinArtist.
            String pinyin = songs.isEmpty() ? "" : songs.get(0).pinyinArtist;
            groups.add(new ArtistAdapter.ArtistGroup(e.getKey(), pinyin, songs));
        }
        // String.compareTo orders by UTF-16 code units, so it is case-sensitive; List.sort is
        // stable, so groups with equal pinyin keep their first-seen order.
        groups.sort((a, b) -> a.pinyin.compareTo(b.pinyin));
        return groups;
    }

    private void switchMode(boolean toArtist) {
        artistMode = toArtist;
        tabAll.setSelected(!toArtist);
        tabArtist.setSelected(toArtist);
        render();
    }

    private void applyFolder(Uri uri) {
        // Read and write are requested first; if that is refused, read alone is tried, and if that
        // fails too the error is swallowed and the URI is still stored and scanned.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        try {
            getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            try {
                getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
        }
        Prefs.setTreeUri(this, uri.toString());
        repo.scan();
        render();
    }

    private void playSong(Song song) {
        // The queue is whatever the song adapter currently shows, so next and previous follow the
        // filtered order.
        List<Song> list = songAdapter.getSongs();
        int idx = list.indexOf(song);
        // If the tapped song is no longer in the displayed list, it plays alone as a one-song
        // queue.
        if (idx < 0) {
            list = Collections.singletonList(song);
            idx = 0;
        }
        PlayerSession.set(list, idx);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    private void openArtist(ArtistAdapter.ArtistGroup group) {
        List<Song> songs = group.songs;
        CharSequence[] titles = new CharSequence[songs.size()];
        // Titles are built in the same order as songs, so the dialog's which index addresses the
        // same song in the queue.
        for (int i = 0; i < songs.size(); i++) titles[i] = songs.get(i).title;
        new MaterialAlertDialogBuilder(this, R.style.Theme_Karaoke_Dialog)
                .setTitle(group.name)
                .setItems(titles, (d, which) -> {
                    // The whole group becomes the queue, starting at the chosen song.
                    PlayerSession.set(songs, which);
                    startActivity(new Intent(this, PlayerActivity.class));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---------- 重命名 ----------

    private void showRenameDialog(Song song) {
        View view = getLayoutInflater()
                .inflate(R.layout.dialog_rename, null, false);
        TextInputLayout layoutArtist = view.findViewById(R.id.layout_artist);
        TextInputLayout layoutSong = view.findViewById(R.id.layout_song);
        TextInputEditText inputArtist = view.findViewById(R.id.input_artist);
        TextInputEditText inputSong = view.findViewById(R.id.input_song);

        inputArtist.setText(song.artist);
        inputSong.setText(song.title);
        // Only the artist field gets its cursor placed at the end.
        if (inputArtist.getText() != null) {
            inputArtist.setSelection(inputArtist.getText().length());
        }

        // Passing null for the positive button and attaching a listener in onShow keeps the dialog
        // open when validation fails; a builder listener would dismiss it on any click.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_Karaoke_Dialog)
                .setTitle(R.string.dialog_rename_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();

        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                String artist = textOf(inputArtist).trim();
                String songName = textOf(inputSong).trim();
                // Old errors are cleared first, and checks stop at the first failure, so at most
                // one field shows an error.
                layoutArtist.setError(null);
                layoutSong.setError(null);

                if (artist.isEmpty()) {
                    layoutArtist.setError(getString(R.string.artist_error_empty));
                    return;
                }
                // A dash is rejected in the artist but allowed in the song name; for example "A-B"
                // fails as an artist only.
                if (artist.contains("-")) {
                    layoutArtist.setError(getString(R.string.artist_error_dash));
                    return;
                }
                if (containsIllegal(artist)) {
                    layoutArtist.setError(getString(R.string.artist_error_illegal));
                    return;
                }
                if (songName.isEmpty()) {
                    layoutSong.setError(getString(R.string.song_error_empty));
                    return;
                }
                if (containsIllegal(songName)) {
                    layoutSong.setError(getString(R.string.song_error_illegal));
                    return;
                }

                // The dialog closes before the asynchronous rename; the result toast shows
                // success, the repository's message, or a generic failure when msg is null.
                dialog.dismiss();
                Toast.makeText(this, R.string.renaming,
                        Toast.LENGTH_SHORT).show();
                repo.renameSong(song, artist, songName, (succeeded, msg) -> {
                    String text = succeeded ? getString(R.string.rename_success)
                            : (msg == null ? getString(R.string.rename_failed) : msg);
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                });
            });
        });
        dialog.show();
    }

    /**
     * Treats a null Editable as an empty string, so callers can trim without a null check.
     */
    private static String textOf(EditText edit) {
        return edit.getText() == null ? "" : edit.getText().toString();
    }

    /**
     * Returns true if the text contains any of these: slash, backslash, colon, asterisk, question
     * mark, double quote, angle brackets, pipe, or a line break. For example, "AC/DC" returns
     * true. Checking stops at the first hit.
     */
    private static boolean containsIllegal(String s) {
        String illegal = "/\\:*?\"<>|\n\r";
        for (int i = 0; i < illegal.length(); i++) {
            if (s.indexOf(illegal.charAt(i)) >= 0) return true;
        }
        return false;
    }
}
