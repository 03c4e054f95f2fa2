/*
 * Drives SoundboardService through started intents, the way another component would, and checks
 * its playback state, position and broadcasts. Each test starts from a fresh AppHost service given
 * a three-sound playlist. Every send builds an explicit intent, starts the service and runs the
 * host, so the asserts that follow see the intent already handled.
 */
package com.sylarel.evillaughsounds;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** SoundboardService driven by its own intents, as another component would send them. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private AppHost host;
    private SoundboardService service;
    private Playlist list;

    @Before
    public void create() {
        host = new AppHost();
        service = host.service(SoundboardService.class);
        list = AudioServiceTest.playlist("evil_laugh.wav", "witch_cackle.wav", "thunder.wav");
        service.setPlaylist(list);
    }

    private void send(String action, int index, String url) {
        // The action is the service's prefix plus the short name, and naming SoundboardService as
        // the component delivers the intent straight to it.
        Intent intent = new Intent("com.sylarel.evillaughsounds.soundboard.action." + action, null, host.app, SoundboardService.class);
        intent.putExtra("com.sylarel.evillaughsounds.extra.TRACK_INDEX", index);
        // Only the URL action needs data, so a null url leaves the intent without a Uri.
        host.app.startService(url != null ? intent.setData(Uri.parse(url)) : intent);
        // Runs the host's pending work so the service has handled the intent before the caller
        // asserts anything.
        host.run();
    }

    @Test
    public void playWhilePlayingStartsTheSoundOverAtZero() {
        send("PLAY", 0, null);
        // Held so the second PLAY can be shown to reuse this MediaPlayer rather than create a new
        // one.
        MediaPlayer player = service.player;
        host.advance(400);
        assertEquals(400, service.getCurrentPosition());

        send("PLAY", 0, null);
        assertTrue(service.isPlaying());
        assertSame(player, service.player);
        assertEquals(0, service.getCurrentPosition());
        // One seek to 0, from the restart, is the only position broadcast expected.
        assertEquals(Arrays.asList("0"), AudioServiceTest.sent("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedOnlyActInTheirState() {
        send("PAUSE_IF_PLAYING", 0, null);
        send("PLAY_IF_PAUSED", 0, null);
        // While stopped, neither conditional action has a state to act on.
        assertTrue(service.isStopped());

        send("PLAY", 0, null);
        host.advance(200);
        send("PAUSE_IF_PLAYING", 0, null);
        // The repeated send is a no-op, which the STATE_CHANGED list below confirms by holding a
        // single Paused.
        send("PAUSE_IF_PLAYING", 0, null);
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", 0, null);
        send("PLAY_IF_PAUSED", 0, null);
        assertTrue(service.isPlaying());
        // Resuming keeps the 200 ms reached before the pause.
        assertEquals(200, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"),
                AudioServiceTest.sent("STATE_CHANGED", "STATE"));

        // PAUSE pauses; a second PAUSE resumes the paused sound.
        send("PAUSE", 0, null);
        assertTrue(service.isPaused());
        send("PAUSE", 0, null);
        assertTrue(service.isPlaying());
    }

    @Test
    public void skipRewindStopAndUrlActions() {
        send("PLAY", 0, null);
        send("SKIP", 0, null);
        assertEquals(1, list.getCurrentIndex());
        send("REWIND", 0, null);
        assertEquals(0, list.getCurrentIndex());
        send("STOP", 0, null);
        assertTrue(service.isStopped());

        // A URL plays as a sound of its own, outside the list, and stops at its end.
        send("URL", 0, "thunder.wav");
        assertTrue(service.isPlaying());
        assertEquals("thunder.wav", service.getTitle());
        // Advancing by the full duration runs the sound to its end. The list index stays at 0,
        // where REWIND left it.
        host.advance(AppHost.DURATION);
        assertTrue(service.isStopped());
        assertEquals(0, list.getCurrentIndex());
    }
}
