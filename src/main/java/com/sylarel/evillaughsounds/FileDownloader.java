package com.sylarel.evillaughsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one download at a time on the worker thread. The
 * body is written to the temp path beside TO_PATH and renamed to it only when complete, so an
 * unfinished download never looks cached.
 */
public class FileDownloader extends IntentService {
    /** The download the worker thread is busy with, null between downloads. */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches the download
     * the worker thread is busy with. It stops only that download; the queued CANCEL intent then
     * does nothing in onHandleIntent.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.sylarel.evillaughsounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(currentUri))
                cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent broadcastIntent(String name, String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.sylarel.evillaughsounds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastError(String fromUri, String detail) {
        Intent error = broadcastIntent("ERROR", fromUri);
        error.putExtra("com.sylarel.evillaughsounds.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri, detail));
        sendBroadcast(error);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent downloaded = broadcastIntent("DOWNLOADED", fromUri);
        downloaded.putExtra("com.sylarel.evillaughsounds.extra.TO_PATH", toPath);
        downloaded.putExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", autoPlay);
        sendBroadcast(downloaded);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null || "com.sylarel.evillaughsounds.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.sylarel.evillaughsounds.extra.TO_PATH");
        String accept = intent.getStringExtra("com.sylarel.evillaughsounds.extra.ACCEPT_HEADER");
        boolean autoPlay = intent.getBooleanExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.sylarel.evillaughsounds.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sylarel.evillaughsounds.extra.UNACCEPTABLE_MIME_TYPES");

        // A file already at TO_PATH is kept and counts as downloaded unless OVERWRITE is set.
        File target = new File(toPath);
        if (target.exists() && !overwrite) {
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }

        // The flag is cleared before the URI is published, so a CANCEL for an earlier download
        // cannot stop this one.
        cancelled = false;
        currentUri = fromUri;
        File temp = new File(AudioCacheMap.tempPathOf(toPath));
        HttpURLConnection connection = null;
        try {
            Intent downloading = broadcastIntent("DOWNLOADING", fromUri);
            downloading.putExtra("com.sylarel.evillaughsounds.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcastError(fromUri, code + " " + connection.getResponseMessage());
                return;
            }
            // The type is compared without its parameters (such as charset) and before anything
            // is written, so a refused answer leaves no file behind.
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(fromUri, type);
                return;
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each read.
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                temp.delete();
                sendBroadcast(broadcastIntent("CANCELLED", fromUri));
            } else if (temp.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoPlay);
            } else {
                temp.delete();
                broadcastError(fromUri, toPath);
            }
        } catch (IOException e) {
            temp.delete();
            if (cancelled)
                sendBroadcast(broadcastIntent("CANCELLED", fromUri));
            else
                broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            currentUri = null;
        }
    }
}
