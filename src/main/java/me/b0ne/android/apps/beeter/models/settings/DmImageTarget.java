/*
 * Picasso Target that shows a loaded direct message bitmap in the given ImageView, or hides that
 * view when the load fails.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Puts a direct message image into its view once loaded; the view is hidden when it fails.
 */
public final class DmImageTarget implements Target {
    private final ImageView imageView;

    public DmImageTarget(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        imageView.setVisibility(View.GONE);
    }

    /**
     * Left empty: no placeholder is set, so the view keeps whatever it showed until the load ends.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
