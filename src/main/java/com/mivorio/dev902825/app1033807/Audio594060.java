/*
 * Runs a screen that lists a playlist of audio tracks and drives a bound AudioService with play,
 * pause, seek, next, previous, shuffle and repeat controls, while a bound AudioCacheService tracks
 * which tracks are downloaded. The list comes from one of two places. The
 * Audio594060_PlaylistManager service can load it from a saved JSON file or build it from resource
 * arrays, and it answers by local broadcast; otherwise onCreate builds it directly from those same
 * arrays. onStart binds both services and registers four local receivers; onStop saves the list,
 * cancels the cache sync and undoes the binds and registrations. The playlist field is shared with
 * the service: whichever of the service connection or refreshList first finds both present hands
 * the list over and consumes any track queued by the launching intent. Context-menu actions can
 * set a track as a sound after the needed permissions, share it, manage its download, or fetch its
 * metadata into a dialog.
 */
package com.mivorio.dev902825.app1033807;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio594060 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ClickListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the
     * "material" theme is in use.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, and then painted
     * behind the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored under "StatusText" and compared with the no_track string to tell whether a real
     * title is showing.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; a disconnect does
     * not clear it, only serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect until its disconnect or the unbind in onStop;
     * AudioCacheServiceReceiver starts a new sync only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters and nulls them, so repeated starts do not register a receiver
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The latest CacheSyncTask. A new one is created on each cache connection and on each cache or
     * list broadcast, cancelling the previous one first, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog shows and
     * applied again once the description is laid out; every newly fetched track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog. A null or empty one hides its heading, divider line and text
     * in onPrepareDialog. Every fetch path shown here sets artist, album and year to empty
     * strings.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 shows; null when no fetch
     * is pending. It is saved as a parcelable, so a recreated screen knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch for dialog 3. Cancelling the progress dialog or destroying the activity
     * cancels it, and every completion path sets it back to null.
     */
    CancelableAction trackInfoTask;
    /**
     * A live-stream uri that isTrackChanged compares against. A stream whose uri equals it gets
     * the info dialog at once with empty stream data instead of a fetch. It is saved and restored
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the list goes through the playlist manager (load or expand) rather than being built
     * inline; onRestart refreshes and onStop saves the list only when it is true. Saved under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once the list and the service are both present; whichever of
     * onServiceConnected or refreshList acts on it clears it. onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu, or null when the menu has not been built or the
     * refresh item was removed; updateRefreshItem and hideRefreshSpinner expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before refreshMenuItem existed; onCreateOptionsMenu
     * then shows it. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it follows Playlist.isExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is showing or is due to be restored after recreation; the
     * dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list bound to the recycler. A load or expand replaces it with the manager's instance,
     * and connecting to a service that holds the same list replaces it with the service's own
     * instance.
     */
    private Playlist playlist;
    /**
     * The seek bar and the three text views are found lazily and cached; onStop nulls seekBar and
     * titleView, so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate stores the result of AppInfo.getLabelResId; the share actions pass
     * it to AppInfo.getLabel when no track text is available.
     */
    int defaultIconRes = -1;
    /**
     * The menu type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
     * permission answer; -1 in both means nothing is pending. Every outcome of both permission
     * flows sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Starting tints that applyTheme replaces. activeTint colours the play, pause, skip, title and
     * time views and the enabled shuffle and repeat states; inactiveTint colours their disabled
     * states.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindPending
     * marks a bindService call not yet undone; only onStop clears it, so onStart binds at most
     * once between stops.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context-menu entries and the share action; all start true and nothing shown
     * here changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Visibility that the next blink tick applies. Starting false means the first tick hides the
     * time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks use it to run
     * dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none; it
     * is played and cleared once the list and the service are both present.
     */
    private int pendingTrackIndex = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding the service through serviceRef; get() can
            // yield null, so the service is null-checked before use below.
            Audio594060.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio594060.this.serviceBound = true;
            // Refreshes the controls first, so they show the service's state even when no list has
            // arrived yet.
            Audio594060.this.updatePlayerUi();
            // A service already paused on this list makes the time label blink, as the Paused
            // broadcast does.
            if (Audio594060.this.audioService != null && Audio594060.this.isPlayingCurrent() && Audio594060.this.audioService.getState() == AudioService.State.Paused) {
                Audio594060.this.updateBlinkStart();
            }
            // An empty service gets this list. A service that already holds the same list keeps
            // its instance; the screen and adapter adopt that instance, so the current index,
            // shuffle order and player state are shared. A service holding a different list is
            // left alone.
            if (Audio594060.this.playlist != null && Audio594060.this.audioService != null) {
                Playlist servicePlaylist = Audio594060.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio594060.this.audioService.setPlaylist(Audio594060.this.playlist);
                    // Starts the handed-over list at position 0 with resume off, the same pair of
                    // settings playTrack applies.
                    Audio594060.this.audioService.startPosition = 0;
                    Audio594060.this.audioService.setResumePosition(false);
                } else if (Audio594060.this.playlist.isSame(servicePlaylist)) {
                    Audio594060.this.playlist = servicePlaylist;
                    Audio594060.this.audioService.startPosition = 0;
                    Audio594060.this.audioService.setResumePosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio594060.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The launch request is consumed here. An explicit index wins over
                // autoPlayPending, and both are cleared so refreshList will not start the track
                // again. Unlike refreshList, this plays even when the service is busy.
                if (Audio594060.this.pendingTrackIndex >= 0) {
                    Audio594060.this.playTrack(Audio594060.this.pendingTrackIndex);
                    Audio594060.this.pendingTrackIndex = -1;
                    Audio594060.this.autoPlayPending = false;
                } else if (Audio594060.this.autoPlayPending) {
                    Audio594060.this.playTrack(0);
                    Audio594060.this.autoPlayPending = false;
                }
            }
            // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences.
            Audio594060.this.updateShuffleIcon(Audio594060.this.getShuffleMode());
            Audio594060.this.updateRepeatIcon(Audio594060.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last value. playTrack binds again when
            // it sees serviceBound false.
            Audio594060.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection.
            Audio594060.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio594060.this.cacheBound = true;
            AudioCacheService audioCacheService = Audio594060.this.audioCacheService;
            // Makes "audio_cache.dat" the active cache. A cache already loaded under another
            // non-empty name is registered and saved to its own file before the switch. A loaded
            // cache with no name is selected with the flag true, and an unloaded cache with false.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.selectCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentFile, audioCacheService.cache);
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.selectCache("audio_cache.dat", false);
                }
            }
            // When the screen's own cache file is not recorded as missing and is not the active
            // one, AudioCacheLoader is started with that filename and its MERGE_AND_DELETE extra
            // set.
            if ("Audio594060_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, "Audio594060_cache.dat") && !"Audio594060_cache.dat".equals(audioCacheService.currentFile)) {
                Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FILENAME", "Audio594060_cache.dat");
                loaderIntent.putExtra("com.mivorio.dev902825.app1033807.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loaderIntent);
            }
            // With the cache reachable, the list's entries are reconciled with the files on disk.
            Audio594060.this.cacheTask = new CacheSyncTask();
            // The task reads the list and both services through owner, so owner must be set before
            // execute.
            Audio594060.this.cacheTask.owner = Audio594060.this;
            Audio594060.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio594060.this.cacheBound = false;
        }
    };
    /**
     * Each tick flips the elapsed-time label between visible and invisible (which keeps its space).
     * This makes the label blink while playback is paused.
     */
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (Audio594060.this.currentTimeView != null) {
                if (Audio594060.this.blinkVisible) {
                    Audio594060.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio594060.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio594060.this.blinkVisible = !Audio594060.this.blinkVisible;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Polls once a second; a position of -1 shows 0:00. It posts itself again only while
            // the service is playing, so pausing or stopping ends the loop.
            if (Audio594060.this.audioService != null && Audio594060.this.seekBar != null) {
                int pos = Audio594060.this.audioService.getCurrentPosition();
                if (pos != -1) {
                    Audio594060.this.seekBar.setProgress(pos);
                    Audio594060.this.setCurrentTime(TimeUtils.formatTime(pos));
                } else {
                    Audio594060.this.seekBar.setProgress(pos);
                    Audio594060.this.setCurrentTime("0:00");
                }
                if (Audio594060.this.audioService.isPlaying()) {
                    Audio594060.this.seekBar.postDelayed(Audio594060.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Composes share text for a track: the title with whichever of artist, album and year exist in
     * parentheses, then a remote uri after a space. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". With no title the uri alone is used, and with neither an
     * empty string. The result always passes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.hasRemoteUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
                nowPlaying = text;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the track at position as ringtone (type 1), notification sound (2) or alarm (3) once
     * writing to storage is granted. The request is stored first, so the permission callbacks can
     * find the track. Without the permission the code either explains and asks, or asks directly;
     * with it, the sound is set at once and the request cleared.
     */
    private void checkPermissionThenSet(int ringtoneType, int position) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android asks for a rationale when the user has denied this permission before; the
            // dialog explains, and only its positive button asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive, and cancelling, drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio594060.this.pendingRequestCode = -1;
                                Audio594060.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type becomes the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio594060.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio594060.this.pendingRequestCode);
                                return;
                            default:
                                Audio594060.this.pendingRequestCode = -1;
                                Audio594060.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio594060.this.pendingRequestCode = -1;
                        Audio594060.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which clears the pending request
            // itself.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Maps menu types to RingtoneManager types; 3 becomes TYPE_ALARM, whose value is 4, so
        // getTypeLabel is not handed 3 from here. Any other type sets nothing.
        switch (ringtoneType) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the manager service to load the saved JSON list, passing maxAgeMilliseconds as the
     * allowed age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.action.LOAD", null, this, Audio594060_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.FILENAME", "Audio594060_playlist.json");
        loadIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state before posting, so a state save in between no longer records a fetch
     * in progress. The dialog work is posted to the handler, so it runs on the main thread
     * whichever thread the task calls back on.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio594060.this.removeDialog(3);
                    String shoutcast = "";
                    // A reference identical to StreamInfo.empty() counts as no stream data: only
                    // the title shows, and the empty stream section stays hidden.
                    if (info == null || info == StreamInfo.empty()) {
                        Audio594060.this.trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the track title, a blank
                        // line, then the song. For example, "Radio" and "Tune" give "Radio", an
                        // empty line, then "Tune".
                        Audio594060.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate, each
                        // formatted by its string resource.
                        shoutcast = Audio594060.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio594060.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + Audio594060.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + Audio594060.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + Audio594060.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio594060.this.trackInfoShoutcast = shoutcast;
                    Audio594060.this.trackInfoArtist = "";
                    Audio594060.this.trackInfoAlbum = "";
                    Audio594060.this.trackInfoYear = "";
                    Audio594060.this.trackInfoDescription = item.description;
                    Audio594060.this.trackInfoScrollY = 0;
                    Audio594060.this.showingTrackInfo = true;
                    // The removeDialog call above discards the progress dialog, so the next info
                    // request builds a new one; showDialog(2) then runs onPrepareDialog, which
                    // fills the view from these fields.
                    Audio594060.this.showDialog(2);
                    Audio594060.this.isTrackChanged(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this list and to the service's list, stores it under "PLAYLIST_MODE" for
     * getShuffleMode, and shows the message when one is given. Turning shuffle on reshuffles this
     * list.
     */
    private void setShuffleMode(Playlist.PlayMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.playMode = playlistMode;
            if (playlistMode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playlistMode;
            if (playlistMode == Playlist.PlayMode.SHUFFLE) {
                boolean needShuffle = true;
                // The service list takes a copy of this list's order when it has no items or when
                // its item count equals the order's length. For example, a 12-item service list
                // and a 12-entry order are copied, so both lists play the same order. Otherwise
                // the service list shuffles on its own.
                if (this.playlist != null && this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    needShuffle = false;
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes to disk before returning.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; other modes set the shuffle
     * drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlayMode playMode) {
        ImageButton icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (playMode) {
                case SHUFFLE:
                    icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, then updates the icon, the
     * "REPEAT_MODE" preference and the toast, in the same way as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(playlistMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = playlistMode;
        }
        updateRepeatIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the active tint;
     * OFF and any other mode use the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode playlistRepeatMode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (playlistRepeatMode) {
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // setColorFilter replaces any earlier filter, so activeTint is the colour that
                    // remains.
                    icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the back key or a touch
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; the other is gone. Pause shows only while playing
     * and the service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean current = playing && isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (current) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (current) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri counts as unchanged.
     */
    private boolean isTrackChanged(String trackItemUrl) {
        return trackItemUrl != null && !trackItemUrl.equals(this.lastBadHtml);
    }

    /**
     * Opens the system screen that lets this package change system settings, with request code 50.
     * If the permission is then granted, onActivityResult retries checkPermissionThenSet with the
     * stored request.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, final int position) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio594060.this.pendingRequestCode = -1;
                        Audio594060.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev902825.app1033807"));
                        Audio594060.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio594060.this.pendingRequestCode = -1;
                        Audio594060.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio594060.this.pendingRequestCode = -1;
                Audio594060.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and given new
     * text for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means using the primary text colour of the theme named by the
     * toolbar_theme attribute; if no such theme resolves, activeTint keeps its current value.
     * inactiveTint becomes that theme's secondary text colour, with activeTint passed as the
     * fallback.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
                this.activeTint = textColor;
            }
        } else {
            this.activeTint = textColor;
        }
        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeTint);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeTint);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeTint);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // recolour them for the current modes.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeTint);
        }
    }

    /**
     * Receives the toolbar and primary text colours. A toolbar value of -1 leaves the controls'
     * background as is, and a primaryText of -1 makes applyTheme resolve the colour from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int primaryText) {
        if (toolbar != -1) {
            this.toolbarColor = toolbar;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(primaryText);
    }

    /**
     * Checks run in order: storage mounted, a list present, a valid index, not a live stream, and
     * telephony for ringtones; each failure shows its own toast. Once every check passes,
     * SetRingtoneService receives the item, the list's folder and the RingtoneManager type;
     * SetRingtoneReceiver listens for its result actions.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem audioItem;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getTypeLabel accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and
                        // TYPE_ALARM and throws on any other value, so ringtoneType must be one of
                        // those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev902825.app1033807.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.mivorio.dev902825.app1033807.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    i.putExtra("com.mivorio.dev902825.app1033807.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and caches it; if the view is absent, the text is dropped.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the index on this list but takes the item from the adapter's list; nothing plays unless
     * that item exists and a service is present. The service gets this list starting at 0 with
     * resume off, and TRACK_INDEX tells it which track to play.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev902825.app1033807.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the service's now-playing
            // text instead of keeping the old title.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                // Binds again if the connection was lost. bindPending stops onStart from binding a
                // second time.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label: 1 is ringtone, 2 notification sound and 4 alarm
     * sound. Any other value, 3 included, throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneTypeFlag) {
        int stringResId;
        switch (ringtoneTypeFlag) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneTypeFlag);
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
        }
        return getString(stringResId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Puts a list built from the path, the modes and the class name as id, with no items set, into
     * the manager's current-playlist slot. It then asks the manager to fill it from the four
     * resource arrays and save it to the JSON file. The spinner shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594060_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio594060/playlist_1033807_902825_594060";
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio594060_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594060_track_files);
        expandIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594060_track_titles);
        expandIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594060_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594060_track_types);
        expandIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.FILENAME", "Audio594060_playlist.json");
        expandIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call, otherwise points the existing one at the current
     * list, then scrolls to the row saved as "listIndex". A queued launch track plays only if the
     * service is stopped, or paused on a different list, so a playing service is not interrupted.
     * The queue is cleared either way.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is private to this activity and separate from the named file getPrefs
            // opens for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.pendingTrackIndex >= 0) {
                    boolean playlistSame = this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistSame)) {
                        playTrack(this.pendingTrackIndex);
                    }
                    this.pendingTrackIndex = -1;
                } else if (this.autoPlayPending) {
                    boolean playlistSame = this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistSame)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing queued, returning early skips the reset below.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev902825.app1033807.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; valueOf throws on a stored name that is not a
     * RepeatMode. The list, then the service, then OFF are used only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            } else if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default; valueOf throws on an unknown name. The
     * list, then the service, then SEQUENTIAL are used only when the preferences object is null.
     */
    private Playlist.PlayMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlayMode playlistMode = prefs != null ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.playMode;
            }
            if (this.audioService != null) {
                return this.audioService.getPlayMode();
            }
            playlistMode = Playlist.PlayMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row as "listIndex", where -1 (no row fully visible) becomes 0,
     * and with a list also its player state and current index. Nothing is saved without a layout
     * manager.
     */
    private void savePlaybackState() {
        SharedPreferences.Editor edit;
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null && (edit = prefs.edit()) != null) {
                edit.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True when the service holds the same list as this screen, by Playlist.isSame; most controls
     * and every AudioServiceReceiver branch act only then.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) no runtime permission is needed to write system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no telephony. If no TelephonyManager is returned, the device is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists.
    private void updateRefreshItem() {
        boolean isRunning = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            isRunning = true;
        }
        this.refreshPending = isRunning;
    }

    /**
     * Collapses the refresh action if it exists and drops any pending request, so a later menu
     * build does not show the spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Finds the seek bar again on each call, since onStop nulls the field. When the service is
     * missing or on another list, the bar is disabled, both times read 0:00, the title reads
     * no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrent()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // For a prepared track the bar's range becomes its duration. The title is taken from
            // the service only when no title view is cached, no text is known, or no_track is
            // showing. A position or duration of -1 shows 0:00.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String currentTimeText = "0:00";
                int pos = this.audioService.getCurrentPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    currentTimeText = TimeUtils.formatTime(pos);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(currentTimeText);
                String totalTimeText = "0:00";
                int dur = this.audioService.getDuration();
                if (dur != -1) {
                    totalTimeText = TimeUtils.formatTime(dur);
                }
                setTotalTime(totalTimeText);
                // Starts the once-a-second progress loop while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Set on every call. A user drag seeks only while the service plays this list, but the
            // time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio594060.this.audioService != null) {
                        if (Audio594060.this.isPlayingCurrent()) {
                            Audio594060.this.audioService.seekTo(progress);
                        }
                        Audio594060.this.setCurrentTime(TimeUtils.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Stores this list in the manager's current-playlist slot before asking it to SAVE under the
     * FILENAME extra.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.action.SAVE", null, this, Audio594060_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.FILENAME", "Audio594060_playlist.json");
        Audio594060_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Removes any pending tick and marks the timer stopped, then forces the label visible, since a
     * tick may have left it hidden. Does nothing until the time view has been found.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            PeriodicRunner blink = this.blinkTimer;
            blink.handler.removeCallbacks(blink.tick);
            blink.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting a second chain of ticks.
     */
    private void updateBlinkStart() {
        if (this.blinkTimer != null) {
            PeriodicRunner blink = this.blinkTimer;
            if (!blink.running) {
                blink.handler.postDelayed(blink.tick, blink.intervalMs);
                blink.running = true;
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is its action type and its item id is the track position, and
     * onContextItemSelected reads both back. The info entry needs a loaded item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent screens are the class names in the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the "material" theme is in use.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThenSet. If settings
     * can now be written and a request is stored, it continues with the storage permission;
     * otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionTrack != -1) {
                    checkPermissionThenSet(this.pendingRequestCode, this.pendingPermissionTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and shuffle toggles. Next
     * and previous go through the service when it plays this list, and otherwise only move this
     * list's index and redraw the rows. Play hands this list to the service and plays its current
     * index, or 0 without a list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    Playlist.PlayMode shuffleMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                    if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    if (isPlayingCurrent()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        // The request carries PLAYER_TYPE 0 regardless of the playerType field.
                        intent.putExtra("com.mivorio.dev902825.app1033807.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrent()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu; -1 goes to super. Groups 1
     * to 3 set sounds, 4 shares, 6 shows info, 11 to 19 manage downloads and playback, and any
     * other group goes to super. Handled groups return true even when their checks stop them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            case 1:
                if (this.showRingtoneOption) {
                    // Without permission to write system settings, the user is sent to grant it
                    // first; onActivityResult resumes the same request.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4:
                if (this.showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String nowPlaying = buildNowPlayingText(shareItem);
                            // Empty text falls back to the listening_to string with the app label.
                            if (nowPlaying.length() == 0) {
                                String playing = AppInfo.getLabel(this, this.defaultIconRes);
                                nowPlaying = getString(R.string.listening_to, playing);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // The chosen item is stored, then showDialog(3) makes onPrepareDialog
                        // start the fetch for it.
                        this.gettingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Builds a PendingIntent for AudioService's PLAY action that carries the
                        // track index, list id, manager action prefix, title and a PendingIntent
                        // that reloads the saved list. It is handed to the download as its
                        // autoplay intent. Each PendingIntent takes its own request code from
                        // RequestCodes.next, so the two do not match each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev902825.app1033807.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev902825.app1033807.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev902825.app1033807.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev902825.app1033807.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev902825.app1033807.extra.PLAYLIST_MANAGER_PREFIX", Audio594060_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev902825.app1033807.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio594060_PlaylistManager.createLoadIntent(this, "Audio594060_playlist.json");
                        playIntent.putExtra("com.mivorio.dev902825.app1033807.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A connected cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set carries the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev902825.app1033807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                    }
                }
                break;
            // Queues the download without autoplay; live streams and items that are not
            // downloadable are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem queueItem = this.playlist.getItem(position);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(queueItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.mivorio.dev902825.app1033807.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", queueItem.uri);
                            queueIntent.putExtra("com.mivorio.dev902825.app1033807.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            // Cancels only a download the cache lists as queued or downloading, naming the uri, a
            // timestamp and the active cache filename. Needs the connected cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);
                    if (cancelItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = cancelItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus cacheStatus = cacheService.cache.getStatus(uri);
                            if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev902825.app1033807.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev902825.app1033807.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev902825.app1033807.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            // Pause and stop reach the service only for the item it is playing from this list,
            // after resetting startPosition to 0 and turning resume off as playTrack does.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingItem = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    if (playingItem) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePosition(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingItem = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    if (playingItem) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePosition(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the playing item, seeks to the start and clears the cached progress; for any
            // other item, only clears the cached progress, which needs the cache service. The rows
            // redraw only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean playingItem = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    if (playingItem) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePosition(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the connected service, or through a DELETE intent
            // when none is connected.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev902825.app1033807.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev902825.app1033807.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen. It inflates the controls, wires the buttons, sets up the list and
     * restores dialog and menu state from a saved bundle. It then asks the manager for the list,
     * builds the list inline, or waits for a manager that is already busy. Services and receivers
     * are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needInfo;
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister all four receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio594060_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place. onToolbarSwatchReady later
            // looks up that root by R.id.music_controls and casts it to a LinearLayout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must hold a recycler with this id, as it is used without a null check here
        // and in many other methods.
        this.recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its items do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultIconRes == -1) {
            this.defaultIconRes = AppInfo.getLabelResId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or an info dialog is to be restored.
            boolean hasPendingInfo = this.showingTrackInfo || this.gettingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            needInfo = hasPendingInfo;
        } else {
            needInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen (after a rotation, say) has already started its track.
        if (intent != null && savedInstanceState == null) {
            this.pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is neither loading nor expanding, an expandable list is loaded from
        // its saved file; otherwise the list is built right here.
        if (!Audio594060_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is a day. It drops to 0 when a track-info dialog is being
                // restored.
                long maxAgePreference = !this.showingTrackInfo && !needInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgePreference);
            } else {
                // Builds the list from four parallel resource arrays: entry i takes its uri from
                // the files array plus the title, description and type at index i, so three files
                // give three items in that order. If any array is missing or their lengths differ,
                // items stays null. A type name that is not a TrackType makes valueOf throw.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio594060/playlist_1033807_902825_594060";
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                Resources resources = getResources();
                String[] resSourceFileNames = resources.getStringArray(R.array.Audio594060_track_files);
                String[] resTitles = resources.getStringArray(R.array.Audio594060_track_titles);
                String[] resDescriptions = resources.getStringArray(R.array.Audio594060_track_descriptions);
                String[] resTrackTypes = resources.getStringArray(R.array.Audio594060_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                expand:
                {
                    if (resSourceFileNames != null && resTitles != null && resDescriptions != null && resTrackTypes != null && resSourceFileNames.length == resTitles.length && resSourceFileNames.length == resDescriptions.length && resSourceFileNames.length == resTrackTypes.length) {
                        expander.items = new ArrayList<>(resSourceFileNames.length);
                        int n = resSourceFileNames.length;
                        for (int i = 0; i < n; i++) {
                            // If the state turns CANCELLED, leaves the block and skips the
                            // timestamp and the EXPANDED state.
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break expand;
                            }
                            String resSourceFileName = resSourceFileNames[i];
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(resTrackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = resSourceFileName;
                            builder.title = resTitles[i];
                            builder.description = resDescriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                }
                expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // refreshList runs at once, since this list does not arrive by broadcast.
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored ones stand.
            // A running expansion shows the spinner, and its PLAYLIST_EXPANDED broadcast delivers
            // the list.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio594060_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        StartupTasks.run();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyTheme take colours from the toolbar theme until onToolbarSwatchReady
        // supplies them.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: the activity calls this once per id and calls onPrepareDialog before each
     * showing, and removeDialog(3) discards the progress dialog so the next showDialog builds a
     * new one. Id 2 is track info and 3 the fetch progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or cancel keeps the dialog from being restored after
                        // recreation.
                        Audio594060.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio594060.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling the progress dialog cancels the fetch; with no fetch running,
                        // nothing else happens.
                        if (Audio594060.this.trackInfoTask != null) {
                            Audio594060.this.trackInfoTask.cancel(true);
                            Audio594060.this.trackInfoTask = null;
                            Audio594060.this.gettingTrackItem = null;
                            Audio594060.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar or removed according to showShareMenu. Refresh stays only
     * when needRefreshAction is set, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Always shown, keeping share on the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeats the contentAdLayout lookup and StartupTasks.run from onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        StartupTasks.run();
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and rebuilds the list from resources. The shuffle items
     * leave itemHandled false, so super also receives them and decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The position is saved first, so refreshList scrolls back to it once the expanded
                // list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                    break;
                }
                break;
            case R.id.share:
                // When a track is prepared, share text uses the service's now-playing text plus
                // any remote uri. Otherwise it uses buildNowPlayingText on this list's current
                // item, and with no text at all it uses the app label.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasRemoteUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String playing = AppInfo.getLabel(this, this.defaultIconRes);
                    nowPlaying = getString(R.string.listening_to, playing);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                itemHandled = true;
                break;
        }
        if (itemHandled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current index whenever the screen leaves the
        // foreground.
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills itself from the trackInfo fields, and dialog 3 starts the fetch for
     * gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section (heading, line and text) is gone when its text is empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // A missing title shows track_has_no_title.
                    TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view is laid out with the new
                        // text; it is restored only on this path, when a description is showing.
                        final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio594060.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                break;
            case 3:
                // For a live stream, a uri other than lastBadHtml starts a StreamInfoTask, and a
                // matching one shows the dialog at once with empty stream data. Other tracks go to
                // MetadataLoadTask if they are assets, otherwise to UrlMetadataTask. A StreamInfo
                // result fills the dialog through showTrackInfoDialog; any other result shows only
                // title and description.
                final AudioItem currentTrack = this.gettingTrackItem;
                if (currentTrack != null) {
                    if (currentTrack.type.isLiveStream()) {
                        if (isTrackChanged(currentTrack.uri)) {
                            this.gettingTrackItem = currentTrack;
                            AsyncTaskListener<StreamInfo> listener = new AsyncTaskListener<StreamInfo>() {
                                @Override
                                public final void onAsyncTaskCanceled() {
                                    // Cancelling clears the fetch state and removes the progress
                                    // dialog through the handler.
                                    Audio594060.this.trackInfoTask = null;
                                    Audio594060.this.gettingTrackItem = null;
                                    if (Audio594060.this.handler != null) {
                                        Audio594060.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Audio594060.this.removeDialog(3);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public final void onAsyncTaskFinished(StreamInfo result) {
                                    Audio594060.this.trackInfoTask = null;
                                    Audio594060.this.showTrackInfoDialog(currentTrack, result);
                                }
                            };
                            StreamInfoTask icyTask = new StreamInfoTask(listener);
                            this.trackInfoTask = icyTask;
                            icyTask.execute(currentTrack.uri);
                            return;
                        }
                        showTrackInfoDialog(currentTrack, StreamInfo.empty());
                        return;
                    }
                    this.gettingTrackItem = currentTrack;
                    AsyncTaskListener<Object> metadataListener = new AsyncTaskListener<Object>() {
                        @Override
                        public final void onAsyncTaskCanceled() {
                            Audio594060.this.trackInfoTask = null;
                            Audio594060.this.gettingTrackItem = null;
                            if (Audio594060.this.handler != null) {
                                Audio594060.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio594060.this.removeDialog(3);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onAsyncTaskFinished(Object result) {
                            Audio594060.this.trackInfoTask = null;
                            if (result instanceof StreamInfo) {
                                Audio594060.this.showTrackInfoDialog(currentTrack, (StreamInfo) result);
                                return;
                            }
                            Audio594060.this.gettingTrackItem = null;
                            if (Audio594060.this.handler != null) {
                                Audio594060.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio594060.this.removeDialog(3);
                                        Audio594060.this.trackInfoTitle = currentTrack.title;
                                        Audio594060.this.trackInfoArtist = "";
                                        Audio594060.this.trackInfoAlbum = "";
                                        Audio594060.this.trackInfoYear = "";
                                        Audio594060.this.trackInfoShoutcast = "";
                                        Audio594060.this.trackInfoDescription = currentTrack.description;
                                        Audio594060.this.trackInfoScrollY = 0;
                                        Audio594060.this.showingTrackInfo = true;
                                        Audio594060.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder, so folder "tracks" and
                    // uri "a.mp3" open "tracks/a.mp3". A recreated screen restores this dialog
                    // before its list is loaded again: its tracks are then in the folder this
                    // screen builds its list from. An IOException falls back to the
                    // title-and-description dialog.
                    if (currentTrack.isAsset()) {
                        // Only the finished callback is passed, as a method reference.
                        MetadataLoadTask audioTaskMediaMetadata = new MetadataLoadTask(metadataListener::onAsyncTaskFinished);
                        this.trackInfoTask = audioTaskMediaMetadata;
                        try {
                            String uri = currentTrack.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Audio594060/playlist_1033807_902825_594060";
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            audioTaskMediaMetadata.execute(getAssets().openFd(filename));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio594060.this.removeDialog(3);
                                        Audio594060.this.trackInfoTitle = currentTrack.title;
                                        Audio594060.this.trackInfoArtist = "";
                                        Audio594060.this.trackInfoAlbum = "";
                                        Audio594060.this.trackInfoYear = "";
                                        Audio594060.this.trackInfoShoutcast = "";
                                        Audio594060.this.trackInfoDescription = currentTrack.description;
                                        Audio594060.this.trackInfoScrollY = 0;
                                        Audio594060.this.showingTrackInfo = true;
                                        Audio594060.this.showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlMetadataTask urlMetadataTask = new UrlMetadataTask(metadataListener);
                    this.trackInfoTask = urlMetadataTask;
                    urlMetadataTask.execute(currentTrack.uri);
                    return;
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio594060.this.removeDialog(3);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Ticks the submenu entry for each stored mode; a repeat mode that matches no case ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                int shuffleOptionItem = shuffleMode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleOptionItem);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOptionItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatOptionItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatOptionItem);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu types 1 to 3, and type 3 is set as 4. An empty result
     * array, as from an interrupted request, counts as denied. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For a manager-built list, resumes startup tasks and refreshes according to the manager's
     * last status: after an expansion it expands again, and after a save it loads the file with a
     * one-day age limit. Other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            StartupTasks.resume();
            PlaylistStatus status = Audio594060_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the reads in onCreate. The scroll offset is read from the dialog and saved
     * only while the dialog shows; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Order: read the player type, bind the player and cache services, register the four
     * receivers, then update the controls. START is sent with PLAYER_TYPE 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stays true until onStop, so onStart binds at most once between stops.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev902825.app1033807.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev902825.app1033807.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev902825.app1033807.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev902825.app1033807.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev902825.app1033807.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev902825.app1033807.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev902825.app1033807.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev902825.app1033807.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev902825.app1033807.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Registered after playlistReceiver, so a list that arrives is in place when this one runs.
        if (this.cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev902825.app1033807.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            cacheFilter.addAction("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, cacheFilter);
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * sync, releases both services and all receivers, and drops cached views that updatePlayerUi
     * and setTrackTitle look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio594060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still pending, or one whose service disconnected, is released too.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        // Off screen the time label stops blinking; a reconnection to a paused service starts it
        // again.
        stopBlink();
        this.titleView = null;
        this.seekBar = null;
        // Collapses the spinner and drops any pending spinner request.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The layout must contain the ids looked up in onCreate, such as recycler and music_controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast unless the service plays this list. STATE_CHANGED updates the
     * controls for the new state and redraws the rows, POSITION_CHANGED moves the bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio594060.this.isPlayingCurrent()) {
                if ("com.mivorio.dev902825.app1033807.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev902825.app1033807.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state name is missing or unknown.
                    AudioService.State serviceState = AudioService.State.valueOf(stateName);
                    switch (serviceState) {
                        case Stopped:
                            if (Audio594060.this.seekBar == null) {
                                Audio594060.this.seekBar = Audio594060.this.findViewById(R.id.seekbar);
                            }
                            if (Audio594060.this.seekBar != null) {
                                Audio594060.this.seekBar.setProgress(0);
                            }
                            Audio594060.this.setCurrentTime("0:00");
                            Audio594060.this.updatePlayPauseButtons(false);
                            Audio594060.this.stopBlink();
                            // After a stop, a real title is blanked, while no_track stays.
                            if (Audio594060.this.statusText != null && !Audio594060.this.statusText.equals(Audio594060.this.getString(R.string.no_track))) {
                                Audio594060.this.setTrackTitle("");
                                break;
                            }
                            break;
                        case Preparing:
                            if (Audio594060.this.audioService != null) {
                                Audio594060.this.setTrackTitle(Audio594060.this.audioService.getNowPlayingText());
                            }
                            Audio594060.this.updatePlayPauseButtons(true);
                            Audio594060.this.stopBlink();
                            if (Audio594060.this.seekBar != null) {
                                Audio594060.this.seekBar.setProgress(0);
                            }
                            Audio594060.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Audio594060.this.updatePlayerUi();
                            Audio594060.this.updatePlayPauseButtons(true);
                            Audio594060.this.stopBlink();
                            break;
                        case Paused:
                            Audio594060.this.updatePlayPauseButtons(false);
                            Audio594060.this.updateBlinkStart();
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio594060.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev902825.app1033807.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio594060.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev902825.app1033807.extra.SEEK_POSITION", 0);
                        Audio594060.this.seekBar.setProgress(pos);
                        Audio594060.this.setCurrentTime(TimeUtils.formatTime(pos));
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev902825.app1033807.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; text arriving while the service is stopped blanks
                    // a real title.
                    if (status == null || status.length() == 0) {
                        status = Audio594060.this.getString(R.string.no_track);
                    } else if (Audio594060.this.audioService != null && Audio594060.this.audioService.getState() == AudioService.State.Stopped && Audio594060.this.statusText != null && !Audio594060.this.statusText.equals(Audio594060.this.getString(R.string.no_track))) {
                        status = "";
                    }
                    Audio594060.this.setTrackTitle(status);
                    return;
                } else if ("com.mivorio.dev902825.app1033807.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.mivorio.dev902825.app1033807.broadcast.ERROR".equals(action)) {
                        String msg = intent.getStringExtra("com.mivorio.dev902825.app1033807.extra.ERROR_MESSAGE");
                        if (msg != null) {
                            Audio594060.this.setTrackTitle(msg);
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev902825.app1033807.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev902825.app1033807.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's list with the stored modes, hand it to the service
     * and refresh the screen. NOT_LOADED expands from resources, and an ERROR with ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous one: true when the service has no list or holds that same list,
                // false without a service.
                boolean playlistSame = Audio594060.this.audioService != null && (Audio594060.this.audioService.getPlaylist() == null || Audio594060.this.audioService.getPlaylist().isSame(Audio594060.this.playlist));
                Playlist.RepeatMode currentRepeatMode = Audio594060.this.getRepeatMode();
                Playlist.PlayMode shuffleMode = Audio594060.this.getShuffleMode();
                Playlist loadedPlaylist = Audio594060_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio594060.this.playlist = loadedPlaylist;
                    Audio594060.this.playlist.repeatMode = currentRepeatMode;
                    Audio594060.this.playlist.playMode = shuffleMode;
                    applyLoadedPlaylist(Audio594060.this.playlist);
                    Audio594060.this.refreshList();
                    Audio594060.this.updateShuffleIcon(Audio594060.this.getShuffleMode());
                    Audio594060.this.updateRepeatIcon(Audio594060.this.getRepeatMode());
                    // LOADED also writes the list straight back to the file.
                    Audio594060.this.savePlaylistFile();
                    if (playlistSame) {
                        // A service that had this screen's list switches to the new one even if
                        // applyLoadedPlaylist returned early.
                        Audio594060.this.audioService.setPlaylist(Audio594060.this.playlist);
                        Audio594060.this.audioService.startPosition = 0;
                    }
                    Audio594060.this.updatePlayerUi();
                    if (Audio594060.this.audioService != null && Audio594060.this.isPlayingCurrent() && Audio594060.this.audioService.getState() == AudioService.State.Paused) {
                        Audio594060.this.updateBlinkStart();
                    }
                }
                return;
            } else if ("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio594060.this.expandPlaylist();
                return;
            } else if ("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSame = Audio594060.this.audioService != null && (Audio594060.this.audioService.getPlaylist() == null || Audio594060.this.audioService.getPlaylist().isSame(Audio594060.this.playlist));
                Playlist.RepeatMode currentRepeatMode = Audio594060.this.getRepeatMode();
                Playlist.PlayMode shuffleMode = Audio594060.this.getShuffleMode();
                Playlist loadedPlaylist = Audio594060_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio594060.this.playlist = loadedPlaylist;
                    Audio594060.this.playlist.repeatMode = currentRepeatMode;
                    Audio594060.this.playlist.playMode = shuffleMode;
                    applyLoadedPlaylist(Audio594060.this.playlist);
                    Audio594060.this.refreshList();
                    Audio594060.this.updateShuffleIcon(Audio594060.this.getShuffleMode());
                    Audio594060.this.updateRepeatIcon(Audio594060.this.getRepeatMode());
                    if (playlistSame) {
                        Audio594060.this.audioService.setPlaylist(Audio594060.this.playlist);
                        Audio594060.this.audioService.startPosition = 0;
                    }
                }
                Audio594060.this.hideRefreshSpinner();
                return;
            } else if ("com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) || !"com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.broadcast.ERROR".equals(action)) {
                return;
            } else {
                String statusName = intent.getStringExtra("com.mivorio.dev902825.app1033807.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio594060.this.hideRefreshSpinner();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
                    }
                }
            }
        }

        // Hands the new playlist to the audio service, keeping the service's current track selected when the lists differ.
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            AudioService service = Audio594060.this.audioService;
            if (service == null || loadedPlaylist == null) {
                return;
            }
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The caller has already stored the loaded list in the field, so current is
                // loadedPlaylist; it is compared field by field with the service's list.
                Playlist current = Audio594060.this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.path, current.path) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.expansionType, current.expansionType) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playMode, current.playMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service on a different list keeps that list and is not given the loaded
                    // one.
                    if (!servicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    // If the service's index still points at its current item, that index is used.
                    // Otherwise the item is searched for in the loaded list, first by equals, then
                    // by uri ignoring case. Example: the service plays "b.mp3" while the loaded
                    // list has it at index 3, so index 3 becomes current. If the item is not
                    // found, the loaded index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loadedPlaylist.items != null && uri != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list records the service's state before the service takes it.
                loadedPlaylist.playerState = service.getState();
            }
            service.setPlaylist(loadedPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * A cache file loaded or merged after the bind (LOADED), or a list that arrives after it, is
     * reconciled again: the sync started on connecting may have run before either was in place.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarts the sync only while the cache service is bound, cancelling any earlier run.
            if (Audio594060.this.cacheBound) {
                if (Audio594060.this.cacheTask != null) {
                    Audio594060.this.cacheTask.cancel(true);
                }
                Audio594060.this.cacheTask = new CacheSyncTask();
                Audio594060.this.cacheTask.owner = Audio594060.this;
                Audio594060.this.cacheTask.execute();
            }
        }
    }

    /**
     * Reconciles the cache entries for this list's tracks with the files on storage and, when a
     * service is present, with what it plays. It reads the owner's fields from a background thread
     * and returns true if any entry changed, so the rows redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio594060 owner;

        CacheSyncTask() {
        }

        private boolean isCacheFileExisting(String filename) {
            // True when the cache service resolves a non-empty filename to a path that exists.
            return this.owner.audioCacheService != null && filename != null && filename.length() > 0
                    && new File(this.owner.audioCacheService.getPath(filename)).exists();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts as accessible, since only the files' existence is
                // checked.
                boolean accessible = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean autoCache = NetworkChecker.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean sameList = this.owner.playlist.isSame(this.owner.audioService.getPlaylist());
                    // A current item is known only when the service holds this list; otherwise
                    // AudioItem.empty() is compared.
                    AudioItem current = sameList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int listLength = this.owner.playlist.size();
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Uris match after normalizeUri, ignoring case; any null uri means no
                            // match.
                            boolean currentItem = (current == null || item.uri == null || current.uri == null) ? false : AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unavailable, loses its retained mark. An entry with DOWNLOADED
                                // status but no downloaded flag is retained if its file exists,
                                // and reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!accessible || !isCacheFileExisting(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setRetained(url, false);
                                        status = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (accessible && isCacheFileExisting(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setRetained(url, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    status = true;
                                }
                                CacheItem.CacheStatus itemStatus = cacheItem.status;
                                // When downloads are allowed, queued items that are downloadable
                                // and not live are queued again. A PLAYING or STREAMING status on
                                // anything except the service's current item becomes STOPPED.
                                if (autoCache && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) && (!sameList || !currentItem)) {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    status = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; any other state leaves
                            // it.
                            if (sameList && currentItem) {
                                CacheItem.CacheStatus newStatus = null;
                                if (this.owner.audioService.isPlaying()) {
                                    newStatus = this.owner.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (this.owner.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                if (newStatus != null) {
                                    this.owner.audioCacheService.setStatus(url, newStatus);
                                    status = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service present, only the file checks run.
                    int listLength = this.owner.playlist.size();
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!accessible || !isCacheFileExisting(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setRetained(url, false);
                                        status = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (accessible && isCacheFileExisting(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setRetained(url, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    status = true;
                                }
                            }
                        }
                    }
                }
            }
            return status;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled run leaves the rows alone.
            if (!isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
