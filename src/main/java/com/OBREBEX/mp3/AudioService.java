package com.OBREBEX.mp3;

// The player's side of the playlists: it keeps the playlist that the playlist managers hand on.
final class AudioService {
    /**
     * The field is volatile, so a playlist set on one thread is seen on the others.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
