/*
 * Maps each enum constant's ordinal to a fixed case number, so a switch does not depend on the
 * order the constants are declared in. Each table is sized by its enum's values(). Slots not
 * assigned below stay 0, which matches no case.
 */
package net.mivorio.dev526925.app498956;

// Ordinal lookup tables used by switch statements over these enums.
final class EnumSwitchMap {
    /**
     * For example, SEQUENTIAL reads 1 and SHUFFLE reads 2 whatever their ordinals, and any other
     * PlaybackMode constant reads 0.
     */
    static final int[] PLAYBACK_MODE = new int[PlaybackMode.values().length];
    static final int[] PLAYLIST_STATUS;
    static final int[] PLAYER_STATE;
    static final int[] REPEAT_MODE;

    static {
        // A constant missing at run time throws NoSuchFieldError. The error is caught here so the
        // class still loads and that slot stays 0.
        try {
            PLAYBACK_MODE[PlaybackMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYBACK_MODE[PlaybackMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        PLAYLIST_STATUS = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // PlayerState constants get case numbers 1 to 4 in the order Preparing, Stopped, Playing,
        // Paused.
        PLAYER_STATE = new int[PlayerState.values().length];
        try {
            PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // RepeatMode maps OFF, ONE_TRACK and ALL_TRACKS to 1, 2 and 3.
        REPEAT_MODE = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
