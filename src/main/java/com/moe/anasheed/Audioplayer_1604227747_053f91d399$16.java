package com.moe.anasheed;

final class Audioplayer_1604227747_053f91d399$16 implements ResultLoader.ResultListener {
    final Audioplayer_1604227747_053f91d399 this$0;
    final AudioItem val$item;

    Audioplayer_1604227747_053f91d399$16(Audioplayer_1604227747_053f91d399 audioplayer_1604227747_053f91d399, AudioItem audioitem) {
        this.this$0 = audioplayer_1604227747_053f91d399;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult res) {
        Audioplayer_1604227747_053f91d399.access$3300(this.this$0, this.val$item, res);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 keep the message; every other error code is ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastErrorMessage = msg;
        }
    }
}
