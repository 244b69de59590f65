package com.OBREBEX.mp3;

// A track as the track screen shows it: its title, and the path of its file in the app's music folder.
final class AudioItem {
    final String title;
    /**
     * This is a full path. The tag read, the tag write and the media store lookup all use it as it
     * is.
     */
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
