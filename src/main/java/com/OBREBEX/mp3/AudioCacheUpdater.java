package com.OBREBEX.mp3;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded, its file at PATH, in the map of AUDIO_CACHE_FILENAME (a
 * cache file that is not the current one), writes that map back to its file and broadcasts SAVED
 * with the request's extras, or ERROR with KEY. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.OBREBEX.mp3.AudioCacheUpdater.action.SET_DOWNLOADED";
    // Not AudioCacheService's nor AudioCacheSaver's id, so none replaces another.
    private static final int NOTIFICATION_ID = 0xCAC4E02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Answers startForegroundService at once, on the main thread.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is ignored, and nothing is broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.OBREBEX.mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.OBREBEX.mp3.extra.KEY");
        String path = intent.getStringExtra("com.OBREBEX.mp3.extra.PATH");
        Intent done = new Intent("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.ERROR");
        // Only a null path is refused. An empty path gives an empty name, which the map treats as
        // no file.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                // The registered map, else the one in its file, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        // A file that exists but does not parse throws IOException. ERROR is then
                        // broadcast and the file is left as it is.
                        map = AudioCacheLoader.readCacheFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        // With no file yet, the map starts empty and the write below creates the
                        // file.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Every map keeps its files in the same cache directory: the name is enough.
                map.setFileName(key, new File(path).getName());
                map.setCompleted(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // A map that was read or created here is registered only after it has been
                // written.
                AudioCacheSaver.writeCacheFile(this, fileName, map);
                AudioCacheService.registerCacheMap(fileName, map);
                done = new Intent("com.OBREBEX.mp3.AudioCacheUpdater.broadcast.SAVED");
                // SAVED carries the request's own extras back: AUDIO_CACHE_FILENAME, KEY and PATH.
                done.putExtras(intent.getExtras());
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Both SAVED and ERROR carry KEY, so the receiver can match the reply to its request.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.OBREBEX.mp3.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
