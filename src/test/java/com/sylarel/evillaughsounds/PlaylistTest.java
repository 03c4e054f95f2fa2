/*
 * Checks Playlist's next and previous rules under each repeat and shuffle mode, AudioItem's
 * classification of URLs and its Parcel round trip, the network check behind expanding, and
 * TimeFormatter's output. moves() drives a list through a string of steps and records, for each
 * step, the index returned and the current index after it, so every step adds two numbers.
 */
package com.sylarel.evillaughsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the player, the rows and the menus rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(Playlist.RepeatMode repeat, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "FILE");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.path = "sounds";
        expander.repeatMode = repeat;
        // Titles and descriptions reuse the file names; every track is typed FILE.
        return expander.addTracks(files, files, files, types).build();
    }

    /** Steps: "n" a manual next, "a" the player's automatic next, "p" previous. */
    private static List<Integer> moves(Playlist p, int start, String steps) {
        p.setCurrentIndex(start);
        List<Integer> got = new ArrayList<>();
        for (char c : steps.toCharArray()) {
            // 'p' is previous and 'a' is AUTOMATIC; any other character is a MANUAL next.
            got.add(c == 'p' ? p.previous() : p.next(c == 'a' ? Playlist.Advance.AUTOMATIC : Playlist.Advance.MANUAL));
            got.add(p.getCurrentIndex());
        }
        return got;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = list(Playlist.RepeatMode.OFF, "a", "b", "c");
        // no current track: next starts at the first; past either end nothing moves
        assertEquals(Arrays.asList(0, 0, 1, 1, 2, 2, -1, 2), moves(off, -1, "naaa"));
        // From 1, p gives 0; a second p gives -1, and the current index stays on 0.
        assertEquals(Arrays.asList(0, 0, -1, 0), moves(off, 1, "pp"));
        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, "a", "b", "c");
        // From 2, a wraps to 0; p from 0 wraps back to 2.
        assertEquals(Arrays.asList(0, 0, 2, 2), moves(all, 2, "ap"));
        Playlist one = list(Playlist.RepeatMode.ONE_TRACK, "a", "b", "c");
        // the player repeats the track, the user still moves on
        assertEquals(Arrays.asList(2, 2, 0, 0, 2, 2), moves(one, 2, "anp"));
        // A list with no tracks has no next index.
        assertEquals(-1, list(Playlist.RepeatMode.ALL_TRACKS).next(Playlist.Advance.MANUAL));
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist p = list(Playlist.RepeatMode.OFF, "a", "b", "c", "d");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        // Index 2 is first in the order, so the n's give 0, 3 and 1, then -1 at the order's end
        // with the index kept on 1; p goes back to 3, the one before 1 in the order.
        assertEquals(Arrays.asList(0, 0, 3, 3, 1, 1, -1, 1, 3, 3), moves(p, 2, "nnnnp"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // 1 is last in the order, so n wraps to 2, the first, and p returns to 1.
        assertEquals(Arrays.asList(2, 2, 1, 1), moves(p, 1, "np"));

        // a shuffle mode set without an order (a new or reloaded list) plays every track once
        p = list(Playlist.RepeatMode.OFF, "a", "b", "c", "d");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            played.add(p.next(Playlist.Advance.AUTOMATIC));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), played);
        // Under OFF, a fifth automatic step has no unplayed track left.
        assertEquals(-1, p.next(Playlist.Advance.AUTOMATIC));
        p.shuffle();
        // shuffle() builds an order that holds every index.
        assertEquals(played, new HashSet<>(p.shuffleOrder));
    }

    @Test
    public void itemsTellAssetsDownloadsAndSharedUrlsApartAndSurviveAParcel() {
        AudioItem asset = new AudioItem("laugh1.wav", "t", "d", AudioItem.Type.FILE);
        AudioItem remote = new AudioItem("https://example.com/a.mp3", "t", "d", AudioItem.Type.FILE);
        AudioItem stream = new AudioItem("http://example.com/live", "t", "d", AudioItem.Type.LIVE_STREAM);
        // Read in threes: isAsset, then isDownloadable, then shouldShareUrl, each for the asset,
        // the remote file and the stream.
        assertEquals(Arrays.asList(true, false, false, false, true, false, false, true, true),
                Arrays.asList(asset.isAsset(), remote.isAsset(), stream.isAsset(),
                        asset.isDownloadable(), remote.isDownloadable(), stream.isDownloadable(),
                        asset.shouldShareUrl(), remote.shouldShareUrl(), stream.shouldShareUrl()));
        assertFalse(new AudioItem("/sdcard/a.mp3", "t", "d", AudioItem.Type.FILE).isAsset());
        // Surrounding spaces and a trailing slash do not change the normalized form.
        assertEquals(AudioItem.normalizeUrl("http://example.com/live"), AudioItem.normalizeUrl(" http://example.com/live/ "));

        // Setting album checks that a field set after construction survives the parcel too.
        stream.album = "album";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stream, 0);
        // Writing left the position at the end, so it is reset before reading.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(stream, back);
    }

    @Test
    public void onlyAConnectedDeviceExpands() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context));
        // Robolectric starts with an active network, so clearing it is what makes the list not
        // expandable.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Playlist.isExpandable(context));
    }

    @Test
    public void timesShowMinutesAndHours() {
        // 5999 ms shows as 0:05, so the leftover part of a second is dropped; 754000 ms is 754 s,
        // shown as 12:34.
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("12:34", TimeFormatter.format(754000));
        // 3723000 ms is 1 h 2 min 3 s; an hours field appears here but not for 754000.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
