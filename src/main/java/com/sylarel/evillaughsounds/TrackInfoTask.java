package com.sylarel.evillaughsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common part of the three track info loaders: reads in the background, then hands the result
 * to the callback on the main thread. The screen keeps the running one so it can cancel it.
 *
 * @param <Params> what the loader reads from: a URL, a path or an asset's file descriptor
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the metadata from the source, or returns null when nothing could be read.
     */
    abstract TrackMetadata load(Params source);

    @Override
    protected final TrackMetadata doInBackground(Params... sources) {
        TrackMetadata metadata = null;
        if (sources.length > 0 && sources[0] != null) {
            metadata = load(sources[0]);
        }
        // The shared empty instance stands for "nothing read", so the screen shows the title and
        // description alone.
        return metadata != null ? metadata : TrackMetadata.empty();
    }

    /**
     * Runs on the main thread, and only when the task was not cancelled: AsyncTask calls
     * onCancelled instead, so a dismissed progress dialog is not followed by the info dialog.
     */
    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (callback != null) {
            callback.processTrackMetadata(metadata);
        }
    }

    /**
     * The file loaders' reading: the title tag becomes the stream title and the bitrate is turned
     * from bits into kilobits per second, the unit the stream server uses. Null when the source
     * holds neither. A bitrate that is not a number throws NumberFormatException.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        TrackMetadata metadata = null;
        if (title != null || bitrate != null) {
            int kbps = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
            metadata = new TrackMetadata(0, 0, 0, 0, 0, kbps, title);
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ex) {
            // Nothing more can be freed; the result is already read.
        }
    }
}
