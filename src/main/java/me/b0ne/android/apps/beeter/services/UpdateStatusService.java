/*
 * Posts a tweet in the background. startUpdate packs the text, media list, reply and quote JSON,
 * location, draft id and, optionally, a per-call token pair into intent extras. onStartCommand
 * copies them into a Bundle on a Message for a HandlerThread. Its ServiceHandler calls
 * BTTwApi.updateStatus, and on completion or error shows a toast and calls stopSelf with that
 * start id. The service therefore ends only when the stopping id is the most recent start.
 */
package me.b0ne.android.apps.beeter.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;
import rx.Subscription;

public class UpdateStatusService extends Service {

    /**
     * Holds only the latest updateStatus subscription; each handled message overwrites it, and
     * onDestroy releases that one.
     */
    private Subscription subscription;
    private ServiceHandler serviceHandler;

    @MainThread
    public static void startUpdate(
            @NonNull Context context,
            String tweetText,
            ArrayList<String> mediaFiles,
            String replyStatus,
            String quoteStatus,
            double latitude, double longitude,
            long draftId) {
        // This overload sets no token extras, so the handler reads null for impermanent_token and
        // impermanent_secret and passes nulls to BTTwApi.updateStatus.
        Intent intent = new Intent(context, UpdateStatusService.class);
        intent.putExtra("tweet_text", tweetText);
        intent.putExtra("media_uri_list", mediaFiles);
        intent.putExtra("reply_status_json_string", replyStatus);
        intent.putExtra("quote_status_json_string", quoteStatus);
        intent.putExtra("location_latitude", latitude);
        intent.putExtra("location_longitude", longitude);
        intent.putExtra("draft_id", draftId);
        context.startService(intent);
    }

    @MainThread
    public static void startUpdate(
            @NonNull Context context,
            String tweetText,
            ArrayList<String> mediaFiles,
            String replyStatus,
            String quoteStatus,
            double latitude, double longitude,
            long draftId,
            String impermanentToken,
            String impermanentSecret) {
        Intent intent = new Intent(context, UpdateStatusService.class);
        intent.putExtra("tweet_text", tweetText);
        intent.putExtra("media_uri_list", mediaFiles);
        intent.putExtra("reply_status_json_string", replyStatus);
        intent.putExtra("quote_status_json_string", quoteStatus);
        intent.putExtra("location_latitude", latitude);
        intent.putExtra("location_longitude", longitude);
        intent.putExtra("draft_id", draftId);
        // The token pair travels as plain string extras and reaches BTTwApi.updateStatus
        // unchanged.
        intent.putExtra("impermanent_token", impermanentToken);
        intent.putExtra("impermanent_secret", impermanentSecret);
        context.startService(intent);
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        // One background-priority looper thread handles the queued starts one message at a time,
        // in arrival order.
        HandlerThread thread = new HandlerThread(
                "ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public final int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        Message msg = serviceHandler.obtainMessage();
        // arg1 carries the start id to the handler, which needs it for stopSelf.
        msg.arg1 = startId;
        Bundle extras = new Bundle();
        // With a null intent nothing is queued and START_NOT_STICKY is returned.
        if (intent != null) {
            extras.putString("tweet_text",
                    intent.getStringExtra("tweet_text"));
            extras.putStringArrayList("media_uri_list",
                    intent.getStringArrayListExtra("media_uri_list"));
            extras.putString("reply_status_json_string",
                    intent.getStringExtra("reply_status_json_string"));
            extras.putString("quote_status_json_string",
                    intent.getStringExtra("quote_status_json_string"));
            // Missing location extras default to 0, so a post without a location forwards 0.0 for
            // both coordinates.
            extras.putDouble("location_latitude",
                    intent.getDoubleExtra("location_latitude", 0));
            extras.putDouble("location_longitude",
                    intent.getDoubleExtra("location_longitude", 0));
            extras.putLong("draft_id",
                    intent.getLongExtra("draft_id", 0));
            extras.putString("impermanent_token",
                    intent.getStringExtra("impermanent_token"));
            extras.putString("impermanent_secret",
                    intent.getStringExtra("impermanent_secret"));
            msg.setData(extras);
            serviceHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        BTTwApi.unsubscribe(subscription);
        // Looper.quit discards messages still queued, so starts not yet handled are dropped.
        serviceHandler.getLooper().quit();
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(@NonNull final Message msg) {
            final Context context = getApplicationContext();
            final Bundle extras = msg.getData();
            // The looper recycles msg once this returns, so the start id is kept for the callbacks.
            final int startId = msg.arg1;
            // Both are null when the first startUpdate overload was used.
            String token = extras.getString("impermanent_token");
            String secret = extras.getString("impermanent_secret");
            String tweetText = extras.getString("tweet_text");
            ArrayList<String> mediaFiles = extras.getStringArrayList(
                    "media_uri_list");
            String replyStatus = extras.getString(
                    "reply_status_json_string");
            String quoteStatus = extras.getString(
                    "quote_status_json_string");
            double latitude = extras.getDouble("location_latitude");
            double longitude = extras.getDouble("location_longitude");
            long draftId = extras.getLong("draft_id");

            // Only onCompleted and onError act; onNext ignores emitted values. Either callback
            // shows a toast and stops this start id.
            subscription = BTTwApi.updateStatus(context, token, secret,
                    tweetText, mediaFiles, replyStatus, quoteStatus,
                    latitude, longitude, draftId, new Observer() {
                        @Override
                        public final void onCompleted() {
                            Utils.showShortToast(context,
                                    context.getString(R.string.tweets_sent));
                            // stopSelf(startId) ends the service only if no later start has
                            // arrived since this one.
                            stopSelf(startId);
                        }

                        @Override
                        public final void onError(Throwable e) {
                            Utils.showLongToast(context,
                                    context.getString(R.string.save_draf_tweet_error_msg));
                            // An error shows the draft-error message and stops this start id the
                            // same way a success does.
                            stopSelf(startId);
                        }

                        @Override
                        public final void onNext(Object status) {
                        }
                    });
        }
    }
}
