package net.mivorio.dev526925.app498956;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a drawable resource into an ImageView, such as a screen's background image.
 */
final class ImageLoader {
    private ImageLoader() {
    }

    @SuppressWarnings("deprecation")
    static void load(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
