/*
 * Loads an audio cache map from the file named in the request on an IntentService worker thread
 * and, unless the load was cancelled, registers it with AudioCacheService. Each outcome goes out
 * as a local broadcast carrying the request's extras: LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 * A cancel request is caught in onStartCommand as it arrives and resets the token held by the
 * running load.
 */
package com.mivorio.dev902825.app1033807;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	public static final String packageName = "com.mivorio.dev902825.app1033807.";
	public static final String actionPrefix = packageName + "AudioCacheLoader.";
	/**
	 * This key differs from the one in Audio594060_PlaylistManager, so requesters need this
	 * constant.
	 */
	public static final String EXTRA_FILENAME = packageName + "extra.FILENAME";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	public static final String BROADCAST_LOADED = actionPrefix
			+ "broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = actionPrefix
			+ "broadcast.CANCELLED";
	public static final String BROADCAST_FILE_NOT_FOUND = actionPrefix
			+ "broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = actionPrefix
			+ "broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;

	private volatile Controllable cancelSignal;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Resetting here marks a load still in progress as cancelled, so it reports CANCELLED
		// instead of registering its cache.
		if (cancelSignal != null) {
			cancelSignal.reset();
			cancelSignal = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was already handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A missing or empty filename is reported as ERROR with the request's extras copied
		// through.
		if (filename == null || filename.length() <= 0) {
			// Error
			Intent broadcastOut = new Intent();
			broadcastOut.setAction(BROADCAST_ERROR);
			broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				Bundle bundleOut = intent.getExtras();
				broadcastOut.putExtras(bundleOut);
			}
			broadcastManager.sendBroadcast(broadcastOut);
			return;
		}
		// Each request gets a fresh token. onStartCommand calls reset() on it for ACTION_CANCEL,
		// and isReady() afterwards is read as cancelled. The load keeps its own reference, as
		// onDestroy clears the field.
		Controllable signal = cancelSignal = new CancelToken();
		try {
			AudioCacheMap cache = new AudioCacheMap(null);
			cache.load(this, filename, signal);
			// When the token was reset during the load, the cache is dropped rather than
			// registered.
			if (signal.isReady()) {
				// Cancelled, so exit now
				Intent broadcastOut = new Intent();
				broadcastOut.setAction(BROADCAST_CANCELLED);
				broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					Bundle bundleOut = intent.getExtras();
					broadcastOut.putExtras(bundleOut);
				}
				// The filename is set again after the copied extras, though it is already among
				// them since it was read from the same key.
				broadcastOut.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastOut);
			}
			else {
				AudioCacheService.registerCache(filename, cache);
				Intent broadcastOut = new Intent();
				broadcastOut.setAction(BROADCAST_LOADED);
				broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					Bundle bundleOut = intent.getExtras();
					broadcastOut.putExtras(bundleOut);
				}
				broadcastManager.sendBroadcast(broadcastOut);
			}
		} catch (FileNotFoundException e) {
			Intent broadcastOut = new Intent();
			broadcastOut.setAction(BROADCAST_FILE_NOT_FOUND);
			broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				Bundle bundleOut = intent.getExtras();
				broadcastOut.putExtras(bundleOut);
				broadcastManager.sendBroadcast(broadcastOut);
			}
			else {
				broadcastManager.sendBroadcast(broadcastOut);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Error
			Intent broadcastOut = new Intent();
			broadcastOut.setAction(BROADCAST_ERROR);
			broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				Bundle bundleOut = intent.getExtras();
				broadcastOut.putExtras(bundleOut);
			}
			broadcastManager.sendBroadcast(broadcastOut);
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				// Runs on the main thread while onHandleIntent may be busy with an earlier
				// request, so the reset reaches the running load at once; with no load running
				// there is no token to reset.
				if (action.equals(ACTION_CANCEL)) {
					if (cancelSignal != null)
						cancelSignal.reset();
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
