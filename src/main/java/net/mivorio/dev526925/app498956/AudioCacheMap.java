package net.mivorio.dev526925.app498956;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore itself: one CacheItem per URI, created on first change. Getters of an unknown URI
 * answer from CacheItem.empty() and create nothing. Methods are synchronized because
 * CacheRefreshTask changes entries from its background thread. Only the entries travel in a
 * Parcel; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheCallback listener;

	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	// The app's cache folder on external storage; empty before AudioCacheService has set
	// AppSettings.context, or while that storage is missing.
	public String getCacheDirectory() {
		File dir = (AppSettings.context != null) ? AppSettings.context.getExternalCacheDir() : null;
		return (dir != null) ? dir.getPath() : "";
	}

	// The hash of the whole URI keeps names apart, and its last segment keeps the extension.
	public String createPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
	}

	public synchronized boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized boolean isCached(String fromUri) {
		CacheItem item = getItem(fromUri);
		return item.saved && (item.path.length() > 0);
	}

	public synchronized CacheItemState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	// FileDownloader writes to this path and moves the file to getPath when it is complete.
	public synchronized String getTempPath(String fromUri) {
		String path = getPath(fromUri);
		return (path.length() > 0) ? path + ".tmp" : "";
	}

	public synchronized void updateItem(String fromUri, int elapsed, CacheItemState status) {
		item(fromUri).progress = elapsed;
		setStatus(fromUri, status);
	}

	public synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	public synchronized void setStatus(String fromUri, CacheItemState status) {
		CacheItem item = item(fromUri);
		if (item.state != status) {
			item.state = status;
			if (listener != null) listener.onStatusChange(fromUri, status);
		}
	}

	public synchronized void setPath(String fromUri, String toPath) {
		item(fromUri).path = toPath;
	}

	public synchronized void setSaved(String fromUri, boolean saved) {
		item(fromUri).saved = saved;
	}

	public synchronized void setListener(AudioCacheCallback listener) {
		this.listener = listener;
	}

	public int describeContents() {
		return 0;
	}

	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.saved ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.state = CacheItemState.valueOf(in.readString());
				item.saved = (in.readInt() != 0);
				item.path = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
