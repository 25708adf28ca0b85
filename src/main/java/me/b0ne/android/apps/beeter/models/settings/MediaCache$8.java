package me.b0ne.android.apps.beeter.models.settings;

import android.widget.ImageView;

/**
 * Same as MediaCache$4, for a Flickr thumbnail.
 */
public final class MediaCache$8 extends MediaCache$4 {
    public MediaCache$8(ImageView imageView) {
        super(imageView);
    }
}
