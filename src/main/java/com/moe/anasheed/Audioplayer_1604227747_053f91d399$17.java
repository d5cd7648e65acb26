/*
 * Handles a finished track-info request for one item: it closes the progress dialog, ends the
 * request, fills the activity's info fields, applies them, marks the info ready, clears the
 * pending flag and opens the track info dialog.
 */
package com.moe.anasheed;

final class Audioplayer_1604227747_053f91d399$17 implements TrackInfoListener {
    final Audioplayer_1604227747_053f91d399 activity;
    final AudioItem item;

    Audioplayer_1604227747_053f91d399$17(Audioplayer_1604227747_053f91d399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        this.activity.endTrackInfoRequest();
        // Title and location always come from the item, not from trackInfo, and extra is always
        // cleared.
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoComment = trackInfo.comment;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoComment = "";
        }
        this.activity.infoExtra = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1604227747_053f91d399.applyTrackInfo(this.activity);
        this.activity.infoReady = true;
        this.activity.clearTrackInfoPending();
        this.activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
