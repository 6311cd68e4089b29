/*
 * Takes download requests as IntentService work, which runs them one after another on its worker
 * thread. A CANCEL request is recorded in cancelTimes by onStartCommand the moment it arrives, and
 * the running or later queued downloads poll isCancelled(). Each download streams into a sibling
 * .part file and renames it to TO_PATH only when the body was read in full. send() reports every
 * state change as a local broadcast whose action ends in the event name and that carries the
 * request's extras plus the event's own.
 */
package com.ixlerel.dev499794.app950031;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, asking for ACCEPT_HEADER and
 * refusing a response whose MIME type is in UNACCEPTABLE_MIME_TYPES. An existing TO_PATH is kept
 * unless OVERWRITE is set. Reports DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0 when
 * unknown), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE) as local broadcasts carrying the
 * request's extras. The CANCEL action stops the queued or running downloads of its FROM_URI that
 * were asked for before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixlerel.dev499794.app950031.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.ixlerel.dev499794.app950031.extra.";
    /**
     * Limits PROGRESS broadcasts to at most one per half second per download.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Cancel times by URI, written on the main thread and read by the download. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, as it arrives, since the download it cancels holds the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // A later cancel for the same URI overwrites the earlier time. A cancel without
            // TIMESTAMP uses the time it arrived.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued like any other, and onHandleIntent drops it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request is cancelled when its URI's cancel time is at or after the request's
        // TIMESTAMP. For example, a request stamped 1000 and a cancel stamped 1500 stop it, while
        // a request stamped 2000 made after that cancel runs. A request without TIMESTAMP counts
        // as 0, so any cancel of its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void send(Intent request, String event, Intent extras) {
        final Intent broadcast = new Intent("com.ixlerel.dev499794.app950031.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so the event's own extras win where keys clash.
        broadcast.putExtras(request);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand and do nothing here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target is reported as DOWNLOADED without any network access.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(intent, "DOWNLOADED", new Intent());
            return;
        }
        if (isCancelled(intent)) {
            send(intent, "CANCELLED", new Intent());
            return;
        }
        // Writing to a sibling .part file and renaming at the end keeps TO_PATH unwritten until
        // the whole body has arrived.
        final File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not HTTP, e.g. a file: URL, fails this cast with
            // ClassCastException, which the catch below reports as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (intent.getStringExtra(EXTRA + "ACCEPT_HEADER") != null) {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            // Any status other than 200 becomes an ERROR whose message is the status line.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType() == null ? "" : connection.getContentType();
            // Parameters are cut off and the type is lowercased, so "Text/HTML; charset=utf-8" is
            // checked as "text/html".
            final String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused MIME type " + mimeType);
            }
            // getContentLength() gives -1 when the length is unknown, and it is clamped to 0,
            // which is the "unknown" value of TOTAL_BYTES.
            final long total = Math.max(0, connection.getContentLength());
            send(intent, "DOWNLOADING", new Intent());

            // Creates the target's folder so that both the .part file and the rename have a place
            // to go.
            file.getParentFile().mkdirs();
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                long done = 0;
                long lastReport = 0;
                int count;
                // Cancellation is checked before each 8 KB read, so a cancel takes effect within
                // one read of arriving. cancelled keeps the result of the last check for the step
                // after the loop.
                while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports. Later chunks
                    // report only after 500 ms, so the final byte count may not be broadcast
                    // before DOWNLOADED.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        send(intent, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                part.delete();
                send(intent, "CANCELLED", new Intent());
            } else if (part.renameTo(file)) {
                send(intent, "DOWNLOADED", new Intent());
            } else {
                throw new IOException("Unable to write " + file.getPath());
            }
        } catch (IOException | ClassCastException e) {
            // Removes the partial file on every failure, including a failed rename.
            part.delete();
            // String.valueOf turns a null exception message into the text "null".
            send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
