/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * obtained, leaving the activity's fields unchanged.
 */
package com.moe.anasheed;

import android.widget.Toast;

final class Audioplayer_1604227146_8ad5f4ed2c$19
    implements Runnable
{

    Audioplayer_1604227146_8ad5f4ed2c$19(Audioplayer_1604227146_8ad5f4ed2c activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1604227146_8ad5f4ed2c activity;
}
