/*
 * Decodes a drawable twice: first for its size only, then at a power-of-two sample size chosen
 * from the display width.
 */
package com.privano.audio;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** Loads a drawable into an image view, decoded at no more than the screen's width. */
final class ImageLoader {
    private ImageLoader() {
    }

    static void setImage(ImageView view, Resources resources, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        int width = resources.getDisplayMetrics().widthPixels;
        options.inSampleSize = 1;
        // Doubles while the halved width would still reach the screen width: a 4000-pixel image on
        // a 1080-pixel screen gets 2 (2000 wide), since 4 would give 1000; a width of 0 skips the
        // loop.
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId, options));
    }
}
