/*
 * Keeps per-URL cache state (file name, status, retained flag, progress) in a concurrent map that
 * downloads, the saver and the updater all reach. Paths are built by joining an entry's stored
 * name with a directory under the app's external music files, or under the internal files when
 * external storage is unavailable. Status changes go to a listener. Merging settles two maps'
 * entries for one URL and deletes the file that lost. Load and save share a binary format: a magic
 * number, a count, then for each entry its key, file name, status name, retained flag and
 * progress.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per URL. Cached files live in one directory and entries keep
 * their file's name in it. The map is saved to and loaded from a file in the app's private files.
 */
public final class AudioCacheMap {
    /**
     * Told the outcome of each file deletion made while merging, with the entry's key and the
     * file's absolute path.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A shared instance with no delete listener and no entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Marks a saved cache file: "ACM1".
     */
    private static final int FILE_MAGIC = 0x41434D31;

    /**
     * Concurrent because save runs on a service worker thread while other code updates entries;
     * save still writes from a snapshot copy.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Read once into a local before each call, so clearing it between the null check and the call
     * can't lead to a call on null.
     */
    volatile CacheCallbacks.CacheCallback statusListener;
    volatile DeleteCallback deleteListener;

    public AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Resolved again on every call from the application instance; getExternalFilesDir returns null
     * when external storage is unavailable, so the internal files directory is used instead.
     */
    String getDirectory() {
        Context context = MivorioApplication.getInstance();
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The local path for a URL: its file name in the cache directory, e.g. .../song.mp3.
     */
    String createPath(String url) {
        // guessFileName takes the name from the URL's path, so two URLs that end in the same name
        // map to the same local path.
        return new File(getDirectory(), URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    /**
     * Creates and stores an empty entry on first use, so the setters work on keys never seen
     * before.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() for a key with no entry.
     */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Whether the URL's file is retained in the cache.
     */
    boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A retained entry whose file name is empty counts as not cached.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /**
     * The path of a key's file. A name with no entry is taken as a file name in the cache
     * directory; "" when there is no name.
     */
    String getPath(String keyOrFileName) {
        if (keyOrFileName == null) {
            return "";
        }
        // A name found as a key resolves to that entry's file; otherwise the name itself is used,
        // e.g. getPath("song.mp3") with no such key gives <dir>/song.mp3. An entry with an empty
        // file name gives "" rather than the directory.
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    void setPath(String key, String path) {
        // Only the last path segment is kept, so /x/y/song.mp3 is stored as song.mp3, and getPath
        // later finds it only in the cache directory.
        obtain(key).fileName = new File(path).getName();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Every status set is reported to the status listener, which marks the cache as changed.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        // A null key is ignored: no entry is created and the listener is not called.
        if (key == null) {
            return;
        }
        // Creates the entry if needed, so setting a status also adds the URL to the map.
        obtain(key).status = status;
        CacheCallbacks.CacheCallback listener = statusListener;
        if (listener != null) {
            listener.onCacheItem(key, status);
        }
    }

    /**
     * AudioService seeks to this value, in ms, when it resumes a track from the cache.
     */
    void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    /**
     * Sets the downloaded flag that isCached and mergeFrom read.
     */
    void setRetained(String key, boolean retained) {
        if (key != null) {
            obtain(key).downloaded = retained;
        }
    }

    /**
     * Takes the entries of other that this map lacks. For a URL in both, a retained file wins
     * over one that is not; the losing file, when it is another file on disk, is deleted and the
     * result reported to the delete listener.
     */
    void mergeFrom(AudioCacheMap other) {
        // For a key held by both maps: if theirs is retained and mine is not, mine's file is
        // deleted and theirs is copied in; if both are retained, theirs' file is deleted and mine
        // is kept; if neither is retained, or only mine is, nothing changes.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine == null) {
                items.put(key, theirs.copy());
            } else if (theirs.downloaded && !mine.downloaded) {
                deleteReplacedFile(key, mine, theirs);
                items.put(key, theirs.copy());
            } else if (mine.downloaded && theirs.downloaded) {
                deleteReplacedFile(key, theirs, mine);
            }
        }
    }

    private void deleteReplacedFile(String key, CacheItem replaced, CacheItem kept) {
        // An equal file name means both entries point at one file on disk, so nothing is deleted;
        // an empty name names no file.
        if (replaced.fileName.length() > 0 && !replaced.fileName.equals(kept.fileName)) {
            File file = new File(getDirectory(), replaced.fileName);
            // A file that is already gone is skipped without a listener call.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteCallback listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * Reads a saved map, adding its entries to this one. Stops early once cancel is raised. A
     * missing file throws FileNotFoundException; a file that is not a saved cache, IOException.
     */
    void load(Context context, String filename, Controllable cancel) throws IOException {
        // Opens the file by name from the app's private files; try-with-resources closes it on
        // every path, including cancellation and format errors.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A file too short even for the header throws EOFException, which is also an
            // IOException.
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("Not a saved audio cache: " + filename);
            }
            int count = in.readInt();
            // Entries read before cancellation stay in the map, so a cancelled load leaves it
            // partly filled.
            for (int i = 0; i < count && !cancel.isReady(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                try {
                    // An unknown status name is treated as a format error, the same as a bad
                    // header.
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not a saved audio cache: " + filename, e);
                }
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // An entry read from the file replaces any entry with the same key already in this
                // map.
                items.put(key, item);
            }
        }
    }

    /**
     * Writes the map, replacing the file. A cancelled save leaves the old file in place. Saves of
     * one map run one at a time, as the saver and the updater may both write its file.
     */
    synchronized void save(Context context, String filename, Controllable cancel) throws IOException {
        // getFileStreamPath points at the same private-files location that load opens with
        // openFileInput.
        File target = context.getFileStreamPath(filename);
        // Writing to a side file and then renaming it keeps the target whole if the write stops
        // partway.
        File temp = new File(target.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            // The snapshot fixes the count written in the header, so entries added during the
            // write can't make the count and the body disagree.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(FILE_MAGIC);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                // Breaking here leaves the header count larger than the number of entries written,
                // which is why a cancelled temp file is deleted below rather than renamed.
                if (cancel.isReady()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        }
        // Checked again after the stream closes, so a cancellation raised after the last entry
        // also discards the file.
        if (cancel.isReady()) {
            temp.delete();
        } else if (!temp.renameTo(target)) {
            throw new IOException("Unable to write " + target);
        }
    }
}
