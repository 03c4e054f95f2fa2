/*
 * Sends LOAD, SAVE, EXPAND and CANCEL intents to Audio246190_PlaylistManager, runs the host so the
 * service handles them, and checks its broadcasts, its stored load status and the static current
 * playlist. Every intent names the same file, so what a SAVE writes is what a later LOAD reads. To
 * make the file stale or unreadable, tests rewrite it directly through write(). broadcasts()
 * reduces the recorded broadcasts to short names and clears them, so each call sees only what came
 * after the previous call.
 */
package com.sylarel.evillaughsounds;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager through its own intents, sent as the screen sends them, with AppHost
 * handing them to the service. Broadcasts are read back as "NAME STATUS".
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file the manager saves to and loads from.
     */
    private static final String FILE = "Audio246190_playlist.json";
    private static final String PATH = "Audio246190/playlist_726984_667721_246190";
    /**
     * Prefix of the manager's intent actions and of its broadcast actions.
     */
    private static final String M = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys.
     */
    private static final String X = "com.sylarel.evillaughsounds.PlaylistManager.extra.";
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void noList() {
        // the current list is static and outlives a test
        Audio246190_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        // Every intent carries the file name, so every action works on the same file.
        return new Intent(M + "action." + action, null, host.app, Audio246190_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    private void load() {
        // 86400000 ms is 24 hours; a save older than that is refused as STALE.
        send(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
    }

    /** The list as the screen builds it offline. */
    private Playlist list() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = PATH;
        Resources r = host.app.getResources();
        // The four arrays are matched by index: file i goes with title i, description i and type
        // i.
        return expander.addTracks(r.getStringArray(R.array.Audio246190_track_files),
                r.getStringArray(R.array.Audio246190_track_titles),
                r.getStringArray(R.array.Audio246190_track_descriptions),
                r.getStringArray(R.array.Audio246190_track_types)).build();
    }

    private void save(Playlist p) {
        // SAVE writes the static current playlist, so that playlist is set first.
        Audio246190_PlaylistManager.setCurrentPlaylist(p);
        send(intent("SAVE"));
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().startsWith(M)) {
                String status = i.getStringExtra(X + "STATUS");
                // Drops M and the ten characters after it, leaving names such as PLAYLIST_SAVED; a
                // STATUS extra is appended after a space, as in "PLAYLIST_NOT_LOADED STALE".
                names.add(i.getAction().substring(M.length() + 10) + (status != null ? " " + status : ""));
            }
        }
        // Clearing makes the next call report only newer broadcasts.
        shadowOf(host.app).clearBroadcastIntents();
        return names;
    }

    @Test
    public void savedListLoadsBackAsItWasAndPlaysOn() {
        Playlist p = list();
        // Each saved field gets a value other than its default, so the round trip below actually
        // checks it.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.ownerClass = Audio246190.class.getName();
        p.getItem(1).album = "Album";
        p.setCurrentIndex(2);
        save(p);
        load();

        // PLAYLIST_LOADED carries no status extra, so it shows as the bare name.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(LoadStatus.FRESH, Audio246190_PlaylistManager.readStatus(host.app));
        Playlist q = Audio246190_PlaylistManager.getCurrentPlaylist();
        // Loading makes a new object that still counts as the same list.
        assertNotSame(p, q);
        assertTrue(q.isSameAs(p));
        assertEquals(Arrays.<Object>asList(p.id, p.name, p.folder, p.ownerClass, p.items, p.shuffleOrder,
                p.shuffleMode, p.repeatMode, p.loadMode, 2),
                Arrays.<Object>asList(q.id, q.name, q.folder, q.ownerClass, q.items, q.shuffleOrder,
                q.shuffleMode, q.repeatMode, q.loadMode, q.getCurrentIndex()));
        // Equal next steps show that the shuffle order and the index were restored.
        assertEquals(p.next(Playlist.Advance.MANUAL), q.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void missingStaleAndUnreadableFilesAreNotLoaded() throws Exception {
        // Nothing has been saved yet, so the load reports NOT_FOUND.
        load();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

        Playlist p = list();
        save(p);
        // saved 25 hours ago: older than the day the screen accepts
        JSONObject json = new JSONObject(new Scanner(host.app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        // 25 × 3600000 ms is 25 hours, past the 24 hours load() allows.
        json.put("savedTime", json.getLong("savedTime") - 25 * 3600000L);
        write(json.toString());
        load();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // A refused load leaves the current playlist untouched.
        assertSame(p, Audio246190_PlaylistManager.getCurrentPlaylist());

        // Text that is not JSON at all makes the load fail with ERROR_LOADING.
        write("not a playlist");
        load();
        // a JSON document without a list: the loader FAILED and the status stays LOADING
        write("{\"savedTime\": 1}");
        load();
        // Both loads appear in one list because broadcasts() was not called between them.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED LOADING"),
                broadcasts());
        assertSame(p, Audio246190_PlaylistManager.getCurrentPlaylist());
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces the file's contents instead of appending.
        OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        Intent expand = intent("EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio246190_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio246190_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio246190_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio246190_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // noList left no current playlist, so there is nothing to expand into.
        send(expand);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());

        // as the screen's expandPlaylist: a list without tracks, then EXPAND
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = PATH;
        // build() with no tracks added gives the empty list that EXPAND fills.
        Playlist placeholder = expander.build();
        Audio246190_PlaylistManager.setCurrentPlaylist(placeholder);
        send(expand);

        // SAVE_AFTER_EXPANDING makes the save follow the expansion, giving two broadcasts.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(LoadStatus.SAVED, Audio246190_PlaylistManager.readStatus(host.app));
        Playlist p = Audio246190_PlaylistManager.getCurrentPlaylist();
        assertTrue(p.isSameAs(placeholder));
        assertEquals(list().items, p.items);
        assertEquals(PATH, p.folder);
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsAQueuedLoad() {
        Playlist p = list();
        save(p);
        // Discards the save's broadcast so only the cancel is checked below.
        broadcasts();
        // Android runs onStartCommand on the main thread while the worker still has the LOAD
        Audio246190_PlaylistManager manager = host.service(Audio246190_PlaylistManager.class);
        // The manager's worker looper, read by reflection.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing the worker keeps the LOAD queued instead of running it.
        shadowOf(worker).pause();
        manager.onStartCommand(intent("LOAD"), 0, 1);
        // The CANCEL arrives on the main thread before the worker has run the queued LOAD; start
        // ids 1 and 2 are what the system would pass.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        // Idling now runs the queued LOAD, which finds itself cancelled.
        shadowOf(worker).idle();

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
        assertSame(p, Audio246190_PlaylistManager.getCurrentPlaylist());
    }
}
