/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, picking the work from the action name built on actionPrefix. Every step records a
 * PlaylistStatus with setStatus, which keeps it in the volatile field and commits it to private
 * SharedPreferences, so other components can poll it through readStatus, isLoading and the other
 * static checks. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The static loadedPlaylist is the shared state: a successful LOAD or EXPAND sets it,
 * and EXPAND and SAVE read it, so one of those or setLoadedPlaylist must come first. CANCEL is
 * handled in onStartCommand on the main thread, and onHandleIntent checks for cancellation only
 * after a load or expand returns.
 */
package com.moe.anasheed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604220082_fa8a75d6e8_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy write its state on the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander  expander;
	/**
	 * Set only when a CANCEL intent reaches onStartCommand; the worker thread reads it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last status passed to setStatus; broadcastError and broadcastNotLoaded send its
	 * name.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	/**
	 * Without its trailing dot, this prefix is also the name of the preferences file that holds
	 * the status.
	 */
	private static String actionPrefix= "com.moe.anasheed.Audioplayer_1604220082_fa8a75d6e8.PlaylistManager.";
	private static String extraPrefix= "com.moe.anasheed.PlaylistManager.";
	/**
	 * Static so the playlist is still there when a later EXPAND or SAVE intent is handled by a new
	 * service instance.
	 */
	private static Playlist loadedPlaylist;
	
	public Audioplayer_1604220082_fa8a75d6e8_PlaylistManager()
	{
		super( "Audioplayer_1604220082_fa8a75d6e8_PlaylistManager" );
	}

	static public String
	getActionPrefix() { return actionPrefix; }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; a LOAD intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent= new Intent( actionPrefix + "action.LOAD", null, context, Audioplayer_1604220082_fa8a75d6e8_PlaylistManager.class );
		intent.putExtra( extraPrefix + "extra.FILENAME", filename );
		intent.putExtra( extraPrefix + "extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}

	/**
	 * Opens the file, compares its timestamp with the current time, then reads it. Returns null
	 * when the file is stale, missing, failed or cancelled. For example, with a max age of
	 * 86400000 and a file dated two days ago, age is 172800000, which is over the limit, so the
	 * status becomes STALE. A cancelled open sets no status here and leaves LOADING in place.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist= null;
		fileTask= new Playlist.PlaylistLoader();
		
		if ( fileTask != null )
		{
			try
			{
				// Taken before open, so the time spent opening is not counted in the age.
				long now= System.currentTimeMillis();
				fileTask.open( this, filename );
				
				if ( ! fileTask.isCancelled() && ! fileTask.hasFailed() )
				{
					long age= now - fileTask.timestamp;
					
					// a positive maximum age rejects playlists that are too old or dated in the future
					if ( maxAgeMillisecs > 0 )
					{
						if ( age < 0 || age > maxAgeMillisecs )
						{
							setStatus( PlaylistStatus.STALE );
							return null;
						}
					}
					
					// AudioService hears about the playlist before onHandleIntent sends the loaded
					// broadcast.
					playlist= fileTask.read( this );
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( playlist );
				}
				else if ( fileTask.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}			
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}			
		}
		
		return playlist;
	}
	
	/**
	 * Reads the preferences file that putStatus writes, so any component can ask without talking
	 * to the service. Returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		SharedPreferences preferences= contextWrapper.getSharedPreferences( actionPrefix.substring( 0, actionPrefix.length() - 1 ), Context.MODE_PRIVATE );
		
		if ( preferences != null && preferences.contains( "STATUS" ) )
		{
			String statusAsString= preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			status= PlaylistStatus.valueOf( statusAsString );
		}

		return status;		
	}
	
	static void setLoadedPlaylist( Playlist loadedPlaylist )
	{ Audioplayer_1604220082_fa8a75d6e8_PlaylistManager.loadedPlaylist= loadedPlaylist; }
	
	static Playlist getLoadedPlaylist()
	{ return loadedPlaylist; }
	
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return ( readStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading( ContextWrapper contextWrapper )
	{
		PlaylistStatus status= readStatus( contextWrapper );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );		
	}
	
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status= readStatus( contextWrapper );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager= LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled during SAVING, so a write in progress can finish. The
		// expander is cancelled regardless of status.
		if ( status != PlaylistStatus.SAVING )
			if ( fileTask != null )
				if ( fileTask.isRunning() || fileTask.isPending() )
					fileTask.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ( expander != null )
			if ( expander.isRunning() || expander.isPending() )
				expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Commits to preferences right away, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status= status;
		putStatus( "STATUS", status );
	}
	
	private void broadcastLoaded( Playlist playlist, String filename )	
	{
		Intent intent= new Intent();
		intent.setAction( actionPrefix + "broadcast.PLAYLIST_LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Set before sending, so a receiver that calls getLoadedPlaylist gets this playlist. The
		// playlist must not be null, because its id is read.
		loadedPlaylist= playlist;
		intent.putExtra( extraPrefix + "extra.FILENAME", filename );
		intent.putExtra( extraPrefix + "extra.PLAYLIST_ID", playlist.id );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastNotLoaded( String filename )
	{
		Intent intent= new Intent();
		intent.setAction( actionPrefix + "broadcast.PLAYLIST_NOT_LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( extraPrefix + "extra.STATUS", status.name()  );
		intent.putExtra( extraPrefix + "extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastExpanded( Playlist playlist )
	{
		Intent intent= new Intent();
		intent.setAction( actionPrefix + "broadcast.PLAYLIST_EXPANDED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		loadedPlaylist= playlist;
		intent.putExtra( extraPrefix + "extra.PLAYLIST_ID", playlist.id );
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException on write all end in
	 * ERROR_SAVING and an error broadcast. Only a completed write sends PLAYLIST_SAVED.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		boolean error= true;
	
		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			fileTask= new Playlist.PlaylistLoader( playlist );
			
			if ( fileTask != null )
			{
				try
				{
					fileTask.write( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastSaved( filename );
					error= false;
				}
				catch ( IOException e ) { e.printStackTrace(); }
			}
			else
				return;
		}

		if ( error )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
        if ( intent != null )
        {
            final String action= intent.getAction();
            
            if ( (actionPrefix + "action.LOAD").equals( action ) )
            {
            	// LOADING is set before the filename is checked, so a bad filename moves the
            	// status from LOADING to ERROR_LOADING.
            	setStatus( PlaylistStatus.LOADING );
            	String  filename= intent.getStringExtra( extraPrefix + "extra.FILENAME" );
            	long maxAgeMillisecs= intent.getLongExtra( extraPrefix + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
            	
            	if ( filename == null || "".equals( filename ) )
            	{
    				setStatus( PlaylistStatus.ERROR_LOADING );
    				broadcastError( filename, null );
    				return;
            	}
            		
        		Playlist playlist= loadPlaylist( filename, maxAgeMillisecs );
            	
	            // Cancellation wins over the result: CANCELLED_LOADING is reported even if a
	            // playlist was read.
	            if ( cancelled || ( fileTask != null && fileTask.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
	            {
	            	setStatus( PlaylistStatus.CANCELLED_LOADING );
	            	broadcastError( filename, null );
	            }
	            else
	            {
	            	// A null result here carries the status set by loadPlaylist (STALE, NOT_FOUND
	            	// or ERROR_LOADING) in the not-loaded broadcast.
	            	if ( playlist == null )
	            		broadcastNotLoaded( filename );
	            	else
	            		broadcastLoaded( playlist, filename );
	            }
            }
            else if ( (actionPrefix + "action.EXPAND").equals( action ) )
            {
            	setStatus( PlaylistStatus.EXPANDING );
            	// Expands the static playlist, which a successful LOAD or setLoadedPlaylist must
            	// have set.
            	Playlist originalPlaylist= loadedPlaylist;
            	
        		if ( originalPlaylist == null )
        		{
    				setStatus( PlaylistStatus.ERROR_EXPANDING );
    				broadcastError( null, null );
        		}
        		else
        		{
        			String playlistId= originalPlaylist.id;
                	// All four array resource ids come from the intent and default to 0, so the
                	// sender must supply each one.
                	int trackNamesResId = intent.getIntExtra( extraPrefix + "extra.FILES_RES_ID", 0 );
                	int trackTitlesResId = intent.getIntExtra( extraPrefix + "extra.TITLES_RES_ID", 0 );
                	int trackDescriptionsResId = intent.getIntExtra( extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0 );
                	int trackTypesResId = intent.getIntExtra( extraPrefix + "extra.TRACK_TYPES_RES_ID", 0 );
            		String filename= intent.getStringExtra( extraPrefix + "extra.FILENAME" );
                	// A null filename passes this test; savePlaylist then rejects it with
                	// ERROR_SAVING.
                	boolean saveAfterExpanding= ! "".equals( filename ) && intent.getBooleanExtra( extraPrefix + "extra.SAVE_AFTER_EXPANDING", false );
                	Playlist expandedPlaylist= null;
                    
                	if ( cancelled )
                	{
                		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            			broadcastError( null, originalPlaylist.id );
                		return;
                	}
                	else
                	{
                    	if ( originalPlaylist != null )
                    	{
                    		Resources resources = getResources();

	                    	if ( resources != null )
	                    	{
		                    	expander= new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.title );
		                    		
		                    	if ( expander != null )
		                    	{
			                        String[] files= resources.getStringArray( trackNamesResId );
									String[] titles= resources.getStringArray( trackTitlesResId );
									String[] descriptions= resources.getStringArray( trackDescriptionsResId );
									String[] types= resources.getStringArray( trackTypesResId );
	
									// The expander only gets the id and title in its constructor,
									// so the other metadata is copied before expand so that the
									// built playlist carries it.
									expander.description= originalPlaylist.description;
									expander.imageUrl= originalPlaylist.imageUrl;
									expander.author= originalPlaylist.author;
									expander.category= originalPlaylist.category;
									// The four arrays are handed to expand together in files,
									// titles, descriptions, types order.
									expandedPlaylist= expander.expand( files, titles, descriptions, types ).build();
		                    	}
	                    	}
                    	}
                	}

                	// Checked after expand returns; a cancelled expansion reports
                	// CANCELLED_EXPANDING even if a playlist was built.
                	if ( expander != null && expander.isCancelled() )
                	{
                		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            			broadcastError( null, playlistId );
            		}
                	else if ( expandedPlaylist != null )
	                {
                		setStatus( PlaylistStatus.EXPANDED );
            			// broadcastExpanded replaces loadedPlaylist with the expanded playlist, so
            			// a later SAVE writes the expanded version.
            			AudioService.onPlaylistExpanded( expandedPlaylist );
                    	
                    	if ( expandedPlaylist != null )
                    		broadcastExpanded( expandedPlaylist );
                    	
                    	if ( saveAfterExpanding )
                    	{
                    		// Saving runs inside the same intent, so the status goes from EXPANDED
                    		// to SAVING, then to SAVED or ERROR_SAVING.
                    		savePlaylist( expandedPlaylist, filename );
                    		return;
                    	}
	                }
		            else
		            {
		            	setStatus( PlaylistStatus.ERROR_EXPANDING );
		            	broadcastError( null, playlistId );
		            }
        		}
            }
            else if ( (actionPrefix + "action.SAVE").equals( action ) )
            {
            	setStatus( PlaylistStatus.SAVING );
            	// Saves whatever loadedPlaylist holds; if it is null, the result is ERROR_SAVING.
            	savePlaylist( loadedPlaylist, intent.getStringExtra( extraPrefix + "extra.FILENAME" ) );
            }
            else if ( (actionPrefix + "action.CANCEL").equals( action ) )
            {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
        // Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
        // expander that is busy on the worker thread. The intent is still passed to super, and
        // onHandleIntent does nothing with it.
        if ( intent != null )
        {
            final String action= intent.getAction();
            
            if ( (actionPrefix + "action.CANCEL").equals( action ) )
            {
            	cancelled= true;
            	if ( fileTask != null ) fileTask.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if ( expander != null ) expander.cancel();
            	stopSelf();
           }
        }

		return super.onStartCommand( intent, flags, startId );
	}

	private void broadcastSaved( String filename )
	{
		Intent intent= new Intent();
		intent.setAction( actionPrefix + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( extraPrefix + "extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The status name is always included; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError( String filename, String playlistId )	
	{
		Intent intent= new Intent();
		intent.setAction( actionPrefix + "broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( extraPrefix + "extra.STATUS", status.name()  );
	
		if ( filename != null )
			intent.putExtra( extraPrefix + "extra.FILENAME", filename );
		
		if ( playlistId != null )
			intent.putExtra( extraPrefix + "extra.PLAYLIST_ID", playlistId );
		
		broadcastManager.sendBroadcast( intent );
	}

	private void putStatus( String key, PlaylistStatus value )
	{
		// The file name is actionPrefix without its trailing dot, the same name readStatus opens.
		SharedPreferences sharedPrefs= getSharedPreferences( actionPrefix.substring( 0, actionPrefix.length() - 1 ), Context.MODE_PRIVATE );
	
		if ( sharedPrefs != null )
		{
			SharedPreferences.Editor sharedEditor= sharedPrefs.edit();
			if ( sharedEditor != null )
			{
				sharedEditor.putString( key, value.name() );
				// commit writes synchronously, so the status is stored before the next step runs.
				sharedEditor.commit();			
			}
		}
	}
}
