package com.OBREBEX.mp3;

import java.io.File;
import java.io.IOException;

// Reads a track's ID3v1 tag and reports the outcome to a Callback, on the calling thread.
final class Id3InfoLoader {
    interface Callback {
        void onLoaded(Id3Info info);

        void onStatus(String filename, int status);
    }

    // The statuses sent to onStatus when there is no tag to hand on
    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_NO_TAG = -3;

    private Id3InfoLoader() {
    }

    /**
     * Calls the callback exactly once: onLoaded with the tag, or onStatus with STATUS_UNREADABLE
     * or STATUS_NO_TAG.
     */
    static void load(String filename, Callback callback) {
        Id3Info info;
        try {
            info = Id3Info.read(new File(filename));
        } catch (IOException e) {
            // Missing, a folder, or not readable
            callback.onStatus(filename, STATUS_UNREADABLE);
            return;
        }
        // A file under 128 bytes, or one not ending in a tag, gives NO_TAG, not UNREADABLE.
        if (info == null) {
            callback.onStatus(filename, STATUS_NO_TAG);
        } else {
            callback.onLoaded(info);
        }
    }
}
