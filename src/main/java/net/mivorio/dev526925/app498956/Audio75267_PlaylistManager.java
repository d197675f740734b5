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
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Audio75267_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so every instance in the process shares it and it outlives the service. Receivers of
	 * the LOADED and EXPANDED broadcasts read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	
	public Audio75267_PlaylistManager() {
		super("Audio75267_PlaylistManager");
	}

	/**
	 * Returns the last used playlist. Only to be used from the same process as the playlist manager. 
	 * @return the last used playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the last used playlist.
	 * @param playlist the playlist to remember.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads a playlist from the given file.
	 *
	 * If the file is older than {@code maxAgeMillisecs} (when that is positive) the status is set to
	 * {@link PlaylistStatus#STALE} and nothing is returned; a missing file sets
	 * {@link PlaylistStatus#NOT_FOUND} and a read error sets {@link PlaylistStatus#ERROR_LOADING}.
	 * @param filename the name of the file to load
	 * @param maxAgeMillisecs the maximum age in milliseconds.
	 * @return the Playlist found in the given filename, or {@code null} if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field before loading so that a CANCEL arriving in onStartCommand can
		// mark this store as cancelled.
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the age.
				long current = System.currentTimeMillis();
				fileStore.load(this, filename);

				// Null is returned here. The caller reports a cancel as CANCELLED_LOADING and a
				// failure, stored as ERROR_LOADING, as PLAYLIST_NOT_LOADED.
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					if (fileStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = current - fileStore.timestamp;
					// A non-positive maximum turns the age check off. A negative age, meaning the
					// timestamp is later than now, counts as stale. For example, a file written 30
					// minutes ago is 1800000 ms old, which is fresh under the default of 86400000
					// (24 hours).
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// not too old
						playlist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// something wrong with age, or file too old
						setStatus(PlaylistStatus.STALE);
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
	 * Gets the status of the playlist manager stored in the shared preferences.
	 * @param context the context to use for retrieving the playlist manager preferences
	 * @return one of the {@link PlaylistStatus} values, {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Broadcasts an error {@link android.content.Intent} carrying the current {@link #status}.
	 * Also adds {@code filename} if not {@code null}, and the playlist {@code id} if not
	 * {@code null}.
	 */
	private void broadcastError(String filename, String id) {
		// send updated broadcast with new status
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before this.
		intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Saves the given playlist to a file of the given filename.
	 * @param playlist the playlist to save to file.
	 * @param filename the filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename and a null playlist are both reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// send saved broadcast on success
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Saves the given status to the SharedPreferences.
	 * @param newStatus the new {@link PlaylistStatus} value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a receiver that calls getStoredStatus on the
				// broadcast that follows already sees the new value.
				editor.commit();
			}
		}	
	}

	/**
	 * Checks whether the status stored in SharedPreferences is {@link PlaylistStatus#EXPANDING}.
	 * @param context the {@link Context} to use to find the {@link SharedPreferences}.
	 * @return {@code true} if the stored status is {@link PlaylistStatus#EXPANDING}; {@code false}
	 * otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the status stored in SharedPreferences is {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 * @param context the {@link Context} to use to find the {@link SharedPreferences}.
	 * @return {@code true} if the stored status is {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}; {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the status stored in SharedPreferences is {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 * @param context the {@link Context} to use to find the {@link SharedPreferences}.
	 * @return {@code true} if the stored status is {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}; {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so that it can finish writing.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isPending() || fileStore.isRunning()) {
				fileStore.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if ("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel takes precedence over a playlist that was loaded anyway.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// send loaded broadcast on success
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so that receivers see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a local copy so that the same playlist is used throughout, even if the
				// static field is replaced meanwhile.
				Playlist tempPlaylist = currentPlaylist;
				String id = null;
				if (tempPlaylist != null) {
					id = tempPlaylist.getId();
					// A missing extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.getId());
						return;
					} else if (tempPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so that onStartCommand can
							// cancel the expansion.
							expander = new PlaylistExpander(tempPlaylist.getId(), tempPlaylist.getTitle());
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								tempPlaylist = expander.setTracks(tempPlaylist.getTracks()).setOptions(tempPlaylist.getOptions())
										.setSettings(tempPlaylist.getSettings()).setState(tempPlaylist.getState())
										.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								tempPlaylist = null;
							}
						} else {
							tempPlaylist = null;
						}
					}
					// Checked before the result, so a cancelled expansion is reported even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// special case for cancelled expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (tempPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (tempPlaylist != null) {
							// send expanded broadcast on success
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the EXPANDED broadcast, and the save runs only after
							// that broadcast.
							currentPlaylist = tempPlaylist;
							expandedIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist
									.getId());
							sendBroadcast(expandedIntent);

						}
						if (saveAfterExpanding) {
							savePlaylist(tempPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
				// Saves the shared playlist. If it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time on a worker thread and would only see CANCEL after the current
			// load or expand had finished. The intent is still passed to super below, so it is
			// queued and then ignored in onHandleIntent.
			if ("net.mivorio.dev526925.app498956.Audio75267.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even while other intents are
				// still queued, and onDestroy then cancels whatever task is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
