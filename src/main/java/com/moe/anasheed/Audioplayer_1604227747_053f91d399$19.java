/*
 * Reports a failed track-info request with a long toast on the activity; unlike the track-info
 * callback, it leaves the info fields untouched and calls neither endTrackInfoRequest nor
 * clearTrackInfoPending.
 */
package com.moe.anasheed;

import android.widget.Toast;

final class Audioplayer_1604227747_053f91d399$19 implements Runnable {
    final Audioplayer_1604227747_053f91d399 activity;

    Audioplayer_1604227747_053f91d399$19(Audioplayer_1604227747_053f91d399 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first, and no info dialog is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
