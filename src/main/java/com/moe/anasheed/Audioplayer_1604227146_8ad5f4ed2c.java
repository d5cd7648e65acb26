/*
 * A PlayerActivity whose hooks are bound to Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager and
 * to this class's own listener and callback classes. Each listener or callback is built fresh per
 * call from this activity and, where given, the item. Its static helpers take the activity as an
 * argument and work on its fields. They play a load result with the stored error message, push the
 * six track fields to setTrackInfo, end and blank a track info request, and clear the pending
 * state.
 */
package com.moe.anasheed;

import android.content.Intent;

/**
 * Player screen of build 1604227146.
 */
public class Audioplayer_1604227146_8ad5f4ed2c extends PlayerActivity {
    String errorMessage;
    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String itemPath;
    boolean infoReady;

    static void applyLoadResult(Audioplayer_1604227146_8ad5f4ed2c activity, AudioItem item, LoadResult result) {
        // Reads errorMessage from the activity given; it is null until set.
        activity.playLoadResult(item, result, activity.errorMessage);
    }

    static void refreshTrackViews(Audioplayer_1604227146_8ad5f4ed2c activity) {
        // Order is item title, then track title, artist, album and comment, then item path,
        // matched to setTrackInfo by position.
        activity.setTrackInfo(activity.itemTitle, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackComment, activity.itemPath);
    }

    /**
     * Forgets the running request and blanks the old track fields.
     */
    static void clearTrackInfo(Audioplayer_1604227146_8ad5f4ed2c activity) {
        activity.endTrackInfoRequest();
        // Blanked to empty strings, not null. itemTitle, itemPath and errorMessage stay as they
        // are, so a refreshTrackViews right after shows blanks only in the four middle slots.
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
    }

    static void hideLoadingState(Audioplayer_1604227146_8ad5f4ed2c activity) {
        // Only clears the pending flag; the track fields and the running request are left alone.
        activity.clearTrackInfoPending();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerActionPrefix() {
        return Audioplayer_1604227146_8ad5f4ed2c_PlaylistManager.getActionPrefix();
    }

    @Override
    ResultLoader.ResultListener newResultListener(AudioItem item) {
        return new Audioplayer_1604227146_8ad5f4ed2c$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604227146_8ad5f4ed2c$17(this, item);
    }

    @Override
    Runnable newMissingFileCallback(AudioItem item) {
        return new Audioplayer_1604227146_8ad5f4ed2c$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorCallback() {
        return new Audioplayer_1604227146_8ad5f4ed2c$19(this);
    }
}
