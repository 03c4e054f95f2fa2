package com.sylarel.evillaughsounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a sound the device's ringtone, notification sound or alarm: puts a copy of it, registered
 * with the media store, into the shared folder for that type and sets the copy as the default.
 * Broadcasts RINGTONE_SET when done, or ERROR with a message when any step fails; the default is
 * changed only by the last step, so a failure leaves it as it was.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.sylarel.evillaughsounds.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.sylarel.evillaughsounds.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.sylarel.evillaughsounds.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_MESSAGE = "com.sylarel.evillaughsounds.SetRingtoneService.MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = "com.sylarel.evillaughsounds.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.sylarel.evillaughsounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        // Each RingtoneManager type has its own shared folder and media store flag.
        String directory;
        String flagColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                broadcastError(getString(R.string.set_ringtone_error_default));
                return;
        }
        if (item == null || item.url == null || item.url.length() == 0) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The copy keeps the sound's file name, e.g. "evil_laugh.wav" in Ringtones.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension leaves the type for the media store to find out.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, Boolean.FALSE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, Boolean.FALSE);
        values.put(MediaStore.Audio.Media.IS_ALARM, Boolean.FALSE);
        values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.FALSE);
        values.put(flagColumn, Boolean.TRUE);

        // A bundled sound is read from the assets, under the playlist's folder when there is one
        // (as the screen opens it); anything else is a local path or file: URI.
        InputStream in = null;
        Uri soundUri;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                in = new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
            }
            soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeThroughMediaStore(in, directory, name, values)
                    : storeInSharedFolder(in, directory, name, values);
        } catch (IOException ex) {
            broadcastError(getString(R.string.set_ringtone_error_copy));
            return;
        } catch (RuntimeException ex) {
            // The media store refuses values it does not take with an exception.
            soundUri = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // the sound is already read or already failed
                }
            }
        }
        if (soundUri == null) {
            broadcastError(getString(R.string.set_ringtone_error_register));
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (RuntimeException ex) {
            // Refused without the WRITE_SETTINGS grant.
            broadcastError(getString(R.string.set_ringtone_error_default));
            return;
        }

        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /**
     * From Android 10 the media store itself places a new sound in the shared folder given as its
     * relative path, and the sound is written through the media store. Null when it refuses the
     * row; a row whose sound could not be written is removed again.
     */
    private Uri storeThroughMediaStore(InputStream in, String directory, String name, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri != null) {
            try {
                copy(in, resolver.openOutputStream(soundUri));
            } catch (IOException ex) {
                resolver.delete(soundUri, null, null);
                throw ex;
            }
        }
        return soundUri;
    }

    /**
     * Before Android 10 the sound is copied into the type's shared folder and registered by its
     * path. Null when the media store refuses the row; a partial copy is removed.
     */
    private Uri storeInSharedFolder(InputStream in, String directory, String name, ContentValues values) throws IOException {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        copy.getParentFile().mkdirs();
        try {
            copy(in, new FileOutputStream(copy));
        } catch (IOException ex) {
            copy.delete();
            throw ex;
        }
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
    }

    /**
     * Writes the whole input to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private void broadcastError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_MESSAGE, message);
        sendBroadcast(error);
    }
}
