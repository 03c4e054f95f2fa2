package com.sylarel.evillaughsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;

import java.io.IOException;

/*
 An AudioService plays the tracks of a Playlist on one MediaPlayer at a time. The screen binds it,
 hands it the playlist and sends it its actions; the service reports what it does through
 broadcasts and keeps itself in the foreground with a notification while a track plays.
 SoundboardService extends it with its own actions.
 */
public class AudioService extends Service implements PlaybackControls, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String ACTION_START = "com.sylarel.evillaughsounds.audio.action.START";
    private static final String ACTION_PLAY = "com.sylarel.evillaughsounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.sylarel.evillaughsounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.sylarel.evillaughsounds.audio.action.STOP";
    private static final String ACTION_SKIP = "com.sylarel.evillaughsounds.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.sylarel.evillaughsounds.audio.action.REWIND";

    /** getSourceType values: no track, a bundled asset or local file, a remote stream. */
    static final int SOURCE_NONE = 0, SOURCE_LOCAL = 1, SOURCE_STREAM = 2;
    /** This many failed tracks in a row stop the service instead of moving on to the next one. */
    static final int MAX_ERRORS = 3;
    /** A stream counts as buffered while this many seconds past the play position are loaded. */
    static final int BUFFERED_SECONDS = 3;
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    enum BufferState {
        Empty, Buffering, Buffered
    }

    /**
     * What the player has loaded of the current track, from its buffering updates.
     */
    class PlayerBuffer {
        int percent;

        /**
         * True when the whole track is loaded, or at least the given number of seconds past the
         * play position. A track without a known duration counts only when fully loaded.
         */
        boolean isBuffered(int seconds) {
            if (percent >= 100) {
                return true;
            }
            int duration = getDuration();
            return duration > 0 && (long) duration * percent / 100 - getCurrentPosition() >= seconds * 1000L;
        }
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    BufferState bufferState = BufferState.Empty;
    PlayerBuffer buffer;
    /** This service while its player holds a prepared track (Playing or Paused), else null. */
    PlaybackControls controls;
    /** Tracks that failed in a row; a track that reaches Playing resets it. */
    public int errorCount;

    MediaPlayer player;
    private Playlist playlist;
    /** The track loaded last, kept after a stop so the screen can still match it in its list. */
    private AudioItem currentItem;
    private boolean stopAfterCurrent;
    private String notificationText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only brings the service up (the screen binds with it); nothing plays yet.
            } else if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A destroyed service plays nothing, so its list must not go on showing a playing track.
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at the TRACK_INDEX extra; without a valid one the current track,
     * and without a current track the first.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra("com.sylarel.evillaughsounds.extra.TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // When the player already holds this track, PLAY goes on with it instead of loading it
        // again: a paused track resumes where it was, a playing one plays on (SoundboardService
        // seeks it to 0 first).
        if (isPrepared() && AudioItem.isSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                startPlaying();
            }
        } else {
            startTrack(item);
        }
    }

    /**
     * With toggle set, pausing a paused track resumes it; PAUSE_IF_PLAYING passes false so it
     * never starts anything.
     */
    void pause(boolean toggle) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            onTrackProgress(currentItem.url, player.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
            // The notification is shown while a track plays only.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } else if (toggle && playbackState == PlaybackState.Paused) {
            startPlaying();
        }
    }

    void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // Nothing is left to do once stopped; a bound screen still keeps the service alive.
        stopSelf();
    }

    void skip() {
        advance(Playlist.Advance.MANUAL);
    }

    void rewind() {
        int index = playlist != null ? playlist.previous() : -1;
        playIndex(index);
    }

    /**
     * Plays the URL in the intent's data as a track of its own, outside the playlist: it stops at
     * its end (see onCompletion).
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            startTrack(new AudioItem(url, null, null, AudioItem.Type.FILE));
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Called when MediaPlayer is ready to play the beginning of a track.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlaying();
    }

    /**
     * At the end of a track the playlist's automatic advance picks the next one (repeat and
     * shuffle apply there). Stop-after-current, or a track that is not the playlist's current one
     * (a URL from handleUrl), ends playback instead.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
        if (stopAfterCurrent || playlist == null || !AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
            stop();
        } else {
            advance(Playlist.Advance.AUTOMATIC);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A player in error answers no queries, so it is let go before anything else runs.
        mp.release();
        player = null;
        playbackFailed();
        // Handled here, so the player does not report a completion as well.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (buffer == null) {
            return;
        }
        buffer.percent = percent;
        BufferState before = bufferState;
        syncStatus();
        if (bufferState != before) {
            if (bufferState == BufferState.Buffered) {
                onBufferingEnded();
            } else if (bufferState == BufferState.Buffering) {
                onBufferingStarted();
            }
        }
    }

    /**
     * Brings bufferState in line with the buffer after a buffering update: Buffered while enough
     * lies ahead of the play position, Buffering otherwise.
     */
    void syncStatus() {
        if (buffer != null && buffer.isBuffered(BUFFERED_SECONDS)) {
            bufferState = BufferState.Buffered;
        } else {
            bufferState = BufferState.Buffering;
        }
    }

    /**
     * What kind of source the current track comes from: a URL with no scheme (a bundled asset),
     * an absolute path or a file URL is local, anything else is streamed.
     */
    int getSourceType() {
        if (currentItem == null || currentItem.url == null) {
            return SOURCE_NONE;
        }
        String scheme = Uri.parse(currentItem.url).getScheme();
        return scheme == null || "file".equals(scheme) ? SOURCE_LOCAL : SOURCE_STREAM;
    }

    /**
     * The player type this service reports in the PLAYER_TYPE extra of its state broadcasts; 0 is
     * the type the screen's own intents carry.
     */
    int getPlaybackType() {
        return 0;
    }

    /** Called once a track's data source is set, before it is prepared. */
    protected void onSourceChanged(String source) { }

    /** Called for every track that cannot be played, before the service moves on or stops. */
    protected void onPlaybackError() { }

    /** Called when a stream falls below the buffered mark. */
    protected void onBufferingStarted() { }

    /** Called when a stream reaches the buffered mark. */
    protected void onBufferingEnded() { }

    /** Called when a prepared track pauses or is let go, with the position it reached. */
    protected void onTrackProgress(String trackId, long positionMs) { }

    /** Called when a track has played to its end, before the next one is chosen. */
    protected void onPlaybackComplete() { }

    /**
     * Also sets the playlist's playerState, so the rows can show it, and offers the controls
     * exactly while a track is prepared.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        controls = state == PlaybackState.Playing || state == PlaybackState.Paused ? this : null;
        if (state == PlaybackState.Playing) {
            errorCount = 0;
        }
        Intent intent = new Intent("com.sylarel.evillaughsounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.sylarel.evillaughsounds.extra.STATE", state.name());
        intent.putExtra("com.sylarel.evillaughsounds.extra.PLAYER_TYPE", getPlaybackType());
        broadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Starts the prepared player and keeps the service in the foreground, with the notification
     * showing the notification text, for as long as it plays.
     */
    void startForegroundPlayback() {
        if (player != null) {
            player.start();
        }
        // From API 26 a notification must belong to a channel; creating an existing one is a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public boolean supportsAction(PlaybackAction action) {
        // A live stream has no timeline to seek in.
        return action == PlaybackAction.SEEK_TO && isPrepared() && currentItem.type != AudioItem.Type.LIVE_STREAM;
    }

    @Override
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.sylarel.evillaughsounds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.sylarel.evillaughsounds.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared while it plays or is paused; only then has the player a position. */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return getSourceType() == SOURCE_STREAM;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The track's title, then album, artist and year in brackets as far as they are known:
     * "T (A, B, Y)". Empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {currentItem.album, currentItem.artist, currentItem.year}) {
            if (part != null && part.length() > 0) {
                if (details.length() > 0) {
                    details.append(", ");
                }
                details.append(part);
            }
        }
        return details.length() > 0 ? getTitle() + " (" + details + ")" : getTitle();
    }

    /** The current track's title; its URL stands in when it has none. */
    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.url != null ? currentItem.url : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    /** The modes live in the playlist, so the screen and the service share them. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /** State Playing, then the notification text, then the foreground start that starts the player. */
    private void startPlaying() {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundPlayback();
    }

    /** The next track by the playlist (-1: there is none, so playback stops). */
    private void advance(Playlist.Advance advance) {
        int index = playlist != null ? playlist.next(advance) : -1;
        playIndex(index);
    }

    private void playIndex(int index) {
        if (index == -1) {
            stop();
        } else {
            startTrack(playlist.getItem(index));
        }
    }

    /**
     * Loads the track into a new player and prepares it; onPrepared starts it. A bundled asset
     * lies under the playlist's folder; a local path and a remote URL both go to setDataSource,
     * which streams a remote one.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        buffer = new PlayerBuffer();
        bufferState = BufferState.Empty;
        // Text and track go out before Preparing, so the screen's Preparing handler reads the new
        // title.
        Intent text = new Intent("com.sylarel.evillaughsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.sylarel.evillaughsounds.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        broadcast(new Intent("com.sylarel.evillaughsounds.broadcast.TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            onSourceChanged(item.url);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            playbackFailed();
        }
    }

    /**
     * A track that cannot be played is reported and skipped by the automatic advance; after
     * MAX_ERRORS in a row the service stops, so a list of bad tracks does not loop for ever. The
     * ERROR goes out after the stop, so the screen's Stopped handler does not blank the message.
     */
    private void playbackFailed() {
        errorCount++;
        onPlaybackError();
        Intent error = new Intent("com.sylarel.evillaughsounds.broadcast.ERROR");
        error.putExtra("com.sylarel.evillaughsounds.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, getTitle()));
        if (errorCount >= MAX_ERRORS) {
            stop();
            broadcast(error);
        } else {
            broadcast(error);
            advance(Playlist.Advance.AUTOMATIC);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            if (isPrepared()) {
                onTrackProgress(currentItem.url, player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
