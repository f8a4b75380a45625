/*
 * Serves load, expand and save requests for one shared playlist, keeping each step's status in its
 * own shared preferences file and reporting outcomes by broadcast. onStartCommand runs on the main
 * thread for every start request and acts on a cancel at once by flagging the instance and
 * cancelling the current store or expander; the base class then queues each intent for
 * onHandleIntent on one worker thread. Load fills the static currentPlaylist, expand rebuilds it
 * from four string-array resources and may save it, and save writes it to a file. The static
 * status helpers read the persisted value, so they work without a running instance.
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

/**
 * As an IntentService, intents reach onHandleIntent one at a time in arrival order.
 */
public class Audio61001_PlaylistManager extends IntentService
{
	/**
	 * Action names accepted in start intents; CANCEL is acted on in onStartCommand, the others in
	 * onHandleIntent.
	 */
	public static final String PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION =
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_EXPAND_PLAYLIST_ACTION =
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION =
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_MANAGER_CANCEL_ACTION = 
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions: LOADED and SAVED carry the filename, EXPANDED the playlist id, and
	 * NOT_LOADED and ERROR also the status name.
	 */
	public static final String PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_ERROR_BROADCAST = 
			"com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys shared by requests and replies; MAX_AGE is in milliseconds, the four RES_ID
	 * extras are string-array resource ids, and SAVE_AFTER_EXPANDING is a boolean.
	 */
	public static final String PLAYLIST_MANAGER_STATUS_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_MAX_PLAYLIST_AGE_EXTRA=  
			"com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_PLAYLIST_FILES_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_PLAYLIST_TITLES_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = 
			"com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so the playlist outlives any one service instance; load and expand replace it,
     * expand and save read it.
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
	 * The name passed to the base class labels its worker thread.
	 */
	public Audio61001_PlaylistManager() { super("Audio61001_PlaylistManager"); }

