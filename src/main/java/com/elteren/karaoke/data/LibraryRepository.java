/*
 * Keeps the in-memory song library for one chosen folder tree. scan() walks the tree on a single
 * background thread, collecting songs, lyric files and images into local collections. It then
 * swaps them into volatile fields in one step and notifies listeners on the main thread. After
 * each scan, backfill queues one network lyric fetch per song without lyrics on a second
 * single-thread executor. Each task is tagged with a generation number, so a newer scan makes
 * older queued tasks return early. Durations are cached across runs in shared preferences under
 * durationLock, and renameSong renames the song's documents, moves its cache entry and refetches
 * lyrics on the lyric thread.
 */
package com.elteren.karaoke.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.elteren.karaoke.lyric.LrcParser;
import com.elteren.karaoke.lyric.LyricStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 歌曲库：扫描用户选中的音乐文件夹，整棵树扫完后一次性发布歌曲列表和图片，
 * 再在后台为没有歌词的歌曲在线补拉歌词。
 */
public final class LibraryRepository {

    private static final String TAG = "KaraokeRepo";
    /**
     * Preference file and key holding the duration cache as one JSON object string. It is loaded
     * at the start of each scan and written back after the scan and after each successful rename.
     */
    private static final String DURATION_PREFS = "karaoke_durations";
    private static final String DURATION_KEY = "data";

    /**
     * Every callback is posted to the main thread. The default bodies let a listener override only
     * the events it needs.
     */
    public interface Listener {
        default void onScanStarted() {}
        default void onSongsChanged(List<Song> songs) {}
        default void onLyricsUpdated(Song song) {}
    }

    /**
     * Called on the main thread exactly once per renameSong call, whether it succeeds or fails.
     */
    public interface RenameCallback {
        /** 重命名结果；失败时 message 为提示文字，成功时为 null。 */
        void onResult(boolean ok, String message);
    }

    private static volatile LibraryRepository instance;

