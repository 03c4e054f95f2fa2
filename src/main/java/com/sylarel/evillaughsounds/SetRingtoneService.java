package com.sylarel.evillaughsounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Makes a sound the device's ringtone, notification sound or alarm: copies it into the shared
 * folder for that type, registers the copy with the media store and sets it as the default.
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
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File copy = new File(dir, name);
        if (!copySound(item, folder, copy)) {
            broadcastError(getString(R.string.set_ringtone_error_copy));
            return;
        }

        String path = copy.getAbsolutePath();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension leaves the type for the media store to find out.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, Boolean.FALSE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, Boolean.FALSE);
        values.put(MediaStore.Audio.Media.IS_ALARM, Boolean.FALSE);
        values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.FALSE);
        values.put(flagColumn, Boolean.TRUE);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri soundUri;
        try {
            // A row left by an earlier copy of the same file is dropped first, so the sound is
            // not listed twice in the system's sound pickers.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            soundUri = resolver.insert(contentUri, values);
        } catch (RuntimeException ex) {
            soundUri = null;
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
     * A bundled sound is read from the assets, under the playlist's folder when there is one (as
     * the screen opens it); anything else is a local path or file: URI. A partial copy is removed.
     */
    private boolean copySound(AudioItem item, String folder, File copy) {
        InputStream in = null;
        OutputStream out = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                in = new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
            }
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            return true;
        } catch (IOException ex) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the file is removed below either way
                }
                copy.delete();
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // the copy is already complete or already failed
                }
            }
        }
    }

    private void broadcastError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_MESSAGE, message);
        sendBroadcast(error);
    }
}
