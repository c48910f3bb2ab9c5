/*
 * Drives the audio screen and its service together through Host. Each test launches Audio594060,
 * taps rows, buttons and menu items, and lets Host settle the resulting service work. It advances
 * the main looper's clock to get past playback, preparation and blink times. The asserts read both
 * the screen's views and AudioService's state, checking that commands reach the service and that
 * its state comes back to the screen. The last tests call Playlist and buildNowPlayingText
 * directly, tracing index and text rules with small fixed inputs.
 */
package com.mivorio.dev902825.app1033807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private ActivityController<Activity> controller;
    private Activity screen;
    private AudioService service;

    @Before
    public void start() throws Exception {
        // A new Host per test gives each test fresh services and a fresh broadcast manager.
        host = new Host();
        controller = host.launch("Audio594060");
        screen = controller.get();
        // This is the same instance the screen is bound to, since Host keeps one instance per
        // service class.
        service = host.service(AudioService.class);
        // Cleared after launch, so the stored repeat values the tests read come only from their
        // own clicks.
        screen.getSharedPreferences("com.mivorio.dev902825.app1033807.AudioActivity", 0).edit().clear().commit();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measured and laid out by hand so the RecyclerView creates holders for its rows; a row
        // with no holder would make itemView throw.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Settling after each click means the service has handled the command before the asserts
        // run.
        host.settle();
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due, which reaches
        // playback progress, preparation delays and blinking without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer player() {
        // Reads AudioService's private player field so its MediaPlayer shadow can be inspected.
        return ReflectionHelpers.getField(service, "player");
    }

    @Test
    public void tappingARowPlaysItsAssetAndShowsItOnTheControls() throws Exception {
        // Row 1 is Evening Theme. Its 8000 ms length shows as 0:08 and sets the seek bar's maximum
        // to 8000.
        play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Theme", text(R.id.track_title));
        assertEquals("0:08", text(R.id.time_total));
        assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ImageView marker = row(1).findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
    }

    @Test
    public void buttonsAndTheStopItemPauseResumeStepAndStop() throws Exception {
        play(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // From index 0, next shows row 1's title and prev brings back row 0's.
        click(R.id.next);
        assertEquals("Evening Theme", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Theme", text(R.id.track_title));
        // Stops from the options menu; the stopped track's row marker then shows the stop icon.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(R.drawable.ic_stop_black_24dp,
                shadowOf(((ImageView) row(0).findViewById(R.id.play_marker)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPauseWhileATrackPreparesKeepsItFromStartingUntilPlay() throws Exception {
        // This source gets a 1000 ms preparation delay instead of 0, so the track stays Preparing
        // until the clock passes that point.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8931/files/night_theme.wav"),
                new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 1000));
        play(2);
        assertEquals(AudioService.State.Preparing, service.getState());
        click(R.id.pause);
        // 1500 ms passes the delay, yet the pause given during preparation keeps playback from
        // starting.
        idleFor(1500);
        assertEquals(AudioService.State.Paused, service.getState());
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp,
                shadowOf(((ImageView) row(2).findViewById(R.id.play_marker)).getDrawable()).getCreatedFromResId());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(player().isPlaying());
        // Next and then prev return to row 2 and prepare it again, so the play after the pause
        // finds it Preparing; another 1500 ms lets it start.
        click(R.id.next);
        click(R.id.prev);
        click(R.id.pause);
        click(R.id.play);
        assertEquals(AudioService.State.Preparing, service.getState());
        idleFor(1500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Night Theme", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveTheScreensListWhileTheServicePlaysAnother() throws Exception {
        // The service gets a playlist the screen doesn't show. The screen's next and prev then
        // move only its own marker, while the service stays Stopped on the other list.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
        click(R.id.prev);
        // Prev from row 0 wraps to the last row, 3.
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void aLaunchAskingForATrackPlaysItOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        // A second screen launched with AutoPlayTrack 1 starts row 1 by itself.
        ActivityController<Audio594060> asked = Robolectric.buildActivity(Audio594060.class,
                new Intent(host.app, Audio594060.class).putExtra("AutoPlayTrack", 1)).setup();
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        shadowOf(asked.get()).clickMenuItem(R.id.stop);
        host.settle();
        // Recreating the stopped screen doesn't act on the launch request again, so the service
        // stays Stopped.
        asked.recreate();
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollowsWhilePlayingAndBlinksWhilePaused() throws Exception {
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag. Seeking to 3000 ms shows 0:03, and after 2000 ms more
        // of playback the label reads 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
        idleFor(2000);
        assertEquals("0:05", text(R.id.time_current));
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time label toggles every 500 ms: hidden after the first 500 ms, shown
        // again after the next.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Off screen the label stops blinking; back on screen, it blinks again.
        controller.pause().stop();
        // Once the screen is stopped the label stays shown; after the screen is resumed, the next
        // 500 ms hide it again.
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        controller.start().resume();
        host.settle();
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        idleFor(1500);
        // After play resumes, the label ends up shown.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void repeatAndShuffleButtonsCycleWithToastsPersistAndReachTheService() throws Exception {
        // Expected per click, starting from repeat off: one track, then all tracks, then off. Each
        // mode is also stored under REPEAT_MODE as its enum name.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), screen.getSharedPreferences("com.mivorio.dev902825.app1033807.AudioActivity", 0)
                    .getString("REPEAT_MODE", null));
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        // Turning shuffle on builds an order with one entry per track, which is 4 here.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
    }

    @Test
    public void shuffleAndRepeatMenusSetTheModeAndShowTheStoredChoiceChecked() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Called directly so the menu's checked items are set from the stored choices.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() throws Exception {
        // The first click sets ONE_TRACK, so reaching the end of row 1 (100 ms past its 8000 ms)
        // plays row 1 again.
        click(R.id.indicator_repeat);
        play(1);
        idleFor(Host.TRACK_MS + 100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        // The second click sets ALL_TRACKS, so the end of the last row, 3, wraps to row 0.
        click(R.id.indicator_repeat);
        play(3);
        idleFor(Host.TRACK_MS + 100);
        host.settle();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Theme", text(R.id.track_title));
        // The third click turns repeat off, so the end of row 3 stops playback there.
        click(R.id.indicator_repeat);
        play(3);
        idleFor(Host.TRACK_MS + 100);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void focusLossPausesADuckingLossLowersTheVolumeAndAGainResumes() throws Exception {
        play(0);
        // The listener from the app's last audio focus request; calling it plays the system's part
        // in focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A ducking loss keeps playing at volume 0.2, a transient loss pauses, and a gain resumes
        // at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0.001f);
    }

    @Test
    public void shareSendsTheNowPlayingTextFromTheMenuAndTheTrackMenu() throws Exception {
        play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Theme", sent.getStringExtra(Intent.EXTRA_TEXT));
        // A context item with id 2 in group 4; the assert below expects it to share Night Theme
        // with its remote URI appended.
        RoboMenuItem trackShare = new RoboMenuItem(2);
        trackShare.setGroupId(4);
        screen.onContextItemSelected(trackShare);
        assertEquals("Listening to Night Theme http://localhost:8931/files/night_theme.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anAssetThatCannotBeOpenedReachesTheScreenAsTheErrorMessage() throws Exception {
        // Points the playlist at a folder with no assets, so opening row 0 fails.
        service.getPlaylist().folder = "missing";
        play(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to open morning_theme.wav", text(R.id.track_title));
    }

    @Test
    public void returningToTheScreenRestoresTheControlsFromTheRunningService() throws Exception {
        play(2);
        // Leaves and returns to the screen while row 2 plays; the controls must then be rebuilt
        // from the running service.
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        assertEquals("Night Theme", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void nowPlayingTextJoinsTitleArtistAlbumYearAndARemoteUri() {
        // Title with artist and year, then the http URI. With no artist the album is used, and a
        // plain file name is not appended. An empty title falls back to the URI, and a null item
        // gives only the prefix.
        AudioItem.Builder b = new AudioItem.Builder();
        b.title = "Song";
        b.artist = "Band";
        b.year = "1999";
        b.uri = "http://host/song.mp3";
        assertEquals("Listening to Song (Band, 1999) http://host/song.mp3", nowPlaying(b.build()));
        b.artist = null;
        b.album = "Album";
        b.uri = "song.mp3";
        assertEquals("Listening to Song (Album, 1999)", nowPlaying(b.build()));
        b.title = "";
        assertEquals("Listening to song.mp3", nowPlaying(b.build()));
        assertEquals("Listening to ", nowPlaying(null));
    }

    private String nowPlaying(AudioItem item) {
        // buildNowPlayingText is private on the activity, so it is called reflectively with its
        // parameter type given explicitly, which also lets null be passed.
        return ReflectionHelpers.callInstanceMethod(screen, "buildNowPlayingText",
                ReflectionHelpers.ClassParameter.from(AudioItem.class, item));
    }

    private static Playlist fourTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Four");
        String[] four = {"a", "b", "c", "d"};
        // Uses the same four strings for every field, with each track of type TRACK.
        return expander.addTracks(four, four, four, new String[]{"TRACK", "TRACK", "TRACK", "TRACK"}).build();
    }

    @Test
    public void advancingFollowsTheRepeatModeAndTheShuffleOrder() {
        Playlist list = fourTracks();
        // A fresh list's first manual next is 0. With repeat off, automatic next at the last
        // index, 3, gives -1 and keeps 3. Manual next wraps to 0, and previous from 0 wraps back
        // to 3.
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        list.setCurrentIndex(3);
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(3, list.previous());
        // ALL_TRACKS wraps automatic next from 3 to 0. ONE_TRACK repeats 0 on automatic next, yet
        // manual next still moves on to 1.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        list.playMode = Playlist.PlayMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Order 2,0,3,1 with current 0: automatic next goes to 3, then 1, then gives -1 at the end
        // of the order; previous from 1 steps back to 3.
        list.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        list.setCurrentIndex(0);
        assertEquals(3, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, list.previous());
        list.setCurrentIndex(2);
        // Shuffling puts the current index, 2, first and keeps all four entries.
        list.shuffle();
        assertEquals(Integer.valueOf(2), list.shuffleOrder.get(0));
        assertEquals(4, list.shuffleOrder.size());
    }

    @Test
    public void indexesOutsideTheListAreRefused() {
        Playlist list = fourTracks();
        list.setCurrentIndex(2);
        // 4 and -1 lie outside 0..3 and are ignored, so 2 stays current; lookups at those indexes
        // give null or false.
        list.setCurrentIndex(4);
        list.setCurrentIndex(-1);
        assertEquals(2, list.getCurrentIndex());
        assertNull(list.getItem(4));
        assertNull(list.getItemUri(-1));
        assertFalse(list.isCurrent(-1));
        assertTrue(list.isCurrent(2));
    }
}
