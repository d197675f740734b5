/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts with the Audio72835 prefix. A playlist that loads or
 * expands goes into a static field shared by every instance, so EXPAND and SAVE act on whatever
 * was last stored there. Each status change is kept in a volatile field and in private
 * SharedPreferences, which the static helpers read. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the running file or expander task and stops the service; the worker
 * checks those flags after each long step.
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
 */
public class Audio72835_PlaylistManager extends IntentService {

    // Static objects -------------------------------------------------
    private static Playlist currentPlaylist = null;
    /**
     * Static, so it is shared by every instance in the process; null until a LOAD or EXPAND
     * succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Volatile objects -----------------------------------------------
    private volatile PlaylistFile playlistFile;
    /**
     * The task fields are volatile because the worker thread creates them while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared here, so any later LOAD or EXPAND that this same
     * instance handles is treated as cancelled.
     */
    private volatile boolean cancelRequested = false;

    // Class constructor ----------------------------------------------
    public Audio72835_PlaylistManager() { super(Audio72835_PlaylistManager.class.getSimpleName()); }

    // Static methods
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no STATUS key stored yet, the result is UNKNOWN.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            String storedStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
            // constant, so the stored value must stay an enum name as setStatus writes it.
            currentStatus = PlaylistStatus.valueOf(storedStatus);
        }
        return currentStatus;
    }
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(context);
        if (currentStatus == PlaylistStatus.EXPANDING) { result = true; }
        return result;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // True for LOADING or EXPANDING, the two states in which the worker may still replace the
        // shared playlist.
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(context);
        if ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING)) { result = true; }
        return result;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // EXPANDING counts because an EXPAND with SAVE_AFTER_EXPANDING goes on to write a file.
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(context);
        if ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING)) { result = true; }
        return result;
    }
    /**
     * Replaces the shared playlist without changing status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns a playlist only when the file loads and is recent enough. Otherwise it returns null,
     * with status set to STALE, NOT_FOUND or ERROR_LOADING. If the file task reports itself
     * cancelled, status stays LOADING and onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The task is stored in the shared field before loading, so a CANCEL that arrives during
        // the load can mark it cancelled.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the load, so the time spent reading the file does not
                // add to its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMillis of zero or less turns the check off. With the one-day default
                    // of 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000 and
                    // is STALE; a timestamp later than now gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The preferences file name and the STATUS key must match the ones readStatus uses.
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit blocks until the write finishes, which is acceptable because setStatus
                // only runs from worker-thread code.
                editor.commit();
            }
        }
    }
    /**
     * A null playlist, a null or empty filename, or an IOException from save each end in
     * ERROR_SAVING and an ERROR broadcast instead of PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorFlag = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Cleared only after save returns, so the check below catches both rejected
                    // arguments and a thrown IOException.
                    errorFlag = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorFlag) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The STATUS extra tells receivers which step failed or was cancelled; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
        if (file != null) { broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", file); }
        if (playlistId != null) { broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file task is marked CANCELLED only when status is not SAVING, so a save in progress is
        // left to run.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) { playlistExpander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each of the LOAD, EXPAND and SAVE branches sets status first and ends with at least one
        // broadcast; intents arrive here one at a time, so these branches never overlap within an
        // instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
                // Without this extra, a file may be at most one day old.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence, so even a playlist that loaded is dropped.
                    // The expander check also catches an expander that an earlier EXPAND on this
                    // instance left cancelled.
                    if (cancelRequested || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancellation; the
                            // STATUS extra carries the reason it recorded, such as STALE or
                            // NOT_FOUND.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is read once into a local, so the whole expansion works on
                // one base even if setCurrentPlaylist runs meanwhile.
                Playlist listBasePlaylist = currentPlaylist;
                final String listBasePlaylistId;
                Playlist expandedPlaylist = null;
                if (listBasePlaylist != null) {
                    listBasePlaylistId = listBasePlaylist.getId();
                    // The four ids name string-array resources that are read as parallel lists of
                    // files, titles, descriptions and track types. Each defaults to 0 when absent,
                    // so callers must send all four.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
                    // With no FILENAME extra, filename is null and the empty-string test passes,
                    // so the flag alone decides; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This check runs before any resources are read, and the early return leaves
                    // the shared playlist unchanged.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listBasePlaylist.getId());
                        return;
                    } else {
                        if (listBasePlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the shared field before it starts
                                // work, so CANCEL or onDestroy can stop it.
                                playlistExpander = new PlaylistExpander(listBasePlaylist.getId(), listBasePlaylist.getTitle());
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);
                                    // Title, description, subtitle and image are copied from the
                                    // base playlist, and tracks come from the four arrays; a null
                                    // result falls through to ERROR_EXPANDING below.
                                    expandedPlaylist = playlistExpander.setTitle(listBasePlaylist.getTitle()).setDescription(listBasePlaylist.getDescription()).setSubtitle(listBasePlaylist.getSubtitle()).setImage(listBasePlaylist.getImage()).addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Checked after building, so a CANCEL that arrives during the expansion
                    // discards the result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listBasePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, moving status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listBasePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist is loaded, so the error carries neither a filename nor an id.
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no shared playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start intent arrives, before IntentService queues
        // it, so CANCEL takes effect while the worker is still busy with an earlier request.
        if ((intent != null) && "net.mivorio.dev526925.app498956.Audio72835.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistFile != null) { playlistFile.state = TaskState.CANCELLED; }
            if (playlistExpander != null) { playlistExpander.cancel(); }
            // Stopping the service triggers onDestroy, which repeats the cancellation for any task
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
