/*
 * A PlayerActivity whose hooks are bound to Audioplayer_1604224638_72cb5d42c7_PlaylistManager and
 * to this class's own listener and callback classes. Each listener or callback is built fresh per
 * call from this activity and, where given, the item. Its helpers are static and take the activity
 * as an argument. handleLoadResult passes the stored error message to playLoadResult, and
 * applyTrackInfo passes six stored track fields to setTrackInfo.
 */
package com.moe.anasheed;

import android.content.Intent;

/**
 * Player screen of build 1604224638.
 */
public class Audioplayer_1604224638_72cb5d42c7 extends PlayerActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    static void handleLoadResult(Audioplayer_1604224638_72cb5d42c7 activity, AudioItem item, LoadResult result) {
        // Reads errorMessage from the activity given, not from any other instance; it is null
        // until set.
        activity.playLoadResult(item, result, activity.errorMessage);
    }

    static void applyTrackInfo(Audioplayer_1604224638_72cb5d42c7 activity) {
        // Order is title, artist, album, year, comment, description. setTrackInfo takes them by
        // position, so the year lands in its fourth slot.
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear,
                activity.infoComment, activity.infoDescription);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1604224638_72cb5d42c7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1604224638_72cb5d42c7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1604224638_72cb5d42c7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerActionPrefix() {
        return Audioplayer_1604224638_72cb5d42c7_PlaylistManager.getPrefix();
    }

    @Override
    ResultLoader.ResultListener newResultListener(AudioItem item) {
        return new Audioplayer_1604224638_72cb5d42c7$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604224638_72cb5d42c7$17(this, item);
    }

    @Override
    Runnable newMissingFileCallback(AudioItem item) {
        return new Audioplayer_1604224638_72cb5d42c7$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorCallback() {
        return new Audioplayer_1604224638_72cb5d42c7$19(this);
    }
}
