/*
 * Runs playlist work requested by intents. onStartCommand sees every start request first, on the
 * main thread, and acts on a cancel at once; the base class then queues each intent for
 * onHandleIntent, which handles one action at a time on a single worker thread. Load puts the
 * playlist it read into the static currentPlaylist. Expand reads that playlist, builds a larger
 * one from four string-array resources, puts it back and may save it. Save writes currentPlaylist
 * to a file. setStatus persists every step, so the static readStatus and is-helpers answer without
 * a running instance.
 */
package com.privano.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves the current playlist on the service's worker
 * thread. Each step's status is kept in shared preferences and its result
 * is reported through broadcast intents.
 */
public class Audio61000_PlaylistManager extends IntentService
{
	/*
	 * Actions accepted by this service.
	 */
	public static final String PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION =
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_EXPAND_PLAYLIST_ACTION =
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION =
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_MANAGER_CANCEL_ACTION = 
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.action.CANCEL";
	/*
	 * Actions of the broadcasts sent by this service.
	 */
	public static final String PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_ERROR_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.ERROR";
    /*
	 * Extras of the requests and of the broadcast replies.
	 */
	public static final String PLAYLIST_MANAGER_STATUS_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Names the file to load from or save to; loaded, not loaded, saved and error broadcasts carry
     * it back.
     */
    public static final String PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds; when absent the load uses 24 * 60 * 60 * 1000 = 86,400,000
     * ms, and zero or less turns the age check off.
     */
    public static final String PLAYLIST_MANAGER_MAX_PLAYLIST_AGE_EXTRA=  
			"com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four extras holds the id of a string-array resource read by expand; an absent
     * extra yields id 0.
     */
    public static final String PLAYLIST_MANAGER_PLAYLIST_FILES_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_PLAYLIST_TITLES_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding happens only when this is true and the filename extra is not the
     * empty string.
     */
    public static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * The current playlist, shared with activities and fragments.
	 */
	private static Playlist currentPlaylist = null;
	
    /*
     * Last status set by this service; also stored in shared preferences.
     */
    private volatile CacheError status = CacheError.UNKNOWN;
    /*
     * Set when a cancel action arrives.
     */
    private volatile boolean cancelRequested = false;
    /*
     * The running store and expander tasks, cancelled on destroy or on a cancel request.
     */
    private volatile PlaylistStore store = null;
    private volatile PlaylistExpander expander = null;
        
	/**
	 * The name given to the base class labels its worker thread.
	 */
	public Audio61000_PlaylistManager() { super("Audio61000_PlaylistManager"); }

