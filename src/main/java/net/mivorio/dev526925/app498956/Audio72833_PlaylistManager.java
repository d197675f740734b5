/*
 * Handles load, expand and save requests for a playlist in an IntentService. Requests reach
 * onHandleIntent one after another on a worker thread, while onStartCommand handles CANCEL at once
 * by flagging the running file or expander task. LOAD fills the static currentPlaylist from a file
 * if it is young enough; EXPAND adds tracks from string-array resources to that playlist and can
 * save it; SAVE writes it to a file. Every step is stored by setStatus in a field and in private
 * preferences, which the static is* helpers read, and outcomes are reported as broadcasts whose
 * actions and preferences carry this class's own prefix.
 */
package net.mivorio.dev526925.app498956;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio72833_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist stays available across service instances; it is written by LOAD,
	 * EXPAND and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * volatile because the main thread, in onStartCommand and onDestroy, and the worker thread, in
	 * onHandleIntent, both touch these fields.
	 */
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander expander;
	/**
	 * Kept in step with the stored preference by setStatus; broadcastError and the NOT_LOADED
	 * broadcast put its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Becomes true on CANCEL; LOAD and EXPAND check it before publishing a result or starting a
	 * build.
	 */
	private volatile boolean cancelled;

	
	static Playlist getCurrentPlaylist()	{ return currentPlaylist; }

  
    public Audio72833_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio72833_PlaylistManager");
    }

    
    /**
     * Reads the status that setStatus persisted, so any component with a context can query it; the
     * value is UNKNOWN if the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences config = context.getSharedPreferences("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager", MODE_PRIVATE);
    	
    	if (config != null && config.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(config.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    /**
     * commit() stores the value synchronously before returning, so the preference agrees with the
     * field as soon as this call ends.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences config = getSharedPreferences("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager", MODE_PRIVATE);
    	
    	if (config != null) {
    	    SharedPreferences.Editor editor = config.edit();
    	    if (editor != null) {
    	    	editor.putString("STATUS", newStatus.name());
    	    	editor.commit();
    	    }
    	}
    }
	
    /**
     * True between the start of a LOAD or EXPAND intent and the status that closes it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * The status must be set before this is called, because the STATUS extra is read from the
     * field; the filename and playlist ID extras are present only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", playlistID); 
		}
		sendBroadcast(intent);
	}
    
    /**
     * An empty or null filename, or no playlist, becomes ERROR_SAVING without creating a writer.
     */
    private void savePlaylist(Playlist sourceData, String filename) {
		if (sourceData == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The writer is published in the field so onStartCommand can flag it; onDestroy skips it
		// while the status is SAVING.
		storage = new PlaylistFile(sourceData);
		
		if (storage == null)  return;
		
        try {
		    storage.save(this, filename);
		    
		    // The status becomes SAVED before PLAYLIST_SAVED is sent, so receivers that query it
		    // see the final state.
		    setStatus(PlaylistStatus.SAVED);
		    Intent intent = new Intent();
		    intent.setAction("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
		    sendBroadcast(intent);
		    
		} catch (IOException e) {
            e.printStackTrace();
            // A write failure is stored as ERROR_SAVING and broadcast with the filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
    
    /**
     * Non-null only when the file loads and passes the age check, after which the status is FRESH;
     * otherwise the status says why. A cancel leaves the status at LOADING for onHandleIntent to
     * settle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		storage = new PlaylistFile();
		if (storage == null)  return null;
	    
	    try {
	    	// The time is taken before loading, so a slow read does not make the file look older.
	    	long now = System.currentTimeMillis();
	    	
		    storage.load(this, filename);
		    if (storage.isCancelled() || storage.isFailed()) {  // cancelled or error
		    	// A cancel is left for the caller to report; a failed read is ERROR_LOADING.
		    	if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		    	return null;
		    }
		    
		    long age = now - storage.timestamp;    // >0 if in the past, <0 if in the future
	    	// A value of 0 or less disables the check. With the 24 h default, a file written 25 h
	    	// ago gives an age of 90000000 ms, which exceeds 86400000, so it is STALE. A future
	    	// timestamp is also STALE. Both return null.
	    	if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
			    setStatus(PlaylistStatus.STALE);
	    	}
	    	else {
			    // For example, with a limit of 86400000 and a file written 30 minutes ago, the age
			    // is 1800000, so the playlist is built here.
			    result = storage.toPlaylist(this);
			    
			    setStatus(PlaylistStatus.FRESH);
	    	}
			
		} catch(FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so that a missing file is reported as
			// NOT_FOUND and not as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		
		return result;
	}
    
    
    @Override
	public void onCreate() {
		super.onCreate();
	}
    
    @Override
    public void onDestroy() {
    	// a save in progress is left to finish
    	if (status != PlaylistStatus.SAVING) {
    		// Only a file task that is pending or running gets flagged.
    		if (storage != null && (storage.isPending() || storage.isRunning())) {
    			storage.state = TaskState.CANCELLED;
    		}
     	}
    	
    	// The expander is cancelled whenever it is pending or running, even while the status is
    	// SAVING.
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.action.LOAD".equals(action))	{
            	// The status is stored as LOADING before the filename is checked, so queries
            	// during the read return LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
            	// When the extra is missing, the limit defaults to DAY_IN_MILLIS; values of 0 or
            	// less skip the age check.
            	long maxAgeMillis = intent.getLongExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	
        	    // Cancellation wins over a successful read, so the result is discarded,
        	    // currentPlaylist keeps its old value, and the status becomes CANCELLED_LOADING.
        	    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
        	        setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        	    }
        	    else if (playlist != null){
		    		if (playlist != null) {
		    			Intent bcIntent = new Intent();
		    			bcIntent.setAction("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			
		    			// The playlist is set before PLAYLIST_LOADED is sent, so receivers can
		    			// read it through getCurrentPlaylist.
		    			setCurrentPlaylist(playlist);
		    			
		    			bcIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
		    			sendBroadcast(bcIntent);
		    		}
        	    }
        	    else {
		    		Intent bcIntent = new Intent();
		    		bcIntent.setAction("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			// STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
	    			bcIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS", status.name());
	    			bcIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", filename);
	    			sendBroadcast(bcIntent);
        	    }
            }
            
            else if ("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.action.EXPAND".equals(action))	{
            	// The expanded playlist keeps the current playlist's ID, title, details,
            	// attributes, properties and extras, and gains tracks from resources.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist inputData = getCurrentPlaylist();
            	Playlist outputData = null;
            	
        		if (inputData != null) {
        			String playlistID = inputData.getId();
	        		// Missing resource ID extras default to 0.
	        		int filesResourceID = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResourceID = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResourceID = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesResourceID = intent.getIntExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
	        		// A save follows only when SAVE_AFTER_EXPANDING is true and the filename is
	        		// not empty; a null filename still reaches savePlaylist, which ends in
	        		// ERROR_SAVING.
	        		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		
	        		
	        		// If CANCEL came in before this point, no expander is made and the error
	        		// carries the playlist ID.
	        		if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, inputData.getId());
	            		return;
	        		}
	        		
	        		else if (inputData != null) {
	        			Resources res = getResources();
	        			if (res != null) {
			        		// Assigning the field before building lets CANCEL and onDestroy cancel
			        		// the expander while it works.
			        		expander = new PlaylistExpander(inputData.getId(), inputData.getTitle());
			        		if (expander != null) {
			        			// The arrays go to addTracks in this order: files, titles,
			        			// descriptions, track types.
			        			String[] files = res.getStringArray(filesResourceID),
			        					titles = res.getStringArray(titlesResourceID),
			        					descriptions = res.getStringArray(descriptionsResourceID),
			        					trackTypes = res.getStringArray(trackTypesResourceID);
			        			
			        			outputData = expander.
			        					setDetails(inputData.getDetails()).
			        					setAttributes(inputData.getAttributes()).
			        					setProperties(inputData.getProperties()).
			        					setExtras(inputData.getExtras()).
			        					addTracks(files, titles, descriptions, trackTypes).
			        					build();
			        		}
	        			}
	        		}
	        		
            	    // The cancel test runs before the output test, so a cancelled build gets
            	    // CANCELLED_EXPANDING whatever build returned.
            	    if (expander != null && expander.isCancelled()) {
            	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistID);
            	    }
            	    else if (outputData != null){
        	    		setStatus(PlaylistStatus.EXPANDED);
        	    		
        	    		if (outputData != null) {
        	    			Intent bcIntent = new Intent();
        	    		    bcIntent.setAction("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	    			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);					
        	    			
        	    			// The expanded playlist becomes current, so a following SAVE intent
        	    			// writes it.
        	    			setCurrentPlaylist(outputData);
        	    			
        	    			bcIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.PLAYLIST_ID", outputData.getId());
        	    			sendBroadcast(bcIntent);
        	    		}
        	    		// The save comes after PLAYLIST_EXPANDED is sent and moves the status from
        	    		// EXPANDED to SAVED or ERROR_SAVING.
        	    		if (saveAfterExpanding) {
    					    savePlaylist(outputData, filename);
    				    }
        	    		
        			} else {
	        	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistID);
	        		}
	        	}
	    		else {
	            	// With no playlist loaded, EXPAND fails at once and reports no filename or ID.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
	        	}
            }
            
            else if ("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// SAVE uses the current playlist; if none is set, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist inputData = getCurrentPlaylist();
            	String filename = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME");
            	savePlaylist(inputData, filename);
            } 
            
            else if ("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
    		// This runs on the main thread before the intent is queued, so a CANCEL reaches the
    		// flags while the worker is still handling an earlier request.
    		if ("net.mivorio.dev526925.app498956.Audio72833.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (storage != null)  storage.state = TaskState.CANCELLED;
    			if (expander != null)  expander.cancel();
    			// stopSelf ends the service, and onDestroy then applies its own cancel checks.
    			stopSelf();
    		}
    	}
    	
    	// Every intent is still handed to the superclass to be queued; a queued CANCEL does
    	// nothing in onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

}
