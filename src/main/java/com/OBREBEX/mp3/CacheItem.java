package com.OBREBEX.mp3;

/** One entry of an AudioCacheMap: what is known about the cached copy of one URL. */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * empty() relies on a new item being READY, at progress 0 and not completed.
     */
    Status status = Status.READY;
    int progress;
    // True once the whole file has been downloaded into the cache directory.
    boolean completed;
    // Name of the file inside the cache directory; empty until a download is requested.
    String fileName = "";

    /** An item for a URL that is not in the cache: READY, nothing complete. */
    static CacheItem empty() {
        return new CacheItem();
    }

    /** A separate copy, so that two maps (or a map and a caller) never share one item. */
    CacheItem copy() {
        // Every field is a primitive, an enum or a String, so this copy shares nothing mutable.
        CacheItem c = new CacheItem();
        c.status = status;
        c.progress = progress;
        c.completed = completed;
        c.fileName = fileName;
        return c;
    }
}
