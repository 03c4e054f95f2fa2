/*
 * A local-file soundboard service built on AudioService. It turns start intents into playback
 * commands by matching each intent's action string in onStartCommand. The same action constants
 * are returned by the public getters, so intents built from those getters reach the matching
 * branch. When the MediaPlayer finishes preparing, the service marks itself Playing, updates the
 * notification and enters the foreground. Most base-class event hooks are left empty.
 */
package com.sylarel.evillaughsounds;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    private static final String ACTION_PLAY = "com.sylarel.evillaughsounds.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.sylarel.evillaughsounds.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.sylarel.evillaughsounds.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.sylarel.evillaughsounds.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.sylarel.evillaughsounds.soundboard.action.REWIND";

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service instance, so they can call it
        // directly.
        return new LocalBinder<>(this);
    }

    /**
     * Called when MediaPlayer is ready to play beginning of track
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The notification text is the track title followed by the localized playing label in
        // parentheses. The service is then promoted to foreground playback.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if ("com.sylarel.evillaughsounds.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.sylarel.evillaughsounds.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.sylarel.evillaughsounds.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service, it is not recreated until a new start intent arrives.
        return START_NOT_STICKY; // Do not restart service
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing) {
            if (controls != null) {
                if (controls.supportsAction(PlaybackControls.PlaybackAction.SEEK_TO)) {
                    controls.seekTo(0);
                }
            }
        }
        super.play(intent);
    }

    @Override
    final int getSourceType() {
        return SOURCE_LOCAL;
    }

    @Override
    final int getPlaybackType() {
        return 2;
    }

    /**
     * Events reported by the base class through these hooks are ignored by this service.
     */
    @Override
    protected final void onSourceChanged(String source) { }

    @Override
    protected final void onPlaybackError() { }

    @Override
    protected final void onBufferingStarted() { }

    @Override
    protected final void onBufferingEnded() { }

    @Override
    protected final void onTrackProgress(String trackId, long positionMs) { }

    @Override
    protected final void onPlaybackComplete() { }

    @Override
    final void syncStatus() {
        // Moves bufferState to Buffered once the buffer reports BUFFERED_SECONDS of data. This
        // method never moves the state back.
        if (bufferState != BufferState.Buffered) {
            if (buffer != null) {
                if (buffer.isBuffered(BUFFERED_SECONDS)) {
                    bufferState = BufferState.Buffered;
                }
            }
        }
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }
}
