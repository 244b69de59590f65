package com.OBREBEX.mp3;

// A track's artist, album and year as the media store has them; any of them may be null.
final class TagLookupResult {
    final String artist;
    final String album;
    final String year;

    /**
     * The fields are final, so a result never changes once built.
     */
    TagLookupResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
