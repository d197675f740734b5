/*
 * Keeps an in-memory cache map of audio downloads and exposes it through the CacheStore interface
 * by delegating to that map. Loading, saving and downloading run in separate worker services
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader). This service starts each worker with an
 * intent, and the three receivers registered in onCreate read the workers' result broadcasts. The
 * saving, loading, savingFileName, loadingFileName and pendingLoadName fields are shared with
 * those receivers. They are used to drop repeated requests and stale results, and to run a save
 * before a load when the cache file changes. Outcomes are re-announced under AudioCache.broadcast
 * actions, and onDestroy saves the map to the file it was loaded from.
 */
package net.mivorio.dev526925.app498956;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	private final Handler handler = new Handler();
	
	/**
	 * Replaced wholesale when a load finishes, and set to null in onDestroy. For that reason every
	 * delegating method checks for null and returns a neutral default.
	 */
	CacheStore cache = new AudioCacheMap();
	
	/**
	 * Set only when a LOADED result is accepted. While it is empty, requestLoad loads directly
	 * without saving first, and the save in onDestroy is skipped because saveCache ignores empty
	 * names.
	 */
	String cacheFileName = "";
	/**
	 * These two hold the file name of the job in flight, or "" when idle. saveCache and loadCache
	 * use them to ignore a repeated request for the same file, and the receivers use them to
	 * accept only matching results.
	 */
	String savingFileName;
	String loadingFileName;
	/**
	 * Holds the file requestLoad will load after the current save ends, or "" when no load is
	 * queued.
	 */
	String pendingLoadName = "";
	boolean saving;
	boolean loading;
	
	private AudioCacheService$FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver audioCacheSaverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver audioCacheLoaderReceiver;
	
	/**
	 * Stored by setListener. This is separate from the listener attached to the cache map itself.
	 */
	AudioCacheCallback listener;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		// START only makes sure the service is running, with receivers registered by onCreate.
		// SET_ITEM has no handling in this method.
		if (action.equals("net.mivorio.dev526925.app498956.AudioCache.action.START")) {
		} else if (action.equals("net.mivorio.dev526925.app498956.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			// Both a missing FILENAME extra and an empty one fall back to the same default file
			// name.
			if (fileName == null) {
				fileName = "net.mivorio.dev526925.app498956_cache.dat";
			}
			if (fileName.length() == 0) {
				fileName = "net.mivorio.dev526925.app498956_cache.dat";
			}
			// saveCache is private, so this intent action is the way for a caller outside the
			// service to request a save.
			this.saveCache(fileName);
		} else if (action.equals("net.mivorio.dev526925.app498956.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			if (fileName == null) {
				fileName = "net.mivorio.dev526925.app498956_cache.dat";
			}
			if (fileName.length() == 0) {
				fileName = "net.mivorio.dev526925.app498956_cache.dat";
			}
			this.loadCache(fileName);
		} else if (action.equals("net.mivorio.dev526925.app498956.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("net.mivorio.dev526925.app498956.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev526925.app498956.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", false);
			// The boolean result of download is dropped here. Callers started by intent learn the
			// outcome only from the broadcasts.
			this.download(fromUri, overwrite, autoPlay);
		} else if (action.equals("net.mivorio.dev526925.app498956.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
			this.deleteCached(fromUri);
		}

		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed unless new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// AppSettings reads the cache settings and the map finds its folder through this context.
		AppSettings.context = getApplicationContext();
		// The field is normally non-null from its initializer. The check also swaps out
		// AudioCacheMap.EMPTY, so the service never writes into that constant.
		if (cache == null) {
			cache = new AudioCacheMap();
		} else if (cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The map starts with a ServiceCacheListener. An accepted LOADED result replaces the map
		// with one that carries a LoaderCacheListener instead.
		cache.setListener(new ServiceCacheListener(this));
		
		// The null checks keep each receiver from being registered twice. In the filter, an intent
		// matches only if all of its categories appear in the filter, so adding CATEGORY_DEFAULT
		// admits broadcasts that carry it.
		if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev526925.app498956.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction("net.mivorio.dev526925.app498956.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev526925.app498956.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev526925.app498956.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) this.registerAppReceiver( fileDownloaderReceiver, filter );
        }		
		
		if (audioCacheSaverReceiver == null) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction("net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheSaverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (audioCacheSaverReceiver != null) {
            	this.registerAppReceiver( audioCacheSaverReceiver, filter );
            	// The saving state is reset together with registration, so the first saveCache
            	// request is never mistaken for a repeat.
            	this.saving = false;
            	this.savingFileName = "";
            }
        }	
		
		if (audioCacheLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction("net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheLoaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (audioCacheLoaderReceiver != null) {
            	this.registerAppReceiver( audioCacheLoaderReceiver, filter );
            	this.loading = false;
            	this.loadingFileName = "";
            }
        }
	}

	/**
	 * From API 33 (TIRAMISU) onward, the receiver is registered with RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps are not delivered to it. Older versions use the two-argument
	 * call, which has no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// All three receivers are unregistered before the final save. The result of that save is
		// therefore never seen by this service.
		if (fileDownloaderReceiver != null) {
            this.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
		
		if (audioCacheSaverReceiver != null) {
			this.unregisterReceiver(audioCacheSaverReceiver);
			audioCacheSaverReceiver = null;
			// savingFileName is reset here, just before saveCache below, so the repeat check
			// cannot block the final save even if a save of the same file was still in flight.
			this.saving = false;
        	this.savingFileName = "";
        }
		
		if (audioCacheLoaderReceiver != null) {
			this.unregisterReceiver(audioCacheLoaderReceiver);
			audioCacheLoaderReceiver = null;
        	this.loading = false;
        	this.loadingFileName = "";
        }
		
		// If no load ever completed, cacheFileName is still "" and saveCache does nothing.
		this.saveCache(cacheFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// After this point every CacheStore method returns its empty default, and loadCache,
		// saveCache and download do nothing.
		cache = null;
	}
	
	// Saves the current cache first when another file is requested; the load follows once the save finishes.
	public final void requestLoad(String fileName) {
		// Suppose cacheFileName is "a.dat". A request for "b.dat" stores "b.dat" as pending and
		// saves "a.dat"; the saver receiver then loads "b.dat". A request for "a.dat" only clears
		// anything pending. A null or empty name is ignored.
		if ((fileName != null) && (fileName.length() > 0)) {
			if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
				this.loadCache(fileName);
			} else if (!fileName.equals(cacheFileName)) {
				pendingLoadName = fileName;
				// If a save of the same file is already running, saveCache ignores this call. The
				// pending load still runs when the running save reports back.
				this.saveCache(cacheFileName);
			} else {
				pendingLoadName = "";
			}
		}
	}
	
	final void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILENAME", fileName);
		this.sendBroadcast(broadcast);
	}
	
	final void broadcastLoaded(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILENAME", fileName);
		this.sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILENAME", fileName);
		this.sendBroadcast(broadcast);
	}
	
	/**
	 * Three methods send the same ERROR action. Receivers tell them apart only by the FILE extra
	 * (empty here) and by whether ERROR_MESSAGE is present.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILE", "");
		this.sendBroadcast(broadcast);
	}
	
	final void broadcastErrorFile(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILE", file);
		this.sendBroadcast(broadcast);
	}

	/**
	 * A repeat request for the file already loading is ignored. A request for a different file
	 * overwrites loadingFileName, so the loader receiver then drops the earlier file's result. The
	 * check is on the name only; the loading flag is not consulted.
	 */
	final void loadCache(String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (cache != null) {
        		if (!fileName.equals(loadingFileName)) {
        			Intent loader = new Intent(this, AudioCacheLoader.class);
        			loader.putExtra("net.mivorio.dev526925.app498956.extra.FILENAME", fileName);
					loading = true;
        			loadingFileName = fileName;
                	this.startService(loader);
                	if (fileName.equals(pendingLoadName)) pendingLoadName = "";
        		}
        	}
		}
	}
	
	/**
	 * The cache field is declared as CacheStore but is cast to AudioCacheMap to be sent as a
	 * Parcelable extra. It must therefore hold an AudioCacheMap, or a ClassCastException is
	 * thrown.
	 */
	private void saveCache(String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
        	if (cache != null) {
        		if (!fileName.equals(savingFileName)) {
                	Intent saver = new Intent(this, AudioCacheSaver.class);
                	saver.putExtra("net.mivorio.dev526925.app498956.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                	saver.putExtra("net.mivorio.dev526925.app498956.extra.FILENAME", fileName);
                	saving = true;
                	savingFileName = fileName;
                	this.startService(saver);
        		}
        	}
        }
	}

	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.TO_PATH", toPath);
		this.sendBroadcast(broadcast);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.TO_PATH", toPath);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", autoPlay);
		this.sendBroadcast(broadcast);
	}
	
	final void broadcastErrorMessage(String file, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILE", file);
		this.sendBroadcast(broadcast);
	}

	/**
	 * The status is sent as its name() string rather than as the enum, and it must not be null.
	 */
	final void broadcastStatusChange(String fileName, CacheItemState status) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.STATUS", status.name());
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILE", fileName);
		this.sendBroadcast(broadcast);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.TO_PATH", toPath);
		this.sendBroadcast(broadcast);
	}
	
	/**
	 * All delegating methods below follow one pattern: forward to the map, or return "", false,
	 * NONE or CacheItem.empty() once the map is null.
	 */
	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final String createPath(String fromUri) {
		if (cache != null) {
			return cache.createPath(fromUri);
		}
		return "";
	}

	@Override
	public final boolean containsItem(String fromUri) {
		if (cache != null) {
			return cache.containsItem(fromUri);
		}
		return false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final CacheItemState getStatus(String fromUri) {
		if (cache != null) {
			return cache.getStatus(fromUri);
		}
		return CacheItemState.NONE;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getPath(String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		}
		return "";
	}

	@Override
	public final String getTempPath(String fromUri) {
		if (cache != null) {
			return cache.getTempPath(fromUri);
		}
		return "";
	}

	@Override
	public final void updateItem(String fromUri, int elapsed, CacheItemState status) {
		if (cache != null) {
			cache.updateItem(fromUri, elapsed, status);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItemState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setPath(String fromUri, String toPath) {
		if (cache != null) {
			cache.setPath(fromUri, toPath);
		}
	}

	@Override
	public final void setSaved(String fromUri, boolean saved) {
		if (cache != null) {
			cache.setSaved(fromUri, saved);
		}
	}

	/**
	 * This is not forwarded to the map. The map keeps the listener attached in onCreate or by the
	 * loader receiver.
	 */
	@Override
	public final void setListener(AudioCacheCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns true either when a usable cached copy was reported or when a download worker was
	 * started. It returns false when the map is null, the URI is empty or storage is not ready,
	 * and the status is left unchanged in those cases.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {
		if (cache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				// A cached entry whose file has been removed from disk falls through to a fresh
				// download instead of being reported as present.
				if (!overwrite && cache.isCached(fromUri)) {
					String fullPath = cache.getPath(fromUri);
					if (new File(fullPath).exists()) {
						cache.setStatus(fromUri, CacheItemState.READY);
						Intent confirm = new Intent();
				        confirm.setAction("net.mivorio.dev526925.app498956.AudioCache.broadcast.ALREADY_IN_CACHE");
				        confirm.addCategory(Intent.CATEGORY_DEFAULT);
				        confirm.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
						confirm.putExtra("net.mivorio.dev526925.app498956.extra.TO_PATH", fullPath);
						confirm.putExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", autoPlay);
				        this.sendBroadcast(confirm);
						return true;
					}
				}
				if (AppSettings.isStorageReady()) {
					cache.setStatus(fromUri, CacheItemState.QUEUED);

					File dirs = new File(cache.getCacheDirectory());
					// The result of mkdirs is not checked. It also returns false when the folder
					// already exists, which is the usual case after the first download.
					dirs.mkdirs();

					// A fresh path is created and stored before the worker starts. The intent then
					// reads it back through getPath, so it carries the value the map actually
					// holds.
					String newPath = cache.createPath(fromUri);
					cache.setPath(fromUri, newPath);
					
					Intent downloader = new Intent(this, FileDownloader.class);
					downloader.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
					downloader.putExtra("net.mivorio.dev526925.app498956.extra.TO_PATH", cache.getPath(fromUri));
					downloader.putExtra("net.mivorio.dev526925.app498956.extra.ACCEPT_HEADER", "audio/*");
					downloader.putExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", autoPlay);
					// The worker always receives OVERWRITE false. The overwrite argument only
					// decides whether an existing cached copy is reused above.
					downloader.putExtra("net.mivorio.dev526925.app498956.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					downloader.putStringArrayListExtra("net.mivorio.dev526925.app498956.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				    this.startService(downloader);
				    return true;
				}
			}
		}
		return false;
	}

	/**
	 * A cancel is sent only for a DOWNLOADING item; QUEUED and all other states are left alone.
	 * The CANCELLED status is set later, when FileDownloaderReceiver gets the worker's broadcast.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				CacheItemState status = cache.getStatus(fromUri);
				if (status != CacheItemState.QUEUED) {
					if (status == CacheItemState.DOWNLOADING) {
						Intent cancelIntent = new Intent("net.mivorio.dev526925.app498956.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
						cancelIntent.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", fromUri);
						this.startService(cancelIntent);
					}
				}
			}
		}
	}

	/**
	 * Returns false when the map is null, the URI is empty, storage is not ready or the item is
	 * not cached. Otherwise it returns true, even before an asynchronous delete finishes and even
	 * when the stored path is empty and nothing is done.
	 */
	public final boolean deleteCached(String fromUri) {
		if (cache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				if (AppSettings.isStorageReady()) {
					if (cache.isCached(fromUri)) {
						String fullPath = cache.getPath(fromUri);
						if ((fullPath != null) && (fullPath.length() > 0)) {
							File file = new File(fullPath);
							if (file.exists()) {
								// An existing file is deleted in the background by FileDeleteTask,
								// which is given a FileDeleteCallback holding the URI and path.
								FileDeleteTask deleter = new FileDeleteTask(new FileDeleteCallback(this, fromUri, fullPath));
								deleter.execute(fullPath);
							} else {
								// When the file is already gone, the item is marked unsaved and
								// READY at once, with no delete task and no broadcast.
								cache.setSaved(fromUri, false);
								cache.setStatus(fromUri, CacheItemState.READY);
							}
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
}
