/*
 * Keeps one in-memory audio cache map for a chosen cache file and coordinates the background
 * services that load it, save it, download its audio items and update other cache files, all
 * through local broadcasts. Requests arrive as start-command actions or as direct calls such as
 * download and delete. Each request hands work to a separate service and records what is in flight
 * in savingFile, loadingFile, queuedFile and the pending URL set. The receivers registered in
 * onCreate take the results, update the map, re-broadcast them under this service's own AudioCache
 * actions, and drop the foreground notification once activeCount reaches zero. A static registry
 * maps cache filenames to maps so other components can share instances, and comparing lastUsed
 * with lastSaved decides whether a save is due.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that is both started and bound. Binding returns a ServiceBinder around this instance.
 * Because onUnbind returns true, the system calls onRebind rather than onBind when clients bind
 * again.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Each of these four receivers is created and registered once in onCreate while null, and is
     * unregistered and cleared in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose save is in flight, or empty when none is. startSave refuses a
     * second save of the same name while it is set, and the saver receiver acts only on results
     * whose filename matches it.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or empty when none is. startLoading skips a
     * request for this name, and the CANCELLED, FILE_NOT_FOUND and ERROR loader results act only
     * when their filename matches it.
     */
    private String loadingFile;
    /**
     * The cache file that cache currently stands for. It stays empty until selectCache runs, and
     * it becomes the fallback name for SAVE_CACHE and LOAD_CACHE. Each download request carries
     * this name, so later results can be matched against it.
     */
    String currentFile = "";
    /**
     * A file waiting to load until the current save finishes. When it is non-empty, every save
     * outcome (SAVED, CANCELLED or ERROR) starts it, and startLoading clears it once that file
     * begins loading.
     */
    private String queuedFile = "";
    /**
     * Every map this service adopts is given this listener, so a map's per-item delete results
     * become a DELETED broadcast, or an ERROR broadcast carrying the unable_to_delete_file message
     * with the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as an unregistered map with no status listener. onCreate attaches statusListener, and
     * selectCache later swaps in the map registered for the chosen file.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Registry of maps keyed by cache filename. registerCache creates it lazily as a
     * ConcurrentHashMap, and getCache reads it. Because it is static, entries outlive a single
     * service instance. It stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> caches;

    // The cache has been modified since the last time it was saved if lastUsed > lastSaved.
    private long lastUsed;
    /**
     * Both values are wall-clock milliseconds and both start at zero, so nothing counts as changed
     * until a status change, load or merge sets lastUsed. Only a SAVED result from the saver sets
     * lastSaved.
     */
    private long lastSaved;

    /**
     * URLs handed to FileDownloader whose outcome has not yet been handled. The field is null
     * rather than empty when nothing is pending, which removePending enforces. Being a set, it
     * holds each URL at most once.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() that are still open. When decrementActive brings
     * it to zero, the service saves any changes and leaves the foreground.
     */
    private int activeCount;

    /**
     * Used to post progress updates under the same notification id that startForeground uses in
     * download().
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update only changes the text and bar of one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Local broadcasts to and from this app's components
    LocalBroadcastManager broadcastManager;

    /**
     * Puts map under key, or removes key when map is null. A null or empty key is ignored.
     * Example: registerCache("a", null) with no registry yet creates an empty registry and then
     * removes nothing.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(key, map);
                }
                else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Reads the notfound_ flag that markNotFound writes into this class's private preferences. It
     * returns false for an empty name or a name never marked. The filename must not be null,
     * because its length is read before any check.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        int filenameLength = filename.length();
        if (filenameLength > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Starts a save of currentFile only when lastUsed > lastSaved. startSave itself still skips a
     * blank currentFile or a file that is already saving.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Creates the set on the first add, since removePending resets it to null whenever it empties.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    // Called to save the specified cache to storage.  Does nothing if filename is blank
    // or that file is already being saved.
    private void startSave(String filename, AudioCacheMap map) {
        // The map is registered before the start, so AudioCacheSaver can find it by filename
        // through getCache. savingFile is set first so a repeated call for the same name returns
        // early. ContextCompat.startForegroundService uses startForegroundService on Oreo and
        // later, so the saver must call startForeground soon after it starts.
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.mivorio.dev902825.app1033807.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Drops the set when its last URL goes, so null always means nothing is pending.
     */
    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamps at zero, so surplus completions cannot drive the count negative. At zero it saves
     * first and then calls stopForeground(true), which also removes the progress notification.
     * Example: with two downloads active, the first completion leaves 1 and does nothing more; the
     * second reaches 0 and triggers the save.
     */
    private void decrementActive() {
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            // Leave the foreground state and remove the progress notification.
            stopForeground(true);
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service, so clients call the public
     * accessors directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel and the four receivers. Each receiver is registered only
     * while its field is null, so a second registration cannot happen. savingFile and loadingFile
     * are reset to empty as their receivers register, so no leftover name blocks a new save or
     * load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Oreo requires a notification channel for the progress notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and has no badge, lights or vibration, in
            // keeping with IMPORTANCE_LOW for a silent progress bar. Its id "audio_cache" must
            // match the id used in getNotificationBuilder.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY map with a fresh one. The status listener is
        // attached here so that every item change from now on stamps lastUsed and broadcasts
        // STATUS_CHANGE.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        // The filter lists all five FileDownloader actions. The results of download requests made
        // in download() come back through these actions.
        if (downloaderReceiver == null) {
            // Dynamically register the FileDownloaderReceiver to receive messages only from this app.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }
        if (saverReceiver == null) {
            // Dynamically register the AudioCacheSaverReceiver to receive messages only from this app.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev902825.app1033807.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Dynamically register the AudioCacheLoaderReceiver to receive messages only from this app.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Dynamically register the AudioCacheUpdaterReceiver to receive messages only from this app.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev902825.app1033807.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev902825.app1033807.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    /**
     * Unregisters all receivers first, so no result is handled during teardown. It then saves
     * while cache is still set, because startSave needs the map. Finally it detaches the listeners
     * and drops cache, so later callbacks such as the delete task in delete() find null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is cleared below, because saveIfChanged passes the current map to
        // startSave.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the action string. intent and its action must be non-null, because getAction's
     * result is dereferenced directly. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * filename is given. DOWNLOAD and DELETE pass their extras to download and delete. Any other
     * action just returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev902825.app1033807.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev902825.app1033807.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
            // Fall back to the current cache file
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Example: with ONLY_IF_CHANGED true, lastUsed 500 and lastSaved 600, no save starts;
            // with the extra false or absent, the save starts regardless of changes.
            if (!intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.ONLY_IF_CHANGED", false)
                    || isChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev902825.app1033807.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
            // Fall back to the current cache file
            if ((filename == null || filename.length() == 0)
                    && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // startLoading ignores a blank name, so a request with no filename and an empty
            // currentFile does nothing. A LOADED result changes cache only when its name equals
            // currentFile at that time.
            startLoading(filename);
        }
        else if (action.equals("com.mivorio.dev902825.app1033807.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev902825.app1033807.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY",
                    false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY_INTENT");
            // The request can succeed or be skipped inside download(); its boolean result is not
            // used here, and the outcome reaches listeners only as broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev902825.app1033807.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
            delete(url);
        }
        // We don't want the service to restart after being shut down except as needed.
        return START_NOT_STICKY;
    }

    /**
     * True when some status change, load or merge happened after the last SAVED result was
     * received.
     */
    private boolean isChanged() {
        return lastUsed > lastSaved;
    }

    /**
     * Skips blank names and a file that is already loading. Unlike saves, the loader is started
     * with plain startService. Clearing a matching queuedFile keeps the saver receiver from
     * starting the same file a second time.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev902825.app1033807.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // If the file to be loaded is the one queued for loading, clear the queue
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    // Returns the AudioCacheMap registered for the specified cache file, or null if there is none
    // or the filename is blank.
    public static AudioCacheMap getCache(String filename) {
        // A null or empty filename, or a registry not yet created, gives null. selectCache uses
        // null to mean the file must be loaded.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                result = caches.get(filename);
            }
        }
        return result;
    }

    /**
     * Writes the flag with apply(), which commits in the background. wasNotFound reads it back.
     * This class only ever sets the flag to true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the file named in savingFile; results for any other name
     * are ignored. Every handled outcome clears savingFile and then starts any queued load, so a
     * queued load always waits for the save in flight to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Was the cache successfully saved to storage?
            if ("com.mivorio.dev902825.app1033807.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
                // Only process messages from the current saver.
                if (filename != null && filename.equals(savingFile)) {
                    // Do this as soon as possible because more changes could potentially come in
                    lastSaved = System.currentTimeMillis();
                    // Show listener that cache was saved successfully.
                    broadcastSaved(filename);
                    savingFile = "";
                    // If a cache file is queued for loading, start it now.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev902825.app1033807.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
                // Only process messages from the current saver.
                if (filename != null && filename.equals(savingFile)) {
                    // Show the listener that the operation was cancelled.
                    broadcastCancelled(filename);
                    savingFile = "";
                    // If a cache file is queued for loading, start it now.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev902825.app1033807.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
                // Only process messages from the current saver.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    // If a cache file is queued for loading, start it now.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With the MERGE_AND_DELETE extra, a file other than currentFile is
     * folded into the working map and then removed. Without the extra, LOADED is adopted only for
     * currentFile, and the other outcomes only for loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Was the cache successfully loaded from storage?  (Or file not found?)
            if ("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // currentFile is excluded, so the file that the working map is saved to is
                    // never the one deleted below.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap map = getCache(filename);
                        if (map != null) {
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cache && cache != null) {
                                    // The loaded map takes in the entries of the current working
                                    // map, then becomes the working map itself.
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                // The merged map is registered under currentFile, so the next save
                                // of currentFile writes the combined entries.
                                registerCache(currentFile, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded cache file is expected to be.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // Do the delete in the background to avoid slowing the app
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                    }
                                });
                                // The delete result is ignored. The not-found mark and the removal
                                // from the registry below happen whether or not the file goes
                                // away.
                                fileDeleteTask.execute(path);
                            }
                            // After this, wasNotFound reports true for this name, and the registry
                            // entry is removed right after.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                            merged = true;
                        }
                    }
                    // Only a real merge stamps lastUsed and sends LOADED. A merge request for a
                    // name with no registered map does nothing.
                    if (merged) {
                        lastUsed = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }

                // Is this the current file?  (Request could have been cancelled.)
                else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    // filename equals currentFile here, so selectCache merges the entries
                    // collected so far into whatever map is now registered under that name, unless
                    // it is the same instance. If nothing is registered, selectCache registers a
                    // fresh placeholder and starts another load instead.
                    selectCache(filename, true);
                    if (filename.equals(queuedFile))
                        queuedFile = "";
                    // Do this as soon as possible because more changes could potentially come in
                    lastUsed = System.currentTimeMillis();
                    // Show listener that cache was loaded successfully.
                    broadcastLoaded(filename);
                    // loadingFile is cleared only on this branch, so a LOADED result for a name
                    // that is no longer current leaves loadingFile set to that name.
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
                // Only process messages from the current loader.
                if (filename != null && filename.equals(loadingFile)) {
                    // Show the listener that the operation was cancelled.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
                // For a merge source that does not exist, the name is only flagged. No error is
                // broadcast and loadingFile is left as it is.
                if (intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // Only process messages from the current loader.
                    if (filename != null && filename.equals(loadingFile)) {
                        // Show the listener that the file did not exist.
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev902825.app1033807.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FILENAME");
                // Loader errors for merge sources are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.MERGE_AND_DELETE", false)) {
                    // Only process messages from the current loader.
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result counts for this cache when it was requested while
     * its file was current, or when its URL is an item in the current map. A DOWNLOADED result for
     * another file is also forwarded to AudioCacheUpdater so that file records the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Does the download belong to the current cache file?
            String file = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME extra is the currentFile stamped in download(), so
            // switching caches during a download turns this false for that download's results.
            boolean isCurrentFile = file != null && file.equals(currentFile);
            if ("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
                // hasItem is checked only when the file does not match, which still lets a result
                // update an item the new map also holds.
                if (url != null && url.length() > 0
                        && (isCurrentFile || cache.hasItem(url))) {
                    String dest = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(url);
                    broadcastDownloading(url, dest);
                }
            }
            // Was the file successfully downloaded?
            if ("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || cache.hasItem(url))) {
                    String dest = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH");

                    // Marks the item retained and DOWNLOADED. The status change reaches
                    // statusListener through the map, which stamps lastUsed and broadcasts
                    // STATUS_CHANGE.
                    cache.setRetained(url, true);
                    cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentToPlay = intent.getParcelableExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY_INTENT");

                        if (intentToPlay != null) {
                            // A cancelled PendingIntent throws CanceledException, which is caught
                            // so the playback is skipped and the download result is still
                            // recorded.
                            try {
                                intentToPlay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A result for currentFile always decrements, even if its URL was not in the
                    // pending set. The clamp in decrementActive keeps the count from going below
                    // zero.
                    boolean wasPending = false;
                    if (isCurrentFile || isPending(url)) {
                        wasPending = true;
                    }

                    removePending(url);
                    broadcastDownloaded(url, dest);
                    if (wasPending) {
                        // Do this last because stopForeground() can cause app to shutdown
                        decrementActive();
                    }
                }
                // This check sits outside the block above, so a result for another file is
                // forwarded whenever file, url and dest are all non-empty, even if the URL was
                // also handled for the current map.
                if (!isCurrentFile) {
                    String dest = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH");
                    if (file != null && !file.isEmpty()
                            && url != null && !url.isEmpty()
                            && dest != null && !dest.isEmpty()) {
                        // If it's not the file currently in cache, send the results to the specific file and update it, too
                        Intent serviceIntent = new Intent("com.mivorio.dev902825.app1033807.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra("com.mivorio.dev902825.app1033807.extra.AUDIO_CACHE_FILENAME", file);
                        // Normalize the extras keys
                        serviceIntent.putExtra("com.mivorio.dev902825.app1033807.extra.KEY", url);
                        serviceIntent.putExtra("com.mivorio.dev902825.app1033807.extra.PATH", dest);

                        // Started as a foreground service, so on Oreo and later AudioCacheUpdater
                        // must call startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            else if ("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || cache.hasItem(url))) {
                    // The byte counts are narrowed to int for setProgress, so a value beyond
                    // Integer.MAX_VALUE wraps when cast.
                    long progress = intent.getLongExtra("com.mivorio.dev902825.app1033807.extra.PROGRESS_BYTES", 0l);
                    long total = intent.getLongExtra("com.mivorio.dev902825.app1033807.extra.TOTAL_BYTES", 0l);

                    String name = "";
                    String dest = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH");
                    if (dest != null) {
                        name = dest;
                        // Only the last path segment is shown. Example: "/files/audio/track.mp3"
                        // gives "track.mp3". A backslash is looked for only when no forward slash
                        // is present, and a path with neither is shown whole.
                        int index = name.lastIndexOf('/');
                        if (index < 0) {
                            index = name.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            name = name.substring(index + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            // Use the filename minus the path
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Reuses the id passed to startForeground, so each update replaces the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || cache.hasItem(url))) {
                    // The CANCELLED status is recorded for every matching result; only the
                    // decrement is limited to pending URLs.
                    cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    // Only a pending URL counts, so the second CANCELLED of one download
                    // (FileDownloader answers the cancel at once and again when it stops) does not.
                    if (isPending(url)) {
                        removePending(url);
                        // Do this last because stopForeground() can cause app to shutdown
                        decrementActive();
                    }
                }
            }
            else if ("com.mivorio.dev902825.app1033807.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || cache.hasItem(url))) {
                    // A downloader message is sent with the URL as its FILE extra; an empty or
                    // missing message falls back to the generic error. Only a still-pending URL
                    // releases its activeCount slot.
                    cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // Pass the downloader's error message on to the listeners, with the URL
                        // as the file.
                        broadcastFileError(url, error);
                    }
                    else {
                        broadcastGenericError();
                    }
                    if (isPending(url)) {
                        removePending(url);
                        // Do this last because stopForeground() can cause app to shutdown
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that belonged to another cache file. A
     * pending URL downloaded for another file stays pending until this receiver sees SAVED,
     * CANCELLED or ERROR, and only then is activeCount released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Was the other cache file successfully updated?
            if ("com.mivorio.dev902825.app1033807.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // These extras were normalized from the original file name
                String key = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY", false)) {
                        PendingIntent intentToPlay = intent.getParcelableExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY_INTENT");

                        if (intentToPlay != null) {
                            try {
                                intentToPlay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED for the key; only a pending key is
                    // removed and decrements activeCount.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        // Do this last because stopForeground() can cause app to shutdown
                        decrementActive();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev902825.app1033807.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // These extras were normalized from the original file name
                String key = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        // Do this last because stopForeground() can cause app to shutdown
                        decrementActive();
                    }
                }
            }
            else if ("com.mivorio.dev902825.app1033807.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // These extras were normalized from the original file name
                String key = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        // Do this last because stopForeground() can cause app to shutdown
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * These helpers re-broadcast results under this service's AudioCache actions with
     * CATEGORY_DEFAULT, so listeners subscribe to these actions rather than to the worker
     * services' own.
     */
    final void broadcastSaved(String file) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.FILENAME", file);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastLoaded(String file) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.FILENAME", file);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastCancelled(String file) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.FILENAME", file);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastDownloading(String url, String file) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.DOWNLOADING");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", url);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastDownloaded(String url, String file) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", url);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastDeleted(String url, String file) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", url);
        message.putExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * FILE carries the item's URL or key, and ERROR_MESSAGE carries the text to show.
     */
    final void broadcastFileError(String file, String message) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev902825.app1033807.extra.ERROR_MESSAGE", message);
        msg.putExtra("com.mivorio.dev902825.app1033807.extra.FILE", file);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Uses the same ERROR action as broadcastFileError, but sets FILE to "" and adds no
     * ERROR_MESSAGE extra.
     */
    final void broadcastGenericError() {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev902825.app1033807.extra.FILE", "");
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * This and the three accessors after it read the working map for bound clients. While cache is
     * null, as after onDestroy, they return false, an empty path or CacheItem.empty().
     */
    public final boolean isCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    public final String getPath(String url) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(url);
        }
        return result;
    }

    public final boolean hasItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(key);
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Uses the channel id created in onCreate. The notification is ongoing, and alert-once so
     * repeated progress updates do not alert again. Callers change only its content text and
     * progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    // Setting when to false hides the systems own timestamp
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    // Starts downloading the item unless it is already pending or, when not overwriting,
    // already in the cache.
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent intentToPlay) {
        // Returns true when the URL is already pending, when it is cached and its file still
        // exists, or when a new download has been handed to FileDownloader. It returns false for a
        // null cache, a blank URL, or no network. Example: a cached URL whose file was removed,
        // with overwrite false, falls through and downloads again.
        boolean result = false;
        if (isPending(url)) {
            result = true;
        }
        else {
            if (cache != null && url != null && url.length() > 0) {
                // If requested but not allowed to overwrite, just report that this item already exists
                if (!overwrite && cache.isCached(url)) {
                    String path = cache.getPath(url);
                    // Only an existing file counts as already cached. It is reported with an
                    // ALREADY_IN_CACHE broadcast giving its URL and path, and no download starts.
                    if ((new File(path)).exists()) {
                        cache.setStatus(url, CacheItem.CacheStatus.READY);
                        // Let listeners know that the requested file is ready
                        Intent message = new Intent();
                        message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.ALREADY_IN_CACHE");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", url);
                        message.putExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(message);
                        result = true;
                    }
                }
                if (!result) {
                    // Only try the download if there is a network connection available
                    if (NetworkChecker.isNetworkAvailable()) {
                        // Setting QUEUED goes through statusListener, so the change is broadcast
                        // and stamps lastUsed before the download starts. The result of mkdirs is
                        // not checked.
                        cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                        (new File(cache.getDirectory())).mkdirs();
                        // Record the local path chosen for this item
                        String localFile = cache.createPath(url);
                        cache.setPath(url, localFile);
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", url);
                        // The path is read back after setPath, so the downloader writes to exactly
                        // the path the map records for this URL.
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.TO_PATH", cache.getPath(url));
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY", autoplay);
                        // This stamp is what FileDownloaderReceiver compares with currentFile to
                        // decide whether a result belongs to the working map.
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.TIMESTAMP", System.currentTimeMillis());
                        if (intentToPlay != null) {
                            intent.putExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY_INTENT", intentToPlay);
                        }
                        // The downloader always receives OVERWRITE false; the overwrite argument
                        // only controls the already-cached check above.
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.OVERWRITE", false);
                        ArrayList<String> types = new ArrayList<>();
                        types.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev902825.app1033807.extra.UNACCEPTABLE_MIME_TYPES", types);
                        // Change the notification to fit the purpose of this download progress notification
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The count rises and the service enters the foreground only for a
                        // download handed to FileDownloader. Each increment is matched by one
                        // decrementActive call from the receivers.
                        ++activeCount;
                        // startForeground runs for every download with the same id, reposting the
                        // notification with empty text until progress updates fill it in.
                        startForeground(R.id.audio_download_notification, progressNotification);
                        startService(intent);
                        addPending(url);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * This makes file the current cache. If no map is registered for it, a placeholder is
     * registered and loading starts; with delete set, the placeholder takes the entries held so
     * far, so downloads started before the selection still find theirs. The matching LOADED
     * broadcast later calls back here with the loaded map. currentFile changes last, after the map
     * is in place.
     */
    final void selectCache(final String file, boolean delete) {
        // A registered map is reused as it is. A missing one means the file must be loaded,
        // starting from a placeholder.
        AudioCacheMap selectedCache = getCache(file);
        // If it's not already in memory, start it loading
        if (selectedCache == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            if (delete && previous != null) {
                cache.mergeFrom(previous);
            }
            // Immediately store the placeholder in the memory map to prevent
            // asynchronous callbacks from creating separate instances.
            registerCache(file, cache);
            // Runs after the placeholder is registered. If this file is already loading,
            // startLoading returns without sending a second request.
            startLoading(file);
        }
        else {
            selectedCache.deleteListener = deleteListener;
            selectedCache.statusListener = statusListener;
            // If the specified cache is different from the current cache, and requested
            // to do so, merge the current cache into the new one
            if (delete && cache != null && selectedCache != cache) {
                selectedCache.mergeFrom(cache);
            }
            cache = selectedCache;
        }
        currentFile = file;
    }

    /**
     * Saves the working map under the given name. startSave skips a blank name or a name that is
     * already saving.
     */
    final void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * This setter and the next two write to the working map and do nothing while cache is null.
     */
    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setRetained(String url, boolean retain) {
        if (cache != null) {
            cache.setRetained(url, retain);
        }
    }

    // Delete the cached file for the specified item.
    public final boolean delete(String url) {
        // Returns true for any cached item with a non-blank URL, even when no file is deleted. The
        // real outcome arrives later as a DELETED or ERROR broadcast, or not at all when the path
        // is empty.
        boolean result = false;
        if (cache != null && url != null && url.length() > 0
                && cache.isCached(url)) {
            result = true;
            final String path = cache.getPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The task runs the deletion off the calling thread and reports back through
                    // onDeleted.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // This callback runs later and works on whatever map cache holds at
                            // that time, none once the service is destroyed.
                            if (deleted) {
                                if (cache != null) {
                                    cache.setRetained(url, false);
                                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                                }
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                }
                else {
                    // If the cache path is set but the file doesn't exist, just release the item and set the status
                    cache.setRetained(url, false);
                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                }
            }
        }
        return result;
    }

    /**
     * False for a null URL or an empty pending set.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Attached to every map this service adopts. Each status change marks the cache as changed,
     * broadcasts STATUS_CHANGE with the status name and the key in FILE, then passes the change on
     * to listener when one is set.
     */
    private CacheCallbacks.CacheCallback statusListener = new CacheCallbacks.CacheCallback() {
        @Override
        public void onCacheItem(String hashkey, CacheItem.CacheStatus status) {

            // Do this as soon as possible because more changes could potentially come in
            lastUsed = System.currentTimeMillis();
            Intent message = new Intent();
            message.setAction("com.mivorio.dev902825.app1033807.AudioCache.broadcast.STATUS_CHANGE");
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra("com.mivorio.dev902825.app1033807.extra.STATUS", status.name());
            message.putExtra("com.mivorio.dev902825.app1033807.extra.FILE", hashkey);
            broadcastManager.sendBroadcast(message);
            if (listener != null) {
                listener.onCacheItem(hashkey, status);
            }
        }
    };

    /**
     * An optional second listener that statusListener calls after broadcasting; statusListener
     * skips it while it is null.
     */
    private CacheCallbacks.CacheCallback listener;
}
