package me.b0ne.android.apps.beeter.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.b0ne.android.apps.beeter.models.BTNotification;

/**
 * Deletes the notifications of the user id given in the intent
 */
public class OnDeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra yields user id 0, and the delete still runs with that id.
            long userId = intent.getLongExtra("noti_user_id", 0L);
            BTNotification.deleteActivityNotifications(userId);
        }
    }
}
