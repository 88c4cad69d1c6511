package clar.hindimusic.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages Playlists: loads, expands and saves them.
 * This Service runs in its own Thread and broadcasts progress and status using a
 * LocalBroadcastManager.
 */
public class Audio528079_PlaylistManager extends IntentService {

	// Action part of the broadcast Intents's actions that we can use as IntentFilters
	public static final String ACTION_PREFIX = "clar.hindimusic.luna.Audio528079.PlaylistManager.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "clar.hindimusic.luna.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_MANAGER_PREFS = "clar.hindimusic.luna.Audio528079.PlaylistManager";
	public static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
	/**
	 * This default applies only when a LOAD intent has no max-age extra. A value of 0 or less
	 * turns the age check off completely (see createLoadIntent).
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;	// expire after 24 hours
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The field is static so it outlives each service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio528079_PlaylistManager() {
		super( "Audio528079_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a broadcastManager to send our Intents with
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent == null ) {
			return;
		}
		final String action = intent.getAction();

		// LOAD ====
		if ( ACTION_LOAD.equals( action ) ) {
			// Save status to preferences
			setStatus( PlaylistStatus.LOADING );

			// Start loading
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS );
			// An empty or missing filename is reported as a load error before any store is
			// created.
			if (filename == null || "".equals( filename )) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			// Load playlist
			final Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );

			// Check if we were cancelled or cancelled waiting
			if ( cancelled || ( playlistStore != null && playlistStore.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}

			// Check if we were successful
			if ( playlist != null ) {
				broadcastPlaylistLoaded( playlist, filename );
			} else {
				broadcastPlaylistNotLoaded( filename );
			}
		}
		// EXPAND ====
		else if ( ACTION_EXPAND.equals( action ) ) {
			// Save status to preferences
			setStatus( PlaylistStatus.EXPANDING );

			// Get current playlist
			final Playlist currentPlaylist = getCurrentPlaylist();
			if ( currentPlaylist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			final String currentPlaylistId = currentPlaylist.id;

			// Start loading
			final int filesResouceId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			final int titlesResouceId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResouceId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int trackTypesResouceId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			final String saveFilename = intent.getStringExtra( EXTRA_FILENAME );		// maybe null
			// saveFilename may be null, and null still passes this check; savePlaylist then
			// rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = ( !"".equals( saveFilename )
				&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

			// Generate an expanded Playlist
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, currentPlaylist.id );
				return;
			} else if ( currentPlaylist != null ) {
				final Resources resources = getResources();

				if ( resources != null ) {
					playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.name );
					if ( playlistExpander != null ) {
						// With the default extra of 0, getStringArray throws
						// Resources.NotFoundException, so all four resource ids must be supplied.
						final String[] files = resources.getStringArray( filesResouceId );
						final String[] titles = resources.getStringArray( titlesResouceId );
						final String[] descriptions = resources.getStringArray( descriptionsResouceId );
						final String[] trackTypes = resources.getStringArray( trackTypesResouceId );
						final Playlist.PlaylistExpander expander = playlistExpander;
						expander.description = currentPlaylist.description;
						expander.baseUrl = currentPlaylist.baseUrl;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.trackType = currentPlaylist.trackType;
						expandedPlaylist = expander
							.setTracks( files, titles, descriptions, trackTypes )
							.build();
					}
				}
			}

			// Check if we were cancelled waiting
			if ( playlistExpander != null && playlistExpander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, currentPlaylistId );
				return;
			}

			// Check if we were successful
			if ( expandedPlaylist != null ) {
				// Status
				setStatus( PlaylistStatus.EXPANDED );
				// The service is handed the expanded playlist; currentPlaylist is only replaced by
				// the broadcast below.
				AudioService.onPlaylistExpanded( expandedPlaylist );

				// Broadcast
				broadcastPlaylistExpanded( expandedPlaylist );	// also sets currentPlaylist so that we can save it

				// Save if required
				if ( saveAfterExpanding ) {
					savePlaylist( expandedPlaylist, saveFilename );		// also broadcasts PLAYLIST_SAVED
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, currentPlaylistId );
			}
		}
		// SAVE ====
		else if ( ACTION_SAVE.equals( action ) ) {
			// Save status to preferences
			setStatus( PlaylistStatus.SAVING );

			// Save
			savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
		}
		// CANCEL  ====
		else if ( ACTION_CANCEL.equals( action ) ) {
			// Do nothing
			return;
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// CANCEL is handled here on the main thread, because the worker is still busy with the
		// earlier intent; onHandleIntent ignores it. The cancelled flag stays set for this service
		// instance.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() )) {
			cancelled = true;
			if ( playlistStore != null ) {
				playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish, so that the file is not cut off part way;
		// load and expand work is cancelled.
		if ( status != PlaylistStatus.SAVING && playlistStore != null && ( playlistStore.isReading() || playlistStore.isWriting() ) ) {
			playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if ( playlistExpander != null && ( playlistExpander.isExpanding() || playlistExpander.isLoading() ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads a Playlist from a file
	 *
	 * @param filename
	 *   the name of the file
	 * @param maxAgeMilliseconds
	 *   the maximum age to accept
	 * @return
	 *   the loaded playlist
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds ) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();

		if ( playlistStore != null ) {
			try {
				final long now = System.currentTimeMillis();
				playlistStore.load( this, filename );
				// A store that is waiting or cancelled returns null, and the status is left as
				// LOADING.
				if (playlistStore.isCancelled() || playlistStore.isWaiting()) {
					// Cancelled, or waiting on another operation to finish
					return null;
				}

				final long age = now - playlistStore.savedTimeMillis;

				// A timestamp in the future (negative age) also counts as stale. A stale playlist
				// is not read, so the caller receives PLAYLIST_NOT_LOADED with status STALE.
				if ( maxAgeMilliseconds > 0 && ( age < 0 || age > maxAgeMilliseconds ) ) {
					setStatus( PlaylistStatus.STALE );
				} else {
					playlist = playlistStore.readPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( playlist );
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Saves a playlist using a PlaylistStore
	 *
	 * @param playlist
	 *   The playlist to save
	 * @param filename
	 *   the name of the file
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );

		// Save playlist
		playlistStore = new Playlist.PlaylistStore( playlist );
		if ( playlistStore == null ) {
			return;
		}

		try {
			playlistStore.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( filename );
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Gets the status
	 *
	 * @param contextWrapper
	 *   The ContextWrapper to use
	 * @return
	 *   The PlaylistStatus
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
		if ( sharedPreferences != null && sharedPreferences.contains( PLAYLIST_MANAGER_PREFS_STATUS ) ) {
			// valueOf throws if the stored text is not a PlaylistStatus name, so only setStatus
			// should write this key.
			status = PlaylistStatus.valueOf( sharedPreferences.getString( PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	/**
	 * Creates an Intent that can be used to load the playlist stored in the
	 * file indicated by the filename, regardless of its age.
	 *
	 * @param context
	 *   A context to use to create the Intent
	 * @param filename
	 *   The file to load
	 * @return Intent
	 *   The Intent that when started with startService() will load the filename
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD );
		intent.setClass( context, clar.hindimusic.luna.Audio528079_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns the age check off, so the file loads whatever its age.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Sets the current playlist to be used.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return
	 *   prefix for all broadcast intents
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @return true if expanding a playlist
	 */
	static boolean isExpanding( ContextWrapper contextWrapper ) {
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		final PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		final PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Puts a status value into our SharedPreferences
	 *
	 * @param prefName
	 *   the preference name.  Use this class's static vars to choose.
	 * @param status
	 *   the value to put in
	 */
	private void putStatus( String prefName, PlaylistStatus status ) {
		final SharedPreferences sharedPreferences = getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
		if ( sharedPreferences != null ) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putString( prefName, status.name() );
				// commit writes synchronously, so readStatus from another component sees the new
				// value at once; this blocks the worker thread, not the UI.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the status
	 *
	 * @param status
	 *   the status
	 */
	private void setStatus( PlaylistStatus status ) {
		// Both the field and the preference are updated: broadcasts read the field, and other
		// components read the preference through readStatus.
		this.status = status;
		putStatus( PLAYLIST_MANAGER_PREFS_STATUS, status );
	}

	/**
	 * Sends a broadcast indicating a Playlist was saved.
	 *
	 * @param filename
	 *   The filename that the playlist was saved as.
	 */
	private void broadcastPlaylistSaved( String filename ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( Audio528079_PlaylistManager.EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Sends a broadcast indicating a Playlist was expanded.
	 *
	 * @param playlist
	 *   The newly created Playlist
	 */
	private void broadcastPlaylistExpanded( Playlist playlist ) {
		if ( playlist != null ) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Every expand broadcast also makes this playlist the current one; the SAVE that
			// follows depends on this.
			currentPlaylist = playlist;
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			broadcastManager.sendBroadcast( broadcastIntent );
		}
	}

	/**
	 * Sends a broadcast indicating a Playlist was not loaded.
	 *
	 * @param filename
	 *   The filename that was not loaded.
	 */
	private void broadcastPlaylistNotLoaded( String filename ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status tells receivers why the load failed, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Sends a broadcast indicating a Playlist was loaded.
	 *
	 * @param playlist
	 *   The loaded Playlist
	 * @param filename
	 *   The filename the playlist was loaded from
	 */
	private void broadcastPlaylistLoaded( Playlist playlist, String filename ) {
		if ( playlist != null ) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			broadcastManager.sendBroadcast( broadcastIntent );
		}
	}

	/**
	 * Sends a broadcast indicating an error occurred
	 *
	 * @param filename
	 *   The filename involved in the error
	 * @param playlistId
	 *   The playlistId involved in the error
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_BROADCAST_ERROR );
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of error apart only by this status; the filename and id are
		// added only when they are known.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcastIntent );
	}

}
