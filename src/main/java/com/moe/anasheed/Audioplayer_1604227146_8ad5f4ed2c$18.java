/*
 * Fallback that fills the activity with the same values as $17 receives for null track info: title
 * and path from the audio item, empty track fields. It hides the loading state before refreshing
 * the views, then marks info ready and opens the track info dialog.
 */
package com.moe.anasheed;

final class Audioplayer_1604227146_8ad5f4ed2c$18
    implements Runnable
{

    Audioplayer_1604227146_8ad5f4ed2c$18(Audioplayer_1604227146_8ad5f4ed2c activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1604227146_8ad5f4ed2c.clearTrackInfo(activity);
        Audioplayer_1604227146_8ad5f4ed2c.hideLoadingState(activity);
        activity.itemTitle = audioItem.title;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.itemPath = audioItem.location;
        Audioplayer_1604227146_8ad5f4ed2c.refreshTrackViews(activity);
        activity.infoReady = true;
        activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1604227146_8ad5f4ed2c activity;
    final AudioItem audioItem;
}
