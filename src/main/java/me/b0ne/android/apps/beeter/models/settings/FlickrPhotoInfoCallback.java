/*
 * Turns a Flickr photo info response into an image load. The photo object is parsed with Gson and
 * its farm, server, id and secret are assembled into the static URL; the URL is stored in
 * MediaCache.urlCache and loaded with Picasso. On failure the image view is hidden.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import me.b0ne.android.apps.beeter.models.HttpHelper;

import okhttp3.Response;

/**
 * Builds the static image URL (medium size, _z) from a Flickr photos.getInfo answer, caches it
 * for the link and loads it.
 */
public final class FlickrPhotoInfoCallback implements HttpHelper.ResponseCallback {
    private final ImageView imageView;
    private final Picasso loader;
    private final String mediaUrl;

    public FlickrPhotoInfoCallback(ImageView imageView, Picasso loader, String mediaUrl) {
        this.imageView = imageView;
        this.loader = loader;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public void onSuccess(String body) {
        JsonObject photo = new JsonParser().parse(body).getAsJsonObject().get("photo").getAsJsonObject();
        String imageUrl = "https://farm" + photo.get("farm").getAsInt() + ".staticflickr.com/"
                + photo.get("server").getAsString() + "/" + photo.get("id").getAsString() + "_"
                + photo.get("secret").getAsString() + "_z.jpg";
        // The cache is keyed by the photo link, not the API URL, so a later lookup for the same
        // link finds the image URL directly.
        MediaCache.urlCache.put(mediaUrl, imageUrl);
        loader.load(imageUrl).into(imageView, new FlickrThumbnailCallback(imageView));
    }

    @Override
    public void onFailure(Response res, Throwable t) {
        imageView.setVisibility(View.GONE);
    }
}
