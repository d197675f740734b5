/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent's action choosing the branch in onHandleIntent. Results go back to the app as
 * broadcasts that carry a filename, playlist id or status name, while the playlist itself is
 * handed over through the static currentPlaylist slot, which is set before each success broadcast.
 * Each status change goes through setStatus, which keeps it in the volatile field and also commits
 * it to private shared preferences, so readStatus and the is... helpers can check progress from
 * any context. Cancel requests are acted on early, in onStartCommand on the main thread, by
 * flagging the service and the active PlaylistFile or PlaylistExpander.
 */
package net.mivorio.dev526925.app498956;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio72827_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions sent back to the app; each carries CATEGORY_DEFAULT, and the error and
	 * not-loaded ones put the status name under EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_ERROR = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions handled in onHandleIntent; each string includes the Audio72827 segment,
	 * unlike the extra keys below.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_CANCEL = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys are used both in incoming requests and in outgoing broadcasts; they carry no
	 * class-specific segment.
	 */
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = "net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILENAME = "net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: by default a saved playlist older than one day is STALE.
	 */
	public static final long DEFAULT_CACHE_MS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Preferences file that keeps the persisted status; its name contains this class's segment, so
	 * this manager has its own status record.
	 */
	private static final String STATUS_PREFS = "net.mivorio.dev526925.app498956.Audio72827.PlaylistManager";
	
	private static final String PREF_VAR_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance and other code in the process can
	 * read it through getCurrentPlaylist; LOAD and EXPAND replace it on success, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or flag them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistFile playlistFile;
	
	private volatile PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request and never reset in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled = false;

	public Audio72827_PlaylistManager() {
		super("Audio72827_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the file and judges freshness from its timestamp, recording FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING; it returns a playlist only when FRESH, and a load that is cancelled without
	 * failing sets no status and returns null, leaving the caller's cancel check to report it.
	 */
	private Playlist loadPlaylist(String filename, long cacheMillis) {
		
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so a slow read doesn't add to the measured
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) { // Don't bother to reconstruct result if it's not wanted anymore
					long elapsed = now - playlistFile.timestamp;
					// A cacheMillis of zero or less turns off expiry. With the one-day default of
					// 86,400,000 ms, a file saved 2 hours earlier (elapsed 7,200,000) is FRESH,
					// one saved 25 hours earlier is STALE, and a negative elapsed is also STALE.
					if (cacheMillis <= 0 || (elapsed >= 0 && elapsed <= cacheMillis)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE); // (elapsed < 0) means that the time changed in some way to make the save time recorded in the future!
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Static so callers can check progress with any context without binding to the service;
	 * returns UNKNOWN when nothing has been stored yet, and needs the stored text to be an enum
	 * constant name as setStatus writes it, since valueOf throws for any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_VAR_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_VAR_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts SAVED with the filename; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) { // Executed by worker thread only!!

		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set here as well as in the SAVE branch so a save that follows an expand is
			// marked too, which keeps onDestroy from cancelling this write.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Tell the Activity that the playlist is saved
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers must call setStatus first; the
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Tell the Activity that an error occurred
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Keeps the status in memory for broadcasts and persists it with a synchronous commit, so a
	 * readStatus call from another component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_VAR_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// On teardown, a pending or running PlaylistFile task is cancelled unless the status is
		// SAVING; a pending or running expand is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = TaskState.CANCELLED; // An active save is not interrupted
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued request at a time on the worker thread: LOAD needs a non-empty filename,
	 * EXPAND needs a current playlist, and SAVE uses the current playlist. Each of these ends with
	 * a success, not-loaded or error broadcast, while CANCEL was already acted on in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		// Do all processing here since this method is already invoked in an asynchronous thread

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to one day; 0 or less loads the file whatever
				// its age.
				final long cacheMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_MS);
				
				if (filename != null && !"".equals(filename)) { // Filename must be given
					Playlist playlist = loadPlaylist(filename, cacheMillis);

					// A cancel seen after loading, whether by flag, file task or expander, turns
					// the outcome into CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast so a receiver
								// calling getCurrentPlaylist sees the new one.
								setCurrentPlaylist(playlist);
								playlistIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistIntent);
							}
						} else {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							playlistIntent.putExtra(EXTRA_STATUS, status.name());
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING); // (No file selected)
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) { // Collection must exist
					final String originalPlaylistId = originalPlaylist.getId();
					
					// Each resource id defaults to 0 when absent; all four must name string-array
					// resources for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// still passes this test and is then turned into ERROR_SAVING by savePlaylist.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getTitle());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The new playlist keeps the original's id, title, description,
								// image, category and tracks, then appends tracks built from the
								// four parallel arrays.
								playlist = expander.setDescription(originalPlaylist.getDescription()).setImage(originalPlaylist.getImage()).setTracks(originalPlaylist.getTracks()).setCategory(originalPlaylist.getCategory()).addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancel during the build reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);					
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(playlistIntent);

							// The save runs on this same worker thread after the EXPANDED
							// broadcast, so receivers get that broadcast before any SAVED or error
							// broadcast.
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// SAVE writes whichever playlist currentPlaylist holds at this moment; with none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here - See onStartCommand in which cancel requests are processed; just swallow this call
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier request is still in onHandleIntent rather than waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still passed to super, which queues it like any other;
		// onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
