package com.moe.anasheed;

import android.widget.Toast;

final class Audioplayer_1604227747_053f91d399$19 implements Runnable {
    final Audioplayer_1604227747_053f91d399 this$0;

    Audioplayer_1604227747_053f91d399$19(Audioplayer_1604227747_053f91d399 audioplayer_1604227747_053f91d399) {
        this.this$0 = audioplayer_1604227747_053f91d399;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, and no info dialog is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
