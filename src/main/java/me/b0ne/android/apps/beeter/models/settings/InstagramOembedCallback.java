/*
 * Handles the response to an Instagram oEmbed request, using Gson to take the thumbnail URL from
 * the body before caching and loading it. On failure it logs the oEmbed URL and hides the image
 * view.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import me.b0ne.android.apps.beeter.models.HttpHelper;

import okhttp3.Response;

/**
 * Reads thumbnail_url from an Instagram oEmbed answer, caches it for the post link and loads it.
 */
public final class InstagramOembedCallback implements HttpHelper.ResponseCallback {
    /**
     * Kept only for the failure log, so that a failed request names the URL that was requested.
     */
    private final String oembedUrl;
    private final Picasso loader;
    private final ImageView imageView;
    private final String mediaUrl;

    public InstagramOembedCallback(String oembedUrl, Picasso loader, ImageView imageView, String mediaUrl) {
        this.oembedUrl = oembedUrl;
        this.loader = loader;
        this.imageView = imageView;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public void onSuccess(String body) {
        String thumbnailUrl = new JsonParser().parse(body).getAsJsonObject().get("thumbnail_url").getAsString();
        MediaCache.urlCache.put(mediaUrl, thumbnailUrl);
        // The thumbnail URL is also handed to InstagramThumbnailCallback, together with the view.
        loader.load(thumbnailUrl).into(imageView, new InstagramThumbnailCallback(imageView, thumbnailUrl));
    }

    @Override
    public void onFailure(Response res, Throwable t) {
        Log.e("beeter", "MediaCache:oembed failed: " + oembedUrl);
        imageView.setVisibility(View.GONE);
    }
}
