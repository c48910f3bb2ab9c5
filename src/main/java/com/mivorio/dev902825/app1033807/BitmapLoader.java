/*
 * Loads bitmaps from the app's assets by path. Hits in a soft-reference memory cache are served at
 * once, and misses are queued for a background thread. load() appends to pendingRequests and
 * starts a worker when none is running. The worker removes requests in order, decodes each miss
 * within the device's maximum bitmap size, caches it, and posts the callback through a Handler, so
 * the callback runs on the thread that created the loader. The queue and loaderThread are guarded
 * together by the pendingRequests lock.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BitmapLoader {
    /**
     * Bound to the constructing thread, so that thread needs a Looper; every onLoaded call is
     * posted to it.
     */
    private final Handler handler = new Handler();
    private final LoaderRunnable loaderRunnable = new LoaderRunnable();
    final BitmapCache cache;
    private final ArrayList<LoadRequest> pendingRequests;
    /**
     * Held weakly so that queued loads do not keep the context alive. Once it is collected, cache
     * misses are dropped with no callback.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * The thread draining the queue, null while none runs. load() starts a new one each time,
     * because a Thread cannot be started twice. Guarded by pendingRequests, as the queue is.
     */
    private Thread loaderThread = null;

    private BitmapLoader(BitmapCache cache, Context context) {
        this.cache = cache;
        this.pendingRequests = new ArrayList<>();
        this.contextRef = new WeakReference<>(context);
    }

    public static BitmapLoader create(Context context) {
        return new BitmapLoader(new MemoryBitmapCache(), context);
    }

    /**
     * One instance is reused by every worker thread. Locking on it makes a newly started thread
     * wait until an earlier one has left its loop, so two threads never process the queue at the
     * same time.
     */
    final class LoaderRunnable implements Runnable {
        public final void run() {
            synchronized (this) {
                do {
                    LoadRequest next = null;
                    synchronized (pendingRequests) {
                        if (pendingRequests.size() > 0) {
                            next = pendingRequests.remove(0);
                        } else {
                            // Ends the run while load() cannot add, so no request is left waiting.
                            loaderThread = null;
                        }
                    }
                    if (next != null) {
                        final LoadRequest request = next;

                        // Checks both, because a soft reference may have been cleared, leaving the
                        // key present but the bitmap gone; such an entry is decoded again. The
                        // posted task reads the cache again, so if the bitmap is cleared in
                        // between, no callback is made.
                        if (cache.contains(request.path) && cache.get(request.path) != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (request.callback != null) {
                                                Bitmap currentBitmap = cache.get(request.path);
                                                if (currentBitmap != null) {
                                                    request.callback.onLoaded(new
                                                            BitmapDrawable(currentBitmap));
                                                }
                                            }
                                        }
                                    });
                        } else {
                            Context context = null;
                            if (contextRef != null) {
                                context = contextRef.get();
                            }

                            if (context != null) {
                                // An IOException from opening, decoding or closing the asset skips
                                // the request silently, and its callback is never called.
                                try {
                                    InputStream stream = context.getResources().getAssets().open
                                            (request.path);
                                    try {
                                        // Take the decode bounds from the device once.
                                        if (!BitmapUtils.isSizeSet()) {
                                            int maxSize = DeviceUtils.getMaxBitmapSize();
                                            // A non-positive result leaves BitmapUtils' bounds
                                            // unchanged.
                                            if (maxSize > 0) {
                                                BitmapUtils.maxHeight = maxSize;
                                                BitmapUtils.maxWidth = maxSize;
                                            }
                                        }
                                        final Bitmap bitmap = BitmapUtils.decodeSampledBitmap(stream,
                                                BitmapUtils.getMaxWidth(), BitmapUtils.getMaxHeight());
                                        // A null decode result is neither cached nor reported to
                                        // the callback.
                                        if (bitmap != null) {
                                            cache.put(request.path, bitmap);
                                            final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (request.callback != null) {
                                                                request.callback.onLoaded(drawable);
                                                            }
                                                        }
                                                    });
                                        }
                                    } finally {
                                        stream.close();
                                    }
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } while (true);
            }
        }
    }

    final class LoadRequest {
        final LoadCallback callback;
        final String path;

        public LoadRequest(String path, LoadCallback callback) {
            this.path = path;
            this.callback = callback;
        }
    }

    /**
     * Returns a drawable at once on a cache hit, without calling the callback. Otherwise it
     * returns null, and the callback fires later on the handler's thread, or never if loading
     * fails. Two requests for the same path are queued separately, and the second is normally
     * served from the cache the first filled.
     */
    public final BitmapDrawable load(String path, LoadCallback callback) {
        if (cache.contains(path)) {
            Bitmap bitmap = cache.get(path);
            if (bitmap != null) {
                return new BitmapDrawable(bitmap);
            }
        }

        LoadRequest request = new LoadRequest(path, callback);
        synchronized (pendingRequests) {
            pendingRequests.add(request);
            // Null before the first request and once a run has drained the queue.
            if (loaderThread == null) {
                loaderThread = new Thread(loaderRunnable);
                loaderThread.start();
            }
        }

        return null;
    }

    /**
     * Values are soft references, so the system can reclaim bitmaps under memory pressure;
     * contains() still reports keys whose bitmap is gone. The methods are synchronized because the
     * worker thread and callers of load() share this map.
     */
    protected static final class MemoryBitmapCache implements BitmapCache {
        private final HashMap<String, SoftReference<Bitmap>> map = new HashMap<>();

        public MemoryBitmapCache() {
        }

        @Override
        public final synchronized Bitmap get(String key) {
            // Within this class it is only called after contains() returned true for the key.
            return map.get(key).get();
        }

        @Override
        public final synchronized void put(String key, Bitmap bitmap) {
            map.put(key, new SoftReference<>(bitmap));
        }

        @Override
        public final synchronized boolean contains(String key) {
            return map.containsKey(key);
        }
    }

    protected interface BitmapCache {
        Bitmap get(String key);
        void put(String key, Bitmap bitmap);
        boolean contains(String key);
    }

    public interface LoadCallback {
        void onLoaded(BitmapDrawable bitmapDrawable);
    }
}
