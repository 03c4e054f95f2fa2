package com.sylarel.evillaughsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled sound's own tags (run with one AssetFileDescriptor, which it closes).
 */
class StreamTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    StreamTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    final TrackMetadata load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset sits inside the package file, so only its own range is handed over.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException ex) {
            // A sound the retriever cannot read, or a bitrate that is not a number, counts as
            // nothing read.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ex) {
                // The descriptor is no longer used.
            }
        }
    }
}
