package com.sylarel.evillaughsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back the file AudioCacheSaver wrote and broadcasts LOADED with the map as AUDIO_CACHE, or
 * ERROR when there is no such file or it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");

        Intent result = new Intent("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.sylarel.evillaughsounds.extra.FILENAME", fileName);
        Parcel parcel = Parcel.obtain();
        try {
            File file = getFileStreamPath(fileName);
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            result.putExtra("com.sylarel.evillaughsounds.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // A missing file, or one that is not a map's parcel, leaves the service's map as it is.
            result.setAction("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
