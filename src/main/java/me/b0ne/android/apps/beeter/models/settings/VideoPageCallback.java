/*
 * Response callback used with MediaCache.loadThumbnail. The HTML body is searched for the og:image
 * meta tag, and the URL it names is cached under the original media link. Picasso then loads it
 * into the view, with a ThumbnailCallback that hides the view if that load fails.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.models.HttpHelper;

import okhttp3.Response;

/**
 * Finds the thumbnail (og:image) in a fetched video page, caches it for the link and loads it.
 */
public final class VideoPageCallback implements HttpHelper.ResponseCallback {
    private final Picasso loader;
    private final ImageView imageView;
    private final String mediaUrl;

    public VideoPageCallback(Picasso loader, ImageView imageView, String mediaUrl) {
        this.loader = loader;
        this.imageView = imageView;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public void onSuccess(String body) {
        Matcher matcher = Pattern.compile("property=\"og:image\" content=\"([^\"]+)\"").matcher(body);
        if (!matcher.find()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        String thumbnailUrl = matcher.group(1);
        // The link is cached before the image load starts, so it maps to its thumbnail even if
        // Picasso then fails to load it.
        MediaCache.urlCache.put(mediaUrl, thumbnailUrl);
        loader.load(thumbnailUrl).into(imageView, new ThumbnailCallback(imageView));
    }

    @Override
    public void onFailure(Response res, Throwable t) {
        imageView.setVisibility(View.GONE);
    }
}