	/**
	 * Returns whatever load, expand or setCurrentPlaylist last stored, or null.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns the stored playlist only when the read neither fails nor is cancelled and the file
	 * is young enough; otherwise returns null with status NOT_FOUND, STALE or ERROR_LOADING, or
	 * with the caller's status left as is after a cancel.
	 */
	private Playlist loadPlaylist(String loadedFilename, long maxPlaylistAge)
	{
		Playlist loadedPlaylist = null;
		this.store = new PlaylistStore();
		if (this.store != null)
		{
			try
			{
				// The time is taken before the read, so the age counts up to the start of the
				// load.
				long now = System.currentTimeMillis();
				this.store.load(this, loadedFilename);
				if (!this.store.isCancelled() && !this.store.isFailed())
				{
					long age = now - this.store.timestamp;
					// Example: a limit of 3,600,000 ms with a timestamp 1,800,000 ms old is FRESH,
					// 5,400,000 ms old is STALE, and a limit of 0 or less accepts any age, even a
					// negative one.
					if (maxPlaylistAge <= 0 || (age>= 0 && age <= maxPlaylistAge))
					{
						loadedPlaylist = this.store.toPlaylist(this);
						this.setStatus(CacheError.FRESH);
					}
					else
					{
						this.setStatus(CacheError.STALE);
					}
				}
				// A file that is there but holds no playlist fails without throwing.
				if (this.store.isFailed())
				{
					this.setStatus(CacheError.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than as a read error.
				this.setStatus(CacheError.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(CacheError.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, UNKNOWN if none is stored; Enum.valueOf throws
	 * IllegalArgumentException for text that names no constant.
	 */
	static CacheError readStatus(ContextWrapper wrapper)
	{
		CacheError status = CacheError.UNKNOWN;
		
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
				"com.privano.ruquiabsawt.Audio61001.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			status = CacheError.valueOf(sharedPrefs.getString("STATUS", CacheError.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets other code put in the playlist that a later expand or save intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast;
	 * otherwise a new PlaylistStore writes it, giving SAVED and a saved broadcast, or ERROR_SAVING
	 * on IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo)
	{
		if (playlistToSave == null ||
			filenameToSaveTo == null ||
			"".equals(filenameToSaveTo))
		{
			this.setStatus(CacheError.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
		}
		else
		{
			this.setStatus(CacheError.SAVING);
			// Keeping the task in the field lets onStartCommand cancel it.
			this.store = new PlaylistStore(playlistToSave);
			if (this.store != null)
			{
				try
				{
					this.store.save(this, filenameToSaveTo);
					this.setStatus(CacheError.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, filenameToSaveTo);
					this.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(CacheError.ERROR_SAVING);
					broadcastError(filenameToSaveTo, null);
				}
			} 
		}
	}
	
	/**
	 * Keeps the status in the field for broadcasts and in shared preferences under STATUS for
	 * readStatus; commit writes synchronously.
	 */
	private void setStatus(CacheError newStatus)
	{
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.privano.ruquiabsawt.Audio61001.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
    /**
     * Sends the status name the caller set just before, plus the filename and id when they are not
     * null.
     */
    private void broadcastError(String errorFilename, String errorPlaylistId)
    {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio61001_PlaylistManager.PLAYLIST_MANAGER_STATUS_EXTRA, this.status.name());
		if (errorFilename != null)
		{
			broadcastIntent.putExtra(Audio61001_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, errorFilename);
		} 
		if (errorPlaylistId != null)
		{
			broadcastIntent.putExtra(Audio61001_PlaylistManager.PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, errorPlaylistId);
		}
		this.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * These checks read the persisted status, so they hold after the service has stopped, until
	 * setStatus next writes.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		CacheError status = readStatus(wrapper);
		return (status == CacheError.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		CacheError status = readStatus(wrapper);
		return (status == CacheError.LOADING || status == CacheError.EXPANDING);
	}
	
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
		// A store is left alone while saving; otherwise a pending or running one is marked
		// cancelled.
		if (this.status != CacheError.SAVING &&
			this.store != null &&
			(this.store.isPending() ||
			 this.store.isRunning()))
    	{
			this.store.state = TaskState.CANCELLED;
    	}
		// A pending or running expander is cancelled whatever the status.
		if (this.expander != null &&
			(this.expander.isPending() ||
			 this.expander.isRunning()))
    	{
			this.expander.cancel();
    	}
		super.onDestroy();
	}
	
		/**
		 * Each branch stores a busy status first, then a result status, and sends a broadcast
		 * naming the outcome.
		 */
		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent != null)
			{
				final String action = intent.getAction();
				if (PLAYLIST_MANAGER_LOAD_PLAYLIST_ACTION.equals(action))
				{
					this.setStatus(CacheError.LOADING);
					String loadedPlaylistFilename = intent.getStringExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA);
					// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
					long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_MAX_PLAYLIST_AGE_EXTRA, 24 * 60 * 60 * 1000);
					if (loadedPlaylistFilename == null || "".equals(loadedPlaylistFilename))
					{
						this.setStatus(CacheError.ERROR_LOADING);
						broadcastError(loadedPlaylistFilename, null);
					}
					else
					{
						Playlist loadedPlaylist = loadPlaylist(loadedPlaylistFilename, maxAge);
						// A cancel from any source overrides the load's result and status.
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
								// The shared playlist changes only after an uncancelled load
								// returned one.
								Audio61001_PlaylistManager.currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, loadedPlaylistFilename);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left, such as NOT_FOUND,
							// STALE or ERROR_LOADING.
							broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, this.status.name());
							broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA, loadedPlaylistFilename);
							this.sendBroadcast(broadcastIntent);
						}
					} 
				}
				else if (PLAYLIST_MANAGER_EXPAND_PLAYLIST_ACTION.equals(action))
				{
					this.setStatus(CacheError.EXPANDING);
					Playlist expandedPlaylist = Audio61001_PlaylistManager.currentPlaylist;
					if (expandedPlaylist != null)
					{
						String expandedPlaylistId = expandedPlaylist.getId();
						// An absent resource id extra gives 0.
						int filesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_FILES_RES_ID_EXTRA, 0);
						int titlesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_TITLES_RES_ID_EXTRA, 0);
						int descriptionsResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
						int trackTypesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
						String saveFilename = intent.getStringExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA);
						// True only when SAVE_AFTER_EXPANDING is true and the filename is not the
						// empty string.
						boolean doSaveFlag = !"".equals(saveFilename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);
						Playlist resultPlaylist = null;
						
						// Only a cancel that arrived before this point is caught here; one during
						// the build is seen through expander.isCancelled.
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
								// The expander goes into the field before building, so a cancel
								// can reach it mid-build.
								this.expander = new PlaylistExpander(expandedPlaylist.getId(), expandedPlaylist.getTitle());
								if (this.expander != null)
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
						
						// The cancel check comes first, so a playlist built by a cancelled
						// expander is dropped.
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
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the expanded playlist.
								Audio61001_PlaylistManager.currentPlaylist = resultPlaylist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, resultPlaylist.getId());
								this.sendBroadcast(broadcastIntent);
							}
							if (doSaveFlag)
							{
								// Runs after the expanded broadcast and moves the status on to
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(resultPlaylist, saveFilename);
							}
						} 
						else
						{
							this.setStatus(CacheError.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
					else
					{
						// With no playlist to expand, the error broadcast has no filename or id.
						this.setStatus(CacheError.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (PLAYLIST_MANAGER_SAVE_PLAYLIST_ACTION.equals(action))
				{
					this.setStatus(CacheError.SAVING);
					// Saves whatever currentPlaylist holds when this intent reaches the worker
					// thread.
					savePlaylist(Audio61001_PlaylistManager.currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_PLAYLIST_FILENAME_EXTRA));
				}
				else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action))
				{
					// handled in onStartCommand()
				}
			}
		}

	/**
	 * Runs on the main thread for each start request before it is queued, so a cancel reaches
	 * tasks the worker thread is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null
				&& PLAYLIST_MANAGER_CANCEL_ACTION.equals(intent.getAction()))
		{
			// The flag is never cleared, so later load and expand intents on this instance end as
			// cancelled.
			cancelRequested = true;
			if (this.store != null)
			{
				this.store.state = TaskState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// Requests a stop; onDestroy then cancels any task still pending or running.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
