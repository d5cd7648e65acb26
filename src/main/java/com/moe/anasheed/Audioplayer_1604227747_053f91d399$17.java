package com.moe.anasheed;

final class Audioplayer_1604227747_053f91d399$17 implements TrackInfoListener {
    final Audioplayer_1604227747_053f91d399 this$0;
    final AudioItem val$item;

    Audioplayer_1604227747_053f91d399$17(Audioplayer_1604227747_053f91d399 audioplayer_1604227747_053f91d399, AudioItem audioitem) {
        this.this$0 = audioplayer_1604227747_053f91d399;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1604227747_053f91d399.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoComment = trackInfo.comment;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoComment = "";
        }
        this.this$0.infoExtra = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1604227747_053f91d399.access$5100(this.this$0);
        // Set before showDialog(2) so the dialog is built with the fields already filled.
        this.this$0.infoReady = true;
        Audioplayer_1604227747_053f91d399.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
