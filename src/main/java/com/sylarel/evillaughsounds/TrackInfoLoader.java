package com.sylarel.evillaughsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server (run with the stream's URL as one String).
 */
class TrackInfoLoader extends TrackInfoTask<String> {

    TrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    /**
     * The server's status page is 7.html next to the stream. Anything but a 200 answer with a
     * readable status line counts as nothing read.
     */
    @Override
    final TrackMetadata load(String url) {
        String statusUrl = url.endsWith("/") ? url + "7.html" : url + "/7.html";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(statusUrl).openConnection();
            // Such servers answer a player with the audio itself and a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return parse(body.toString(charsetOf(connection.getContentType())));
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            // Unreachable server, bad URL or an unknown charset.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The charset named in the Content-Type, else ISO-8859-1, HTTP's default for text.
     */
    private static String charsetOf(String contentType) {
        String charset = "ISO-8859-1";
        if (contentType != null) {
            int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) {
                charset = contentType.substring(at + 8).split(";")[0].replace("\"", "").trim();
            }
        }
        return charset;
    }

    /**
     * The body, once its tags are stripped, is "current,status,peak,max,unique,bitrate,title".
     * The title is the rest of the line, so commas in it are kept. Null when there are fewer than
     * seven fields or a number is not a number.
     */
    static TrackMetadata parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int online = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new TrackMetadata(online, currentListeners, uniqueListeners, peakListeners,
                                     maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
