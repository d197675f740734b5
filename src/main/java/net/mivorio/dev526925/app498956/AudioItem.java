package net.mivorio.dev526925.app498956;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name relative to the playlist folder, a device
 * path or an http(s) URL; it is also the track's key in the audio cache. Parcelable, so it travels
 * in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", "");

	private final String uri;
	private final String title;
	private final String description;
	private final String type;
	private final String artist;
	private final String album;
	private final String year;

	AudioItem(String uri, String title, String description, String type) {
		this(uri, title, description, type, "", "", "");
	}

	AudioItem(String uri, String title, String description, String type, String artist, String album, String year) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/** The shared "no item", which matches no playlist entry. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True for the same object, or for two items with the same uri, type, title and description. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.uri.equals(b.uri) && a.type.equals(b.type) && a.title.equals(b.title) && a.description.equals(b.description);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	/** The type token as written in the resource arrays ("asset", "file", "stream", "playlist"). */
	String getTypeToken() {
		return type;
	}

	public MediaType getMediaType() {
		return MediaType.fromToken(type);
	}

	public Source getSource() {
		return new Source(getMediaType(), uri);
	}

	public boolean isAsset() {
		return getSource().isAsset();
	}

	/** Data comes over the network (http or https), so the uri is worth showing and sharing. */
	public boolean isRemote() {
		return getSource().isRemote();
	}

	public boolean isCacheable() {
		return getSource().isCacheable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
