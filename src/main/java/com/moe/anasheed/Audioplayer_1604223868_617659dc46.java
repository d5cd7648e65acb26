/*
 * A PlayerActivity whose hooks are bound to Audioplayer_1604223868_617659dc46_PlaylistManager and
 * to this class's own listener and callback classes. Each listener or callback is built fresh per
 * call from this activity and, where given, the item. The fields hold the last error message and
 * six track details; handleLoadResult hands the error to playLoadResult, and applyTrackInfo hands
 * the details to setTrackInfo.
 */
package com.moe.anasheed;

import android.content.Intent;

/**
 * Player screen of build 1604223868.
 */
public class Audioplayer_1604223868_617659dc46 extends PlayerActivity {
    String lastErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    boolean trackInfoReady;

    void handleLoadResult(AudioItem item, LoadResult result) {
        // Passes whatever lastErrorMessage holds at the time of the call, which is null until
        // something sets it.
        playLoadResult(item, result, lastErrorMessage);
    }

    void applyTrackInfo() {
        // Order is title, artist, album, genre, comment, location; setTrackInfo takes them by
        // position, so this order must match its parameters.
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1604223868_617659dc46_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1604223868_617659dc46_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1604223868_617659dc46_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerActionPrefix() {
        return Audioplayer_1604223868_617659dc46_PlaylistManager.getActionPrefix();
    }

    @Override
    ResultLoader.ResultListener newResultListener(AudioItem item) {
        return new Audioplayer_1604223868_617659dc46$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1604223868_617659dc46$17(this, item);
    }

    @Override
    Runnable newMissingFileCallback(AudioItem item) {
        return new Audioplayer_1604223868_617659dc46$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorCallback() {
        return new Audioplayer_1604223868_617659dc46$19(this);
    }
}
