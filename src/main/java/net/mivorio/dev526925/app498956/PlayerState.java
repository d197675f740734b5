package net.mivorio.dev526925.app498956;

/**
 * State of the player on a playlist's current track. The names are sent as the STATE extra of the
 * audio service's broadcasts and read back with valueOf, so they keep this exact spelling.
 */
public enum PlayerState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
