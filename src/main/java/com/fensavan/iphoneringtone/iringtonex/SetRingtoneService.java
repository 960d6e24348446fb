/*
 * Copies one tone into the public external folder for its type, registers it in the media store as
 * that kind of sound and makes it the device default, all on the IntentService worker thread. The
 * tone comes from the app's assets, optionally under a folder, or from a file path. Success or
 * failure is reported by a local broadcast, and every extra key and action is built from PREFIX.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a tone into the public folder for its type, adds it to the media store as that kind of
 * sound and makes it the device's default for the type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers and receivers must build extra keys and actions from this same string.
     */
    private static final String PREFIX = "com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.";

    public SetRingtoneService() {
        // The name is given to the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A missing item makes item.uri throw below, which ends in the ERROR broadcast.
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            // TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms; any other value,
            // including the default, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);

            // The result is ignored: if the folder cannot be made, FileOutputStream fails and the
            // error is broadcast.
            dir.mkdirs();

            // Only the last segment of item.uri names the copy, so a tone with the same file name
            // replaces the earlier file.
            File file = new File(dir, new File(item.uri).getName());
            // With folder "tones" and uri "a.m4r" this opens asset "tones/a.m4r"; a null or empty
            // folder opens "a.m4r" at the asset root.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when the copy throws.
                in.close();
                out.close();
            }

            String path = file.getAbsolutePath();
            // An unknown extension gives a null type, and the insert then uses audio/mpeg.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DATA, path);
            // A null or empty title falls back to the copied file's name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one flag is true for each of the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A tone set before is replaced, not listed twice.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

            // The path goes in as a selection argument, so it is not parsed as SQL.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

            Uri uri = getContentResolver().insert(contentUri, values);

            // If insert returned null, the plain file Uri is used instead; a refusal by the system
            // throws and is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));

            // This is sent only once every step above has succeeded.
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (Exception e) {
            // String.valueOf turns a null message into text, so the extra is never null.
            broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
    }

    private void broadcast(Intent intent) {
        // An intent with a category matches only receivers whose filter lists that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
