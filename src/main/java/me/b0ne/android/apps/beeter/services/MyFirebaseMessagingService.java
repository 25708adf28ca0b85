/*
 * Turns each incoming Firebase data message into a system notification that opens HomeActivity.
 * The payload's "title" and "body" fill the notification text, and its "type" picks the
 * notification id through NotificationHelper.makeNotificationId. The whole payload is passed to
 * the activity as a Gson JSON extra. With an empty payload the id is made from -1, and title and
 * content stay null.
 */
package me.b0ne.android.apps.beeter.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.models.NotificationHelper;
import me.b0ne.android.apps.beeter.models.TwitterHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private Context context;

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        context = this.getApplicationContext();
        // Account id 0 when no session is active; it is passed to createBuilder as the account for
        // the notification.
        final long activeAccountId = TwitterHelper.getActiveSession() != null
                ? TwitterHelper.getActiveSession().getId() : 0L;
        final Map<String, String> data =
                (message.getData().size() > 0) ? message.getData() : null;

        int notificationId = NotificationHelper.makeNotificationId(-1, 0L);
        String title = data != null ? data.get("title") : null;
        String content = data != null ? data.get("body") : null;

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A unique action makes each intent distinct, so PendingIntent.getActivity does not match
        // an earlier one with the same request code.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        if (data != null) {
            // Integer.valueOf throws NumberFormatException when "type" is missing or not numeric.
            notificationId = NotificationHelper.makeNotificationId(
                    Integer.valueOf(data.get("type")), 0L);
            intent.putExtra("notification_data", new Gson().toJson(data));
        }
        intent.putExtra("notification_type_id", notificationId);

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(
                context, activeAccountId, title, content,
                PendingIntent.getActivity(
                        context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT),
                null, 0);
        builder.setSmallIcon(R.drawable.bt_ic_notification_white);
        builder.setLargeIcon(BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.ic_launcher));
        NotificationCompat.BigTextStyle textStyle =
                new NotificationCompat.BigTextStyle(builder);
        textStyle.bigText(content)
                .setBigContentTitle(title)
                .setSummaryText(context.getString(R.string.pref_beeter_notice_title));
        Notification notification = textStyle.build();
        // Assigning flags replaces any flags the builder set, leaving only FLAG_SHOW_LIGHTS.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A later message of the same type reuses the id and replaces the earlier notification.
        manager.notify(notificationId, notification);
    }
}
