/*
 * Builds and posts status-bar notifications for one account's Twitter activity, keyed by a numeric
 * type: 1 mention, 2 direct message, 3 like or favorite, 4 new follower, 5 quote, 6 retweet, 7 new
 * home timeline items. showNotification first stores each event other than type 7 through
 * BTNotification. When more than one event is pending for the account, it replaces the individual
 * notifications with one inbox-style summary. Otherwise it posts a single big-text notification,
 * first loading the sender's profile image on a background thread when there is one. Ids come from
 * makeNotificationId, so posting, grouping and cancelNotification must pass the same type and user
 * id to address the same notification.
 */
package me.b0ne.android.apps.beeter.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.List;
import java.util.Map;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.broadcasts.OnDeleteNotificationReceiver;

public final class NotificationHelper {
    /**
     * Turns the markup from formatStatusText or getDisplayText into plain text: underline tags are
     * dropped and both br forms become newlines. Type 1 reads the author from status, type 2 needs
     * directMessage, types 3, 5 and 6 need user plus status, and type 4 needs only user. Any other
     * type yields an empty string.
     */
    private static String buildBodyText(Context context, int notificationType, BTTwitterUser user, BTStatus status, DirectMessage2 directMessage) {
        String text = "";
        String statusText = "";
        if (status != null) {
            statusText = TwitterHelper.formatStatusText(context, status);
            statusText = statusText.replace("<u>", "");
            statusText = statusText.replace("</u>", "");
            statusText = statusText.replace("<br />", "\n");
            statusText = statusText.replace("<br>", "\n");
        }

        switch (notificationType) {
            case 1:
                text = status.getUser().name + "(@" + status.getUser().screenName + ")\n" + statusText;
                break;
            case 2:
                text = "@" + directMessage.getSenderScreenName() + " " + DirectMessage2.getDisplayText(directMessage);
                text = text.replace("<u>", "");
                text = text.replace("</u>", "");
                text = text.replace("<br />", "\n");
                text = text.replace("<br>", "\n");
                break;
            case 6:
            case 5:
            case 3:
                text = "@" + user.screenName + ": " + statusText;
                break;
            case 4:
                text = user.name + "\n@" + user.screenName;
                break;
        }

        return text;
    }

    // Combines the index of the account among the stored sessions with the notification type
    public static int makeNotificationId(int notificationType, long noti_user_id) {
        // The account's 1-based position in the session map's iteration order is written in front
        // of the type digits. Type 3 for the second account gives "2"+"3" = 23, and grouped type
        // 100 for the first account gives 1100. A zero user id returns the bare type. An id not in
        // the map gets the map size as its position, the same as the last account's.
        int id = notificationType;
        if (noti_user_id != 0) {
            int index = 0;
            for (Map.Entry<Long, TwitterSession> entry : Twitter.getSessionManager()
                    .getSessionMap()
                    .entrySet()) {
                ++index;
                if (entry.getValue().getId() == noti_user_id) {
                    break;
                }
            }
            String temp = String.valueOf(index) + String.valueOf(notificationType);
            id = Integer.valueOf(temp);
        }
        return id;
    }

