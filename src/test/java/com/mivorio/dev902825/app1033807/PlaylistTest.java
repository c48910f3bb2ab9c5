/*
 * Drives the playlist manager service end to end under Robolectric, through the audio screen or
 * through explicit intents. Each test lets the queued work finish with host.settle(), then checks
 * four things: the broadcasts collected in heard, the rows the screen shows, the status the
 * manager stored and the file it wrote. The manager's current playlist is static, so listen clears
 * it before every test. Several tests seed shared preferences to steer which branch runs.
 * Playlists reach disk through PlaylistLoader.write and come back through load plus the Playlist
 * constructor.
 */
package com.mivorio.dev902825.app1033807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio594060_playlist.json";
    /**
     * Prefix of the manager's actions, broadcasts and preferences. It ends with a dot so "action."
     * or "broadcast." can be appended, and dropping that last character gives the preferences name
     * used to seed STATUS.
     */
    private static final String MANAGER = "com.mivorio.dev902825.app1033807.Audio594060.PlaylistManager.";
    /**
     * One day in milliseconds, 86,400,000; the trailing L makes the last multiplication a long
     * one.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private Host host;
    /** What the manager broadcast: the action's last word, and the status it carried. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        host = new Host();
        Audio594060_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded, and every broadcast the tests expect is among
        // them.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // An intent with categories matches only a filter that lists all of them, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio594060_PlaylistManager.EXTRA_STATUS);
                // For example, an action ending in ".PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND", and one without a status as its
                // last word alone.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /**
     * Two asset tracks with ONE_TRACK and SHUFFLE, so a round trip or a preference override shows
     * in the modes. The timestamp is set after build so each test can choose the list's age.
     */
    private static Playlist sample(long timestamp) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio594060.class.getName(), "Saved");
        expander.path = "Audio594060/playlist_1033807_902825_594060";
        expander.addTracks(new String[]{"morning_theme.wav", "evening_theme.wav"}, new String[]{"Saved One", "Saved Two"},
                new String[]{"", "two"}, new String[]{"TRACK", "TRACK"});
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.playMode = Playlist.PlayMode.SHUFFLE;
        Playlist playlist = expander.build();
        playlist.timestamp = timestamp;
        return playlist;
    }

    private void write(Playlist playlist) throws Exception {
        // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
        // stream before a read or a launch looks at it.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    private Playlist read() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return new Playlist(loader, host.app);
    }

    private void send(String action, String filename, long maxAge) throws Exception {
        // An explicit intent to the manager class; a maxAge of 0 means no age limit, as the last
        // test shows.
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio594060_PlaylistManager.class);
        intent.putExtra(Audio594060_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio594060_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        host.app.startService(intent);
        host.settle();
    }

    private static int rows(Activity screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A screen whose list has no adapter yet counts as zero rows instead of throwing.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private PlaylistStatus status() {
        return Audio594060_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartFindsNoFileExpandsTheTrackArraysAndSavesTheList() throws Exception {
        Activity screen = host.launch("Audio594060").get();
        // With no file the manager reports NOT_FOUND, expands the built-in arrays and saves. The
        // four rows come from that expansion, not from sample's two tracks.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(4, rows(screen));
        assertEquals(PlaylistStatus.SAVED, status());
        // Reading the file back proves the save reached disk with the expanded items and folder.
        Playlist saved = read();
        assertEquals(4, saved.size());
        assertEquals("Mivorio Radio", saved.getItem(3).title);
        assertEquals("Audio594060/playlist_1033807_902825_594060", saved.folder);
    }

    @Test
    public void aFreshFileIsLoadedWithTheStoredModesAndAStaleOneIsExpandedAgain() throws Exception {
        write(sample(System.currentTimeMillis() - 1000));
        // The file says ONE_TRACK and SHUFFLE while these preferences say ALL_TRACKS and
        // SEQUENTIAL; the asserts below expect the preferences to win.
        host.app.getSharedPreferences("com.mivorio.dev902825.app1033807.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SEQUENTIAL").commit();
        Activity screen = host.launch("Audio594060").get();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(2, rows(screen));
        Playlist loaded = Audio594060_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, loaded.playMode);

        heard.clear();
        // A day and a minute old, so older than a day: the load reports STALE and the list is
        // expanded back to four rows.
        write(sample(System.currentTimeMillis() - DAY_MS - 60000));
        screen = host.launch("Audio594060").get();
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));
        assertEquals(4, rows(screen));
    }

    @Test
    public void refreshShowsItsProgressExpandsAgainAndStopsOnDoneOrOnAnExpandError() throws Exception {
        Activity screen = host.launch("Audio594060").get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        heard.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded while the work is queued and collapsed once
        // the expansion and save are done.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Clearing the list after the click but before the queued work runs makes the expansion
        // fail. heard still holds the first refresh's two broadcasts, so the error sits at index
        // 2.
        Audio594060_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals("ERROR:ERROR_EXPANDING", heard.get(2));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void leavingSavesUnlessASaveRunsAndComingBackExpandsOrReloadsByTheStatus() throws Exception {
        ActivityController<Activity> controller = host.launch("Audio594060");
        heard.clear();
        // Stopping the screen triggers exactly one save; coming back after that save starts a
        // LOAD.
        controller.pause().stop();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
        controller.restart();
        assertEquals(MANAGER + "action.LOAD", shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();

        // With STATUS at SAVING, a full start-stop cycle starts no service, so no second save is
        // queued on top of the running one.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        controller.start().resume().pause().stop();
        assertNull(shadowOf(host.app).peekNextStartedService());
        // With STATUS at EXPANDED, coming back starts EXPAND instead of LOAD.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.restart();
        assertEquals(MANAGER + "action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        write(sample(System.currentTimeMillis()));
        // CANCEL arrives first with start id 1, so the LOAD with id 2 ends as CANCELLED_LOADING
        // instead of loading the fresh file.
        Audio594060_PlaylistManager manager = host.service(Audio594060_PlaylistManager.class);
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onStartCommand(new Intent(MANAGER + "action.LOAD").putExtra(Audio594060_PlaylistManager.EXTRA_FILENAME, FILE), 0, 2);
        host.settle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);

        // A current list is set so EXPAND has something to work on. The error must then come from
        // the cancel, not from an absent list as in the refresh test.
        Audio594060_PlaylistManager.setCurrentPlaylist(sample(0));
        manager = host.service(Audio594060_PlaylistManager.class);
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 3);
        manager.onStartCommand(new Intent(MANAGER + "action.EXPAND"), 0, 4);
        host.settle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void loadWithoutAFileNameSaveWithoutAListAndAFileThatIsNoPlaylistAreErrors() throws Exception {
        // An empty file name gives a plain ERROR broadcast, and SAVE fails because listen left no
        // current playlist.
        send("LOAD", "", 0);
        assertEquals("ERROR:ERROR_LOADING", heard.get(0));
        send("SAVE", FILE, 0);
        assertEquals("ERROR:ERROR_SAVING", heard.get(1));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("<html>not a playlist</html>".getBytes());
        }
        // A file that exists but does not parse is reported as PLAYLIST_NOT_LOADED with
        // ERROR_LOADING, not as ERROR, and the stored status follows.
        send("LOAD", FILE, 0);
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", heard.get(2));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void aStartWhileTheManagerIsBusyWaitsForItsBroadcast() throws Exception {
        write(sample(System.currentTimeMillis()));
        // With STATUS at LOADING the screen starts nothing and shows no rows; its list fills only
        // when the LOAD sent below broadcasts.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
        Activity screen = host.launch("Audio594060").get();
        assertTrue(heard.isEmpty());
        assertEquals(0, rows(screen));
        send("LOAD", FILE, 0);
        assertEquals(2, rows(screen));
    }

    @Test
    public void aWrittenPlaylistReadsBackWhole() throws Exception {
        Playlist playlist = sample(123456789L);
        // A non-default index and a fixed timestamp make the round trip check more than default
        // values.
        playlist.setCurrentIndex(1);
        write(playlist);
        Playlist back = read();
        assertEquals(playlist.items, back.items);
        assertEquals(playlist.id, back.id);
        assertEquals(playlist.folder, back.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, back.playMode);
        assertEquals(1, back.getCurrentIndex());
        assertEquals(playlist.shuffleOrder, back.shuffleOrder);
        assertEquals(123456789L, back.timestamp);
    }

    @Test
    public void aListIsStaleWhenOlderThanTheLimitOrFromTheFutureAndALimitOfZeroTakesAny() throws Exception {
        // Traced in order: a file 5000 ms old against a 4000 ms limit is STALE. A file 60000 ms in
        // the future is STALE even under a day's limit. The same future file under limit 0 loads.
        // A file 1000 ms old under a day's limit loads.
        write(sample(System.currentTimeMillis() - 5000));
        send("LOAD", FILE, 4000);
        write(sample(System.currentTimeMillis() + 60000));
        send("LOAD", FILE, DAY_MS);
        send("LOAD", FILE, 0);
        write(sample(System.currentTimeMillis() - 1000));
        send("LOAD", FILE, DAY_MS);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_LOADED"), heard);
    }
}
