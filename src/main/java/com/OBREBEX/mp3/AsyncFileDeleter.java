package com.OBREBEX.mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then reports the result on the main thread. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean successful);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is false, because nothing was asked to be deleted.
        boolean successful = paths.length > 0;
        for (String path : paths) {
            File f = new File(path);
            // A file that is already gone counts as deleted.
            if (!f.delete() && f.exists()) successful = false;
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // This runs on the main thread; the result is dropped when no callback was given.
        if (callback != null) callback.onDeleteResult(successful);
    }
}
