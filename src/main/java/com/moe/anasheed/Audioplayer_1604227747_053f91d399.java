/*
 * A PlayerActivity whose hooks are bound to Audioplayer_1604227747_053f91d399_PlaylistManager and
 * to this class's own listener and callback classes. Each listener or callback is built fresh per
 * call from this activity and, where given, the item. Its static helpers take the activity as an
 * argument. One passes lastErrorMessage with a load result to playLoadResult; the other passes six
 * stored track fields to setTrackInfo.
 */
package com.moe.anasheed;

import android.content.Intent;

/**
 * Player screen of build 1604227747.
 */
public class Audioplayer_1604227747_053f91d399 extends PlayerActivity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoExtra;
    String infoLocation;
    boolean infoReady;

    static void handleLoadResult(Audioplayer_1604227747_053f91d399 activity, AudioItem item, LoadResult result) {
        // Reads lastErrorMessage from the activity given; it is null until set.
        activity.playLoadResult(item, result, activity.lastErrorMessage);
    }

    static void applyTrackInfo(Audioplayer_1604227747_053f91d399 activity) {
        // Order is title, artist, album, comment, extra, location; setTrackInfo takes them by
        // position, so here the comment goes fourth and the extra field fifth.
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoComment,
                activity.infoExtra, activity.infoLocation);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1604227747_053f91d399_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1604227747_053f91d399_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1604227747_053f91d399_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerActionPrefix() {
        return Audioplayer_1604227747_053f91d399_PlaylistManager.getActionPrefix();
    }

    @Override
    ResultLoader.ResultListener newResultListener(AudioItem item) {
        return new Audioplayer_1604227747_053f91d399$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604227747_053f91d399$17(this, item);
    }

    @Override
    Runnable newMissingFileCallback(AudioItem item) {
        return new Audioplayer_1604227747_053f91d399$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorCallback() {
        return new Audioplayer_1604227747_053f91d399$19(this);
    }
}
