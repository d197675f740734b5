package net.mivorio.dev526925.app498956;

import java.util.Locale;

/**
 * Where a track's data lives: in the app's assets, on the device, or behind an http(s) URL.
 */
public final class Source {
	private final MediaType type;
	private final boolean network;

	Source(MediaType type, String uri) {
		String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
		this.type = type;
		this.network = type != MediaType.ASSET && (lower.startsWith("http://") || lower.startsWith("https://"));
	}

	/** In the assets or on the device. */
	public boolean isLocal() {
		return !network;
	}

	/** A clip under assets/<playlist folder>/. */
	public boolean isAsset() {
		return type == MediaType.ASSET;
	}

	/** Fetched over the network (http or https). */
	public boolean isRemote() {
		return network;
	}

	/** A whole remote file, which can be downloaded into the cache; streams and local data cannot. */
	public boolean isCacheable() {
		return network && type == MediaType.FILE;
	}
}
