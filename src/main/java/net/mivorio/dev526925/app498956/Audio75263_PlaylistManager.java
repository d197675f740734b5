/*
 * Handles playlist loading, expansion from string-array resources, and saving as queued requests
 * on the IntentService worker thread, announcing results with broadcasts under the Audio75263
 * prefix. The working playlist lives in a static field that every instance shares, so a LOAD or
 * EXPAND that succeeds changes what a later EXPAND or SAVE uses. setStatus records each step both
 * in memory and under a STATUS key in private preferences, which the static query helpers read
 * back. CANCEL bypasses the queue through onStartCommand: it sets a flag, marks the active file or
 * expander task cancelled and stops the service, and the worker tests those marks once each long
 * step returns.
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
public class Audio75263_PlaylistManager extends IntentService {

    // Static objects -------------------------------------------------
    private static Playlist currentPlaylist = null;
    /**
     * Shared across instances because the field is static; it stays null until a playlist is
     * loaded, expanded or set directly.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Volatile objects -----------------------------------------------
    private volatile PlaylistFile playlistFile;
    /**
     * Volatile because the worker assigns these tasks while the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Holds the most recent status for this instance; it is the source of the STATUS extra in the
     * ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL, nothing here resets it, so a LOAD or EXPAND that this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelRequested = false;

    // Class constructor ----------------------------------------------
    public Audio75263_PlaylistManager() { super(Audio75263_PlaylistManager.class.getSimpleName()); }

    // Static methods
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no request has stored a STATUS yet.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            String storedStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be an exact PlaylistStatus name, since valueOf throws
            // IllegalArgumentException for anything else.
            currentStatus = PlaylistStatus.valueOf(storedStatus);
        }
        return currentStatus;
    }
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(context);
        // Reads the persisted value, not the instance field, so it works from any component that
        // has a ContextWrapper.
        if (currentStatus == PlaylistStatus.EXPANDING) { result = true; }
        return result;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(context);
        // LOADING and EXPANDING are the states in which the worker may still swap the shared
        // playlist.
        if ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING)) { result = true; }
        return result;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING is included because an expansion that was asked to save afterwards moves on to
        // SAVING.
        if ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING)) { result = true; }
        return result;
    }
    /**
     * Only swaps the shared playlist; status is not changed and nothing is broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A playlist is returned only for a fresh, successfully loaded file. Otherwise the result is
     * null and status holds the reason; a failed load is ERROR_LOADING. A cancelled load leaves the
     * caller's status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the shared field before load starts, so CANCEL can reach the task while it
        // runs.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow read does not make the file look
                // older.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                    long age = now - playlistFile.timestamp;
                    // Worked example with the default maxAgeMillis of 86,400,000: a timestamp 2
                    // hours old gives age 7,200,000 and is FRESH, one 30 hours old is STALE, and a
                    // future timestamp makes age negative and STALE. A maxAgeMillis of 0 or less
                    // accepts any age.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The conversion happens only on the fresh path, so a stale file never
                        // becomes a playlist.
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
        // The name of this preferences file and the STATUS key must stay in step with readStatus.
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // A synchronous commit is used; every caller of setStatus runs on the worker
                // thread, so the main thread is not blocked.
                editor.commit();
            }
        }
    }
    /**
     * On success, status becomes SAVED and PLAYLIST_SAVED names the file. A null playlist, a null
     * or empty filename, or an IOException instead gives ERROR_SAVING plus an ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorFlag = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // The flag drops only once save has returned normally, so the test below
                    // covers both bad arguments and a failed write.
                    errorFlag = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Receivers learn the failing step from the STATUS extra; the filename and playlist id are
     * attached only when they are non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.broadcast.ERROR");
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
        // A file task that is pending or running is marked CANCELLED, except while status is
        // SAVING.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) { playlistExpander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled here one after another, so two of them never run at once within an
        // instance; each LOAD, EXPAND and SAVE branch sets status before its work and finishes by
        // broadcasting.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.action.LOAD".equals(action)) {
                // Persisting LOADING first lets isLoadingOrExpanding report the load while it
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
                // If the caller sends no age limit, one day applies.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag on the service, the file task or a leftover cancelled expander
                    // overrides the outcome, so even a successful load is discarded here.
                    if (cancelRequested || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that query
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null and nothing was cancelled;
                            // the STATUS extra gives the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // An absent or empty filename fails at once, without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is copied into a local once, so every step of the expansion
                // uses the same base.
                Playlist listBasePlaylist = currentPlaylist;
                final String listBasePlaylistId;
                Playlist expandedPlaylist = null;
                if (listBasePlaylist != null) {
                    listBasePlaylistId = listBasePlaylist.getId();
                    // These four ids select string-array resources used as parallel lists of
                    // files, titles, descriptions and types. Each falls back to 0 if missing, so
                    // callers must supply all four.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME leaves filename null, which passes the empty-string test;
                    // if the save flag is set, savePlaylist later fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Tested before any resources are loaded, and the return leaves the shared
                    // playlist untouched.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listBasePlaylist.getId());
                        return;
                    } else {
                        if (listBasePlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Held in the shared field from the start, so a CANCEL or
                                // onDestroy can call cancel on it.
                                playlistExpander = new PlaylistExpander(listBasePlaylist.getId(), listBasePlaylist.getTitle());
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);
                                    // The base playlist's title, description, subtitle and image
                                    // carry over, and tracks are added from the four arrays; a
                                    // null result leads to ERROR_EXPANDING.
                                    expandedPlaylist = playlistExpander.setTitle(listBasePlaylist.getTitle()).setDescription(listBasePlaylist.getDescription()).setSubtitle(listBasePlaylist.getSubtitle()).setImage(listBasePlaylist.getImage()).addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A cancel during building wins over any result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listBasePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE or
                            // EXPAND starts from it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after the expansion is announced; status then goes
                        // from EXPANDED to SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listBasePlaylistId);
                    }
                } else {
                    // With no shared playlist there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing is shared yet, savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
        // act while a long request is still on the worker.
        if ((intent != null) && "net.mivorio.dev526925.app498956.Audio75263.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistFile != null) { playlistFile.state = TaskState.CANCELLED; }
            if (playlistExpander != null) { playlistExpander.cancel(); }
            // Stopping the service leads to onDestroy, which cancels any task still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
