/*
 * Checks the audio cache end to end against a local HTTP server: intents started at
 * AudioCacheService, the downloads its workers make, the broadcasts they send back, the files left
 * in the cache folder, and what the screen's context menu sets off. The server records every
 * request, so tests can count network hits and check the Accept header. A path under /missing
 * answers 404, a path ending in .html answers as HTML, and a /slow path cancels its own download
 * halfway. Every action goes through AppHost, so a test asserts only after host.run() has handed
 * each started intent to its service and idled the loopers.
 */
package com.sylarel.evillaughsounds;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache through AudioCacheService's own intents, its workers and the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the cache and the downloader read and send.
     */
    private static final String X = "com.sylarel.evillaughsounds.extra.";
    /**
     * Prefix of the cache's actions and broadcasts.
     */
    private static final String CACHE = "com.sylarel.evillaughsounds.AudioCache.";
    private static final byte[] SOUND = "RIFF-sound-bytes".getBytes();

    private final AppHost host = new AppHost();
    /**
     * Synchronized because the server's thread adds entries while the test thread reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // The delete task and CacheSyncTask run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Port 0 lets the system pick a free loopback port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
                if (path.startsWith("/missing")) {
                    // A length of -1 sends no body at all.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // Only paths ending in .html are served as text/html; every other path, whatever
                // its ending, is served as audio.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 makes the body chunked, so the client reads until the stream
                // closes.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(SOUND);
                if (path.startsWith("/slow")) {
                    // The worker thread is inside this download: the cancel comes in as Android
                    // hands it over, through onStartCommand, before the rest of the body.
                    body.flush();
                    Intent cancel = new Intent("com.sylarel.evillaughsounds.FileDownloader.action.CANCEL");
                    // Runs on the server's thread directly on the FileDownloader instance, with
                    // the URL the client asked for, rebuilt as base plus path.
                    host.service(FileDownloader.class).onStartCommand(cancel.putExtra(X + "FROM_URI", base + path), 0, 0);
                    body.write(SOUND);
                }
                body.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Taken from AppHost, so every test uses the same instance that AppHost binds and starts.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts one intent with a single string extra and settles everything it sets off.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(X + extra, value));
        host.run();
    }

    private Intent sent(String action) {
        List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        // Walks backwards so the latest broadcast with that action wins; returns null when none
        // was sent.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (action.equals(all.get(i).getAction()))
                return all.get(i);
        }
        return null;
    }

    private List<String> cacheFiles() {
        String[] names = new File(cache.getCacheDirectory()).list();
        // File.list() gives null when the folder does not exist yet, which counts as no files.
        return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
    }

    @Test
    public void downloadLandsInCacheFolderFlaggedWithAutoplay() throws IOException {
        String url = base + "/laugh.mp3";
        Intent download = new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class);
        host.app.startService(download.putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true));
        host.run();

        // The service names the file, so the test reads the path back instead of building it.
        String path = cache.getFilePath(url);
        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(url));
        assertEquals(Arrays.asList("/laugh.mp3 audio/*"), requests);
        Intent done = sent(CACHE + "broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(X + "FROM_URI"));
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        // Every status change went out, in order.
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction()) && url.equals(intent.getStringExtra(X + "FILE")))
                statuses.add(intent.getStringExtra(X + "STATUS"));
        }
        // Only this URL's broadcasts are collected, in the order they were sent.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        // A file of the same name under another path gets a file of its own; no temp file stays.
        start("DOWNLOAD", "FROM_URI", base + "/other/laugh.mp3");
        assertNotEquals(path, cache.getFilePath(base + "/other/laugh.mp3"));
        assertEquals(2, cacheFiles().size());
    }

    @Test
    public void refusedDownloadsLeaveNoFile() {
        // The HTML response is refused by its type: the error names text/html and carries the URL
        // as FILE.
        start("DOWNLOAD", "FROM_URI", base + "/page.html");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(base + "/page.html"));
        assertTrue(sent(CACHE + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(base + "/page.html", sent(CACHE + "broadcast.ERROR").getStringExtra(X + "FILE"));
        // The 404 is refused too, with the code in the message; neither refusal leaves a file.
        start("DOWNLOAD", "FROM_URI", base + "/missing.mp3");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(base + "/missing.mp3"));
        assertTrue(sent(CACHE + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(Collections.emptyList(), cacheFiles());

        // With no active network, download() returns false at once, the item stays NONE, and the
        // server gets no third request, so the count stays at 2.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "/laugh.mp3", false, false));
        host.run();
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(base + "/laugh.mp3"));
        assertEquals(2, requests.size());
    }

    @Test
    public void cachedUriIsServedFromItsFile() {
        String url = base + "/laugh.mp3";
        // The second DOWNLOAD of a cached URL fetches nothing, answers ALREADY_IN_CACHE and sets
        // READY.
        start("DOWNLOAD", "FROM_URI", url);
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(url, sent(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(url));

        // The downloader keeps a file already there and reports it downloaded.
        cache.setItemCached(url, false);
        start("DOWNLOAD", "FROM_URI", url);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(url));
        // Three DOWNLOADs but one request: neither the cache check nor the downloader's file check
        // reached the server.
        assertEquals(1, requests.size());
    }

    @Test
    public void cancelStopsRunningDownload() {
        String url = base + "/slow.mp3";
        // The handler cancels halfway through the body, so the item ends CANCELLED with no file,
        // partial or whole, left in the folder.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertEquals(Collections.emptyList(), cacheFiles());
    }

    @Test
    public void deleteRemovesFile() {
        String url = base + "/laugh.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        String path = cache.getFilePath(url);
        // DELETE removes the file and the flag, and reports the path it removed.
        start("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(path, sent(CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));

        // A delete whose result comes back after the service is destroyed ends quietly.
        start("DOWNLOAD", "FROM_URI", url);
        assertTrue(cache.delete(url));
        // onDestroy runs before host.run() idles the main looper, so whatever the delete posts
        // back reaches a destroyed service; the test passes only if that raises nothing and the
        // file is gone.
        cache.onDestroy();
        host.run();
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsIntoNewService() {
        // Position 7, PAUSED, cached and a path: every stored field is set, so the load can be
        // compared field by field.
        cache.setItemStatusAt("http://h/a.mp3", 7, CacheItem.CacheStatus.PAUSED);
        cache.setItemCached("http://h/a.mp3", true);
        cache.setFilePath("http://h/a.mp3", "/sdcard/a.mp3");
        start("SAVE_CACHE", "FILENAME", "t.dat");
        assertEquals("t.dat", sent(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

        // A second AppHost keeps the same Robolectric application and its files but creates a new
        // service, so only the saved file can carry the item over.
        AppHost next = new AppHost();
        AudioCacheService fresh = next.service(AudioCacheService.class);
        next.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, next.app, AudioCacheService.class).putExtra(X + "FILENAME", "none.dat"));
        next.run();
        // A missing file leaves loadedFile empty and sends ERROR with an empty FILE extra.
        assertEquals("", fresh.loadedFile);
        assertEquals("", sent(CACHE + "broadcast.ERROR").getStringExtra(X + "FILE"));
        next.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, next.app, AudioCacheService.class).putExtra(X + "FILENAME", "t.dat"));
        next.run();
        assertEquals("t.dat", sent(CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = fresh.getItem("http://h/a.mp3");
        assertEquals(Arrays.asList(true, CacheItem.CacheStatus.PAUSED, "/sdcard/a.mp3", 7),
                Arrays.<Object>asList(item.cached, item.status, item.filePath, item.position));
        // The loaded map reports its changes too.
        fresh.setStatus("http://h/a.mp3", CacheItem.CacheStatus.STOPPED);
        assertEquals("STOPPED", sent(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(X + "STATUS"));
    }

    @Test
    public void bindingScreenSavesOtherFileThenLoadsItsOwn() {
        // Written by AudioCacheSaver as the screen's own file; its intent stays queued until
        // host.run() inside the next start(), which hands it over before SAVE_CACHE.
        AudioCacheMap own = new AudioCacheMap();
        own.setItemCached("http://h/own.mp3", true);
        host.app.startService(new Intent(host.app, AudioCacheSaver.class)
                .putExtra(X + "AUDIO_CACHE", own).putExtra(X + "FILENAME", "Audio246190_cache.dat"));
        // The service saves to other.dat and then loads it, so other.dat becomes its loaded file.
        start("SAVE_CACHE", "FILENAME", "other.dat");
        start("LOAD_CACHE", "FILENAME", "other.dat");
        // Held only in memory: it can reach other.dat only if binding the screen saves the current
        // file before switching.
        cache.setItemCached("http://h/later.mp3", true);

        // Launching binds the screen, and afterwards the service holds the screen's own file:
        // own.mp3 is cached and later.mp3 is no longer in memory.
        host.launch();
        assertEquals("Audio246190_cache.dat", cache.loadedFile);
        assertTrue(cache.isCached("http://h/own.mp3"));
        assertFalse(cache.contains("http://h/later.mp3"));
        // Loads other.dat separately; finding later.mp3 there shows the in-memory change was saved
        // at the switch.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other.dat"));
        host.run();
        AudioCacheMap other = sent("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.LOADED").getParcelableExtra(X + "AUDIO_CACHE");
        assertTrue(other.isCached("http://h/later.mp3"));
    }

    /** The screen, bound to the services, showing one downloadable sound. */
    private ActivityController<Audio246190> screenWith(String url) {
        // setup() creates, starts and resumes the screen; host.run() then lets it bind to the
        // services.
        ActivityController<Audio246190> controller = Robolectric.buildActivity(Audio246190.class).setup();
        host.run();
        // A playlist with one FILE track titled Laugh, so the list's only row is this URL.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("web", "Web");
        Audio246190_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[] {url},
                new String[] {"Laugh"}, new String[] {""}, new String[] {"FILE"}).build());
        // The broadcast makes the screen take up the new current playlist, and run() delivers it.
        host.app.sendBroadcast(new Intent("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run();
        return controller;
    }

    /** The context menu's entry of the given group for the first row. */
    private static RoboMenuItem item(int group) {
        // Only the group is set; the id stays 0.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        return item;
    }

    private void select(Audio246190 screen, int group) {
        assertTrue(screen.onContextItemSelected(item(group)));
        host.run();
    }

    @Test
    public void contextMenuGroupsActOnCache() {
        String url = base + "/laugh.mp3";
        Audio246190 screen = screenWith(url).get();
        AudioService player = host.service(AudioService.class);

        // After group 12 the file is cached, the DOWNLOADED broadcast carries autoplay false, and
        // the player stays stopped.
        select(screen, 12);
        assertTrue(cache.isCached(url));
        assertFalse(sent(CACHE + "broadcast.DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", true));
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        // With a stored position of 5, group 18 sets it back to 0.
        cache.setItemStatusAt(url, 5, CacheItem.CacheStatus.PAUSED);
        select(screen, 18);
        assertEquals(0, cache.getItem(url).position);
        // Group 19 deletes the file and clears the flag.
        select(screen, 19);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isCached(url));
        // Group 11 downloads again with autoplay true: a second request, and the player starts on
        // this URL.
        select(screen, 11);
        assertTrue(sent(CACHE + "broadcast.DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals(2, requests.size());
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(url, player.getCurrentItem().url);

        // Cancel reaches the downloader only while the download runs.
        cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // While the item is QUEUED, group 13 starts no service at all.
        assertTrue(screen.onContextItemSelected(item(13)));
        assertNull(shadowOf(host.app).getNextStartedService());
        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(item(13)));
        // While DOWNLOADING, group 13 starts one CANCEL carrying the URL, and the null that
        // follows shows there is no second intent.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.sylarel.evillaughsounds.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(X + "FROM_URI"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void syncClearsFlagOfMissingFile() {
        String url = base + "/laugh.mp3";
        ActivityController<Audio246190> controller = screenWith(url);
        // Marks the URL cached at a path where no file exists.
        cache.setItemCached(url, true);
        cache.setFilePath(url, new File(cache.getCacheDirectory(), "gone.mp3").getPath());
        // The test expects restarting the screen to start the check, and the missing file then
        // clears the flag.
        controller.stop().restart();
        host.run();
        assertFalse(cache.isCached(url));
    }
}
