/*
 * Fetches the server's status page on a background thread, parses the comma list into a
 * ShoutcastInfo and hands it to the listener on the main thread in onPostExecute. Network errors,
 * a non-200 reply, too few fields or a non-number field all end in ShoutcastInfo.empty(), so the
 * listener never receives an exception.
 */
package com.ixlerel.dev499794.app950031;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the Shoutcast server of a stream URL. Its body holds
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 * The listener gets ShoutcastInfo.empty() when the page can't be read.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    /**
     * Applies separately to connecting and to reading, so a stalled server gives up after about
     * ten seconds per step.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            final URL statusPage = new URL(new URL(streamUrls[0]), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server sends its status page, rather than the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200 counts as no info.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                // Runs on every exit from the inner block, including the early empty() return.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfoLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 only after the whole body is buffered.
        return out.toString("UTF-8");
    }

    static ShoutcastInfo parse(String page) {
        // Strips every HTML tag, across line breaks, leaving the bare comma list.
        final String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title, e.g. "5,1,12,100,9,128,Song, Live"
        // gives fields[6] = "Song, Live".
        final String[] fields = body.split(",", 7);
        // Six numbers are required; the song is optional and defaults to "".
        if (fields.length < 6) {
            return ShoutcastInfo.empty();
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        // Field order follows the page: current listeners first, then the stream status into
        // online.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
