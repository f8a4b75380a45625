/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the action of each start intent and reporting each outcome as a broadcast.
 * Every step writes a CacheError status both to mStatus and to a private SharedPreferences file,
 * so other components can poll progress through readStatus and the three static status helpers. A
 * loaded or expanded playlist is kept in the static mCurrentPlaylist, which EXPAND and SAVE use as
 * their input, so a LOAD or setCurrentPlaylist must come first. A CANCEL acts at once in
 * onStartCommand on the main thread, flagging the running store or expander before the intent is
 * queued.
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

public class Audio60993_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND  = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.action.CANCEL";
	
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.privano.ruquiabsawt.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_MAX_AGE_MILLIS = "com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPAND = "com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file for this class in which the last status name is kept, so it outlives the
	 * service instance and can be read from other components.
	 */
	private static final String WRITERS_BLOCK_PREFS_FILE = "com.privano.ruquiabsawt.Audio60993.PlaylistManager";
	private static final String WRITERS_BLOCK_STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent works on the worker thread; each job replaces the object with a new one.
	 */
	private volatile PlaylistStore mPlaylistStore;
	private volatile PlaylistExpander mExpander;
	/**
	 * Set only by a CANCEL and never cleared, so for the rest of this instance every LOAD with a
	 * filename ends as CANCELLED_LOADING and every EXPAND with a current playlist as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean mCancelled;
	
	private volatile CacheError mStatus;
	
	/**
	 * Static so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
	 * survives the service being stopped.
	 */
	private static Playlist mCurrentPlaylist;
	
	public Audio60993_PlaylistManager() {
		super("Audio60993_PlaylistManager");
		
		mStatus = CacheError.UNKNOWN;
	}
	

	static Playlist getCurrentPlaylist () {
		return mCurrentPlaylist;
	}

	static CacheError readStatus(ContextWrapper context) {
		CacheError status = CacheError.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(WRITERS_BLOCK_PREFS_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(WRITERS_BLOCK_STATUS_KEY)) {
			String stat = prefs.getString(WRITERS_BLOCK_STATUS_KEY, CacheError.UNKNOWN.name());
			// In this class the stored string is written only by updateStatus through name(), so
			// valueOf maps it back; any other string would make valueOf throw
			// IllegalArgumentException.
			status = CacheError.valueOf(stat);
		}
		return status;
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		mCurrentPlaylist = playlist;
	}

	
	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise returns null
	 * and leaves the reason in the status for the caller to broadcast.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist playlist = null;
		
	    this.mPlaylistStore = new PlaylistStore();
	    
	    if (this.mPlaylistStore != null) {
			try {
				// The clock is read before load, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				this.mPlaylistStore.load(this, filename);
				// A cancelled load throws nothing, leaves the status at LOADING and
				// returns null.
				if (!this.mPlaylistStore.isCancelled() && !this.mPlaylistStore.isFailed()) {
					long age = now - this.mPlaylistStore.timestamp;
					// A maxAge of zero or less turns the check off. Example: now 10,000, timestamp
					// 4,000, maxAge 5,000 gives age 6,000, so STALE and null; a timestamp later
					// than now gives a negative age, also STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = this.mPlaylistStore.toPlaylist(this);
						updateStatus(CacheError.FRESH);
					} else {
						updateStatus(CacheError.STALE);
					}
				}
				// A file that is there but holds no playlist fails without throwing.
				if (this.mPlaylistStore.isFailed()) {
					updateStatus(CacheError.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(CacheError.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(CacheError.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist (Playlist currentPlaylist, String filename) {
		if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(CacheError.SAVING);
		    
		    this.mPlaylistStore = new PlaylistStore(currentPlaylist);
		    
		    if (this.mPlaylistStore != null) {
				try {
					this.mPlaylistStore.save(this, filename);
					
					updateStatus(CacheError.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(CacheError.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(CacheError.ERROR_SAVING);
			broadcastError(filename, null);
		}
	    
	}

	/**
	 * Sets both copies of the status; each broadcastError call follows one of these, because the
	 * error broadcast reports mStatus.
	 */
	private void updateStatus (CacheError status) {
		mStatus = status;
		
		SharedPreferences prefs = getSharedPreferences(WRITERS_BLOCK_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(WRITERS_BLOCK_STATUS_KEY, status.name());
				// commit writes synchronously, so once this returns a readStatus from another
				// component sees the new value.
				editor.commit();
			}
		}
		
	}

	private void broadcastError (String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return (status == CacheError.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return ((status == CacheError.LOADING) || (status == CacheError.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return ((status == CacheError.SAVING) || (status == CacheError.EXPANDING));
	}

	
	// Overridden Methods
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The store is flagged only when no save is in progress, so destroying the service does
		// not mark a save under way; a running or pending expander is cancelled either way.
		if ((mStatus != CacheError.SAVING) && (mPlaylistStore != null) && (mPlaylistStore.isRunning() || mPlaylistStore.isPending())) {
			mPlaylistStore.state = TaskState.CANCELLED;
		}
		if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called with each startService() intent, in a handler thread separate from
	 * that which calls startService().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load playlist file
			if (ACTION_LOAD.equals(action)) {
				
				// Stored before the filename is checked, so a poller sees the job start even when
				// it ends at once in ERROR_LOADING.
				updateStatus(CacheError.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms is 24 hours.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
						86400000L);

				if ((filename != null) && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, max_age);

					// lets get out of here!
					if (mCancelled || ((mPlaylistStore != null) && mPlaylistStore.isCancelled())
							|| ((mExpander != null) && mExpander.isCancelled())) {
						// A cancel wins over any result, so a playlist read in full is dropped; an
						// expander left cancelled by an earlier EXPAND also lands here.
						updateStatus(CacheError.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio60993_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The status stays FRESH from loadPlaylist, and the playlist is made
							// current before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							mCurrentPlaylist = playlist;
							broadcast.putExtra(
									Audio60993_PlaylistManager.EXTRA_FILENAME,
									filename);

							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the store was cancelled.
						broadcast.setAction(Audio60993_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(
								Audio60993_PlaylistManager.EXTRA_STATUS,
								mStatus.name());
						broadcast.putExtra(
								Audio60993_PlaylistManager.EXTRA_FILENAME,
								filename);

						sendBroadcast(broadcast);
					}

				} else {

					// Set Error

					updateStatus(CacheError.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// Expand playlist with track info

			else if (ACTION_EXPAND.equals(action)) {

				updateStatus(CacheError.EXPANDING);
				
				String playlist_id = null;
				
				Playlist playlist = null;
				String filename = null;
				boolean should_save = false;
				
				// One snapshot is taken so a setCurrentPlaylist from another thread during
				// expansion cannot swap the input.
				Playlist currentPlaylist = mCurrentPlaylist;
				
				if (currentPlaylist != null) {
					playlist_id = currentPlaylist.getId();
					
					int files_res_id = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast.
					should_save = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));
					
					if (mCancelled) {
						// lets get out of here!

						updateStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
						
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so a CANCEL or onDestroy during
							// the build can reach it.
							mExpander = new PlaylistExpander(currentPlaylist.getId(),
									currentPlaylist.getTitle());
							if (mExpander != null) {
								String[] files = res
										.getStringArray(files_res_id);
								String[] titles = res
										.getStringArray(titles_res_id);
								String[] descriptions = res
										.getStringArray(descriptions_res_id);
								String[] track_types = res
										.getStringArray(track_types_res_id);

								playlist = mExpander
										.withDescription(currentPlaylist.getDescription())
										.addTracks(files, titles, descriptions,
												track_types).build();
							}
						}
					}

					// lets get out of here!
					if (((mExpander != null) && mExpander.isCancelled())) {
						// Checked after build, so a cancel during expansion discards a playlist
						// even if build returned one.
						updateStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);

					} else if (playlist != null) {
						
						updateStatus(CacheError.EXPANDED);
						
						// Update Playlist
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio60993_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replacing the shared playlist means a later SAVE without a new LOAD
							// writes the expanded version.
							mCurrentPlaylist = playlist;
							broadcast.putExtra(
									Audio60993_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.getId());

							sendBroadcast(broadcast);
						}

						// The save's own SAVING, then SAVED or ERROR_SAVING, status replaces
						// EXPANDED.
						if (should_save) {
							savePlaylist(playlist, filename);
						}

					} else {
						
						updateStatus(CacheError.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
						
					}
				} else {
					
					updateStatus(CacheError.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				
				updateStatus(CacheError.SAVING);
				
				String filename = null;

				Playlist currentPlaylist = mCurrentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// No-op since we use the cancelled var

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, which lets a
		// CANCEL reach a job already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_CANCEL.equals(action))) {
				// Set cancelled var, then explicitly invoke stopSelf()
				mCancelled = true;
				if (mPlaylistStore!=null) mPlaylistStore.state = TaskState.CANCELLED;
				if (mExpander!=null) mExpander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still handed to the superclass to queue, and onHandleIntent then does nothing
		// with it.
		return (super.onStartCommand(intent, flags, startId));
	}

}
