package com.moe.anasheed;

final class Audioplayer_1604227747_053f91d399$18 implements Runnable {
    final Audioplayer_1604227747_053f91d399 this$0;
    final AudioItem val$item;

    Audioplayer_1604227747_053f91d399$18(Audioplayer_1604227747_053f91d399 audioplayer_1604227747_053f91d399, AudioItem audioitem) {
        this.this$0 = audioplayer_1604227747_053f91d399;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same result as a track-info callback with no info, except that access$5500 runs before
        // the fields are filled rather than after infoReady is set.
        this.this$0.removeDialog(3);
        Audioplayer_1604227747_053f91d399.access$5300(this.this$0);
        Audioplayer_1604227747_053f91d399.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // All details except title and location are cleared.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoExtra = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1604227747_053f91d399.access$5100(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
