/*
 * Runs each request on the IntentService worker thread: it reads the item, asset folder and sound
 * type from the intent, copies the file out, registers the copy with MediaStore, makes the new row
 * the default for that type, and answers with a local broadcast. The copy must come first because
 * the MediaStore row is keyed by the copied file's absolute path. Both answers carry every extra
 * of the request, so a receiver can tell which item and type it answers.
 */
package com.mivorio.dev902825.app1033807;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the default ringtone (1), notification sound (2) or alarm sound (4),
 * the types of RingtoneManager. The track's asset, or a remote track's file read from its URL, is
 * copied to the public folder for that kind of sound and added to MediaStore as that kind before it
 * becomes the default. Answers RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev902825.app1033807.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev902825.app1033807.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the copy is set as the ringtone, type 1.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            Uri sound = addToMediaStore(copyAsset(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // A null item fails with a NullPointerException in copyAsset, and a refused settings
            // write throws a SecurityException; both land here, and the message then names the
            // item's URI or an empty string.
            reply = new Intent(BROADCAST_ERROR);
            reply.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_open_file, item != null ? item.uri : ""));
        }
        // Added to both answers, so they match receivers whose filter lists CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private File copyAsset(AudioItem item, String folder, int type) throws IOException {
        // Any type other than 1 or 2 is stored under Alarms, so type 4 and any other value share
        // that folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // Only the last path segment is kept: an item URI of sounds/bell.mp3 becomes bell.mp3 in
        // that folder, and a second copy of the same name overwrites the first.
        File target = new File(dir, new File(item.uri).getName());
        // A remote item is read from its URL; an asset is looked up under the folder only when one
        // is given, so folder audio and URI bell.mp3 open audio/bell.mp3, while a null or empty
        // folder opens bell.mp3.
        try (InputStream in = !item.isAsset() ? new URL(item.uri).openStream()
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /**
     * A row already made for the file is replaced, so setting the same track twice leaves one.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For types 1, 2 and 4 exactly one of the three flags is true; any other type sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(table, values);
        // A refused insert becomes an IOException, so the caller sends ERROR rather than setting a
        // null default.
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }
}