    /**
     * Double-checked locking: the volatile field lets the first null check skip the lock once the
     * instance is published. Only the application context is kept, so the singleton holds no
     * activity.
     */
    public static LibraryRepository get(Context ctx) {
        if (instance == null) {
            synchronized (LibraryRepository.class) {
                if (instance == null) {
                    instance = new LibraryRepository(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private final Context app;
    private final ContentResolver resolver;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * scanExec runs scans one at a time. lyricExec runs backfill fetches and renames in submission
     * order, so a rename never overlaps a fetch.
     */
    private final ExecutorService scanExec = Executors.newSingleThreadExecutor();
    private final ExecutorService lyricExec = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets the notify loops iterate safely while a callback adds or removes a
     * listener.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * durationLock guards durationCache, a plain HashMap touched by both the scan thread and the
     * lyric thread.
     */
    private final Object durationLock = new Object();
    private final Map<String, Long> durationCache = new HashMap<>();
    /**
     * Holds the docIds already queued for backfill since the last scan. scan() clears it, and a
     * rename removes the renamed song's id.
     */
    private final Set<String> lyricAttempted = ConcurrentHashMap.newKeySet();

    /**
     * These three fields are only ever replaced wholesale with unmodifiable collections at the end
     * of a scan. A reader on any thread therefore sees either the old set or the new one.
     */
    private volatile List<Song> songs = Collections.emptyList();
    /** 目录 docId -> 该目录下的图片 Uri。 */
    private volatile Map<String, List<Uri>> dirImages = Collections.emptyMap();
    /** 根目录下的图片，用作回退。 */
    private volatile List<Uri> rootImages = Collections.emptyList();

    /**
     * scanning and scanQueued merge scan requests: any number of calls during a scan cause exactly
     * one rerun. lyricGeneration goes up once per scan, and queued backfill tasks compare it with
     * the value they captured.
     */
    private volatile boolean scanning = false;
    private volatile boolean scanQueued = false;
    private volatile boolean hasScanned = false;
    private volatile int lyricGeneration = 0;

    private LibraryRepository(Context app) {
        this.app = app;
        this.resolver = app.getContentResolver();
    }

    public void addListener(Listener l) {
        // Ignores null and duplicates, so adding the same listener twice still delivers each event
        // once.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public List<Song> getSongs() {
        // The current unmodifiable snapshot; it stays empty until the first scan publishes.
        return songs;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean hasScanned() {
        return hasScanned;
    }

    /** 得到某目录该用的图片：有自己的就用自己的，没有就回退根目录的。 */
    public List<Uri> getImagesForDir(String dirId) {
        List<Uri> imgs = dirImages.get(dirId);
        // An empty list counts as missing. A folder with no images, or one the scan never reached,
        // gets the root folder's images, which may themselves be empty.
        if (imgs != null && !imgs.isEmpty()) return imgs;
        return rootImages;
    }

    /** 重新扫描整个音乐文件夹。扫描中如果有新扫描请求，会排队在当前完成后再跑一遍。 */
    public void scan() {
        // A call made while a scan runs only marks a rerun. The main-thread callback at the end of
        // the current scan starts that rerun.
        if (scanning) {
            scanQueued = true;
            return;
        }
        scanning = true;
        // Bumping the generation makes backfill tasks from the previous scan that have not started
        // yet return without fetching. Clearing lyricAttempted lets every song be queued again.
        final int gen = ++lyricGeneration;
        lyricAttempted.clear();
        main.post(this::notifyScanStarted);

        // The tree Uri is read on the caller's thread. With none stored, the scan still completes
        // and publishes empty collections.
        final String treeStr = Prefs.getTreeUri(app);
        scanExec.execute(() -> {
            final List<Song> found = new ArrayList<>();
            final Map<String, List<Uri>> imgMap = new HashMap<>();
            final List<Uri> rootImg = new ArrayList<>();
            if (treeStr != null) {
                try {
                    final Uri treeUri = Uri.parse(treeStr);
                    synchronized (durationLock) {
                        // Entries from preferences are merged into the in-memory map without
                        // clearing it. Entries with non-positive values are dropped.
                        loadDurationCache();
                    }
                    final String rootId = DocumentsContract.getTreeDocumentId(treeUri);
                    // walk fills only the three local collections. If something throws partway,
                    // the scan keeps what was gathered so far and still sorts and publishes it.
                    walk(treeUri, rootId, found, imgMap, rootImg, 0);
                } catch (Throwable t) {
                    Log.w(TAG, "scan failed", t);
                }
            }

            // 稳定排序（按拼音）
            found.sort(COMPARATOR);

            synchronized (durationLock) {
                // Written back after every scan, including durations that buildSong newly
                // extracted.
                saveDurationCache();
            }

            // 快照
            Map<String, List<Uri>> imgSnap = new HashMap<>();
            // Each directory's list is wrapped, so callers of getImagesForDir can't change it.
            for (Map.Entry<String, List<Uri>> e : imgMap.entrySet()) {
                imgSnap.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
            }
            // These writes come before scanning is cleared. Once isScanning() reads false, the new
            // collections are visible.
            dirImages = Collections.unmodifiableMap(imgSnap);
            rootImages = Collections.unmodifiableList(rootImg);
            songs = Collections.unmodifiableList(found);
            scanning = false;
            hasScanned = true;

            // Notification, backfill and the queued rerun run on the main thread in this order. A
            // rerun's scan() bumps the generation right after this backfill was queued, so those
            // tasks that have not started return early.
            main.post(() -> {
                notifySongsChanged();
                startLyricBackfill(gen);
                if (scanQueued) {
                    scanQueued = false;
                    scan();
                }
            });
        });
    }

    /** 改掉一首歌的「歌手-歌名」（同时改文件名 + 旁边的歌词文件名），并顺手重拉一份新歌词。 */
    public void renameSong(Song song, String newArtist, String newTitle, RenameCallback cb) {
        // Runs on the lyric executor, so it waits behind any backfill fetches already queued.
        lyricExec.execute(() -> {
            // The new name is always artist, a dash, title and ".mp3". For example, artist "A" and
            // title "B" give "A-B.mp3".
            final String newBase = newArtist + "-" + newTitle;
            final String oldName = song.fileName;
            Uri renamed = null;
            try {
                // DocumentsContract is tried first. A null result or an exception falls through to
                // DocumentFile's rename.
                renamed = DocumentsContract.renameDocument(resolver, song.uri, newBase + ".mp3");
            } catch (Throwable t) {
                Log.w(TAG, "rename via DocumentsContract failed", t);
            }
            if (renamed == null) {
                try {
                    DocumentFile df = DocumentFile.fromSingleUri(app, song.uri);
                    if (df != null && df.renameTo(newBase + ".mp3")) {
                        renamed = df.getUri();
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "rename via DocumentFile failed", t);
                }
            }
            // Both rename attempts failed. The Song is left untouched and the callback gets the
            // message.
            if (renamed == null) {
                main.post(() -> cb.onResult(false, "重命名失败，请检查文件权限"));
                return;
            }
            // The Song object is changed in place, so the published list shows the new uri and
            // name without a rescan.
            song.uri = renamed;
            song.fileName = newBase + ".mp3";
            // The lyric document is renamed only when it lives in the tree. A failure is logged
            // and the old lrcUri is kept.
            if (song.lrcUri != null) {
                try {
                    Uri newLrc = DocumentsContract.renameDocument(resolver, song.lrcUri, newBase + ".lrc");
                    if (newLrc != null) song.lrcUri = newLrc;
                } catch (Throwable t) {
                    Log.w(TAG, "rename lrc failed", t);
                }
            }
            // Durations are keyed by "docId|fileName", e.g. "42|A-B.mp3". The entry is moved to
            // the new name, and the new id where the provider's ids hold the path, so the next
            // scan skips re-extraction.
            synchronized (durationLock) {
                durationCache.remove(durationKey(song.docId, oldName));
                song.docId = DocumentsContract.getDocumentId(renamed);
                // A zero duration, meaning it was never extracted, is not stored. This keeps the
                // cache's rule of positive values only.
                if (song.durationMs > 0) {
                    durationCache.put(durationKey(song.docId, song.fileName), song.durationMs);
                }
                saveDurationCache();
            }
            song.artist = newArtist;
            song.title = newTitle;
            // Recomputes the pinyin keys from the new artist and title.
            song.updatePinyin();
            // Listeners hear about the rename before the lyric refetch. A successful refetch posts
            // a separate onLyricsUpdated later.
            main.post(() -> {
                notifySongsChanged();
                cb.onResult(true, null);
            });
            // 名字变了，用新的「歌手-歌名」重拉一份歌词：已有歌词文件就覆写它，
            // 否则另存一份。网络失败直接静默吞掉。
            try {
                lyricAttempted.remove(song.docId);
                // With overwrite true the fetch runs even when hasLrc is already set. It writes
                // over the existing lyric document if there is one, otherwise it saves a new copy.
                fetchAndSave(song, true);
            } catch (Throwable t) {
                Log.w(TAG, "refresh lyric after rename failed", t);
            }
        });
    }

    /** 按拼音排序：先歌手，再歌名，最后显示名。 */
    private static final Comparator<Song> COMPARATOR = (a, b) -> {
        // Keys are compared with String.compareTo, that is by UTF-16 code unit. Two songs by one
        // artist order by title pinyin, and equal keys fall through to the display name.
        int c = a.pinyinArtist.compareTo(b.pinyinArtist);
        if (c != 0) return c;
        c = a.pinyinTitle.compareTo(b.pinyinTitle);
        if (c != 0) return c;
        return a.displayName().compareTo(b.displayName());
    };

    /** 深度优先遍历目录：收集歌曲、歌词和图片，不做任何推送。 */
    private void walk(Uri treeUri, String dirDocId, List<Song> out,
                      Map<String, List<Uri>> imgMap, List<Uri> rootImg, int depth) {
        if (depth > 20) return; // 防环形/过深目录

        // 第一步——把这层的子目录、mp3、lrc、图片分类收集齐。
        List<Entry> dirs = new ArrayList<>();
        List<Entry> mp3s = new ArrayList<>();
        Map<String, String> lrcByName = new HashMap<>();
        List<Uri> images = new ArrayList<>();

        // One query per directory, asking only for each child's id, name and MIME type.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, dirDocId);
        Cursor cursor = null;
        try {
            cursor = resolver.query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String childDocId = cursor.getString(0);
                    String name = cursor.getString(1);
                    String mime = cursor.getString(2);
                    // Rows without an id or a name are skipped.
                    if (childDocId == null || name == null) continue;
                    if (name.startsWith(".")) continue; // 跳过隐藏文件
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                        dirs.add(new Entry(childDocId, name));
                    } else {
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (lower.endsWith(".mp3")) {
                            mp3s.add(new Entry(childDocId, name));
                        } else if (lower.endsWith(".lrc")) {
                            // Lyric files are indexed by their lower-cased full name, so
                            // buildSong's lookup ignores case. If two names differ only in case,
                            // the later row wins.
                            lrcByName.put(lower, childDocId);
                        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                                || lower.endsWith(".png") || lower.endsWith(".webp")) {
                            // The extension test runs on the lower-cased name, so ".JPG" or ".Png"
                            // also count.
                            images.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId));
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "query dir failed: " + dirDocId, t);
        } finally {
            if (cursor != null) cursor.close();
        }
        // Every visited directory gets an entry, even an empty list. A failed query still records
        // any images read before the failure.
        imgMap.put(dirDocId, images);
        // Only depth 0 is the tree root, so only its images become the fallback for
        // getImagesForDir.
        if (depth == 0) rootImg.addAll(images);

        // 第二步——把当前文件夹下的 mp3 转成歌曲，存进 out。
        Uri dirUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, dirDocId);
        // A folder's songs are added before its subfolders' songs, but the final order comes from
        // the sort in scan().
        for (Entry e : mp3s) {
            out.add(buildSong(treeUri, dirDocId, dirUri, e, lrcByName));
        }

        // 第三步——再逐个递归进子文件夹。
        for (Entry d : dirs) {
            walk(treeUri, d.id, out, imgMap, rootImg, depth + 1);
        }
    }

    /**
     * Takes a name the caller has already checked ends in ".mp3" in any case. Strips those four
     * characters, splits out artist and title, attaches a lyric source and a duration, and
     * computes the pinyin keys.
     */
    private Song buildSong(Uri treeUri, String dirDocId, Uri dirUri, Entry e,
                           Map<String, String> lrcByName) {
        String base = e.name.substring(0, e.name.length() - 4);
        String artist;
        String title;
        // Splits at the first dash. "A-B-C" gives artist "A" and title "B-C", "-B" gives the
        // unknown-artist label and "B", and a name with no dash goes wholly into title.
        int dash = base.indexOf('-');
        if (dash > 0) {
            artist = base.substring(0, dash).trim();
            title = base.substring(dash + 1).trim();
        } else if (dash == 0) {
            artist = "未知歌手";
            title = base.substring(1).trim();
        } else {
            artist = "未知歌手";
            title = base.trim();
        }
        if (artist.isEmpty()) artist = "未知歌手";
        // If trimming leaves the title empty, the untrimmed base is used instead. For example,
        // "A-" gives artist "A" and title "A-".
        if (title.isEmpty()) title = base;

        Song s = new Song();
        s.docId = e.id;
        s.fileName = e.name;
        s.uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, e.id);
        s.dirId = dirDocId;
        s.dirUri = dirUri;
        s.artist = artist;
        s.title = title;

        // "Artist-Song.mp3" pairs with "artist-song.lrc" in the same folder only. Without one, the
        // copy that saveLrc kept in the app's files, if any, is used.
        String lrcId = lrcByName.get((base + ".lrc").toLowerCase(Locale.ROOT));
        if (lrcId != null) {
            s.hasLrc = true;
            s.lrcUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, lrcId);
        } else {
            File kept = keptLrcFile(s);
            if (kept.isFile()) {
                s.hasLrc = true;
                s.cachedLrcPath = kept.getAbsolutePath();
            }
        }

        // 时长：走缓存，没缓存的话就反查并写回缓存
        String key = durationKey(e.id, e.name);
        Long cached;
        synchronized (durationLock) {
            cached = durationCache.get(key);
        }
        // Only a positive cached value is used. Otherwise the file is read, and a zero result is
        // not cached, so it is tried again on the next scan.
        if (cached != null && cached > 0) {
            s.durationMs = cached;
        } else {
            s.durationMs = extractDuration(s.uri);
            if (s.durationMs > 0) {
                synchronized (durationLock) {
                    durationCache.put(key, s.durationMs);
                }
            }
        }
        s.updatePinyin();
        return s;
    }

    /**
     * Returns the duration metadata in milliseconds. It returns 0 if the source can't be opened or
     * the value is missing or not a number, and release runs in every case.
     */
    private long extractDuration(Uri uri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(app, uri);
            String v = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return v == null ? 0 : Long.parseLong(v);
        } catch (Throwable t) {
            return 0;
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }
    }

