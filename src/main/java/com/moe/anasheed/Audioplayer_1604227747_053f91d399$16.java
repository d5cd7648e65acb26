/*
 * Listens for a ResultLoader outcome for one audio item: a result is passed, together with the
 * captured activity and item, to the activity's static handleLoadResult.
 */
package com.moe.anasheed;

final class Audioplayer_1604227747_053f91d399$16 implements ResultLoader.ResultListener {
    final Audioplayer_1604227747_053f91d399 activity;
    final AudioItem item;

    Audioplayer_1604227747_053f91d399$16(Audioplayer_1604227747_053f91d399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult res) {
        Audioplayer_1604227747_053f91d399.handleLoadResult(this.activity, this.item, res);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only ERROR_PLAYER and ERROR_UNABLE_TO_OPEN keep the message; every other error code
        // is ignored here.
        if (errorCode == ResultLoader.ERROR_PLAYER || errorCode == ResultLoader.ERROR_UNABLE_TO_OPEN) {
            // The message is only stored on the activity; a later matching error overwrites it.
            this.activity.lastErrorMessage = msg;
        }
    }
}
