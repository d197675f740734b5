package net.mivorio.dev526925.app498956;

/**
 * Life of a PlaylistFile load or save and of a PlaylistExpander build.
 */
public enum TaskState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
