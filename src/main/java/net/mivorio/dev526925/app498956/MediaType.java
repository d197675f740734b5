package net.mivorio.dev526925.app498956;

/**
 * Kind of a track, named in the resource arrays *_track_types by its token.
 */
public enum MediaType {
	/** A clip shipped under assets/<playlist folder>/. */
	ASSET("asset"),
	/** A whole audio file; when remote it can be downloaded into the cache. */
	FILE("file"),
	/** A live SHOUTcast-style stream with no end. */
	STREAM("stream"),
	/** An .m3u file whose entries PlaylistExpander turns into FILE tracks. */
	PLAYLIST("playlist");

	private final String token;

	MediaType(String token) {
		this.token = token;
	}

	String getToken() {
		return token;
	}

	/** Unknown or missing tokens count as a plain file. */
	static MediaType fromToken(String token) {
		for (MediaType type : values()) {
			if (type.token.equals(token)) {
				return type;
			}
		}
		return FILE;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}
}
