package com.moe.anasheed;

// Referenced classes of package com.moe.anasheed:
//            Audioplayer_1604227146_8ad5f4ed2c, AudioItem

final class Audioplayer_1604227146_8ad5f4ed2c$16
    implements ResultLoader.ResultListener
{

    Audioplayer_1604227146_8ad5f4ed2c$16(Audioplayer_1604227146_8ad5f4ed2c audioplayer_1604227146_8ad5f4ed2c, AudioItem audioitem)
    {
        activity = audioplayer_1604227146_8ad5f4ed2c;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // Forwards the result to the activity together with the item this listener was created
        // for.
        Audioplayer_1604227146_8ad5f4ed2c.applyLoadResult(activity, audioItem, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only statuses -3 and -1 keep their message for the activity; all other codes are
        // ignored.
        if (i == -3 || i == -1)
            activity.errorMessage = s;
    }

    final Audioplayer_1604227146_8ad5f4ed2c activity;
    final AudioItem audioItem;
}
