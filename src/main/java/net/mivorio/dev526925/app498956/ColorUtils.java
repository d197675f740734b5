package net.mivorio.dev526925.app498956;

import android.graphics.Color;

/**
 * Parses colours written as "#rrggbb".
 */
final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Returns the opaque colour of a "#rrggbb" string.
     *
     * @throws IllegalArgumentException if the string is no colour.
     */
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
