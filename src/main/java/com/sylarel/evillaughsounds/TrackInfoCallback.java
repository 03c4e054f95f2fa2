package com.sylarel.evillaughsounds;

/**
 * Receives a track info loader's result on the main thread. A cancelled loader never calls it.
 */
interface TrackInfoCallback {
    void processTrackMetadata(TrackMetadata metadata);
}
