/*
 * Handles a track-info reply for one AudioItem. It dismisses the progress dialog and ends the
 * request. It then fills the owner's track-info fields: the title and location come from the item,
 * and artist, album and genre come from the reply or are left empty when there is no reply.
 * Finally it applies the fields, marks them ready, clears the pending flag and shows the
 * track-info dialog.
 */
package com.moe.anasheed;

final class Audioplayer_1604223868_617659dc46$17 implements TrackInfoListener
{
	final Audioplayer_1604223868_617659dc46 owner;
	final AudioItem item;
	
	Audioplayer_1604223868_617659dc46$17( Audioplayer_1604223868_617659dc46 outer, AudioItem audioItem )
	{ this.owner= outer; this.item= audioItem; }
	
	@Override
	public  final void onTrackInfo( TrackInfo trackInfo )
	{
		owner.removeDialog( PlayerActivity.DIALOG_GETTING_TRACK_INFO );
		owner.endTrackInfoRequest();
		owner.trackInfoTitle= item.title;
		
		if ( trackInfo != null )
		{
			owner.trackInfoArtist= trackInfo.artist;
			owner.trackInfoAlbum= trackInfo.album;
			owner.trackInfoGenre= trackInfo.genre;
		}
		else // no track info found!
		{
			owner.trackInfoArtist= "";
			owner.trackInfoAlbum= "";
			owner.trackInfoGenre= "";
		}
		
		owner.trackInfoComment= "";
		owner.trackInfoLocation= item.location;

		owner.applyTrackInfo();
		owner.trackInfoReady= true;
		
		owner.clearTrackInfoPending();
		owner.showDialog( PlayerActivity.DIALOG_TRACK_INFO );
	}
}
