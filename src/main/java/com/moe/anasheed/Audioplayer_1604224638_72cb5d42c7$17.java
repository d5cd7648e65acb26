/*
 * Fills the player's track-info fields when a TrackInfoListener callback arrives, then shows the
 * track-info dialog. The progress dialog is removed and the request ended first. Title and
 * description always come from the captured AudioItem, while artist, album and year come from
 * trackInfo, or become empty strings when it is null.
 */
package com.moe.anasheed;

final class Audioplayer_1604224638_72cb5d42c7$17 implements TrackInfoListener {

	final Audioplayer_1604224638_72cb5d42c7 audioplayer;
	final AudioItem item;
	
	Audioplayer_1604224638_72cb5d42c7$17(Audioplayer_1604224638_72cb5d42c7 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
		audioplayer.endTrackInfoRequest();
		audioplayer.infoTitle = item.title;
		if (trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		// applyTrackInfo runs only after every info field has been set, and showingTrackInfo is
		// set before the dialog opens.
		Audioplayer_1604224638_72cb5d42c7.applyTrackInfo(audioplayer);
		audioplayer.showingTrackInfo = true;
		audioplayer.clearTrackInfoPending();
		audioplayer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
}