	/**
	 * Static, so the playlist outlives any one service instance and is visible to other code in
	 * the package; load and expand replace it on the worker thread.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Lets other code supply the playlist that a later expand or save intent will use.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {  currentPlaylist = aPlaylist; }
	
	/*
	 * Loads the playlist from the given file. Returns null if the file is
	 * missing, older than maxPlaylistAge (when positive), failed or was cancelled.
	 */
	private Playlist loadPlaylist(String loadedFilename, long maxPlaylistAge)
	{
		Playlist loadedPlaylist = null;
		store = new PlaylistStore();
		if (store != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured up to the moment the
				// read began.
				long now = System.currentTimeMillis();
				store.load(this, loadedFilename);
				// A load that is cancelled returns null and leaves the status as the caller set
				// it.
				if (!store.isCancelled() && !store.isFailed())
				{
					// Example: with maxPlaylistAge 86,400,000 and a timestamp 7,200,000 ms before
					// now, age is 7,200,000 and the playlist is FRESH; at 90,000,000 ms it is
					// STALE, and a timestamp later than now gives a negative age, also STALE
					// unless the limit is zero or less.
					long age = now - store.timestamp;
					if (maxPlaylistAge <= 0 || (age>= 0 && age <= maxPlaylistAge))
					{
						loadedPlaylist = store.toPlaylist(this);
						setStatus(CacheError.FRESH);
					}
					else
					{
						// A stale file still returns null, so onHandleIntent reports it in a
						// not-loaded broadcast carrying this status.
						setStatus(CacheError.STALE);
					}
				}
				// A file that is there but holds no playlist fails without throwing.
				if (store.isFailed())
				{
					setStatus(CacheError.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, told apart from a read error.
				setStatus(CacheError.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(CacheError.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	
	/*
	 * Reads the last stored status of the playlist.
	 */
	static CacheError readStatus(ContextWrapper wrapper)
	{
		// UNKNOWN is returned when nothing has been stored yet.
		CacheError status = CacheError.UNKNOWN;
		
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
				"com.privano.ruquiabsawt.Audio61000.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored text names no constant;
			// setStatus writes name() values.
			status = CacheError.valueOf(sharedPrefs.getString("STATUS", CacheError.UNKNOWN.name()));
		}
		return status;
	}
	
	/*
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo)
	{
		// No playlist, or a null or empty file name, ends with ERROR_SAVING and an error broadcast
		// without creating a store.
		if (playlistToSave == null ||
			filenameToSaveTo == null ||
			"".equals(filenameToSaveTo))
		{
			setStatus(CacheError.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
		}
		else
		{
			setStatus(CacheError.SAVING);
			// Keeping the task in the field lets a cancel request reach this save.
			store = new PlaylistStore(playlistToSave);
			if (store != null)
			{
				try
				{
					store.save(this, filenameToSaveTo);
					// SAVED is stored before the broadcast, so a receiver reading the stored
					// status sees the finished state.
					setStatus(CacheError.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, filenameToSaveTo);
					this.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(CacheError.ERROR_SAVING);
					broadcastError(filenameToSaveTo, null);
				}
			} 
		}
	}
	
	/*
	 * Sets the status and stores it in shared preferences, so that callers
	 * can check it before starting another operation.
	 */
	private void setStatus(CacheError newStatus)
	{
		// The field feeds broadcastError and the not-loaded broadcast; the stored copy feeds
		// readStatus.
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.privano.ruquiabsawt.Audio61000.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new value is stored before the next step
				// runs.
				edit.commit();
			}
		}
	}
	
	/*
	 * Broadcasts the current status with the file name and playlist id, where given.
	 */
    private void broadcastError(String errorFilename, String errorPlaylistId)
    {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus stored last, so each caller sets the error status
		// before calling this.
		broadcastIntent.putExtra(Audio61000_PlaylistManager.PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
		if (errorFilename != null)
		{
			broadcastIntent.putExtra(Audio61000_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, errorFilename);
		} 
		if (errorPlaylistId != null)
		{
			broadcastIntent.putExtra(Audio61000_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, errorPlaylistId);
		}
		sendBroadcast(broadcastIntent);
    }
    
	/*
	 * Tells whether the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		// These helpers read the persisted value, so their answer holds after the service stops,
		// until setStatus next writes.
		CacheError status = readStatus(wrapper);
		return (status == CacheError.EXPANDING);
	}
	
	/*
	 * Tells whether the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		CacheError status = readStatus(wrapper);
		return (status == CacheError.LOADING || status == CacheError.EXPANDING);
	}
	
	/*
	 * Tells whether the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		CacheError status = readStatus(wrapper);
		return (status == CacheError.SAVING || status == CacheError.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
    	/*
    	 * A running save is left to finish.
    	 */
		if (status != CacheError.SAVING)
		{
	    	// This is the same cancel onStartCommand applies; loadPlaylist and onHandleIntent then
	    	// see isCancelled.
	    	if (store != null && (store.isPending() || store.isRunning()))
	    	{
	    		store.state = TaskState.CANCELLED;
	    	}
		}
		
		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
			expander.cancel();
    	}
		super.onDestroy();
	}
	

		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent != null)
			{
				final String action = intent.getAction();
				if (PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION.equals(action))
				{
					// LOADING is stored first so isLoadingOrExpanding reports true while the file
					// is read.
					this.setStatus(CacheError.LOADING);
					String loadedPlaylistFilename = intent.getStringExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA);
					long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_MAX_PLAYLIST_AGE_EXTRA, 24 * 60 * 60 * 1000);
					// An absent or empty file name fails at once; when it is null the error
					// broadcast has no filename extra.
					if (loadedPlaylistFilename == null || "".equals(loadedPlaylistFilename))
					{
						this.setStatus(CacheError.ERROR_LOADING);
						broadcastError(loadedPlaylistFilename, null);
					}
					else
					{
						Playlist loadedPlaylist = loadPlaylist(loadedPlaylistFilename, maxAge);
						// Any cancel signal replaces whatever status loadPlaylist set, FRESH
						// included, and the loaded playlist is dropped.
						if (this.cancelRequested || 
							(this.store != null && this.store.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled()))
						{
							this.setStatus(CacheError.CANCELLED_LOADING);
							broadcastError(loadedPlaylistFilename, null);
						}
						else if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only after an uncancelled load
								// returned one.
								Audio61000_PlaylistManager.currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, loadedPlaylistFilename);
								this.sendBroadcast(broadcastIntent);
							}
						}
						// missing, stale or failed: report the status
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is the one loadPlaylist left, such as NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, this.status.name());
							broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, loadedPlaylistFilename);
							this.sendBroadcast(broadcastIntent);
						}
					} 
				}
				else if (PLAYLIST_MANAGER_EXPAND_PLAYLIST_ACTION.equals(action))
				{
					// EXPANDING is stored before anything else so isExpanding and the other
					// helpers report it.
					this.setStatus(CacheError.EXPANDING);
					Playlist expandedPlaylist = Audio61000_PlaylistManager.currentPlaylist;
					// Nothing has been loaded or set, so there is nothing to expand; the error
					// broadcast carries neither filename nor id.
					if (expandedPlaylist == null)
					{
						this.setStatus(CacheError.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					else 
					{
						// The id is taken up front so the cancel and error broadcasts can name the
						// playlist even when no result is built.
						String expandedPlaylistId = expandedPlaylist.getId();
						int filesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_FILES_RES_ID_EXTRA, 0);
						int titlesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_TITLES_RES_ID_EXTRA, 0);
						int descriptionsResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
						int trackTypesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
						String saveFilename = intent.getStringExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA);
						boolean doSaveFlag = !"".equals(saveFilename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);
						Playlist resultPlaylist = null;
						
						// Only a cancel that arrived before this point is caught here; one during
						// the build is seen through expander.isCancelled below.
						if (this.cancelRequested)
						{
							this.setStatus(CacheError.CANCELLED_EXPANDING);
							broadcastError(null, expandedPlaylist.getId());
							return;
						}
						else if (expandedPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Storing the expander in the field lets onStartCommand and
								// onDestroy cancel it while the build runs.
								this.expander = new PlaylistExpander(expandedPlaylist.getId(), expandedPlaylist.getTitle());
								if (expander != null)
								{
									String[] filesStrings = res.getStringArray(filesResourceId);
									String[] titlesStrings = res.getStringArray(titlesResourceId);
									String[] descriptionsStrings = res.getStringArray(descriptionsResourceId);
									String[] trackTypesStrings = res.getStringArray(trackTypesResourceId);
									// The new playlist keeps the old one's id, title and
									// description and takes the four arrays in files, titles,
									// descriptions, track types order.
									resultPlaylist = this.expander
															.withDescription(expandedPlaylist.getDescription())
												   				.addTracks(filesStrings, 
												   				    titlesStrings, 
												   				    descriptionsStrings,
												   				    trackTypesStrings)
												   				.build();
								}
							}
						}
						// The cancel check comes before the result check, so a playlist built by a
						// cancelled expander is discarded.
						if (this.expander != null && this.expander.isCancelled())
						{
							this.setStatus(CacheError.CANCELLED_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
						else if (resultPlaylist != null)
						{
							this.setStatus(CacheError.EXPANDED);
							if (resultPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the expanded one.
								Audio61000_PlaylistManager.currentPlaylist = resultPlaylist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, resultPlaylist.getId());
								this.sendBroadcast(broadcastIntent);
							}
							if (doSaveFlag)
							{
								// Runs after the expanded broadcast and moves the status on to
								// SAVING, then SAVED or ERROR_SAVING, with its own broadcast.
								savePlaylist(resultPlaylist, saveFilename);
							}
						} 
						else
						{
							this.setStatus(CacheError.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				}
				else if (PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION.equals(action))
				{
					// SAVING is stored here and again inside savePlaylist once its argument checks
					// pass.
					this.setStatus(CacheError.SAVING);
					// The playlist saved is whatever currentPlaylist holds when this intent
					// reaches the worker thread.
					savePlaylist(Audio61000_PlaylistManager.currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA));
				}
				else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action))
				{
					// handled in onStartCommand()
				}
			}
		}

	/*
	 * A cancel action is acted on here, before it is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null
				&& PLAYLIST_MANAGER_CANCEL_ACTION.equals(intent.getAction()))
		{
			// The flag is never cleared, so later load and expand intents handled by this instance
			// end as cancelled.
			cancelRequested = true;
			if (this.store != null)
			{
				// Unlike onDestroy, this cancels the store even while a save is running.
				this.store.state = TaskState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// stopSelf asks the service to stop; onDestroy then cancels again any task still
			// pending or running.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
