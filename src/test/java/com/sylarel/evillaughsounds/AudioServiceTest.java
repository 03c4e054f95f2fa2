/*
 * Drives AudioService through its own start intents on the bundled sounds and checks what it
 * broadcasts, its state, its notification and its MediaPlayer. Before each test the service is
 * bound as a client binds it, and the instance taken from the binder is kept so tests can call it
 * directly. A test hands it a list built by playlist(). send() then starts the service with an
 * action and a track index and runs the host, so the command is handled before any assertion.
 * Playback time moves only through host.advance, and broadcasts are read back through sent(),
 * which scans everything recorded so far.
 */
package com.sylarel.evillaughsounds;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService bound as the screen binds it and driven by its own intents, on the bundled sounds. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Asset folder the sound files are read from; playlist() sets it as the list's path.
     */
    static final String FOLDER = "Audio246190/playlist_726984_667721_246190";
    /**
     * Prefix of the service's broadcast actions; sent() appends the action name to it.
     */
    static final String B = "com.sylarel.evillaughsounds.broadcast.";
    private AppHost host;
    private AudioService service;

    /**
     * Runs before every test, so each test starts from a newly created host and a newly bound
     * service.
     */
    @Before
    public void bind() {
        host = new AppHost();
        host.app.bindService(new Intent("com.sylarel.evillaughsounds.audio.action.START", null, host.app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder is the service's LocalBinder, and serviceRef.get() yields the
                        // running AudioService itself.
                        service = (AudioService) ((LocalBinder) binder).serviceRef.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // The tests rely on service being set once this run returns; until then it is still null.
        host.run();
    }

    /**
     * Track i gets file i, the i-th of the fixed titles and a null description, so index 1 shows
     * as "Cackle"; every track is typed FILE.
     */
    static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "FILE");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Sounds");
        expander.path = FOLDER;
        return expander.addTracks(files, new String[] {"Laugh", "Cackle", "Thunder"}, new String[files.length], types).build();
    }

    private void send(String action, int index) {
        // The action name is appended to the service's action prefix, and the index travels as the
        // TRACK_INDEX extra.
        Intent intent = new Intent("com.sylarel.evillaughsounds.audio.action." + action, null, host.app, AudioService.class);
        host.app.startService(intent.putExtra("com.sylarel.evillaughsounds.extra.TRACK_INDEX", index));
        // startService only queues the command; running the host lets onStartCommand and any
        // player callbacks finish.
        host.run();
    }

    /** The extras of the broadcasts sent so far with the given action, then forgets them all. */
    static List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((B + action).equals(intent.getAction())) {
                // String.valueOf turns whatever the extra holds into text, so a position of 700
                // reads as "700" and an absent extra reads as "null". The recorded list is only
                // read here, so a later call still sees earlier broadcasts.
                values.add(String.valueOf(intent.getExtras().get("com.sylarel.evillaughsounds.extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithTextAndNotification() {
        Playlist list = playlist("evil_laugh.wav", "witch_cackle.wav", "thunder.wav");
        service.setPlaylist(list);
        send("PLAY", 1);

        // One PLAY goes through two states, each announced by its own STATE_CHANGED broadcast.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Cackle"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, list.getCurrentIndex());
        // The service writes its state back into the list as well as broadcasting it.
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertTrue(shadowOf(service.player).isReallyPlaying());
        assertEquals(AppHost.DURATION, service.getDuration());
        // The foreground notification text is the title followed by " (playing)".
        assertEquals("Cackle (playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pausePlayAgainResumesAndSeekBroadcastsPosition() {
        service.setPlaylist(playlist("evil_laugh.wav", "witch_cackle.wav", "thunder.wav"));
        send("PLAY", 0);
        // Kept so the resume below can be shown to reuse this player rather than prepare a new
        // one.
        MediaPlayer player = service.player;
        // 300 ms of playback gives the pause a position to keep.
        host.advance(300);
        send("PAUSE", 0);
        assertTrue(service.isPaused());
        assertFalse(shadowOf(service.player).isReallyPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());

        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertSame(player, service.player);
        // Resuming continues from the 300 ms where the pause left off.
        assertEquals(300, service.getCurrentPosition());

        service.seekTo(700);
        // The seek's broadcast is only delivered once the host runs.
        host.run();
        assertEquals(Arrays.asList("700"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(700, service.getCurrentPosition());
    }

    @Test
    public void skipAndRewindMoveTheTrackAndStopPastTheEnds() {
        Playlist list = playlist("evil_laugh.wav", "witch_cackle.wav", "thunder.wav");
        service.setPlaylist(list);
        send("PLAY", 0);
        send("SKIP", 0);
        assertEquals("witch_cackle.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        send("REWIND", 0);
        assertEquals("evil_laugh.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        // Repeat OFF: nothing lies before the first track, so REWIND stops there.
        send("REWIND", 0);
        assertTrue(service.isStopped());
        assertEquals(0, list.getCurrentIndex());
        // Once stopped, the service reports -1 as the duration.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        Playlist list = playlist("evil_laugh.wav", "witch_cackle.wav", "thunder.wav");
        service.setPlaylist(list);
        send("PLAY", 0);
        // Advancing by a whole DURATION ends the track; with the list as playlist() builds it, the
        // end of track 0 moves on to 1.
        host.advance(AppHost.DURATION);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        host.advance(AppHost.DURATION);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: the end of the last track (2) wraps round to 0.
        send("PLAY", 2);
        host.advance(AppHost.DURATION);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF: the end of the last track stops playback, and the index stays on 2.
        send("PLAY", 2);
        host.advance(AppHost.DURATION);
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());

        // Stop-after-current ends playback even where the repeat mode would go on.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.setStopAfterCurrent(true);
        send("PLAY", 0);
        host.advance(AppHost.DURATION);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingAssetBroadcastsErrorAndRepeatedErrorsStop() {
        // gone.wav is not in the asset folder, so preparing it fails and the error names its
        // title.
        service.setPlaylist(playlist("gone.wav", "witch_cackle.wav"));
        send("PLAY", 0);
        assertEquals(Arrays.asList("Unable to play Laugh"), sent("ERROR", "ERROR_MESSAGE"));
        // The service went on to the next track, which reset the count.
        assertEquals("witch_cackle.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        // A successful start resets the error count to zero.
        assertEquals(0, service.errorCount);

        // Clearing first makes the size check below count only the second list's errors.
        shadowOf(host.app).clearBroadcastIntents();
        Playlist bad = playlist("gone.wav", "lost.wav");
        // Under ALL_TRACKS two missing tracks would fail one after the other with no end;
        // MAX_ERRORS caps the run.
        bad.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(bad);
        send("PLAY", 0);
        assertEquals(AudioService.MAX_ERRORS, sent("ERROR", "ERROR_MESSAGE").size());
        assertEquals(AudioService.MAX_ERRORS, service.errorCount);
        assertTrue(service.isStopped());
        // Stopping on errors still leaves a current item set.
        assertNotNull(service.getCurrentItem());
    }
}
