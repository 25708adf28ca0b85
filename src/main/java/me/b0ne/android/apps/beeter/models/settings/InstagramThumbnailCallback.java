/*
 * Picasso load callback for an Instagram thumbnail. It shows or hides the image view through
 * ThumbnailCallback, and on failure it also writes the thumbnail URL to the error log under the
 * "beeter" tag.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.util.Log;
import android.widget.ImageView;

/**
 * Same as ThumbnailCallback, for an Instagram thumbnail; a failure is logged with its URL.
 */
public final class InstagramThumbnailCallback extends ThumbnailCallback {
    private final String imageUrl;

    public InstagramThumbnailCallback(ImageView imageView, String imageUrl) {
        super(imageView);
        this.imageUrl = imageUrl;
    }

    @Override
    public void onError() {
        super.onError();
        Log.e("beeter", "MediaCache:instagram thumbnail failed: " + imageUrl);
    }
}
