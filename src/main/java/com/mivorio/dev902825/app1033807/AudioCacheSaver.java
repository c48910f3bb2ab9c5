/*
 * Handles save requests one at a time on a service worker. It looks up the map registered for the
 * named file, writes that map with a cancel signal from the base service, and replies with the
 * outcome.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under a file name to that file, and answers SAVED,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends CacheFileService {
    public static final String actionPrefix = "com.mivorio.dev902825.app1033807.AudioCacheSaver.";
    public static final String EXTRA_FILENAME = "com.mivorio.dev902825.app1033807.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver", actionPrefix);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only registered maps are saved; a file name with no registered map replies ERROR without
        // touching the file.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            reply("ERROR", intent);
            return;
        }
        Controllable cancel = newCancelSignal();
        try {
            map.save(this, filename, cancel);
            // save returns normally when cancelled, so cancellation shows only through the signal
            // after it returns.
            reply(cancel.isReady() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
