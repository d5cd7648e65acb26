/*
 * Dismisses the track-info progress dialog and shows a long toast saying that track info could not
 * be obtained; it changes none of the owner's track-info fields.
 */
package com.moe.anasheed;

import android.widget.Toast;

final class Audioplayer_1604223868_617659dc46$19 implements Runnable
{
	final Audioplayer_1604223868_617659dc46 owner;
	
	Audioplayer_1604223868_617659dc46$19( Audioplayer_1604223868_617659dc46 outer )
	{ this.owner= outer; }
	
	@Override
	public  final void run()
	{
		owner.removeDialog( PlayerActivity.DIALOG_GETTING_TRACK_INFO );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
