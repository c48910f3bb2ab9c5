/*
 * Handles SET_DOWNLOADED requests on a service worker. It checks the extras, gets the named file's
 * map from the registry or builds it from disk, and marks the key as retained and DOWNLOADED with
 * the path's file name. It then registers the map and writes it back under a cancel signal.
 * Replies carry the original intent's extras so the caller can match them to its request.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), saves that file and answers SAVED, CANCELLED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends CacheFileService {
    public static final String actionPrefix = "com.mivorio.dev902825.app1033807.AudioCacheUpdater.";
    public static final String ACTION_SET_DOWNLOADED = actionPrefix + "action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev902825.app1033807.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", actionPrefix);
    }

    /**
     * The file's map is taken from the registry, or read from the file (a missing file starts
     * empty), and is registered once updated.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        // An empty path passes this check; setPath then stores an empty name, so isCached stays
        // false for that key.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null) {
            reply("ERROR", intent);
            return;
        }
        Controllable cancel = newCancelSignal();
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A freshly built map has no delete listener.
                map = new AudioCacheMap(null);
                try {
                    // A cancelled load keeps only the entries read so far; the update below still
                    // runs, but the save sees the same raised signal and leaves the file on disk
                    // as it was.
                    map.load(this, filename, cancel);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts empty.
                }
            }
            // The path and the retained flag are set before setStatus, which calls the status
            // listener, so a listener that reads the entry sees both.
            map.setPath(key, path);
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Registering before saving makes later getCache calls for this file name return the
            // updated map.
            AudioCacheService.registerCache(filename, map);
            map.save(this, filename, cancel);
            reply(cancel.isReady() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
