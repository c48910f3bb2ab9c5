/*
 * Base for IntentService workers that write cache files while a foreground notification is shown.
 * IntentService runs start intents one at a time on its worker thread. A subclass makes a cancel
 * signal for each request with newCancelSignal and polls it, while a cancel action that arrives on
 * the main thread raises whichever signal is current. reply announces outcomes through
 * LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.mivorio.dev902825.app1033807;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that write cache files. AudioCacheService starts them as foreground
 * services, so each shows a notification while it runs. An ACTION_CANCEL start raises the cancel
 * signal of the running request, and replies carry the request's extras.
 */
abstract class CacheFileService extends IntentService {
    /**
     * Prefix of both the cancel action and every reply action, so each subclass gets its own
     * action names.
     */
    private final String actionPrefix;
    /**
     * Written by newCancelSignal and read in onStartCommand on the main thread; volatile so each
     * side sees the latest token.
     */
    private volatile Controllable cancelSignal;

    CacheFileService(String name, String actionPrefix) {
        super(name);
        this.actionPrefix = actionPrefix;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getString(R.string.app_name))
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification that onCreate posted.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read once into a local, because the field may be replaced between the null check and the
        // reset call.
        Controllable cancel = cancelSignal;
        if (intent != null && (actionPrefix + "action.CANCEL").equals(intent.getAction()) && cancel != null) {
            cancel.reset();
        }
        // Every intent, the cancel one included, is still queued for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    Controllable newCancelSignal() {
        cancelSignal = new CancelToken();
        return cancelSignal;
    }

    /**
     * Broadcasts actionPrefix + "broadcast." + outcome with the request's extras.
     */
    void reply(String outcome, Intent request) {
        Intent reply = new Intent(actionPrefix + "broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
