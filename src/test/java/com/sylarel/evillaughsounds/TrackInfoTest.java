/*
 * Checks the track info item of a row's context menu against three kinds of source. Each test
 * launches a fresh screen, long-presses a recycler row, picks the item by title, then polls
 * trackInfoTask until it finishes and reads the resulting dialog's text views. Live-stream rows
 * point at a local HttpServer whose handler blocks on a latch until the test releases it. Bundled
 * sounds get their tags from ShadowMediaMetadataRetriever. The After method stops whichever server
 * the last serveStream created.
 */
package com.sylarel.evillaughsounds;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row's track info item: the progress dialog, the three loaders, the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Audio246190 screen;
    private HttpServer server;

    @Before
    public void launch() {
        screen = new AppHost().launch();
    }

    @After
    public void stopServer() {
        // Only tests that serve a stream create a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Long-presses a row; returns the context menu Android then shows. */
    static ListView rowMenu(Audio246190 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The context menu is shown as an AlertDialog, so its list holds the menu items.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Picks a context menu item by its title. The loopers are left alone, so a loader the item
     * starts is still running on return.
     */
    static void pick(ListView menu, String title) {
        // Every item whose title matches is clicked, not just the first.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).performItemClick(i);
            }
        }
    }

    /** Makes row 0 a live stream whose server answers 7.html once the gate opens. */
    private void serveStream(final int status, final String body, final CountDownLatch gate) throws IOException {
        // Port 0 lets the system choose a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // A latch of 0 answers at once. A latch of 1 keeps the loader's request
                    // pending until the test counts it down.
                    gate.await();
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
                byte[] bytes = body.getBytes("UTF-8");
                // The length sent is the byte count of the UTF-8 body, which can differ from its
                // character count.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
        // Row 0 becomes a LIVE_STREAM whose URL is the server's /radio path. The handler is
        // registered for /radio/7.html under it.
        Audio246190_PlaylistManager.getCurrentPlaylist().items.set(0,
                new AudioItem(url, "Radio", "Night talk", AudioItem.Type.LIVE_STREAM));
    }

    /** Opens the info of a row and waits for its loader; returns the dialog then showing. */
    private Dialog openInfo(int row) throws Exception {
        pick(rowMenu(screen, row), screen.getString(R.string.audio_context_menu_track_info));
        awaitLoader(screen.trackInfoTask);

        return ShadowDialog.getLatestDialog();
    }

    private static void awaitLoader(TrackInfoTask task) throws InterruptedException {
        // Up to 500 rounds of 10 ms gives the loader about five seconds. Each round idles the main
        // looper so work the task posts there, such as its result, can run.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the loader did not finish in time.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section reads as null, so tests can assert that it is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamStatusReachesDialog() throws Exception {
        // The seven fields map to listeners 12, online flag 1, peak 30, maximum 100, unique 25 and
        // bitrate 128. Everything after the sixth comma, "Night, live", keeps its comma and is
        // appended to the title.
        serveStream(200, "<html><body>12,1,30,100,25,128,Night, live</body></html>", new CountDownLatch(0));
        Dialog info = openInfo(0);
        assertEquals("Radio\n\nNight, live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (25 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Night talk", text(info, R.id.description_text));
    }

    @Test
    public void unreadableStatusLeavesTitleAndDescription() throws Exception {
        // The three answers fail in different ways: an HTTP 500, a body with no field list, and a
        // non-numeric peak ("many").
        String[][] answers = { { "500", "1,1,1,1,1,1,Error page" }, { "200", "<html><body>No status</body></html>" },
                { "200", "12,1,many,100,25,128,Song" } };
        for (String[] answer : answers) {
            serveStream(Integer.parseInt(answer[0]), answer[1], new CountDownLatch(0));
            Dialog info = openInfo(0);
            // The body is used as the assertion message to tell the three cases apart.
            assertEquals(answer[1], "Radio", text(info, R.id.title_text));
            assertNull(answer[1], text(info, R.id.shoutcast_text));
            assertEquals("Night talk", text(info, R.id.description_text));
            info.dismiss();
            // serveStream overwrites the server field, so each server is stopped here; the After
            // method would only reach the last one.
            server.stop(0);
        }
    }

    @Test
    public void bundledSoundShowsItsTags() throws Exception {
        // Every descriptor the retriever is handed counts as the one sound given tags here.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "bundled";
            }
        });
        DataSource sound = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_TITLE, "Villain");
        // 1411200 bits per second is shown as 1411 kbps, so the fraction of 1411.2 is dropped.
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411200");
        Dialog info = openInfo(0);
        // The row's own title comes first, then a blank line, then the tag title.
        assertEquals("Evil Laugh\n\nVillain", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 1411 kbps"));
    }

    @Test
    public void cancellingProgressCancelsLoader() throws Exception {
        // The closed gate keeps the loader running while the progress dialog is cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        serveStream(200, "1,1,1,1,1,1,Late", gate);
        pick(rowMenu(screen, 0), screen.getString(R.string.audio_context_menu_track_info));
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Idling lets the cancel listener run, which cancels the task.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Releasing the server lets the cancelled task's background work end, so it can reach
        // FINISHED.
        gate.countDown();
        awaitLoader(task);
        assertFalse(screen.showingTrackInfo);
        // No info dialog follows a cancelled load, so the progress dialog is still the latest one
        // shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
