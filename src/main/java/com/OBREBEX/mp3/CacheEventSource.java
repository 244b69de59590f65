package com.OBREBEX.mp3;

/** Something whose cache items change status, and which tells a listener about it. */
public interface CacheEventSource {

    interface CacheStatusListener {
        /**
         * from is the item's URL as AudioCacheMap passes it. This is called while that map's lock
         * is held.
         */
        void onStatusChanged(String from, CacheItem.Status s);
    }
}
