package com.OBREBEX.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR. Started in the foreground, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    // Not AudioCacheService's R.id.audio_download_notification, so neither replaces the other.
    private static final int NOTIFICATION_ID = 0xCAC4E01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A notification on AudioCacheService's "audio_cache" channel, for the services it starts in
     * the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // The "audio_cache" channel is not created here. On Android 8 and later it must exist
        // before this notification is posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** One writer at a time, so that the saver and the updater never interleave in one file. */
    static synchronized void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's content, so the whole map is written each time.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            // The map's own lock is taken inside this class lock. Any code that takes both locks
            // must take them in this order.
            map.writeTo(out);
        } finally {
            // writeTo only flushes, so the stream is closed here, even when writing fails.
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground at once, on the main
        // thread, not when the worker reaches the request.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty: no work is left.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
        // Without a map nothing is written, and ERROR is broadcast.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                writeCacheFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a name with a path separator.
                e.printStackTrace();
            }
        }
        // Receivers filter on broadcast.SAVED or broadcast.ERROR.
        Intent done = new Intent("com.OBREBEX.mp3.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.OBREBEX.mp3.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
