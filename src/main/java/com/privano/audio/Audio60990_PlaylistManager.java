/*
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread, while
 * CANCEL is acted on in onStartCommand on the main thread. LOAD reads a playlist file through
 * PlaylistStore and checks its age, EXPAND builds a playlist from resource string arrays through
 * PlaylistExpander, and SAVE writes the held playlist back through PlaylistStore. Results travel
 * through the static currentPlaylist and through broadcasts. Every step records a CacheError, both
 * in a field and in a private preferences file, so other components can poll progress through the
 * static status queries.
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
 * A background service for loading, expanding and saving playlist files.
 */
public class Audio60990_PlaylistManager extends IntentService {
	/**
	 * All instance fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the IntentService worker thread, and a CANCEL must be seen by the
	 * worker mid-task.
	 */
	private volatile CacheError status = CacheError.UNKNOWN;
	/**
	 * Replaced on each load or save; CANCEL and onDestroy read it to stop whichever store is
	 * current.
	 */
	private volatile PlaylistStore store;
	/**
	 * Assigned only in EXPAND and never cleared, so later requests on the same instance still see
	 * it in their cancellation checks.
	 */
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE act on whatever is held here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The name passed to super names the IntentService's worker thread.
	 */
	public Audio60990_PlaylistManager() {
		super("Audio60990_PlaylistManager");
	}
	
