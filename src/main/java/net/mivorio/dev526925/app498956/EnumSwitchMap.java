package net.mivorio.dev526925.app498956;

// Ordinal lookup tables used by switch statements over these enums.
final class EnumSwitchMap {
    /**
     * Each table is indexed by constant ordinal. A slot holding 0 has no case, and cases are
     * numbered from 1, so PlayerState.Paused maps to 4 whatever its ordinal is.
     */
    static final int[] $SwitchMap$net$mivorio$dev526925$app498956$PlaybackMode = new int[PlaybackMode.values().length];
    static final int[] $SwitchMap$net$mivorio$dev526925$app498956$PlaylistStatus;
    static final int[] $SwitchMap$net$mivorio$dev526925$app498956$PlayerState;
    static final int[] $SwitchMap$net$mivorio$dev526925$app498956$RepeatMode;

    static {
        // Every store sits in its own try. A constant missing at run time raises NoSuchFieldError,
        // leaves its slot at 0, and the other slots are still filled.
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlaybackMode[PlaybackMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlaybackMode[PlaybackMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Sizing from values().length makes the array cover every constant present at run time, so
        // any ordinal indexes it without overflow.
        $SwitchMap$net$mivorio$dev526925$app498956$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // PlayerState cases: Preparing 1, Stopped 2, Playing 3, Paused 4. An unlisted state reads
        // as 0.
        $SwitchMap$net$mivorio$dev526925$app498956$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        // RepeatMode cases: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
        $SwitchMap$net$mivorio$dev526925$app498956$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev526925$app498956$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
