/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A result is published through the static currentPlaylist,
 * which is set before the LOADED or EXPANDED broadcast goes out, so a receiver can read it at
 * once. Each step records a CacheError in the status field and in shared preferences, where the
 * static is* helpers read it from other components. Cancel intents are caught on the main thread
 * in onStartCommand, which marks the running store or expander cancelled. onHandleIntent checks
 * those marks after the work returns.
 */
package com.privano.audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60998_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions sent to receivers; each carries CATEGORY_DEFAULT and, depending on the
	 * outcome, a filename, playlist id or status extra.
	 */
	public static final String PLAYLIST_LOADED="com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED="com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED="com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED="com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR="com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions handled by onHandleIntent, except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD_PLAYLIST="com.privano.ruquiabsawt.Audio60998.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND="com.privano.ruquiabsawt.Audio60998.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE="com.privano.ruquiabsawt.Audio60998.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL="com.privano.ruquiabsawt.Audio60998.PlaylistManager.action.CANCEL";
	
	/**
	 * Preferences file that keeps the last status under PREF_STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PLAYLIST_MANAGER_PREFS="com.privano.ruquiabsawt.Audio60998.PlaylistManager";
	private static final String PREF_STATUS="STATUS";
	
	static final String EXTRA_FILENAME="com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID="com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS="com.privano.ruquiabsawt.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource ids of four string arrays read by an expand request and passed together to
	 * PlaylistExpander.addTracks.
	 */
	private static final String EXTRA_FILES_RES_ID="com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID="com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Long extra for load requests; when it is absent, onHandleIntent uses 86400000 ms.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS="com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it is shared with other classes in the package and outlives this service
	 * instance. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written from the main thread in onStartCommand and read on the worker thread, hence
	 * volatile. This class only ever sets it to true.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status set on the worker thread; broadcastError and the NOT_LOADED broadcast send its
	 * name, and onDestroy reads it.
	 */
	private volatile CacheError status = CacheError.UNKNOWN;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the task in flight; loads and saves
	 * replace fileStore, and expands replace expander.
	 */
	private volatile PlaylistStore fileStore;
	private volatile PlaylistExpander expander;

	/**
	 * Null until a load or expand succeeds, unless setCurrentPlaylist has set it.
	 */
	static Playlist getCurrentPlaylist() {	return currentPlaylist;	}

	/**
	 * Sets the playlist that EXPAND uses as its source and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {	currentPlaylist = playlist;	}
	
	/**
	 * Returns a playlist only when the load finishes FRESH; on every other path it returns null
	 * and the status gives the reason. Example: a missing file sets NOT_FOUND and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new PlaylistStore();
		if (fileStore != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				// If onStartCommand marks the store cancelled during the load, the freshness check
				// is skipped and the caller reports CANCELLED_LOADING.
				fileStore.load(Audio60998_PlaylistManager.this, filename);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					// a stored playlist older than maxAgeMillisecs (or dated in the future) is stale
					long age = now - fileStore.timestamp;
					// A maxAgeMillisecs of zero or less turns the staleness check off. For
					// example, with the 86400000 ms (24 h) default, a file saved 25 h ago has an
					// age of 90000000 ms and is STALE. Nothing is returned, and the caller
					// broadcasts PLAYLIST_NOT_LOADED.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(CacheError.STALE);
					} else {
						playlist = fileStore.toPlaylist(Audio60998_PlaylistManager.this);
						setStatus(CacheError.FRESH);
					}
				}
				// A file that is there but holds no playlist fails without throwing.
				if (fileStore.isFailed()) {
					setStatus(CacheError.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(CacheError.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheError.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename, or an IOException, all end in
	 * ERROR_SAVING and an ERROR broadcast. Only success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheError.SAVING);
			// A new store is built around the playlist for each save and replaces any store left
			// from a load.
			fileStore = new PlaylistStore(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(Audio60998_PlaylistManager.this, filename);
					setStatus(CacheError.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The filename is sent back so a receiver can tell which save finished.
					intent.putExtra(EXTRA_FILENAME, filename);
					Audio60998_PlaylistManager.this.sendBroadcast(intent);
					// Returning here keeps the ERROR_SAVING lines below for the failure paths.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(CacheError.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * The status is persisted as well as kept in the field, so the static is* checks can read it
	 * from any component. commit() writes synchronously, so the value is stored before the next
	 * step runs.
	 */
	private void setStatus(CacheError status) {
		// The field is set before the preferences write, so a broadcast sent right after this call
		// carries the new name.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString(PREF_STATUS, status.name());
			    editor.commit();
			}
		}
	}

	/**
	 * Expand failures pass a playlist id; loads and saves pass a filename instead.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers must call setStatus before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		Audio60998_PlaylistManager.this.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN until setStatus has run at least once. valueOf throws
	 * IllegalArgumentException if the stored name is not a CacheError constant.
	 */
	static CacheError readStatus(ContextWrapper context) {
		CacheError status = CacheError.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
	    if(prefs != null && prefs.contains(PREF_STATUS))
	    	status = CacheError.valueOf(prefs.getString(PREF_STATUS, CacheError.UNKNOWN.name()));
	    return status;
	}
	
	/**
	 * Read from preferences, so it reflects the last status any instance of the service recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return (status == CacheError.LOADING || status == CacheError.EXPANDING);
	}

	/**
	 * True only while an expand is between its start and its outcome.
	 */
	static boolean isExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		 return status == CacheError.EXPANDING;
	}

	/**
	 * Lets callers hold back while a save or expand is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return (status == CacheError.SAVING || status == CacheError.EXPANDING);
	}
	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio60998_PlaylistManager() {
		super("Audio60998_PlaylistManager");
		
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	}
    
	@Override
	public void onDestroy() {
		// A save in progress is left to finish rather than being cancelled, so the stored file is
		// not cut short.
		if (status != CacheError.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			// Setting the state field directly is how this class cancels a store; onStartCommand
			// does the same.
			fileStore.state = TaskState.CANCELLED;
		}
		// Unlike the store, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is recorded before the filename is checked, so a rejected request moves
				// from LOADING to ERROR_LOADING.
				setStatus(CacheError.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: an intent without the extra uses 86400000 ms, and one with 0 accepts a
				// file of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, so a playlist loaded just before a cancel
					// is never published.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CacheError.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								Audio60998_PlaylistManager.this.sendBroadcast(intent2);
							}
						} else {
							// The status extra carries the reason loadPlaylist recorded, such as
							// STALE or NOT_FOUND.
							Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							Audio60998_PlaylistManager.this.sendBroadcast(intent2);
						}
					}
				} else {
					// A null or empty filename fails without touching the store, and
					// broadcastError leaves a null filename out.
					setStatus(CacheError.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(CacheError.EXPANDING);
					
					Playlist sourcePlaylist = currentPlaylist; // the current playlist, from before expanding
					// will be used for reporting if expanding is not successful
					
					if (sourcePlaylist != null) {
						// Kept so that failure broadcasts can still name the source playlist when
						// nothing is built.
						final String playlistId = sourcePlaylist.getId();
						Playlist playlist = null;
						// All four array ids must be supplied. With the default of 0,
						// getStringArray throws Resources.NotFoundException.
						final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
						// A missing filename gives null, which is not "", so save can still be
						// true. savePlaylist then rejects the null name and broadcasts
						// ERROR_SAVING.
						boolean save = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						// Only the service-wide flag can be set at this point, because no expander
						// exists yet for this request; returning here reads no resources.
						if (cancelled) {
							setStatus(CacheError.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.getId());
							return;
						} else {
							if (sourcePlaylist != null) {
								Resources resources=getResources();
								if (resources != null) {
									// Stored in the field before the build, so a cancel that
									// arrives meanwhile can reach it.
									expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
									if (expander != null) {
										final String[] files = resources.getStringArray(filesResId);
										final String[] titles = resources.getStringArray(titlesResId);
										final String[] descriptions = resources.getStringArray(descriptionsResId);
										final String[] trackTypes = resources.getStringArray(trackTypesResId);
										// addTracks gets the four arrays in this order, and
										// build() returns the expanded playlist or null, which
										// leads to ERROR_EXPANDING below.
										playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
									}
								}
							}
						}
						
						// The expander may have been cancelled from onStartCommand while build()
						// ran. In that case the result is discarded even if it is not null.
						if (expander != null && expander.isCancelled()) {
							setStatus(CacheError.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (playlist != null) {
								// EXPANDED is recorded before the broadcast, so isExpanding
								// already returns false when receivers react.
								setStatus(CacheError.EXPANDED);
								if (playlist != null) {
									// report playlist Expanded
									Intent intent2 = new Intent();
									intent2.setAction(PLAYLIST_EXPANDED);
									intent2.addCategory(Intent.CATEGORY_DEFAULT);
									// As with a load, the static is replaced before the broadcast
									// goes out.
									currentPlaylist = playlist;
									intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
									Audio60998_PlaylistManager.this.sendBroadcast(intent2);
								}
								// Runs after the EXPANDED broadcast, so the status moves on to
								// SAVED or ERROR_SAVING.
								if (save) {
									// savePlaylist() reports playlist Saved
									savePlaylist(playlist, saveAfterExpandingFilename);
								}
							} else {
								// The source playlist stays current when no expanded playlist was
								// built.
								setStatus(CacheError.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						// With no source playlist there is nothing to expand, so neither a
						// filename nor an id is sent.
						setStatus(CacheError.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						// SAVING is set here, and again inside savePlaylist when its inputs pass
						// the check.
						setStatus(CacheError.SAVING);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// With no current playlist, this reports ERROR_SAVING.
						savePlaylist(currentPlaylist, filename); // which in turn, reports playlist Saved
					} else {
						if (ACTION_CANCEL.equals(action)) {
							// cancelling is handled in onStartCommand
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, while onHandleIntent
				// may be busy with an earlier intent on the worker thread. The flag and task
				// states set here are what that running work checks.
				cancelled = true;
				if (fileStore != null) {
					// The same direct state write that onDestroy uses, so loadPlaylist sees
					// isCancelled when the load returns.
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below, so it is queued, but
				// onHandleIntent does nothing with it.
				stopSelf();
	    	}
	    }
	    // IntentService queues the intent for onHandleIntent and returns its restart mode.
	    return super.onStartCommand(intent, flags, startId);
	}

}