    private String durationKey(String docId, String fileName) {
        return docId + "|" + fileName;
    }

    /**
     * The caller holds durationLock. Missing data defaults to an empty object, and a string that
     * isn't valid JSON adds nothing.
     */
    private void loadDurationCache() {
        SharedPreferences sp = app.getSharedPreferences(DURATION_PREFS, Context.MODE_PRIVATE);
        String raw = sp.getString(DURATION_KEY, "{}");
        try {
            JSONObject o = new JSONObject(raw);
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                long v = o.optLong(k, 0);
                if (v > 0) durationCache.put(k, v);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The caller holds durationLock. The whole map is written as one JSON string with apply(),
     * which saves asynchronously, and errors leave the in-memory cache as it is.
     */
    private void saveDurationCache() {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Long> e : durationCache.entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
            app.getSharedPreferences(DURATION_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(DURATION_KEY, o.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the main thread. It queues one task for each song without lyrics that has not been
     * queued since the last scan. For example, 10 such songs queue 10 tasks, run one at a time,
     * each followed by a 350 ms pause.
     */
    private void startLyricBackfill(int gen) {
        for (final Song s : songs) {
            if (s.hasLrc) continue;
            if (!lyricAttempted.add(s.docId)) continue;
            lyricExec.execute(() -> {
                // A newer scan has bumped lyricGeneration. This task belongs to the old list and
                // returns without touching the network.
                if (gen != lyricGeneration) return;
                try {
                    fetchAndSave(s, false);
                } catch (Throwable t) {
                    Log.w(TAG, "lyric fetch failed: " + s.displayName(), t);
                }
                // The pause runs even after a failed fetch and holds the lyric thread. Renames
                // queued behind the backfill wait for it too.
                try { Thread.sleep(350); } catch (InterruptedException ignored) {}
            });
        }
    }

    private void fetchAndSave(Song s, boolean overwrite) {
        // Without overwrite, a song that gained lyrics in the meantime is skipped.
        if (!overwrite && s.hasLrc) return;
        String text = fetchLyric(s);
        if (text == null || !LrcParser.looksLikeLrc(text)) return;
        // With overwrite, the text replaces the existing document in the tree. With no lrcUri, or
        // a failed write, it falls through to saving a new file.
        if (overwrite && s.lrcUri != null && writeUri(s.lrcUri, text)) {
            s.hasLrc = true;
            main.post(() -> notifyLyrics(s));
            return;
        }
        // On success the song points at either the new document or the kept file. saveLrc leaves
        // the other field null, so the song's matching field becomes null.
        Saved saved = saveLrc(s, text);
        if (saved == null) return;
        s.hasLrc = true;
        s.lrcUri = saved.uri;
        s.cachedLrcPath = saved.path;
        main.post(() -> notifyLyrics(s));
    }

    private Saved saveLrc(Song s, String text) {
        // 优先存到歌曲同目录
        String lrcFileName = lrcFileName(s);
        // First tries a new document beside the song. A failed create or write, or a missing
        // dirUri, falls back to the app's files.
        if (s.dirUri != null) {
            try {
                // As application/octet-stream the name keeps its ".lrc": providers that match the
                // extension to the type would turn "x.lrc" as text/plain into "x.lrc.txt".
                Uri created = DocumentsContract.createDocument(
                        resolver, s.dirUri, "application/octet-stream", lrcFileName);
                if (created != null && writeUri(created, text)) {
                    return new Saved(created, null);
                }
            } catch (Throwable t) {
                Log.w(TAG, "save lrc beside song failed", t);
            }
        }
        // 回退：存到应用私有目录
        try {
            File out = keptLrcFile(s);
            File dir = out.getParentFile();
            // Returns null only when the folder can't be made or the write throws.
            if (!dir.exists() && !dir.mkdirs()) return null;
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return new Saved(null, out.getAbsolutePath());
        } catch (Throwable t) {
            Log.w(TAG, "save lrc cache failed", t);
            return null;
        }
    }

    /**
     * The copy saveLrc keeps in the app's files, and buildSong looks for. The name is a hash of
     * docId and base name, so repeated saves for one song overwrite the same file.
     */
    private File keptLrcFile(Song s) {
        return new File(new File(app.getFilesDir(), "lrc"), Integer.toHexString(
                (s.docId + "|" + s.baseName()).hashCode()) + ".lrc");
    }

    /**
     * Strips a trailing ".mp3" in any case, so "A-B.MP3" gives "A-B.lrc". A null or empty result
     * falls back to baseName().
     */
    private static String lrcFileName(Song s) {
        String f = s.fileName;
        if (f != null && f.toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            f = f.substring(0, f.length() - 4);
        }
        if (f == null || f.isEmpty()) f = s.baseName();
        return f + ".lrc";
    }

    /**
     * Writes the text as UTF-8, truncating first where "wt" is accepted. It returns false instead
     * of throwing, and try-with-resources closes the stream once it has opened.
     */
    private boolean writeUri(Uri uri, String text) {
        OutputStream os;
        try {
            os = resolver.openOutputStream(uri, "wt");
        } catch (Throwable first) {
            // 部分提供方不支持 "wt"，退回 "w"
            try {
                os = resolver.openOutputStream(uri, "w");
            } catch (Throwable t) {
                return false;
            }
        }
        // openOutputStream can return null, which counts as a failure.
        if (os == null) return false;
        try (OutputStream out = os) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ------------- 在线同步歌词源 -------------

    private String fetchLyric(Song s) {
        // Tries three lookups in order: an exact get, a search ranked by duration, then a second
        // server. Returns the first result that passes looksLikeLrc, or null if none does.
        String r1 = lrclibGet(s);
        if (LrcParser.looksLikeLrc(r1)) return r1;
        String r2 = lrclibSearch(s);
        if (LrcParser.looksLikeLrc(r2)) return r2;
        String r3 = lrcCx(s);
        if (LrcParser.looksLikeLrc(r3)) return r3;
        return null;
    }

    private String lrclibGet(Song s) {
        try {
            String url = lyricServer("https://lrclib.net") + "/api/get?artist_name="
                    + encode(s.artist) + "&track_name=" + encode(s.title);
            if (s.durationMs > 0) {
                // Sent in whole seconds. For example, 215600 ms rounds to 216.
                url += "&duration=" + Math.round(s.durationMs / 1000.0);
            }
            String body = httpGet(url);
            if (body == null) return null;
            return stringField(new JSONObject(body), "syncedLyrics");
        } catch (Throwable t) {
            return null;
        }
    }

    private String lrclibSearch(Song s) {
        try {
            String url = lyricServer("https://lrclib.net") + "/api/search?artist_name="
                    + encode(s.artist) + "&track_name=" + encode(s.title);
            String body = httpGet(url);
            if (body == null) return null;
            JSONArray arr = new JSONArray(body);
            String best = null;
            double bestDiff = Double.MAX_VALUE;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String lrc = stringField(o, "syncedLyrics");
                if (!LrcParser.looksLikeLrc(lrc)) continue;
                double dur = o.optDouble("duration", -1);
                // The entry with the smallest duration gap wins, and ties keep the earlier entry.
                // The gap is 0 when either side lacks a duration. For example, entries of 210 s
                // and 217 s against a 215.6 s song pick 217 s, whose gap is 1.4.
                double diff = 0;
                if (s.durationMs > 0 && dur > 0) {
                    diff = Math.abs(dur - s.durationMs / 1000.0);
                }
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = lrc;
                }
            }
            return best;
        } catch (Throwable t) {
            return null;
        }
    }

    private String lrcCx(Song s) {
        try {
            String url = lyricServer("https://api.lrc.cx") + "/lyrics?artist="
                    + encode(s.artist) + "&title=" + encode(s.title);
            String body = httpGet(url);
            if (body == null) return null;
            String trimmed = body.trim();
            // A body that looks like JSON, meaning an object or an array containing a key, is
            // searched first. Otherwise the raw text is used if it looks like LRC, and as a last
            // try the JSON search runs anyway.
            if (trimmed.startsWith("{") || (trimmed.startsWith("[") && trimmed.contains("\":"))) {
                String j = extractLyricsFromJson(trimmed);
                if (j != null) return j;
            }
            if (LrcParser.looksLikeLrc(trimmed)) return trimmed;
            return extractLyricsFromJson(trimmed);
        } catch (Throwable t) {
            return null;
        }
    }

    private String extractLyricsFromJson(String body) {
        try {
            // Text that parses to anything other than an object or an array makes findLyrics
            // return null.
            Object root = new JSONTokener(body).nextValue();
            return findLyrics(root, 0);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Depth-first search. At each object the preferred keys are checked in order, then every child
     * is searched, and the first string passing looksLikeLrc wins. Nodes deeper than depth 6
     * return null.
     */
    private String findLyrics(Object node, int depth) {
        if (node == null || depth > 6) return null;
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            String[] preferred = {"syncedLyrics", "lyrics", "lrc", "lyric", "text"};
            for (String k : preferred) {
                Object v = o.opt(k);
                if (v instanceof String && LrcParser.looksLikeLrc((String) v)) {
                    return (String) v;
                }
            }
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                Object child = o.opt(it.next());
                String r = findLyrics(child, depth + 1);
                if (r != null) return r;
            }
            return null;
        }
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                String r = findLyrics(a.opt(i), depth + 1);
                if (r != null) return r;
            }
            return null;
        }
        return null;
    }

    /**
     * The lyric servers' address: the system property karaoke.lyricServer (e.g.
     * "http://127.0.0.1:8080") points every lyric call at that one server instead.
     */
    private static String lyricServer(String real) {
        return System.getProperty("karaoke.lyricServer", real);
    }

    private static String stringField(JSONObject o, String key) {
        // Returns only a JSON string value. A number, a nested value or JSON null gives null.
        Object v = o.opt(key);
        return (v instanceof String) ? (String) v : null;
    }

    /**
     * Null becomes an empty parameter. URLEncoder form-encodes, so spaces become "+".
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Follows redirects and returns the decoded body for a 2xx status. It returns null for any
     * other status, on an 8 s connect or read timeout, or on any error, and the finally block
     * disconnects in every case.
     */
    private String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "SimpleKaraoke/1.0 (Android; local)");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                }
                // LyricStore.decode turns the collected bytes into the returned text.
                return LyricStore.decode(bo.toByteArray());
            }
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ------------- 通知 -------------

    private void notifyScanStarted() {
        for (Listener l : listeners) l.onScanStarted();
    }

    private void notifySongsChanged() {
        // Reads songs once, so every listener gets the same list even if a scan publishes during
        // the loop.
        List<Song> snap = songs;
        for (Listener l : listeners) l.onSongsChanged(snap);
    }

    private void notifyLyrics(Song s) {
        for (Listener l : listeners) l.onLyricsUpdated(s);
    }

    // ------------- 内部结构 -------------

    private static final class Entry {
        /**
         * A directory child's document id and display name, as read from the query.
         */
        final String id;
        final String name;
        Entry(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * Where saveLrc put the text: exactly one of uri (a document in the tree) or path (a file in
     * app storage) is non-null.
     */
    private static final class Saved {
        final Uri uri;
        final String path;
        Saved(Uri uri, String path) { this.uri = uri; this.path = path; }
    }
}
