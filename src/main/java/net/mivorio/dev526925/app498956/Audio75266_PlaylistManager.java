/*
 * Processes playlist LOAD, EXPAND and SAVE intents sequentially on the IntentService worker thread
 * and announces every result, success or failure, by broadcast. A successful LOAD or EXPAND stores
 * its playlist in the static currentPlaylist, which is the input for later EXPAND and SAVE
 * requests. Every transition is recorded through setStatus in a field for broadcasts and in
 * SharedPreferences for the static queries used by other components. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flags the active storage and expander tasks. The
 * worker inspects those flags once each load or build returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio75266_PlaylistManager extends IntentService {
	/**
	 * Static, so all instances and outside callers of the getter share one playlist. It is null
	 * until a load or expansion succeeds or setCurrentPlaylist is called, and EXPAND or SAVE
	 * against null ends in an error status.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned by the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * which is why it is volatile. It holds the task of the most recent load or save.
	 */
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander expander;
	/**
	 * Once a CANCEL arrives this stays true, so any later LOAD, and any EXPAND that has a source
	 * playlist, ends as cancelled in this instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * The status that broadcasts put into their STATUS extra; getStatus instead reads the copy
	 * saved in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio75266_PlaylistManager() {
		super("Audio75266_PlaylistManager");
	}

	// currentPlaylist getter
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the stored playlist only if the load finished without failure or cancellation and
	 * its timestamp is within maxAgeMilliSecs. Otherwise it returns null, with status set to
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that did not fail leaves status as it
	 * was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		storage = new PlaylistFile();
		if (storage != null) {
			try {
				// Sampled before load, so a slow read does not make the file look older.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// Zero or a negative limit disables the age check. Example: a limit of
					// 86,400,000 and a timestamp 30 hours old give an age of 108,000,000, which is
					// over the limit, so STALE. A timestamp later than now makes age negative,
					// which is also STALE.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Too Old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.isFailed()) {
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
	 * Returns UNKNOWN when no STATUS key exists yet; otherwise returns the constant whose name
	 * setStatus stored. An unrecognised stored name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the ERROR broadcast with status.name() as the reason. FILENAME and PLAYLIST_ID are
	 * included only when non-null, so either may be absent.
	 */
	private void broadcastError(String path, String playlistId) {
		// Broadcast an intent to inform the World
		Intent i = new Intent();
		i.setAction("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	// currentPlaylist setter
	static void setCurrentPlaylist(Playlist playlist) {
		Audio75266_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching any
	 * file. Otherwise it replaces storage with a PlaylistFile of the playlist, writes it, and
	 * broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new PlaylistFile(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast an intent to inform the World
			Intent i = new Intent();
			i.setAction("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the synchronous commit, and commit finishes the write before
	 * returning, so static readers see the change at once. All callers are on the worker thread,
	 * where blocking is acceptable.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * An expansion counts as loading and as saving, since it replaces currentPlaylist and can
	 * finish by writing a file.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A task is not flagged cancelled while status is SAVING, so an in-progress write is not
		// interrupted. Any pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = TaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD rejects a null or empty path, loads with the age limit, and looks at the cancel
			// flags before any success or not-loaded broadcast.
			if ("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
				// One day by default.
				long maxAgeMilliSecs =
						intent.getLongExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}
				Playlist playlist = loadPlaylist(path, maxAgeMilliSecs);

				// expander may remain from an earlier EXPAND in this instance; if that one was
				// cancelled, this load also ends as CANCELLED_LOADING.
				if (cancelRequested || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
					return;
				}
				// STATUS holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					// Broadcast an intent to inform the World
					Intent i = new Intent();
					i.setAction("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", path);
					sendBroadcast(i);
					return;
				}
				// Broadcast an intent to inform the World
				Intent i = new Intent();
				i.setAction("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is published before the broadcast is sent, so receivers can read it
				// through getCurrentPlaylist immediately.
				setCurrentPlaylist(playlist);
				i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", path);
				sendBroadcast(i);
			} else if ("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reading the static field once means a concurrent setCurrentPlaylist cannot
				// change the source midway through the expansion.
				final Playlist source = currentPlaylist;
				if (source != null) {
					final String id = source.getId();
					final int filesId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Only an empty path forces save to false. A null path still reads the flag,
					// and savePlaylist later reports ERROR_SAVING for it.
					if (!"".equals(path)) {
						save = intent.getBooleanExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist playlist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.getId());
						return;
					} else if (source != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							String[] files = null, titles = null, descriptions = null, types = null;
							expander = new PlaylistExpander(source.getId(), source.getTitle());
							if (expander != null) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								types = resources.getStringArray(typesId);
								playlist = expander.setDescription(source.getDescription()).setImage(source.getImage()).setAuthor(source.getAuthor()).setTracks(source.getTracks())
										.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation checked after build wins over a built playlist. The error
					// broadcast carries the id read from the source before building.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Broadcast an intent to inform the World
							Intent i = new Intent();
							i.setAction("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(i);
							// Saving follows the EXPANDED broadcast, so receivers see EXPANDED
							// first, then a SAVED or ERROR broadcast.
							if (save) {
								savePlaylist(playlist, path);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE uses the playlist present in currentPlaylist right now. savePlaylist
				// repeats SAVING, or switches to ERROR_SAVING when the playlist or path is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				final String path = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, path);
			} else if ("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread as each intent arrives, ahead of the worker queue, so CANCEL
		// can flag tasks that the worker is still running. The CANCEL intent is still queued
		// through super, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests destruction of the service; the resulting onDestroy re-checks and
				// cancels any tasks still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
