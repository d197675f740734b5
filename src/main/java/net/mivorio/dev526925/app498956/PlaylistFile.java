/*
 * Saves a Playlist as one JSON object in a private app file and loads it back, with the save time
 * stored as "timestamp". Both load and save move state to RUNNING and end in FINISHED or FAILED. A
 * CANCELLED state set from another thread makes a load stop before, during or after reading, and
 * finish keeps that state from being overwritten. toPlaylist hands out the playlist only once
 * state is FINISHED. toJson and fromJson mirror each other key by key, including the current index
 * and any shuffle order.
 */
package net.mivorio.dev526925.app498956;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON, with the time it was saved, in a private app file
 * (Context.openFileOutput / openFileInput). The managers read timestamp after load to judge the
 * file's age, and set state to CANCELLED to drop a load that is no longer wanted.
 */
public class PlaylistFile {
	/** When the file was saved, in System.currentTimeMillis terms. */
	public long timestamp;
	/**
	 * Volatile because another thread sets CANCELLED while load runs, and the read loop must see
	 * that change on its next chunk.
	 */
	public volatile TaskState state = TaskState.PENDING;

	private Playlist playlist;

	/** For loading. */
	public PlaylistFile() {
	}

	/** For saving this playlist. */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file. A missing file throws FileNotFoundException, a read error IOException; content
	 * that is no playlist leaves isFailed true. A load cancelled meanwhile keeps nothing.
	 */
	public void load(Context context, String filename) throws IOException {
		// A load cancelled before it starts opens no file and leaves state CANCELLED.
		if (state == TaskState.CANCELLED) {
			return;
		}
		state = TaskState.RUNNING;
		String text;
		try {
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// The cancel check stops reading after the current 8 KB chunk, and the partial
				// text is then dropped by the check after the try.
				while ((count = in.read(buffer)) != -1 && state != TaskState.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The exception still reaches the caller, but a cancel that came in meanwhile stays
			// the recorded state.
			finish(TaskState.FAILED);
			throw e;
		}
		if (state == TaskState.CANCELLED) {
			return;
		}
		try {
			JSONObject json = new JSONObject(text);
			// Timestamp and playlist are parsed into locals first, so a JSONException leaves both
			// fields untouched. A missing "timestamp", "id", "tracks" or track "uri" lands here as
			// FAILED, and the caller gets no exception.
			long savedAt = json.getLong("timestamp");
			Playlist loaded = fromJson(json);
			timestamp = savedAt;
			playlist = loaded;
			finish(TaskState.FINISHED);
		} catch (JSONException e) {
			finish(TaskState.FAILED);
		}
	}

	/** Writes the playlist with the current time as its timestamp. */
	public void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			long now = System.currentTimeMillis();
			// The JSON is fully encoded before openFileOutput truncates the file, so an encoding
			// error leaves the old file in place.
			byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			timestamp = now;
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			// Wrapped so callers of save only handle IOException.
			throw new IOException(e.toString());
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	/** The loaded playlist, or null when nothing was loaded. */
	public Playlist toPlaylist(Context context) {
		// After a finished save this is the playlist that was saved.
		return state == TaskState.FINISHED ? playlist : null;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/** A cancel that came in meanwhile wins. */
	private void finish(TaskState result) {
		if (state != TaskState.CANCELLED) {
			state = result;
		}
	}

	private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("timestamp", timestamp);
		json.put("id", playlist.getId());
		json.put("title", playlist.title);
		json.put("description", playlist.description);
		json.put("image", playlist.image);
		json.put("author", playlist.author);
		json.put("subtitle", playlist.subtitle);
		json.put("category", playlist.category);
		json.put("details", playlist.details);
		json.put("attributes", playlist.attributes);
		json.put("properties", playlist.properties);
		json.put("extras", playlist.extras);
		json.put("options", playlist.options);
		json.put("settings", playlist.settings);
		json.put("state", playlist.state);
		json.put("currentIndex", playlist.getCurrentIndex());
		// The key is written only once a shuffle order exists; an absent key loads as null, and
		// Playlist draws an order when shuffle first needs one.
		if (playlist.order != null) {
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			json.put("order", order);
		}
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.getTracks()) {
			JSONObject track = new JSONObject();
			track.put("uri", item.getUri());
			track.put("title", item.getTitle());
			track.put("description", item.getDescription());
			track.put("type", item.getTypeToken());
			track.put("artist", item.getArtist());
			track.put("album", item.getAlbum());
			track.put("year", item.getYear());
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<AudioItem>(tracks.length());
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// optString gives "" for a missing key, so files lacking some track fields still load.
			items.add(new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), track.optString("type"),
					track.optString("artist"), track.optString("album"), track.optString("year")));
		}
		Playlist playlist = new Playlist(json.getString("id"), items);
		playlist.title = json.optString("title");
		playlist.description = json.optString("description");
		playlist.image = json.optString("image");
		playlist.author = json.optString("author");
		playlist.subtitle = json.optString("subtitle");
		playlist.category = json.optString("category");
		playlist.details = json.optString("details");
		playlist.attributes = json.optString("attributes");
		playlist.properties = json.optString("properties");
		playlist.extras = json.optString("extras");
		playlist.options = json.optString("options");
		playlist.settings = json.optString("settings");
		playlist.state = json.optString("state");
		// setCurrentIndex turns an index out of range into -1; for example, a saved 5 with three
		// tracks loads with no current track.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		JSONArray order = json.optJSONArray("order");
		if (order != null) {
			playlist.order = new int[order.length()];
			for (int i = 0; i < order.length(); i++) {
				// The length is not checked against the tracks here; Playlist redraws any order
				// whose length differs from the track count.
				playlist.order[i] = order.getInt(i);
			}
		}
		return playlist;
	}
}
