package me.b0ne.android.apps.beeter.models.settings;

import android.util.Log;
import android.widget.ImageView;

/**
 * Same as MediaCache$4, for an Instagram thumbnail; a failure is logged with its URL.
 */
public final class MediaCache$6 extends MediaCache$4 {
    private final String imageUrl;

    public MediaCache$6(ImageView imageView, String imageUrl) {
        super(imageView);
        this.imageUrl = imageUrl;
    }

    @Override
    public void onError() {
        super.onError();
        Log.e("beeter", "MediaCache:instagram thumbnail failed: " + imageUrl);
    }
}
