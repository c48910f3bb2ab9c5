/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and writing the current
 * playlist to a file. Queued intents are handled one at a time in onHandleIntent, while
 * onStartCommand sees a cancel request as it arrives and flags the active loader or expander so
 * the running job can stop. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, where static helpers let other components read it, and outcomes go out as
 * local broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * expand and save both take as input.
 */
package com.mivorio.dev902825.app1033807;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev902825.app1033807.Playlist.PlaylistExpander.ExpandState;
import com.mivorio.dev902825.app1033807.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Audio594060_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and the prefix without its trailing
	 * dot is also the SharedPreferences file name used by setStatus and readStatus.
	 */
	public static final String actionPrefix = "com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.";
	public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	/**
	 * The extra keys use a different prefix from the actions, so senders need these constants
	 * rather than keys built from actionPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev902825.app1033807.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Applies only when a load intent has no max-age extra; createLoadIntent passes 0, which turns
	 * the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Set by loadPlaylist and also by savePlaylist, which wraps the playlist being written in a
	 * loader, so the field holds whichever job ran last. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by onStartCommand when a cancel arrives; load and expand check it after their work to
	 * report a cancelled result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written by setStatus; the broadcasts read it to report why a job
	 * ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance: a successful load or expand replaces it, and
	 * expand and save read their input from it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status that setStatus last committed, so callers can follow progress without
	 * binding to the service. Returns UNKNOWN when nothing is stored; a stored string that names
	 * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here too, since an expand intent with EXTRA_SAVE_AFTER_EXPANDING goes on to
	 * save its result.
	 */
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio594060_PlaylistManager() {
		super("Audio594060_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594060_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The SAVING check keeps a save's loader, which savePlaylist also stores in playlistLoader,
	 * from being marked CANCELLED.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.state == LoadState.PENDING || playlistLoader.state == LoadState.RUNNING)) {
			playlistLoader.state = LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Playlist playlist;
		Intent broadcastOut;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to 24 hours; an explicit 0 or a negative value disables
			// the age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a job cancelled mid-load reports
			// CANCELLED_LOADING even if loadPlaylist returned a playlist, and currentPlaylist is
			// left as it was.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander
							.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Broadcast that the playlist was loaded
				broadcastOut = new Intent();
				broadcastOut.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastOut.putExtra(EXTRA_FILENAME, filename);
				broadcastOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastOut);
			}
			else {
				// Broadcast that the playlist was NOT loaded
				broadcastOut = new Intent();
				broadcastOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
				// The status says why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastOut.putExtra(EXTRA_STATUS, status.name());
				broadcastOut.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastOut);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = null;
			// Snapshot of the static playlist, so the rest of this job works on one object even if
			// currentPlaylist changes meanwhile.
			final Playlist orignialPlaylist = currentPlaylist;
			if (orignialPlaylist != null) {
				String originalPlaylistId = orignialPlaylist.id;
				// Each id defaults to 0 when absent, and all four go to getStringArray unchecked,
				// so the sender must supply valid string-array resources.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename keeps the extra's value, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orignialPlaylist.id);
					return;
				}
				else if (orignialPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(orignialPlaylist.id, orignialPlaylist.title);
						if (playlistExpander != null) {
							final String[] allFiles = resources.getStringArray(filesResId);
							final String[] allTitles = resources.getStringArray(titlesResId);
							final String[] allDescriptions = resources.getStringArray(descriptionsResId);
							final String[] allTrackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = orignialPlaylist.description;
							playlistExpander.path = orignialPlaylist.path;
							playlistExpander.repeatMode = orignialPlaylist.repeatMode;
							playlistExpander.shuffle = orignialPlaylist.shuffle;
							playlistExpander.autoPlay = orignialPlaylist.autoPlay;
							// The expander starts from the original id and title plus the playback
							// settings copied above, and build() yields the playlist that replaces
							// the original.
							playlist = playlistExpander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
						}
					}
				}
				// Checked after building because onStartCommand or onDestroy may cancel the
				// expander while it runs; a cancelled build is discarded even when it returned a
				// playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(orignialPlaylist);
					if (playlist != null) {
						// Broadcast that the playlist was expanded
						broadcastOut = new Intent();
						broadcastOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastOut);
					}
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else {
				// Expanding needs a loaded playlist; with none, the error broadcast carries
				// neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			final Playlist targetPlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(targetPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Nothing!
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a Playlist only when the file loads, is not cancelled and is fresh enough; otherwise
	 * it returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from when the load started, not from when it finished.
				final long startMillis = System.currentTimeMillis();
				playlistLoader.load(Audio594060_PlaylistManager.this, filename);
				if (!playlistLoader.isCancelled()
						&& playlistLoader.state != LoadState.FAILED) {
					long ageMillis = startMillis - playlistLoader.timestamp;
					// Example: with the default 86,400,000 ms and a file stamped 90,000,000 ms
					// before the load began, the age exceeds the limit and the result is STALE. A
					// negative age, meaning a timestamp later than the start, also counts as
					// stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// We're stale
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistLoader, Audio594060_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.state == LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist to app-private storage under filename, replacing any earlier file, and
	 * reports SAVED or ERROR_SAVING through status and a broadcast. The wrapping loader goes in
	 * playlistLoader with state RUNNING, DONE or FAILED, which onDestroy inspects.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			Intent broadcastOut;
			try {
				playlistLoader.state = LoadState.RUNNING;
				DataOutputStream writer = null;
				try {
					// openFileOutput throws FileNotFoundException, an IOException, when the file
					// cannot be opened; it ends in the outer catch.
					FileOutputStream fileOutputStream = openFileOutput(filename, Context.MODE_PRIVATE);
					writer = new DataOutputStream(new BufferedOutputStream(
							fileOutputStream));
					playlistLoader.write(writer);
					playlistLoader.state = LoadState.DONE;
				} catch (IOException e1) {
					// FAILED is recorded before rethrowing, and the finally block below still
					// closes the stream.
					playlistLoader.state = LoadState.FAILED;
					throw e1;
				} finally {
					// An IOException from flush or close also reaches the outer catch and ends in
					// ERROR_SAVING. close runs even when flush fails.
					if (writer != null) {
						try {
							writer.flush();
						} finally {
							writer.close();
						}
					}
				}
				// Reached only when write, flush and close all succeeded.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist was saved
				broadcastOut = new Intent();
				broadcastOut.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastOut.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastOut);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status, so callers set the failing status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastOut;
		broadcastOut = new Intent();
		broadcastOut.setAction(BROADCAST_ERROR);
		broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastOut.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastOut.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastOut.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastOut);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
