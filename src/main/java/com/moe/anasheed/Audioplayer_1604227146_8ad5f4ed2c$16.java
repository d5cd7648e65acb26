/*
 * Result listener tied to one activity and audio item: a load result is handed to the activity's
 * static applyLoadResult, while an error only stores its message on the activity for two codes.
 */
package com.moe.anasheed;

final class Audioplayer_1604227146_8ad5f4ed2c$16
    implements ResultLoader.ResultListener
{

    Audioplayer_1604227146_8ad5f4ed2c$16(Audioplayer_1604227146_8ad5f4ed2c activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // Passes the captured audio item along so the activity applies the result to the item that
        // was requested.
        Audioplayer_1604227146_8ad5f4ed2c.applyLoadResult(activity, audioItem, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only ERROR_PLAYER and ERROR_UNABLE_TO_OPEN keep their message for the activity; all
        // other codes are ignored.
        if (code == ResultLoader.ERROR_PLAYER || code == ResultLoader.ERROR_UNABLE_TO_OPEN)
            activity.errorMessage = message;
    }

    final Audioplayer_1604227146_8ad5f4ed2c activity;
    final AudioItem audioItem;
}
