/*
 * Owns one MediaPlayer at a time and drives it from start commands, from bound clients' calls,
 * from player callbacks and from audio focus changes. Every track start releases the old player,
 * builds a new one and prepares it asynchronously; onPrepared then seeks and starts it unless a
 * pause came in meanwhile. State lives in one field, is mirrored into the current playlist's
 * playerState and is announced by local broadcast, alongside track, text, position and error
 * broadcasts. A play request for a list that is not loaded yet waits until the playlist manager's
 * static hooks hand that list over on the main thread.
 */
package com.mivorio.dev902825.app1033807;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets from the playlist's folder, remote items by their
 * URL. Clients bind it for its state and start it with the actions below; it reports changes by
 * local broadcast and keeps the playlist's playerState current.
 */
public class AudioService extends Service implements AudioFocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused can also be entered from
     * Preparing.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev902825.app1033807.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev902825.app1033807.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev902825.app1033807.broadcast.";
    /**
     * The cache file whose stored positions a resumed track starts from.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The volume scale for both channels while focus is lost with ducking allowed; 1f restores
     * full volume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The running instance, reached by the playlist manager's static hooks.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms; used once.
     */
    int startPosition;
    private boolean resumePosition;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * False from a track's start until its player is prepared; a pause meanwhile keeps it from starting.
     */
    private boolean prepared;
    private AudioFocusHelper focusHelper;
    private boolean pausedByFocusLoss;
    private String nowPlayingText = "";
    /**
     * Taken from each play request's extra, keeping the last value when the extra is absent, and
     * included in every state broadcast.
     */
    private int playerType;
    /**
     * A play request for a list that is still being loaded: its id and the track to start.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper so deliver can hand lists to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * The manager calls from its worker thread; the service takes the list on the main thread.
     */
    private static void deliver(final Playlist playlist) {
        // Read once into a local because onDestroy may clear the field; a list that arrives while
        // no service is running is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(playlist);
                }
            });
        }
    }

    private void onPlaylistArrived(Playlist arrived) {
        // Only the awaited list, and only when it has at least one track, is taken; any other
        // list, or an empty one, leaves the request waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id) && arrived.size() > 0) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            playTrack(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made available to the static hooks as soon as the service exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusHelper.abandonFocus();
        // Cleared only if it still refers to this instance, so a newer instance registered
        // meanwhile is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder built around this service, through which clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // Advances as a MANUAL step, unlike the AUTOMATIC advance that onCompletion uses;
                // with no list the request is ignored.
                playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous());
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service to resume
        // playback.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * A request naming a list other than the one held waits for that list: the load intent it
     * carries asks the playlist manager for it. Play on the paused track resumes it, or starts it
     * again when it was paused before it was prepared.
     */
    private void play(Intent intent) {
        // Missing extras keep the current player type and the current track index, or index 0 when
        // there is no list.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A list id equal to the held list's id, or no id at all, plays from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (title != null) {
                // The title is shown as the now-playing text while the list loads.
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // No list will arrive for a cancelled load intent, so the waiting request is
                    // dropped.
                    pendingPlaylistId = null;
                }
            }
            // Returns either way: playback starts only once the list arrives, and any old track
            // keeps playing meanwhile.
            return;
        }
        // A different index, or a player that is not paused, always restarts through playTrack.
        if (state == State.Paused && prepared && playlist != null && index == playlist.getCurrentIndex()) {
            resume();
        } else {
            playTrack(index);
        }
    }

    /**
     * An index outside the list starts the first track in play order.
     */
    private void playTrack(int index) {
        // With no list, or an empty one, nothing happens, not even a state change.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.currentIndex = -1;
            index = playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is built, so at most one player exists.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder/uri, or the bare uri when the playlist has no folder;
                // e.g. folder "albums/one" and uri "a.mp3" open albums/one/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource
                // returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_open_file, item.uri));
            return;
        }
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        // Cleared before prepareAsync so isPrepared, and the paused check in play, treat the new
        // player as not ready until onPrepared.
        prepared = false;
        setState(State.Preparing);
        // Returns at once; onPrepared or onError follows later on the main looper, where the
        // player was created.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // When resuming is on and the URL has a cache entry, the stored position overrides
        // startPosition; e.g. startPosition 0 and stored progress 30000 seek to 30 s.
        int start = startPosition;
        startPosition = 0;
        AudioItem item = getCurrentItem();
        // Positions come from the map registered for audio_cache.dat; with no map registered,
        // startPosition is used.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (resumePosition && item != null && cache != null && cache.hasItem(item.uri)) {
            start = cache.getItem(item.uri).progress;
        }
        // A position of 0 or less starts from the beginning without seeking.
        if (start > 0) {
            mp.seekTo(start);
        }
        // A pause during preparing ends here: the player is prepared and sought but not started,
        // so play on the same index then resumes it.
        if (state == State.Paused) {
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * The end of a track advances by the repeat and play modes; past the last track with repeat
     * off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 from next() means nothing follows; a null list behaves the same way.
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(getString(R.string.unable_to_open_file, item != null ? item.uri : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Releases the player but keeps audio focus, unlike stop.
        releasePlayer();
        setState(State.Stopped);
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void pause() {
        // Only a playing or preparing track can pause; in Stopped or Paused nothing changes and no
        // broadcast is sent.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // No player.pause() here because the player hasn't started; onPrepared sees Paused and
            // leaves it unstarted.
            setState(State.Paused);
        }
    }

    private void resume() {
        // Focus is requested again before the player restarts.
        if (state == State.Paused) {
            focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        focusHelper.abandonFocus();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
        // Only a pause caused by a focus loss resumes by itself; a user's pause stays in place.
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            resume();
        }
    }

    /**
     * A ducking loss lowers the volume; any other loss pauses until focus comes back.
     */
    @Override
    public void onFocusLoss(boolean canDuck) {
        if (canDuck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else if (state == State.Playing) {
            pause();
            // Set after pause so onFocusGained knows to resume; if the user paused before the
            // loss, state is not Playing and the flag stays false.
            pausedByFocusLoss = true;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored into the held playlist; setPlaylist copies the state into a newly set list.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        changed.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these intents, since every
        // category on an intent must appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Ignored, with no broadcast, unless a track is prepared and either playing or paused.
        if (isPrepared()) {
            player.seekTo(position);
            Intent changed = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            changed.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(changed);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new list takes over the player's state; what is playing goes on.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The old list is not told anything; its playerState keeps its last value.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    /**
     * When set, a track starts from the position stored for it in the audio cache.
     */
    public void setResumePosition(boolean resume) {
        resumePosition = resume;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        // Both checks are needed: stop and errors release the player without clearing prepared, so
        // the state check keeps callers from reaching a null player.
        return prepared && (state == State.Playing || state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the current track plays from the network.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A remote track that is paused or still preparing does not count.
        return isPlaying() && item != null && item.hasRemoteUri();
    }

    /**
     * -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        // Uses the same guard as getDuration: -1 while nothing is prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * With no list the mode is dropped, and getRepeatMode reports OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * With no list, SEQUENTIAL is reported.
     */
    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }
}
