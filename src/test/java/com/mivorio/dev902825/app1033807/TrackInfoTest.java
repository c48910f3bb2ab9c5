/*
 * Opens the track info dialog from a list row and checks its content with shown, which joins the
 * title and every visible section into one string. openTrackInfo returns the progress dialog while
 * the lookup task runs. host.settle() then lets the task finish, and the info dialog becomes the
 * latest dialog. Tests that reach the live stream run a StreamHost and stop it in finally.
 * ManagedDialogs sends the activity's managed dialog calls to Android's own code through
 * AndroidDialogs, so dismissal and recreation behave as on a device.
 */
package com.mivorio.dev902825.app1033807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.net.URL;

/**
 * Track info from the list's context menu: the asset, remote file and live stream lookups, a stream
 * host that is down, cancelling, the screen's recreation, and the rules of SHOUTcast's 7.html line.
 * The live stream's host is the stand-in of stubs/streamhost on port 8931, where the sample playlist
 * points; a test fails at once when that port is taken.
 */
@RunWith(RobolectricTestRunner.class)
// Robolectric binds an activity's shadow when it first meets the class, so ManagedDialogs needs a
// sandbox of its own, which naming the app's package (instrumented anyway) gives it.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev902825.app1033807")
public class TrackInfoTest {
    /**
     * Filled with status, listeners, unique listeners and peak, in that order: ("Online", 2, 1, 2)
     * gives "Listeners: 2 (1 unique)" and "Peak listeners: 2".
     */
    private static final String STREAM_LINES = "Stream: %s\nListeners: %d (%d unique)\nPeak listeners: %d\n"
            + "Maximum listeners: 32\nBitrate: 128 kbps\nDescription: A live stream.";

