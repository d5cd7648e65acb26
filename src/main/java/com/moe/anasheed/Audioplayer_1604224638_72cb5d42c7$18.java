/*
 * Shows the track-info dialog using only the captured AudioItem's title and description, with
 * artist, album, year and comment left empty. It removes the progress dialog and ends the request
 * as the TrackInfoListener callback does, but clears the pending flag before filling the fields
 * rather than after.
 */
package com.moe.anasheed;

final class Audioplayer_1604224638_72cb5d42c7$18 implements Runnable {

	final Audioplayer_1604224638_72cb5d42c7 audioplayer;
	final AudioItem item;
	
	Audioplayer_1604224638_72cb5d42c7$18(Audioplayer_1604224638_72cb5d42c7 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
		audioplayer.endTrackInfoRequest();
		audioplayer.clearTrackInfoPending();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		Audioplayer_1604224638_72cb5d42c7.applyTrackInfo(audioplayer);
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
}
