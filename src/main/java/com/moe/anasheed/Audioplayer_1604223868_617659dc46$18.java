/*
 * Fallback for when track info cannot be fetched. It dismisses the progress dialog and clears the
 * request state. It keeps the item's title and location, sets artist, album, genre and comment to
 * empty, then applies the fields and shows the track-info dialog.
 */
package com.moe.anasheed;

final class Audioplayer_1604223868_617659dc46$18 implements Runnable
{
	final Audioplayer_1604223868_617659dc46 owner;
	final AudioItem item;
	
	Audioplayer_1604223868_617659dc46$18( Audioplayer_1604223868_617659dc46 outer, final AudioItem audioItem )
	{ this.owner= outer; this.item= audioItem; }
	
	@Override
	public  final void run()
	{
		owner.removeDialog( PlayerActivity.DIALOG_GETTING_TRACK_INFO );
		owner.endTrackInfoRequest();
		owner.clearTrackInfoPending();
		owner.trackInfoTitle= item.title;
		owner.trackInfoArtist= "";
		owner.trackInfoAlbum= "";
		owner.trackInfoGenre= "";
		owner.trackInfoComment= "";
		owner.trackInfoLocation= item.location;

		owner.applyTrackInfo();
		owner.trackInfoReady= true;
		owner.showDialog( PlayerActivity.DIALOG_TRACK_INFO );
	}
}
