package net.mivorio.dev526925.app498956;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Builds a Playlist from the four parallel resource arrays (files, titles, descriptions, types)
 * and the metadata of an earlier playlist. Under ExpandMode.AUTOMATIC, build replaces each
 * "playlist" entry by the entries of the .m3u it names, fetched over HTTP, as "file" tracks. A
 * build is a task: pending until build runs, running while it does, and cancel stops it.
 */
public class PlaylistExpander {
	private static final int TIMEOUT_MILLISECS = 15000;

	private String id;
	private String title;
	private String description = "";
	private String image = "";
	private String author = "";
	private String subtitle = "";
	private String category = "";
	private String details = "";
	private String attributes = "";
	private String properties = "";
	private String extras = "";
	private String options = "";
	private String settings = "";
	private String state = "";
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;

	private volatile TaskState taskState = TaskState.PENDING;
	private volatile HttpURLConnection connection;

	/** For a screen: the title is the activity's title (else the app's label), the id comes from setPath. */
	public PlaylistExpander(Context context) {
		CharSequence label = context instanceof Activity ? ((Activity) context).getTitle()
				: context.getApplicationInfo().loadLabel(context.getPackageManager());
		this.id = "";
		this.title = label != null ? label.toString() : "";
	}

	/** For a manager rebuilding the playlist with this id and title. */
	public PlaylistExpander(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** The playlist's path, such as "Audio75265/playlist_498956_526925_75265", which is its id. */
	public PlaylistExpander setPath(String path) {
		this.id = path;
		return this;
	}

	/** Adds the tracks named by four string-array resources. */
	public PlaylistExpander setTracks(Context context, int files, int titles, int descriptions, int types) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(files), resources.getStringArray(titles), resources.getStringArray(descriptions),
				resources.getStringArray(types));
	}

	/** Adds one track per file; missing titles, descriptions or types count as empty. */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		for (int i = 0; files != null && i < files.length; i++) {
			tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
		}
		return this;
	}

	/** Starts the track list with a copy of these tracks (of an earlier playlist, say). */
	public PlaylistExpander setTracks(List<AudioItem> items) {
		tracks.clear();
		if (items != null) {
			tracks.addAll(items);
		}
		return this;
	}

	public PlaylistExpander setTitle(String title) {
		this.title = title;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setImage(String image) {
		this.image = image;
		return this;
	}

	public PlaylistExpander setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistExpander setCategory(String category) {
		this.category = category;
		return this;
	}

	public PlaylistExpander setDetails(String details) {
		this.details = details;
		return this;
	}

	public PlaylistExpander setAttributes(String attributes) {
		this.attributes = attributes;
		return this;
	}

	public PlaylistExpander setProperties(String properties) {
		this.properties = properties;
		return this;
	}

	public PlaylistExpander setExtras(String extras) {
		this.extras = extras;
		return this;
	}

	public PlaylistExpander setOptions(String options) {
		this.options = options;
		return this;
	}

	public PlaylistExpander setSettings(String settings) {
		this.settings = settings;
		return this;
	}

	public PlaylistExpander setState(String state) {
		this.state = state;
		return this;
	}

	/** AUTOMATIC is the only mode, so build always expands and nothing is kept. */
	public PlaylistExpander setExpandMode(ExpandMode mode) {
		return this;
	}

	public PlaylistExpander setPlaybackMode(PlaybackMode mode) {
		this.playbackMode = mode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	/** The screen the playlist belongs to; nothing reads it back, so it is not kept. */
	public PlaylistExpander setActivityClassName(String className) {
		return this;
	}

	/**
	 * Makes the playlist, expanding "playlist" entries under ExpandMode.AUTOMATIC. Returns null when
	 * cancelled (isCancelled is then true) or when a playlist file cannot be fetched (FAILED).
	 */
	public Playlist build() {
		if (taskState != TaskState.PENDING) {
			return null;
		}
		taskState = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			for (AudioItem item : tracks) {
				if (item.getMediaType() == MediaType.PLAYLIST) {
					items.addAll(fetchEntries(item));
				} else {
					items.add(item);
				}
				if (taskState == TaskState.CANCELLED) {
					return null;
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				if (taskState != TaskState.CANCELLED) {
					e.printStackTrace();
					taskState = TaskState.FAILED;
				}
			}
			return null;
		}
		Playlist playlist = new Playlist(id, items);
		playlist.title = nonNull(title);
		playlist.description = nonNull(description);
		playlist.image = nonNull(image);
		playlist.author = nonNull(author);
		playlist.subtitle = nonNull(subtitle);
		playlist.category = nonNull(category);
		playlist.details = nonNull(details);
		playlist.attributes = nonNull(attributes);
		playlist.properties = nonNull(properties);
		playlist.extras = nonNull(extras);
		playlist.options = nonNull(options);
		playlist.settings = nonNull(settings);
		playlist.state = nonNull(state);
		playlist.setPlaybackMode(playbackMode);
		playlist.setRepeatMode(repeatMode);
		synchronized (this) {
			if (taskState == TaskState.CANCELLED) {
				return null;
			}
			taskState = TaskState.FINISHED;
		}
		return playlist;
	}

	/**
	 * Stops a pending or running build: it returns null and isCancelled turns true. An open
	 * connection is dropped as well, so its fetch thread ends early.
	 */
	public void cancel() {
		synchronized (this) {
			if (taskState != TaskState.PENDING && taskState != TaskState.RUNNING) {
				return;
			}
			taskState = TaskState.CANCELLED;
		}
		HttpURLConnection open = connection;
		if (open != null) {
			open.disconnect();
		}
	}

	public boolean isCancelled() {
		return taskState == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return taskState == TaskState.PENDING;
	}

	public boolean isRunning() {
		return taskState == TaskState.RUNNING;
	}

	/**
	 * Runs readEntries on a thread of its own and waits for it, looking at the task state every
	 * 100 ms, so a cancel ends the wait at once even when the connection does not give up.
	 */
	private List<AudioItem> fetchEntries(final AudioItem entry) throws IOException {
		FutureTask<List<AudioItem>> fetch = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>() {
			@Override
			public List<AudioItem> call() throws IOException {
				return readEntries(entry);
			}
		});
		new Thread(fetch, "PlaylistExpander " + entry.getUri()).start();
		while (taskState != TaskState.CANCELLED) {
			try {
				return fetch.get(100, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// still fetching
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while fetching " + entry.getUri());
			} catch (ExecutionException e) {
				if (taskState == TaskState.CANCELLED) {
					break;
				}
				if (e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				}
				throw new RuntimeException(e.getCause());
			}
		}
		fetch.cancel(true);
		return new ArrayList<AudioItem>();
	}

	/**
	 * Reads the .m3u at the entry's uri. Each entry becomes a "file" track whose uri is resolved
	 * against the playlist's URL; "#EXTINF:secs,Artist - Title" gives its artist and title, and
	 * the entry's own title becomes its description.
	 */
	private List<AudioItem> readEntries(AudioItem entry) throws IOException {
		List<AudioItem> items = new ArrayList<AudioItem>();
		URL base = new URL(entry.getUri());
		HttpURLConnection http = (HttpURLConnection) base.openConnection();
		connection = http;
		try {
			http.setConnectTimeout(TIMEOUT_MILLISECS);
			http.setReadTimeout(TIMEOUT_MILLISECS);
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + http.getResponseCode() + " for " + base);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
			try {
				String artist = "";
				String title = "";
				String line;
				while ((line = reader.readLine()) != null && taskState != TaskState.CANCELLED) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String name = comma >= 0 ? line.substring(comma + 1).trim() : "";
						int dash = name.indexOf(" - ");
						artist = dash >= 0 ? name.substring(0, dash).trim() : "";
						title = dash >= 0 ? name.substring(dash + 3).trim() : name;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(base, line).toString();
						items.add(new AudioItem(uri, title, entry.getTitle(), MediaType.FILE.getToken(), artist, "", ""));
						artist = "";
						title = "";
					}
				}
			} finally {
				reader.close();
			}
		} finally {
			connection = null;
			http.disconnect();
		}
		return items;
	}

	private static String at(String[] values, int index) {
		return values != null && index < values.length ? values[index] : "";
	}

	private static String nonNull(String value) {
		return value != null ? value : "";
	}
}
