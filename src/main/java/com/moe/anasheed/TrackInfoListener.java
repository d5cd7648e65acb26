/*
 * Gets the tag read for a track, or null when the track has none.
 */
package com.moe.anasheed;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
