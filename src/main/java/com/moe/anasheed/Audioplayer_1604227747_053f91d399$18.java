package com.moe.anasheed;

final class Audioplayer_1604227747_053f91d399$18 implements Runnable {
    final Audioplayer_1604227747_053f91d399 activity;
    final AudioItem item;

    Audioplayer_1604227747_053f91d399$18(Audioplayer_1604227747_053f91d399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a track-info callback with no info, except that clearTrackInfoPending runs
        // before the fields are filled rather than after infoReady is set.
        this.activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        this.activity.endTrackInfoRequest();
        this.activity.clearTrackInfoPending();
        this.activity.infoTitle = this.item.title;
        // All details except title and location are cleared.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoExtra = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1604227747_053f91d399.applyTrackInfo(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
