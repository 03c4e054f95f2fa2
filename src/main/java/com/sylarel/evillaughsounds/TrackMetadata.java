package com.sylarel.evillaughsounds;

/**
 * What a track info loader found: the stream server's status numbers and the title it reports. A
 * file's own tags fill only the title and the bitrate. Values never change once made, so the one
 * empty instance can be shared.
 */
final class TrackMetadata {

    // The screen tells "nothing could be read" apart by identity with this instance, so every
    // loader hands back this very object rather than a new blank one.
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    // 1 while the stream is on the air; the screen reads any non-zero value as online.
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    // In kbps, as the stream server reports it.
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null: the screen appends it to the track title whenever it is not empty.
     */
    String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
