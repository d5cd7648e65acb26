package com.moe.anasheed;

/**
 * Forwards load results to the owner. Only the error messages for codes -3 and -1 are kept.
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
	{ if ( code == -3 || code == -1 ) owner.lastErrorMessage= message; }
}
