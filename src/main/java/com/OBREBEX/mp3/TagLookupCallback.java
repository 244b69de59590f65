package com.OBREBEX.mp3;

// Receives, on the main thread, what the media store knows of a track (null when it has no row for it).
interface TagLookupCallback {
    /**
     * Check result for null before reading any of its fields.
     */
    void onResult(TagLookupResult result);
}
