/*
 * Holds in one static field the Playlist last passed to either callback; both replace it.
 */
package com.moe.anasheed;

/**
 * Keeps the playlist that the playlist managers last told of.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
