/*
 * Sets tracks of the audio screen as ringtone, notification or alarm sound through the context
 * menu and checks where each lands. The checks cover the copied file in the public folder for that
 * kind, the row inserted into MediaStoreStandIn, the default RingtoneManager reports, and the
 * RINGTONE_SET or ERROR broadcasts collected in heard. Each test first sets the storage permission
 * and the WRITE_SETTINGS app op, which decide whether the work runs at once, waits on a dialog or
 * is refused. pick fires a menu choice and settles; press answers the newest dialog before the
 * checks follow.
 */
package com.mivorio.dev902825.app1033807;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcasts; the receiver keeps only what follows it, so heard holds
     * RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.mivorio.dev902825.app1033807.SetRingtoneService.";
    private Host host;
    private Activity screen;
    private MediaStoreStandIn mediaStore;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new Host();
        // Registered before the screen launches, so the media inserts made while setting a sound
        // go to this provider. Its rows map each inserted Uri to its values.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        screen = host.launch("Audio594060").get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // Lets broadcasts that carry the default category match, since a filter must list every
        // category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    private void grantStorage(boolean granted) {
        if (granted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED refuses WRITE_SETTINGS for this app's uid and package, the state in which
        // the settings screen is asked for.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks a track context menu entry: group 1 ringtone, 2 notification, 3 alarm. */
    private void pick(int group, int track) throws Exception {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // Calls the screen's handler directly, skipping the menu; the item id is the track's
        // position in the list.
        screen.onContextItemSelected(item);
        host.settle();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void eachKindOfSoundIsCopiedOutAddedToMediaStoreAndMadeTheDefault() throws Exception {
        grantStorage(true);
        allowWriteSettings(true);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // group % 2 picks tracks 1, 0 and 1 for ringtone, notification and alarm, so both
            // asset tracks get copied.
            pick(group, group % 2);
            Uri sound = defaultSound(types[group - 1]);
            ContentValues row = mediaStore.rows.get(sound);
            // The path stored in the media row leads back to the copy, which must sit in the
            // public folder for that kind.
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[group - 1]), copy.getParentFile());
            assertTrue(row.getAsBoolean(flags[group - 1]));
            // The copy keeps the asset's file name, so the asset is found under the playlist
            // folder by that name and compared byte for byte.
            try (InputStream asset = host.app.getAssets().open("Audio594060/playlist_1033807_902825_594060/" + copy.getName())) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
        assertEquals(3, heard.size());
        assertEquals("RINGTONE_SET", heard.get(2));
    }

    @Test
    public void aRemoteTrackIsReadFromItsUrlAndAHostThatIsDownLeavesTheDefault() throws Exception {
        grantStorage(true);
        allowWriteSettings(true);
        byte[] served = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'};
        // Track 2 is fetched from this server, which answers only that path, with the bytes in
        // served.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8931), 0);
        server.createContext("/files/night_theme.wav", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            pick(2, 2);
        } finally {
            // Stopped before the checks, so the second pick below finds the host down.
            server.stop(0);
        }
        Uri sound = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
        File copy = new File(mediaStore.rows.get(sound).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "night_theme.wav"), copy);
        assertArrayEquals(served, Files.readAllBytes(copy.toPath()));
        // With the host down the service broadcasts ERROR, and the notification default keeps the
        // earlier copy.
        pick(2, 2);
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), heard);
        assertEquals(sound, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheConfirmLeadsToTheSettingsScreenAndItsGrantGoesOn() throws Exception {
        grantStorage(true);
        allowWriteSettings(false);
        // Track 1 as notification with the app op refused: the confirm dialog's positive button
        // opens the write settings screen for a result.
        pick(2, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // A cancelled result leaves no notification sound set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        pick(2, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The grant is given before the result comes back, so the result handler finds it and
        // carries on with the evening track.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(mediaStore.rows.get(defaultSound(RingtoneManager.TYPE_NOTIFICATION))
                .getAsString(MediaStore.MediaColumns.DATA).endsWith("evening_theme.wav"));
    }

    @Test
    public void withoutStoragePermissionTheRationaleOrTheRequestDecides() throws Exception {
        grantStorage(false);
        allowWriteSettings(true);
        // With a rationale due, a dialog comes before any request. Its negative button and
        // cancelling it both leave the permission unrequested.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(3, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        pick(3, 0);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        pick(3, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Only the positive button sends the request, with code 3 for this alarm pick; a denial
        // sets no alarm sound.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.answerPermissionRequest(screen, false);
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // Without a rationale the request goes out at once, and a grant goes on to copy track 0.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        pick(3, 0);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.answerPermissionRequest(screen, true);
        assertTrue(mediaStore.rows.get(defaultSound(RingtoneManager.TYPE_ALARM))
                .getAsString(MediaStore.MediaColumns.DATA).endsWith("morning_theme.wav"));
    }

    @Test
    public void liveStreamsPhonelessRingtonesMissingStorageAndUnreadableTracksAreRefused() throws Exception {
        grantStorage(true);
        allowWriteSettings(true);
        // Each refusal shows a toast before the service is reached, so heard stays empty. Track 3
        // is a live stream, a phoneless device has no ringtone, and removed storage blocks the
        // alarm.
        pick(2, 3);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 0);
        assertEquals("No storage is available to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // Storage is mounted again so the last case gets past the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(heard.isEmpty());

        // A folder that holds no assets makes reading track 0 fail inside the service, giving one
        // ERROR and no notification default.
        host.service(AudioService.class).getPlaylist().folder = "missing";
        pick(2, 0);
        assertEquals(1, heard.size());
        assertEquals("ERROR", heard.get(0));
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
