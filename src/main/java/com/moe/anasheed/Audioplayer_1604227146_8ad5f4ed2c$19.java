package com.moe.anasheed;

import android.widget.Toast;

// Referenced classes of package com.moe.anasheed:
//            Audioplayer_1604227146_8ad5f4ed2c

final class Audioplayer_1604227146_8ad5f4ed2c$19
    implements Runnable
{

    Audioplayer_1604227146_8ad5f4ed2c$19(Audioplayer_1604227146_8ad5f4ed2c audioplayer_1604227146_8ad5f4ed2c)
    {
        activity = audioplayer_1604227146_8ad5f4ed2c;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast, leaving the track fields untouched.
        activity.removeDialog(3);
        Toast.makeText(activity, com.moe.anasheed.R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1604227146_8ad5f4ed2c activity;
}
