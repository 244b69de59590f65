/*
 * Loads a saved cache map on the IntentService worker thread and registers it with
 * AudioCacheService under its file name, so other services can fetch it by that name. Each
 * non-null request ends in one local broadcast whose action suffix names the outcome.
 */
package com.OBREBEX.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when the file is absent. */
    static AudioCacheMap readCacheFile(Context context, String fileName) throws IOException {
        // readFrom puts lines into this capacity-limited map, so a file with more lines than the
        // capacity keeps only the last ones read; earlier entries are evicted and their files
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(fileName);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.OBREBEX.mp3.extra.FILENAME");
        // Stays ERROR for a null or empty name and for read failures other than a missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheService.registerCacheMap(fileName, readCacheFile(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a name with a path separator.
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.OBREBEX.mp3.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.OBREBEX.mp3.extra.FILENAME", fileName);
        // Sent back as it came, false when absent, so the listener gets the requester's choice.
        done.putExtra("com.OBREBEX.mp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.OBREBEX.mp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