    /**
     * Events other than type 7 are saved first so later calls can fold them into the grouped
     * summary. In the single case the method can return before the notification appears, because
     * the profile image loads on another thread.
     */
    public static final void showNotification(final Context context, long userId, BTNotification btNotification) {
        final int notificationId;
        String title = "";
        String body = "";
        String bigText = "";
        Intent intent;

        int notification_type = btNotification.type;

        // Type 7 is never stored or grouped and always takes the single-notification path below.
        if (notification_type != 7) {
            // Insert notification data
            BTNotification.addNotification(userId, btNotification);

            // The count is taken after the insert, so more than one means an earlier event for
            // this account is still pending.
            int pendingNotifications = BTNotification.countActivityNotifications(userId);
            if (pendingNotifications > 1) {
                List<BTNotification> allNotifications = BTNotification.getActivityNotifications(userId);

                final BTTwitterUser currentUser = BTTwitterUser.loadUserById(context, userId);
                String inboxTitle = "@" + currentUser.screenName;
                String inboxText = context.getString(R.string.multi_notifications_msg);

                // Notification Intent
                Intent notificationIntent = new Intent(context, HomeActivity.class);
                // The summary uses type 100 in the id scheme, e.g. 1100 for the first account,
                // which keeps it apart from the single-digit types it summarises.
                int collectedNotificationId = makeNotificationId(100, userId);
                notificationIntent.putExtra("notification_type_id", collectedNotificationId);
                notificationIntent.putExtra("noti_user_id", userId);
                notificationIntent.putExtra("notification_type", 100);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent collectedNotificationContentIntent =
                        PendingIntent.getActivity(context, collectedNotificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Delete Notification Receiver Intent(Clear Notification Intent)
                Intent clearNotificationReceiverIntent = new Intent(context, OnDeleteNotificationReceiver.class);
                clearNotificationReceiverIntent.putExtra("notification_type_id", collectedNotificationId);
                clearNotificationReceiverIntent.putExtra("noti_user_id", userId);
                clearNotificationReceiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Every delete broadcast goes to the same receiver, and extras do not tell
                // PendingIntents apart, so the notification id as request code keeps each
                // notification's delete intent live under FLAG_CANCEL_CURRENT.
                PendingIntent collectedDeleteIntent =
                        PendingIntent.getBroadcast(context, collectedNotificationId, clearNotificationReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // The number of stored events is passed as the count shown on the notification.
                NotificationCompat.Builder builder =
                        createBuilder(context, userId, inboxText, inboxTitle, collectedNotificationContentIntent, collectedDeleteIntent, allNotifications.size());

                android.app.Notification notification;

                // One intent is reused for every cancel below; its id extra is overwritten on each
                // pass.
                Intent cancelingIntent = new Intent();

                android.support.v4.app.NotificationCompat.InboxStyle inboxStyle = new android.support.v4.app.NotificationCompat.InboxStyle(builder);
                // Lines are added from the end of the list back to the start, so the inbox shows
                // them in the reverse of the order getActivityNotifications returns.
                for (int i = allNotifications.size() - 1; i >= 0; i--) {
                    BTNotification inboxItem = allNotifications.get(i);
                    String inboxLine = "";
                    BTTwitterUser notificationSourceUser = inboxItem.getSourceUser();

                    // Each case puts a localized label in front of the same body text the single
                    // notification would show; a type outside 1 to 6 adds an empty line.
                    switch (inboxItem.type) {
                        case 1:
                            inboxLine = context.getString(R.string.main_tab_title_mention) + " " +
                                    buildBodyText(context, 1, null, inboxItem.getMentionsStatus(), null);
                            break;
                        case 2:
                            inboxLine = context.getString(R.string.direct_message_title) + " " +
                                    buildBodyText(context, 2, null, null, inboxItem.getDirectMessage());
                            break;
                        case 6:
                            inboxLine = context.getString(R.string.notification_retweeted) + " " +
                                    buildBodyText(context, 6, notificationSourceUser, inboxItem.getRetweetStatus(), null);
                            break;
                        case 3:
                            // The preference picks between favorites and likes wording, matching
                            // the single notification's title and icon.
                            boolean isShowFavToLike = AppPrefs.isShowFavToLike(context);
                            inboxLine = (isShowFavToLike ? context.getString(R.string.notification_registered_favorites) : context.getString(R.string.notification_liked_tweet)) + " " +
                                    buildBodyText(context, 3, notificationSourceUser, inboxItem.getFavoritedStatus(), null);
                            break;
                        case 4:
                            inboxLine = context.getString(R.string.notification_new_follower) + " " +
                                    buildBodyText(context, 4, notificationSourceUser, null, null);
                            break;
                        case 5:
                            inboxLine = context.getString(R.string.notification_quoted_tweet) + " " +
                                    buildBodyText(context, 5, notificationSourceUser, inboxItem.getQuotedStatus(), null);
                            break;
                    }
                    // Cancels the individual notification this event would have been posted under,
                    // so only the summary remains visible.
                    cancelingIntent.putExtra("notification_type_id", makeNotificationId(inboxItem.type, userId));
                    cancelFromIntent(context, cancelingIntent);

                    inboxStyle.addLine(inboxLine);
                }

                inboxStyle.setBigContentTitle(inboxText)
                        .setSummaryText(inboxTitle);
                builder.setSmallIcon(R.drawable.bt_ic_notification_white);
                notification = inboxStyle.build();

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancelling before notify posts the summary anew instead of updating the existing
                // one in place.
                manager.cancel(collectedNotificationId);
                manager.notify(collectedNotificationId, notification);
                // The single path sends the same broadcast after it posts.
                context.sendBroadcast(new Intent("home_reset_noti_icon_broadcast"));

                // Returning here keeps the event from also being posted singly.
                return;
            }
        }

        // Reached for type 7, or when this is the only pending event.
        boolean isShowFavToLike = AppPrefs.isShowFavToLike(context);
        notificationId = makeNotificationId(notification_type, userId);
        intent = new Intent(context, HomeActivity.class);

        final BTTwitterUser notificationSourceUser = btNotification.getSourceUser();
        final BTTwitterUser notificationTargetUser = btNotification.getTargetUser();

        // Each type sets the title, body and summary line. Retweet, like and quote open the status
        // detail screen, a follower opens that user's profile, and the rest keep HomeActivity. A
        // type outside 1 to 7 leaves all three strings empty.
        switch (notification_type) {
            case 1:
                title = context.getString(R.string.notification_new_mention);
                body = buildBodyText(context, 1, null, btNotification.getMentionsStatus(), null);
                bigText = "@" + notificationTargetUser.screenName;
                break;
            case 2:
                title = context.getString(R.string.direct_message_title);
                body = buildBodyText(context, 2, null, null, btNotification.getDirectMessage());
                bigText = "@" + notificationTargetUser.screenName;
                break;
            case 6:
                title = context.getString(R.string.notification_retweeted);
                body = buildBodyText(context, 6, notificationSourceUser, btNotification.getRetweetStatus(), null);
                bigText = "@" + notificationTargetUser.screenName;
                intent = new Intent(context, StatusDetailActivity.class);
                intent.putExtra("status_id", btNotification.getRetweetStatus().statusId);
                break;
            case 3:
                title = isShowFavToLike ? context.getString(R.string.notification_registered_favorites) : context.getString(R.string.notification_liked_tweet);
                body = buildBodyText(context, 3, notificationSourceUser, btNotification.getFavoritedStatus(), null);
                bigText = "@" + notificationTargetUser.screenName;
                intent = new Intent(context, StatusDetailActivity.class);
                intent.putExtra("status_id", btNotification.getFavoritedStatus().statusId);
                break;
            case 4:
                title = context.getString(R.string.notification_new_follower);
                body = buildBodyText(context, 4, notificationSourceUser, null, null);
                // For a new follower the summary shows the followed account rather than the target
                // user.
                bigText = "@" + btNotification.getFollowedUser().screenName;
                intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("target_user_id", notificationSourceUser.getUserId());
                break;
            case 5:
                title = context.getString(R.string.notification_quoted_tweet);
                body = buildBodyText(context, 5, notificationSourceUser, btNotification.getQuotedStatus(), null);
                bigText = "@" + notificationTargetUser.screenName;
                intent = new Intent(context, StatusDetailActivity.class);
                intent.putExtra("status_id", btNotification.getQuotedStatus().statusId);
                break;
            case 7:
                title = context.getString(R.string.pref_noti_new_home_tl_title);
                body = btNotification.message;
                bigText = "@" + notificationTargetUser.screenName;
                break;
        }
        // These extras tell the opened activity which notification to clear, for which account and
        // of which type.
        intent.putExtra("notification_type_id", notificationId);
        intent.putExtra("noti_user_id", userId);
        intent.putExtra("notification_type", notification_type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The timestamp action makes this intent unequal to earlier ones under Intent equality.
        // That also keeps it apart from the reply intent below, which uses the same request code
        // with no action, so FLAG_CANCEL_CURRENT on one does not cancel the other.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Clear notification intent
        Intent clearNotificationReceiverIntent = new Intent(context, OnDeleteNotificationReceiver.class);
        clearNotificationReceiverIntent.putExtra("notification_type_id", notificationId);
        clearNotificationReceiverIntent.putExtra("noti_user_id", userId);
        clearNotificationReceiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Dismissing the notification broadcasts its id and account to
        // OnDeleteNotificationReceiver.
        PendingIntent deletePi = PendingIntent.getBroadcast(context, notificationId, clearNotificationReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Passing 0 leaves the notification's count unset.
        NotificationCompat.Builder builder = createBuilder(context, userId, title, body, pendingIntent, deletePi, 0);

        // Mentions and direct messages get high priority. This runs after createBuilder, so it
        // overrides the default priority that method sets on Lollipop and later.
        switch (notification_type) {
            case 2:
            case 1:
                builder.setPriority(Notification.PRIORITY_HIGH);
                break;
        }

        // Same extras and request code as the grouped content intent, so the list action opens the
        // same grouped view. FLAG_UPDATE_CURRENT leaves a shown grouped notification's intent live.
        Intent listIntentSource = new Intent(context, HomeActivity.class);
        listIntentSource.putExtra("notification_type_id", makeNotificationId(100, userId));
        listIntentSource.putExtra("noti_user_id", userId);
        listIntentSource.putExtra("notification_type", 100);
        listIntentSource.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentListTitle =
                PendingIntent.getActivity(context, makeNotificationId(100, userId),
                        listIntentSource, PendingIntent.FLAG_UPDATE_CURRENT);

        // Base intent for the reply action, filled in per type below; only types 1 and 2 turn it
        // into a PendingIntent.
        Intent replyIntentSource = new Intent(context, HomeActivity.class);
        replyIntentSource.putExtra("notification_type_id", notificationId);
        replyIntentSource.putExtra("noti_user_id", userId);
        replyIntentSource.putExtra("notification_type", notification_type);
        replyIntentSource.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Stays null for type 7 and for unknown types, which are then posted at once with no large
        // icon.
        String profileImageUrl = null;
        switch (notification_type) {
            case 7:
                builder.setSmallIcon(R.drawable.bt_ic_notification_white);
                break;
            case 1:
                builder.setSmallIcon(R.drawable.bt_ic_mention_white);
                profileImageUrl = btNotification.getMentionsStatus().getUser().getBigProfileImageUrl();

                // The action codes 901 here and 902 below tell HomeActivity which kind of action
                // fired, alongside the data the reply uses.
                replyIntentSource.putExtra("notification_action_type", 901);
                replyIntentSource.putExtra("reply_status_json_string", btNotification.getMentionsStatus().toJson());
                PendingIntent pendingIntentReply =
                        PendingIntent.getActivity(context, notificationId, replyIntentSource, PendingIntent.FLAG_CANCEL_CURRENT);

                builder.addAction(
                        R.drawable.ic_reply_white,
                        context.getString(R.string.noti_reply),
                        pendingIntentReply);
                // The list action reuses the summary intent built above, so it opens the same
                // grouped view.
                builder.addAction(
                        R.drawable.bt_ic_notification_white,
                        context.getString(R.string.noti_list),
                        pendingIntentListTitle);
                break;
            case 2:
                builder.setSmallIcon(R.drawable.bt_ic_dm_white);
                // The message sender is converted to BTTwitterUser to get its image URL and screen
                // name.
                BTTwitterUser user = BTTwitterUser.parseUser(btNotification.getDirectMessage().getSender());
                profileImageUrl = user.getBigProfileImageUrl();
                replyIntentSource.putExtra("notification_action_type", 902);
                replyIntentSource.putExtra("conversation_opponent_screen_name", user.screenName);
                PendingIntent pendingIntentDirectMessage =
                        PendingIntent.getActivity(context, notificationId, replyIntentSource, PendingIntent.FLAG_CANCEL_CURRENT);

                builder.addAction(
                        R.drawable.ic_reply_white,
                        context.getString(R.string.noti_reply),
                        pendingIntentDirectMessage);
                builder.addAction(
                        R.drawable.bt_ic_notification_white,
                        context.getString(R.string.noti_list),
                        pendingIntentListTitle);
                break;
            case 6:
                builder.setSmallIcon(R.drawable.bt_ic_retweet_white);
                profileImageUrl = notificationSourceUser.getBigProfileImageUrl();
                break;
            case 3:
                builder.setSmallIcon(isShowFavToLike ? R.drawable.ic_star_white : R.drawable.bt_ic_heart_white);
                profileImageUrl = notificationSourceUser.getBigProfileImageUrl();
                break;
            case 4:
                builder.setSmallIcon(R.drawable.ic_perm_identity_white);
                profileImageUrl = notificationSourceUser.getBigProfileImageUrl();
                break;
            case 5:
                builder.setSmallIcon(R.drawable.bt_ic_quote_white);
                profileImageUrl = notificationSourceUser.getBigProfileImageUrl();
                break;
        }

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (profileImageUrl == null) {
            showBigTextNotification(context, notificationId, manager, builder, title, body, bigText);
        } else {
            // These copies exist because title, body and bigText are reassigned above, so they are
            // not effectively final and the anonymous callback could not capture them.
            final String title_copy = title;
            final String body_copy = body;
            final String bigText_copy = bigText;
            // The callback runs on the download thread and posts in both branches. An IOException
            // during the download still shows the notification, just without a large icon.
            BitmapDownloadTask task = new BitmapDownloadTask(profileImageUrl, new BitmapDownloadTask.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap currentBitmap) {
                    builder.setLargeIcon(currentBitmap);
                    showBigTextNotification(context, notificationId, manager, builder, title_copy, body_copy, bigText_copy);
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e("beeter", "GetBitmapTask : " + (throwable.getMessage() != null ? throwable.getMessage() : ""));
                    showBigTextNotification(context, notificationId, manager, builder, title_copy, body_copy, bigText_copy);
                }
            });
            // A new thread is started for each notification with an image, and showNotification
            // returns without waiting for it.
            new Thread(task).start();
        }
    }

    /**
     * Wraps the finished builder in a big-text style, with the full body, the title and the
     * account line as the summary, then posts it and sends the home broadcast.
     */
    private static void showBigTextNotification(Context context, int notificationId, NotificationManager manager, NotificationCompat.Builder builder, String title, String body, String bigText) {
        // Show notification
        android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle(builder);
        bigTextStyle
                .bigText(body)
                .setBigContentTitle(title)
                .setSummaryText(bigText);

        Notification notification = bigTextStyle.build();
        // Plain assignment replaces whatever flags build() set with FLAG_SHOW_LIGHTS alone.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        manager.notify(notificationId, notification);
        context.sendBroadcast(new Intent("home_reset_noti_icon_broadcast"));
    }

    /**
     * Shared by both paths: it stamps the current time, sets the texts and both intents, and
     * applies the account's NotificationSetting for vibration, sound and lights.
     */
    public static NotificationCompat.Builder createBuilder(Context context,
                                                           long userId,
                                                           String title,
                                                           String body,
                                                           PendingIntent pendingIntent,
                                                           PendingIntent deletePi,
                                                           int number) {
        NotificationSetting notificationSetting = NotificationSetting.load(context, userId);
        long now = System.currentTimeMillis();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder
                .setWhen(now)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deletePi);

        // Zero leaves the count unset; only the grouped path passes a positive number.
        if (number > 0) {
            notificationBuilder.setNumber(number);
        }

        // Enabled alerts are collected into one defaults mask; if none is enabled, setDefaults is
        // never called.
        int defaults = 0;

        if (notificationSetting.isEnableVibration) {
            defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            // A pattern of a single 0 only waits zero milliseconds and never switches the vibrator
            // on, which silences vibration for this notification.
            notificationBuilder.setVibrate(new long[]{0});
        }

        if (notificationSetting.isEnableSound) {
            defaults |= Notification.DEFAULT_SOUND;
        }

        if (notificationSetting.isEnableLamp) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        if (defaults != 0) {
            notificationBuilder.setDefaults(defaults);
        }

        // Lollipop and later get private lock-screen visibility, the app colour and default
        // priority; callers that want high priority set it afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.bt_primary));
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        return notificationBuilder;
    }

    private static void cancelFromIntent(Context context, Intent intent) {
        // 0 is the fallback when the extra is absent, so it means there is nothing to cancel.
        // makeNotificationId never yields 0 for a positive type.
        int notification_id = intent.getIntExtra("notification_type_id", 0);
        if (notification_id != 0) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notification_id);
        }
    }

    // Cancel notification
    public static void cancelNotification(Context context, int notificationType, long noti_user_id) {
        // Recomputes the id the way showNotification did, so callers must pass the type and
        // account id used when posting; type 100 clears the grouped summary.
        int notificationId = makeNotificationId(notificationType, noti_user_id);
        Intent cancelingIntent = new Intent();
        cancelingIntent.putExtra("notification_type_id", notificationId);
        cancelFromIntent(context, cancelingIntent);
    }
}
