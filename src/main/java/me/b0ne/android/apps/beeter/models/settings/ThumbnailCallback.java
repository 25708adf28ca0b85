/*
 * Picasso callback that sets an image view's visibility from the load result: VISIBLE on success
 * and GONE on error, so a failed thumbnail takes no layout space. Subclasses extend onError.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

/**
 * Shows the thumbnail once it is loaded, and drops the view when it cannot be.
 */
public class ThumbnailCallback implements Callback {
    private final ImageView imageView;

    public ThumbnailCallback(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onSuccess() {
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError() {
        imageView.setVisibility(View.GONE);
    }
}
