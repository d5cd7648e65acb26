package com.moe.anasheed;

/**
 * Forwards load results to the owner. Only the error messages for ERROR_PLAYER and
 * ERROR_UNABLE_TO_OPEN are kept.
 */
final class Audioplayer_1604223868_617659dc46$16 implements ResultLoader.ResultListener
{
	final Audioplayer_1604223868_617659dc46 owner;
	final AudioItem item;
	
	Audioplayer_1604223868_617659dc46$16( Audioplayer_1604223868_617659dc46 outer, AudioItem audioItem )
	{ this.owner= outer; this.item= audioItem; }
	
	@Override
	public  final void onResult( LoadResult result ) { owner.handleLoadResult( item, result ); }
	@Override
	public  final void onError( String message, int code )
	{ if ( code == ResultLoader.ERROR_PLAYER || code == ResultLoader.ERROR_UNABLE_TO_OPEN ) owner.lastErrorMessage= message; }
}
