/*
 * Fetches an image from a URL and decodes it into a Bitmap on whichever thread runs it, then hands
 * the result to the callback. Any IOException, including a malformed URL, goes to onError instead.
 */
package me.b0ne.android.apps.beeter.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class BitmapDownloadTask implements Runnable {
    private final BitmapCallback callback;
    private final String url;

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
        void onError(Throwable t);
    }

    public BitmapDownloadTask(String url, BitmapCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(this.url);
            Bitmap bitmap;
            // try-with-resources closes the stream before the callback runs; a stream
            // BitmapFactory cannot decode reaches onBitmapLoaded as null.
            try (InputStream in = url.openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            callback.onBitmapLoaded(bitmap);
        } catch (IOException e) {
            callback.onError(e);
        }
    }
}
