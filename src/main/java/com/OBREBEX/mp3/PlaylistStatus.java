package com.OBREBEX.mp3;

// The status of a playlist manager, kept in its shared preferences by name.
enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses the status already saved under it.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
