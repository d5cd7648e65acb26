/*
 * Hands ResultLoader's prepared player to the listener, which then owns and releases it.
 */
package com.moe.anasheed;

import android.media.MediaPlayer;

/**
 * The outcome of preparing a track: the prepared player, or null when it failed.
 */
public class LoadResult {
    public final MediaPlayer player;

    LoadResult(MediaPlayer player) {
        this.player = player;
    }
}