    @Test
    public void assetTrackShowsItsTitleAndDescriptionAndHidesTheEmptySections() throws Exception {
        Host host = new Host();
        Activity screen = host.launch("Audio594060").get();
        Dialog progress = openTrackInfo(screen, 0);
        // The first dialog is a progress dialog; after the lookup it is gone and the info dialog
        // is the latest.
        assertTrue(progress instanceof ProgressDialog);
        host.settle();
        assertFalse(progress.isShowing());
        // An asset track has only a title and a description, so the other four sections must be
        // hidden.
        assertEquals("Morning Theme\nDescription: A short piece for the start of the day.",
                shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void remoteFileTrackIsReadThroughItsUrlIntoTheSameDialog() throws Exception {
        Host host = new Host();
        Activity screen = host.launch("Audio594060").get();
        openTrackInfo(screen, 2);
        // Track 2 is looked up through its URL by a UrlMetadataTask, yet shows in the same dialog.
        assertTrue(((Audio594060) screen).trackInfoTask instanceof UrlMetadataTask);
        host.settle();
        assertEquals("Night Theme\nDescription: A track fetched from the web.", shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void liveStreamShowsTheStatusThatItsHostsSevenHtmlGives() throws Exception {
        StreamHost streamHost = new StreamHost(8931);
        streamHost.start();
        // Two open connections to the stream count as listeners before the lookup, which gives the
        // 2 listeners and the peak of 2 below.
        try (InputStream first = new URL("http://localhost:8931/stream").openStream();
             InputStream second = new URL("http://localhost:8931/stream").openStream()) {
            Host host = new Host();
            Activity screen = host.launch("Audio594060").get();
            openTrackInfo(screen, 3);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Mivorio Radio\n\nMivorio Radio - Evening Tones\n" + String.format(STREAM_LINES, "Online", 2, 1, 2),
                    shown(info));
            ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Its source gone, the host ends both streams and reports itself offline.
            streamHost.sourceConnected = false;
            // Reading each stream to its end waits until the host has closed it, so the next
            // lookup sees 0 listeners while the peak stays 2.
            for (InputStream listener : new InputStream[]{first, second}) {
                while (listener.read(new byte[4096]) != -1) {
                    continue;
                }
            }
            openTrackInfo(screen, 3);
            host.settle();
            assertEquals("Mivorio Radio\n\nMivorio Radio - Evening Tones\n" + String.format(STREAM_LINES, "Offline", 0, 0, 2),
                    shown(ShadowDialog.getLatestDialog()));
        } finally {
            streamHost.stop();
        }
    }

    @Test
    public void aStreamHostThatIsDownGivesTheTitleAloneAndCancellingStopsTheLookup() throws Exception {
        StreamHost down = new StreamHost(8931);
        // Started and stopped at once, so nothing answers on the port and the lookup fails.
        down.start();
        down.stop();
        Host host = new Host();
        Activity screen = host.launch("Audio594060").get();
        openTrackInfo(screen, 3);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        // With no status from the host the shoutcast section stays hidden, and only the title and
        // the playlist's description show.
        assertEquals("Mivorio Radio\nDescription: A live stream.", shown(info));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Cancelling the progress dialog must cancel the task and clear trackInfoTask. The
        // progress dialog must stay the latest, so no info dialog follows.
        Dialog progress = openTrackInfo(screen, 3);
        AsyncTask<?, ?, ?> lookup = (AsyncTask<?, ?, ?>) ((Audio594060) screen).trackInfoTask;
        progress.cancel();
        host.settle();
        assertTrue(lookup.isCancelled());
        assertNull(((Audio594060) screen).trackInfoTask);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDialogsTextsAndScrollPositionSurviveTheScreenBeingRecreated() throws Exception {
        StreamHost streamHost = new StreamHost(8931);
        streamHost.start();
        try {
            Host host = new Host();
            ActivityController<Activity> controller = host.launch("Audio594060");
            openTrackInfo(controller.get(), 3);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            String texts = shown(info);
            ScrollView scroll = info.findViewById(R.id.scrollview);
            // A scroll of 40 px that the restored dialog must keep.
            scroll.scrollTo(0, 40);
            assertEquals(40, scroll.getScrollY());

            // Recreation must dismiss the old dialog and show a new one with the same texts and
            // scroll position.
            controller.recreate();
            host.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored != info && restored.isShowing() && !info.isShowing());
            assertEquals(texts, shown(restored));
            assertEquals(40, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
        } finally {
            streamHost.stop();
        }
    }

    @Test
    public void aLookupThatTheScreensRecreationCutsShortRunsAgainOnTheNewScreen() throws Exception {
        Host host = new Host();
        ActivityController<Activity> controller = host.launch("Audio594060");
        Dialog progress = openTrackInfo(controller.get(), 0);
        // Recreating while the lookup runs drops the old progress dialog. The new screen holds a
        // new MetadataLoadTask that finishes and shows the info.
        controller.recreate();
        assertFalse(progress.isShowing());
        assertTrue(((Audio594060) controller.get()).trackInfoTask instanceof MetadataLoadTask);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Theme\nDescription: A short piece for the start of the day.",
                shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void sevenHtmlLinesGiveTheirFieldsAndShortOrMalformedOnesGiveEmpty() {
        // The body's text is split at its first six commas into current listeners, status, peak,
        // max, unique and bitrate. The rest, trimmed and with its commas kept, is the song title:
        // "3,1,7,50,2,96,Band - Song, Part 2 " gives the title "Band - Song, Part 2". Upper-case
        // tags are accepted.
        StreamInfo info = StreamInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY class=\"s\">3,1,7,50,2,96,Band - Song, Part 2 </BODY></HTML>");
        assertEquals("3 1 7 50 2 96 Band - Song, Part 2", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
        // Six fields with no seventh give an empty title, not the empty result.
        assertEquals("", StreamInfo.parse("<html><body>0,0,0,32,0,128</body></html>").getSongTitle());
        // Each page is malformed in one way: empty, no body tags, no closing body tag, an empty
        // body, five fields, a non-numeric field, or text without fields.
        String[] pages = {"", "3,1,7,50,2,96,Song", "<html><body>3,1,7,50,2,96,Song", "<html><body></body></html>",
                "<html><body>3,1,7,50,2</body></html>", "<html><body>3,1,x,50,2,96,Song</body></html>",
                "<html><body>ICY 200 OK</body></html>"};
        for (String page : pages) {
            // assertSame requires parse to return the very instance empty() gives; the page serves
            // as the failure message.
            assertSame(page, StreamInfo.empty(), StreamInfo.parse(page));
        }
    }

    /**
     * Picks "Track info" in the context menu of the list's row at position, as a long press does,
     * and gives the dialog that shows then.
     */
    private static Dialog openTrackInfo(Activity screen, int position) {
        // Scrolling and idling the main looper lay the row out, since
        // findViewHolderForAdapterPosition finds only rows that are laid out.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press shows the context menu as a framework AlertDialog whose first entry must
        // be Track info.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The info dialog's title, then each visible section as "heading: text"; a section's heading,
     * line and text must show or hide together.
     */
    private static String shown(Dialog info) {
        StringBuilder shown = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int[] section : sections) {
            // Each section holds heading, line and text ids in that order; the text's visibility
            // is the reference the other two must match.
            int visibility = info.findViewById(section[2]).getVisibility();
            assertEquals(visibility, info.findViewById(section[0]).getVisibility());
            assertEquals(visibility, info.findViewById(section[1]).getVisibility());
            if (visibility == View.VISIBLE) {
                // A visible section appends a new line with its heading, a colon and its text,
                // such as "Description: A live stream.".
                shown.append('\n').append(((TextView) info.findViewById(section[0])).getText()).append(": ")
                        .append(((TextView) info.findViewById(section[2])).getText());
            }
        }
        return shown.toString();
    }

    /**
     * Robolectric's Activity keeps showDialog's dialogs its own way (it neither prepares them again,
     * dismisses them on removal nor saves them); this gives the activity Android's managed dialogs.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected void showDialog(int id) {
            // Through the reflector, @Direct calls reach the real Activity method and bypass this
            // shadow; a plain call on realActivity would come back here.
            reflector(AndroidDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(AndroidDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(AndroidDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(AndroidDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    public interface AndroidDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
