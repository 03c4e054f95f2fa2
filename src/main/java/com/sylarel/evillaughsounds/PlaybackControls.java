package com.sylarel.evillaughsounds;

/**
 * The controls of a prepared track. AudioService offers them only while its player holds a track,
 * so a caller asks supportsAction before using one.
 */
interface PlaybackControls {

    enum PlaybackAction {
        SEEK_TO
    }

    boolean supportsAction(PlaybackAction action);

    void seekTo(int position);
}
