package com.OBREBEX.mp3;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
 * Downloads FROM_URI to TO_PATH on the worker thread, one request after another, and reports
 * through local broadcasts that carry the request's extras. CANCEL is handled on the main thread.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.OBREBEX.mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.OBREBEX.mp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.OBREBEX.mp3.extra.";

    // Time of the latest cancel per URL: written on the main thread, read on the worker thread.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcaster;

    /**
     * IntentService runs requests one at a time on one worker thread, so a queued download starts
     * only after the one before it ends.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel is seen by the download running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            // Without TIMESTAMP the cancel covers every request of that URL made up to now.
            // Cancels last only as long as this service instance, which IntentService stops once
            // its queue is empty.
            if (from != null) cancelTimes.put(from, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is queued too, and ignored in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /** A request made no later than the latest cancel of its URL is cancelled. */
    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // A request whose timestamp equals the cancel time counts as cancelled.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as made at 0, so any recorded cancel of its URL stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (from == null || to == null) {
            broadcastError(intent, "No URL or path to download");
            return;
        }
        if (isCancelled(from, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        File file = new File(to);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Connect limit 15 s, read limit 30 s. A timeout is an IOException, handled below with
            // the file deleted.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(intent, "Unacceptable content type " + type + ": " + from);
                return;
            }
            // An unknown length is sent as 0, which leaves the notification without a bar.
            long total = Math.max(connection.getContentLengthLong(), 0);
            InputStream in = connection.getInputStream();
            // Creates the file or truncates an existing one. A missing parent directory fails here
            // and is reported as ERROR.
            OutputStream out = new FileOutputStream(file);
            long done = 0;
            long lastProgressTime = 0;
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancel is checked once per read, so it takes effect within one 16384-byte
                    // buffer of data.
                    if (isCancelled(from, timestamp)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most four updates a second: Android drops notifications posted faster.
                    long now = System.currentTimeMillis();
                    // The first chunk always sends an update, since lastProgressTime starts at 0.
                    // With total 0, done never equals it, so only the 250 ms rule applies.
                    if (now - lastProgressTime >= 250 || done == total) {
                        lastProgressTime = now;
                        Intent progress = extrasOf(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // DOWNLOADED is sent only after both streams are closed, so the file is complete when
            // receivers act on it.
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // A malformed URL or a failed transfer: no partial file stays behind.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** "text/html; charset=utf-8" matches "text/html". */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) return false;
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String u : unacceptable) {
            if (type.equalsIgnoreCase(u.trim())) return true;
        }
        return false;
    }

    private static Intent extrasOf(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's filter must list every category of the intent, so filters for these
        // broadcasts need CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers tell requests apart by FROM_URI, TO_PATH and
        // TIMESTAMP.
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(String name, Intent request) {
        broadcaster.sendBroadcast(extrasOf(request, name));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = extrasOf(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
