/*
 * Removes the getting-track-info progress dialog and shows the unable_to_get_track_info string as
 * a long toast. Unlike the other track-info callbacks, it calls neither endTrackInfoRequest nor
 * clearTrackInfoPending.
 */
package com.moe.anasheed;

import android.widget.Toast;

final class Audioplayer_1604224638_72cb5d42c7$19 implements Runnable {

	final Audioplayer_1604224638_72cb5d42c7 audioplayer;
	
	Audioplayer_1604224638_72cb5d42c7$19(Audioplayer_1604224638_72cb5d42c7 audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
