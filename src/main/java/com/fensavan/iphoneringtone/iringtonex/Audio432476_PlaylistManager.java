/*
 * A background IntentService that loads, expands and saves a Playlist on its worker thread,
 * reports each outcome through local broadcasts, and saves a status string in shared preferences
 * so other components can query it with getStatus. onStartCommand runs on the main thread and
 * handles CANCEL at once by flagging and cancelling the active Storage or Builder. The other
 * actions are queued and run one at a time in onHandleIntent. The static current playlist links
 * the actions: LOAD sets it, EXPAND reads it and replaces it, and SAVE writes it. EXPAND therefore
 * needs a prior successful LOAD or a call to setCurrentPlaylist.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio432476_PlaylistManager extends IntentService {
	
	public static final String PACKAGE_NAME = "com.fensavan.iphoneringtone.iringtonex";

	public static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio432476.PlaylistManager.";
	public static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio432476.PlaylistManager";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Volatile because these are assigned on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Builder expander;
	
	/**
	 * Static, so it outlives each service instance and is shared with the rest of the process.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Only set to true, on CANCEL, and never cleared, so once set it affects every later LOAD and
	 * EXPAND handled by this instance.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the last value given to setStatus and is sent as EXTRA_STATUS in NOT_LOADED and
	 * error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio432476_PlaylistManager() {
		super("Audio432476_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is under way the Storage is left alone; otherwise a loading or saving
		// Storage is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == Playlist.Storage.State.LOADING || loader.state == Playlist.Storage.State.SAVING))
				loader.state = Playlist.Storage.State.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        // IntentService queues every intent it receives, so CANCEL is acted on here, ahead of
	        // the queue; the super call below still queues it, and onHandleIntent ignores it.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
	        	if (loader != null) 
	        		loader.state = Playlist.Storage.State.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the stale limit defaults to one day.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation from any of the three sources wins over the load result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
				        bcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
				        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The static field is set before the broadcast goes out, so receivers can
				        // read it at once through getCurrentPlaylist.
				        currentPlaylist = playlist;
				        bcastIntent.putExtra(EXTRA_FILENAME, filename);
				        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(bcastIntent);
					} else {
			        	Intent bcastIntent = new Intent();
				        bcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        bcastIntent.putExtra(EXTRA_STATUS, status.name());
				        bcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.sendBroadcast(bcastIntent);
					}
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = playlist.id;
			// All four ids must name string arrays, because getStringArray is called on each of
			// them and 0 is not a valid resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, but savePlaylist rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					// The Builder gets the id and author here; the other metadata is copied from
					// the old playlist below.
					expander = new Playlist.Builder(playlist.id, playlist.author);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.show = playlist.show;
						expander.summary = playlist.summary;
						expander.email = playlist.email;
						expander.title = playlist.title;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then the static playlist is replaced and the
				// broadcast is sent; a save, if requested, runs only after that.
				AudioService.onPlaylistExpanded(newPlaylist);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(bcastIntent);
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static playlist holds; if it is null, the save reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing to do here; cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the load finishes without cancellation or failure and is fresh
	 * enough. The time is read before loading. A max age of 0 or less turns off the stale check,
	 * and a timestamp in the future counts as stale. Example: a one-day limit with a file written
	 * 25 hours ago sets STALE and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.Storage();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist to an app-private file, replacing any existing one. On success it sets
	 * SAVED, broadcasts, and returns early. A null playlist, a null or empty filename, or any
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Storage(playlist);
			if (loader == null) 
				return;
			try {
				loader.state = Playlist.Storage.State.SAVING;
				DataOutputStream out = null;
				try {
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.write(out);
					loader.state = Playlist.Storage.State.SAVED;
				} catch (IOException e) {
					// The Storage is marked FAILED before the exception is rethrown, so the outer
					// catch can take the error path.
					loader.state = Playlist.Storage.State.FAILED;
					throw e;
				} finally { 
					// The nested finally makes close run even if flush throws; either failure goes
					// to the outer catch as an IOException.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
		        Intent bcastIntent = new Intent();
		        bcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        bcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(bcastIntent);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, not apply, so the status is on disk before the worker continues and getStatus
	 * called elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the saved status and gives UNKNOWN when none is stored; valueOf throws if the stored
	 * name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context caller, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, caller, Audio432476_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // Without this extra, onHandleIntent would use its one-day default.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);	// never treat this playlist as stale
	    return intent;
	}

	/**
	 * Always includes the current status; the filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent bcastIntent = new Intent();
	    bcastIntent.setAction(ERROR_BROADCAST);
	    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
	        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
	        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(bcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
