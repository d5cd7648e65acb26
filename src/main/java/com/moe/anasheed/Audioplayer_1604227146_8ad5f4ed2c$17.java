/*
 * Handles arriving track info: it closes the progress dialog, resets the activity's track fields,
 * fills title, artist and album from the info or blanks them when it is null, refreshes the views,
 * marks info ready and opens the track info dialog.
 */
package com.moe.anasheed;

final class Audioplayer_1604227146_8ad5f4ed2c$17
    implements TrackInfoListener
{

    Audioplayer_1604227146_8ad5f4ed2c$17(Audioplayer_1604227146_8ad5f4ed2c activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1604227146_8ad5f4ed2c.clearTrackInfo(activity);
        activity.itemTitle = audioItem.title;
        if (trackinfo != null)
        {
            activity.trackTitle = trackinfo.title;
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
        } else
        {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        // The comment field is blanked on both paths; it is never taken from the track info.
        activity.trackComment = "";
        activity.itemPath = audioItem.location;
        Audioplayer_1604227146_8ad5f4ed2c.refreshTrackViews(activity);
        activity.infoReady = true;
        Audioplayer_1604227146_8ad5f4ed2c.hideLoadingState(activity);
        // Opened only after infoReady is set and the loading state is hidden.
        activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }

    final Audioplayer_1604227146_8ad5f4ed2c activity;
    final AudioItem audioItem;
}
