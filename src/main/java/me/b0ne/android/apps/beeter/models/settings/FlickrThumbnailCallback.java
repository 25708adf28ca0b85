/*
 * Adds no behavior: the constructor only passes the image view on to ThumbnailCallback.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.widget.ImageView;

/**
 * Same as ThumbnailCallback, for a Flickr thumbnail.
 */
public final class FlickrThumbnailCallback extends ThumbnailCallback {
    public FlickrThumbnailCallback(ImageView imageView) {
        super(imageView);
    }
}
