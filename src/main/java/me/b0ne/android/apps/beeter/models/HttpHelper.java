/*
 * Sends HTTP requests asynchronously through OkHttp and hands each outcome back to a
 * ResponseCallback on the Android main thread. The three public entry points either take a ready
 * Request or build a GET or POST, and all of them go through enqueue. That method runs the call on
 * one shared client and then posts the result to the main looper. A transport error arrives as
 * onFailure(null, exception), a non-2xx reply as onFailure(response, null), and a 2xx reply as
 * onSuccess with the body text.
 */
package me.b0ne.android.apps.beeter.models;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpHelper {

    public interface ResponseCallback {
        void onSuccess(String body);
        void onFailure(Response res, Throwable t);
    }

    /**
     * One client is shared by every call, so all requests made through this helper use the same
     * OkHttp connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().build();

    public static void send(final Request request, final ResponseCallback callback) {
        enqueue(request, callback);
    }

    public static void get(String url, final ResponseCallback callback) {
        final Request request = new Request.Builder().url(url).get().build();
        enqueue(request, callback);
    }

    public static void post(String url, RequestBody requestBody, final ResponseCallback callback) {
        // Only POST sets this header. It is built from the device's OS release, model and build
        // id, and GET and send keep whatever User-Agent the Request already has.
        String userAgent = "okhttp3 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; Build/" + Build.ID + ")";
        final Request request = new Request.Builder().addHeader("User-Agent", userAgent).url(url).post(requestBody).build();
        enqueue(request, callback);
    }

    // Callbacks are delivered on the main thread
    private static void enqueue(final Request request, final ResponseCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            // Bound to the main looper, so each Runnable posted below runs on the UI thread and
            // not on OkHttp's background thread.
            final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public final void onFailure(final Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onFailure(null, e);
                    }
                });
            }

            @Override
            public final void onResponse(final Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read here on the background thread, because string() does
                    // blocking I/O and consumes the body. Only the finished String is handed to
                    // the main thread.
                    final String body = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onSuccess(body);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onFailure(response, null);
                        }
                    });
                }
            }
        });
    }

}
