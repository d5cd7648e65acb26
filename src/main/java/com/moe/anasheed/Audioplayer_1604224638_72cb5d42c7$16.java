/*
 * Routes ResultLoader callbacks for one AudioItem back to the player. Each result goes to the
 * player's static handleLoadResult together with the captured item, and onError stores a message
 * only for selected status codes.
 */
package com.moe.anasheed;

final class Audioplayer_1604224638_72cb5d42c7$16 implements ResultLoader.ResultListener {

	final Audioplayer_1604224638_72cb5d42c7 audioplayer;
	final AudioItem item;
	
	Audioplayer_1604224638_72cb5d42c7$16(Audioplayer_1604224638_72cb5d42c7 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult loadResult) {
		// The captured item is passed along, so the handler knows which AudioItem this result
		// belongs to.
		Audioplayer_1604224638_72cb5d42c7.handleLoadResult(audioplayer, item, loadResult);
	}

	@Override
	public final void onError(String message, int statusCode) {
		// Only ERROR_PLAYER and ERROR_UNABLE_TO_OPEN set errorMessage. Messages with other codes
		// are dropped.
		if (statusCode == ResultLoader.ERROR_PLAYER || statusCode == ResultLoader.ERROR_UNABLE_TO_OPEN)
			audioplayer.errorMessage = message;
	}
}
