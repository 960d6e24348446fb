/*
 * Downloads run on the IntentService's single worker thread, while onStartCommand runs on the main
 * thread and records which uris are queued, skipped or running. A CANCEL either flags the running
 * download, whose read loop checks the flag between chunks, or marks a queued uri as skipped, so
 * onHandleIntent answers it with CANCELLED without connecting. download streams into a .part file,
 * throttles PROGRESS broadcasts and ends with one final event. queued, skipped and running are
 * touched only under lock.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying the extras it was started with. The file is
 * written as TO_PATH + ".part" and renamed when complete; a cancelled or failed download deletes
 * it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.fensavan.iphoneringtone.iringtonex.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    /** Guards queued, skipped and running, which the main thread and the worker share. */
    private final Object lock = new Object();
    /** FROM_URI of each download intent not yet handled. */
    private final List<String> queued = new ArrayList<>();
    /** Queued uris whose downloads were cancelled before they started. */
    private final Set<String> skipped = new HashSet<>();
    /**
     * Holds the FROM_URI of the download now on the worker, and is null between downloads.
     */
    private String running;
    /**
     * The main thread sets this on CANCEL and the worker's read loop reads it, hence volatile; it
     * is reset as each download starts.
     */
    private volatile boolean cancelRunning;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would only see it after
     * the running download. It still goes through super, so stopSelf keeps counting right, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            synchronized (lock) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    // Only a matching running uri is flagged; a cancel for an unknown uri changes
                    // nothing here.
                    if (uri != null && uri.equals(running)) {
                        cancelRunning = true;
                    }
                    // queued is a list, so a uri requested twice appears twice; one skip covers
                    // every pending copy.
                    if (queued.contains(uri)) {
                        skipped.add(uri);
                    }
                } else {
                    // asked again: a cancel before this does not skip it
                    skipped.remove(uri);
                    queued.add(uri);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents also arrive here, in order, after super queued them; their work was
        // already done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (lock) {
            // Removes a single occurrence, matching the single add in onStartCommand.
            queued.remove(uri);
            if (skipped.contains(uri)) {
                // The skip is kept while another copy of the uri is still queued, so that copy is
                // cancelled too; it is cleared once the last copy is handled.
                if (!queued.contains(uri)) {
                    skipped.remove(uri);
                }
                send(result("CANCELLED", intent));
                return;
            }
            // The uri and a cleared flag are set together under the lock, so any CANCEL handled
            // after this point flags this download.
            running = uri;
            cancelRunning = false;
        }
        try {
            download(intent, uri);
        } finally {
            synchronized (lock) {
                running = null;
            }
        }
    }

    private void download(Intent intent, String uri) {
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing uri or path ends in ERROR with no ERROR_MESSAGE extra.
        if (uri == null || uri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            send(result("ERROR", intent));
            return;
        }
        final File file = new File(toPath);
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            // a complete earlier download (partial ones never get this name)
            send(result("DOWNLOADED", intent));
            return;
        }
        // lets the system create the app's external files folder before mkdirs
        getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        final File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Bytes go to the .part file first, so TO_PATH only ever holds a complete file, which the
        // overwrite check above relies on.
        final File part = new File(toPath + ".part");
        send(result("DOWNLOADING", intent));
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Connecting and each read get 15 seconds; a timeout lands in the catch as an error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type is kept, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives "", which skips the refused-type check.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status outside 200 to 299 is an error, and nothing is written.
            if (code < 200 || code > 299) {
                error = "HTTP " + code + ": " + uri;
            } else if (refused != null && type.length() > 0 && containsIgnoreCase(refused, type)) {
                error = "Unacceptable content type " + type + ": " + uri;
            } else {
                // getContentLength gives -1 when the server sends no length, and PROGRESS then
                // carries -1 as TOTAL_BYTES.
                final long total = connection.getContentLength();
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long lastProgress = 0;
                    int count;
                    // The cancel flag is checked before each read of up to 8192 bytes, so a cancel
                    // takes effect after the current chunk.
                    while (!cancelRunning && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        final long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always sends PROGRESS.
                        // After that at most one is sent per 250 ms: after a send at t, chunks at
                        // t+100 and t+260 ms send only at t+260.
                        if (now - lastProgress >= 250) {
                            lastProgress = now;
                            final Intent progress = result("PROGRESS", intent);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            send(progress);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                // This is read after the loop, so a cancel that arrived during the last read still
                // counts and the partial file is not renamed.
                cancelled = cancelRunning;
                if (!cancelled && !part.renameTo(file)) {
                    error = "Unable to write " + toPath;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A cancel that coincides with a failure is reported as CANCELLED, not ERROR.
            cancelled = cancelRunning;
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // One final broadcast is sent: CANCELLED with no message, ERROR with ERROR_MESSAGE, or
        // DOWNLOADED.
        if (cancelled || error != null) {
            part.delete();
            final Intent failed = result(cancelled ? "CANCELLED" : "ERROR", intent);
            if (!cancelled) {
                failed.putExtra(EXTRA_ERROR_MESSAGE, error);
            }
            send(failed);
        } else {
            send(result("DOWNLOADED", intent));
        }
    }

    /**
     * Null entries are skipped; the others are trimmed and compared without case against the
     * already lower-cased type.
     */
    private static boolean containsIgnoreCase(List<String> types, String type) {
        for (String t : types) {
            if (t != null && t.trim().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private static Intent result(String event, Intent started) {
        final Intent broadcast = new Intent(BROADCAST_PREFIX + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the starting intent is copied, so receivers can tell which FROM_URI and
        // TO_PATH an event belongs to.
        broadcast.putExtras(started);
        return broadcast;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
