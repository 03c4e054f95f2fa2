package com.sylarel.evillaughsounds;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's own tags from a file path or URL (run with one String).
 */
class FileTrackInfoLoader extends TrackInfoTask<String> {

    FileTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    final TrackMetadata load(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever takes a plain path, a file: URI or a network URL alike.
            retriever.setDataSource(path);
            return readTags(retriever);
        } catch (RuntimeException ex) {
            // A source the retriever cannot open, or a bitrate that is not a number, counts as
            // nothing read.
            return null;
        } finally {
            release(retriever);
        }
    }
}