	/**
	 * Read by the receiver after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, by which point
	 * the worker has stored the new playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loaded, neither cancelled nor failed, and is fresh;
	 * every other path returns null, with status telling why, or with status left alone when the
	 * store reports cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// The new store is put in the field before loading, so a CANCEL or onDestroy that arrives
		// during the read can mark it cancelled.
		store = new PlaylistStore();
		if (store != null) {
			try {
				// Time is taken before the load so the read itself is not counted as age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				// If the store reports cancelled, status is left as the caller set it
				// and null is returned.
				if (!store.isCancelled() && !store.isFailed()) {
					// Expiration
					long age = now - store.timestamp;
					// A maxAgeMillis of zero or less turns expiry off; a negative age, meaning a
					// timestamp in the future, counts as stale. With the default 86400000 ms (24
					// h), a file written 25 h ago has age 90000000 and is STALE, so null is
					// returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(CacheError.STALE);
					}
					else {
						playlist = store.toPlaylist(this);
						setStatus(CacheError.FRESH);
					}
				}
				// A file that is there but holds no playlist fails without throwing.
				if (store.isFailed()) {
					setStatus(CacheError.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// A missing file gets NOT_FOUND, kept apart from read errors, so the status tells
				// the two cases apart.
				setStatus(CacheError.NOT_FOUND);
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(CacheError.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status last written by setStatus from any context, and gives UNKNOWN when none has
	 * been written yet.
	 */
	static CacheError readStatus(ContextWrapper contextWrapper) {
		CacheError status = CacheError.UNKNOWN;
		// Each manager class uses its own preferences file, so their statuses never mix.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.privano.ruquiabsawt.Audio60990.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// A stored name that is no CacheError constant makes valueOf throw
			// IllegalArgumentException.
			status = CacheError.valueOf(prefs.getString("STATUS", CacheError.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * On success, status goes SAVING then SAVED and PLAYLIST_SAVED carries the file name; an
	 * IOException from the store ends in ERROR_SAVING and an ERROR broadcast with that file name.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		// A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an
		// error broadcast.
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(CacheError.SAVING);
			store = new PlaylistStore(pl);
			if (store != null) {
				try {
					store.save(this, fileName);
					setStatus(CacheError.SAVED);
					// Pass the file name in a broadcasted event
					Intent in = new Intent();
					in.setAction("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_SAVED");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(in);
					// Returning here keeps a successful save off the error path below, which an
					// IOException still reaches.
					return;
				} 
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached after invalid arguments or a failed save; fileName may be null here, and the
		// broadcast then has no FILENAME extra.
		setStatus(CacheError.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Each status is kept twice: in the field, for this instance's broadcasts and onDestroy check,
	 * and in preferences, for the static queries.
	 */
	private void setStatus(CacheError status) {
		// The field is set first because broadcastError reads it for its STATUS extra, so
		// setStatus must come before every broadcastError call.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.Audio60990.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as this returns.
				edit.commit();
			}
		}
	}
	
	/**
	 * STATUS always comes from the status field, while FILENAME and PLAYLIST_ID are added only
	 * when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent in = new Intent();
		in.setAction("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(in);
	}
	
	/**
	 * These queries read the persisted value, so they work from any component even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == CacheError.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		CacheError status = readStatus(contextWrapper);
		return status == CacheError.LOADING || status == CacheError.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		CacheError status = readStatus(contextWrapper);
		return status == CacheError.SAVING || status == CacheError.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A store is not marked cancelled while status is SAVING, so a save in progress is left to
		// finish.
		if (status != CacheError.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;
		}
		// Unlike the store, the expander is cancelled whatever the current status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.LOAD".equals(action)) {
				// FILENAME extra is required for LOADING
				setStatus(CacheError.LOADING);
				// Status is already LOADING here, so isLoadingOrExpanding reports true while the
				// file is read.
				String fileName = intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An absent or empty FILENAME skips the load and reports ERROR_LOADING; a null
				// name also leaves FILENAME out of the broadcast.
				if (fileName != null && !"".equals(fileName)) {
					// Example: MAX_AGE_MILLISECS 3600000 on a file written two hours ago gives age
					// 7200000, so status becomes STALE and PLAYLIST_NOT_LOADED goes out with
					// STATUS STALE.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist came back. This class only ever sets
					// cancelled to true, so after a CANCEL every later request on this instance
					// takes this branch.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CacheError.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent in = new Intent();
							in.setAction("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_LOADED");
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the playlist in a static field
							currentPlaylist = playlist;
							// Pass the file name in a broadcasted event
							in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(in);
						}
					}
					else {
						Intent in = new Intent();
						in.setAction("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS", status.name());
						in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(in);
					}
				}
				else {
					setStatus(CacheError.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.EXPAND".equals(action)) {
				// FILENAME extra is optional for SAVING
				setStatus(CacheError.EXPANDING);
				// The source is read into a local once, so a concurrent setCurrentPlaylist cannot
				// switch playlists partway through.
				Playlist source = currentPlaylist;
				String sourcePlaylistId = null;
				if (source != null) {
					// Held in sourcePlaylistId so the error broadcasts below can name the source
					// even when expansion fails.
					sourcePlaylistId = source.getId();
					// An absent resource id extra yields 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracksResId = intent.getIntExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME");
					// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
					boolean toSave = !"".equals(fileName)
							 && intent.getBooleanExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					// A CANCEL already seen ends the request at once with CANCELLED_EXPANDING,
					// before any resource is read.
					if (cancelled) { 
						setStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, source.getId());
						return;
					}
					else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is put in the field before the arrays are read and
								// built, so CANCEL or onDestroy can cancel it while build runs.
								expander = new PlaylistExpander(source.getId(), source.getTitle());
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
					                String[] descs = resources.getStringArray(descsResId);
					                String[] tracks = resources.getStringArray(tracksResId);
					                // Only the source's id, title and description carry over; the
					                // tracks come solely from the four resource arrays.
					                playlist = expander
					                		.withDescription(source.getDescription())
					                		.addTracks(files, titles, descs, tracks)
					                		.build();
								}
							}
						}
					}
					// Checked after build, so a cancel during building throws away whatever
					// playlist came back.
					if (expander != null && expander.isCancelled()) { 
						setStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null) {
						// Status moves to EXPANDED, then to SAVING and SAVED or ERROR_SAVING when
						// toSave is true; the EXPANDED broadcast always goes out before saving
						// starts.
						setStatus(CacheError.EXPANDED);
						if (playlist != null) {
							// The expanded playlist replaces the source in currentPlaylist, so a
							// later SAVE or EXPAND works on it.
							Intent in = new Intent();
							in.setAction("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the playlist in a static field
							currentPlaylist = playlist;
							// Pass the id in a broadcasted event
							in.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(in);
						}
						if (toSave) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						// A null result from the expander, or missing Resources, ends here with
						// ERROR_EXPANDING.
						setStatus(CacheError.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					// Without a current playlist there is nothing to expand, and the broadcast
					// carries no id.
					setStatus(CacheError.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.SAVE".equals(action)) {
				// Save the current playlist
				setStatus(CacheError.SAVING);
				// SAVING is set before savePlaylist runs, so onDestroy does not mark the store
				// cancelled.
				Playlist pl = currentPlaylist;
				String fileName = intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, fileName);
			}
			else if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent would only see
			// it after the running request finishes.
			if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel any running load or expansion
				cancelled = true;
				// The store is cancelled by writing its state field directly; a LOAD still running
				// then reports CANCELLED_LOADING through store.isCancelled or the cancelled flag.
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service, which then runs onDestroy and its
				// own cancellation of the store and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
