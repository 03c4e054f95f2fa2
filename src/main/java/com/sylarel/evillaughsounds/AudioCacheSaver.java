package com.sylarel.evillaughsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map of AUDIO_CACHE to the app's private file named by FILENAME, as the map's own
 * parcel (AudioCacheLoader reads it back the same way), then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.sylarel.evillaughsounds.extra.AUDIO_CACHE");

        Intent result = new Intent("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.sylarel.evillaughsounds.extra.FILENAME", fileName);
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result.setAction("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
