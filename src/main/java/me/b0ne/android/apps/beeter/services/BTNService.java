/*
 * Polls Twitter in the background for each account set up for notifications and posts local
 * notifications about new home tweets, mentions and direct messages. onStartCommand reads a
 * "process_type" extra. Type 0 re-arms the periodic alarm through scheduleUpdate and then fetches,
 * 1 only re-arms the alarm, 2 cancels the alarm and stops, and any other value fetches without
 * re-arming. Each fetch is an AsyncTask that loads items newer than the latest stored id in
 * doInBackground, then stores them and builds a BTNotification in onPostExecute. The static
 * appContext is shared by the service, scheduleUpdate and all three task classes.
 */
package me.b0ne.android.apps.beeter.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.twitter.sdk.android.core.TwitterSession;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.NotificationHelper;
import me.b0ne.android.apps.beeter.models.NotificationSetting;
import me.b0ne.android.apps.beeter.models.TwitterHelper;

import rx.Subscription;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;

public class BTNService extends Service {

    /**
     * Static and read by scheduleUpdate and every inner task. onCreate sets it, and onStartCommand
     * sets it again if it is still null.
     */
    private static Context appContext = null;
    /**
     * Released through BTTwApi.unsubscribe in onDestroy.
     */
    private Subscription subscription;

    /**
     * Binder returned from onBind; onTransact only defers to the base Binder, so it handles no
     * custom transaction codes.
     */
    protected final IBinder binder = new Binder() {
        @Override
        protected final boolean onTransact(
                int code,
                @NonNull Parcel data,
                @NonNull Parcel reply,
                int flags
        ) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Start service method from everywhere for making notification.
     *
     * @param context    Context from either a receiver or a inner method
     * @param changeType process type passed as the "process_type" extra
     */
    public static void startProcess(
            @NonNull Context context,
            int changeType
    ) {
        // onStartCommand reads the extra back. 1 re-arms the alarm, 2 cancels it and stops the
        // service, 0 re-arms and fetches, and any other value only fetches.
        Intent intent = new Intent(context, BTNService.class);
        intent.putExtra("process_type", changeType);
        context.startService(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        BTNotification.markServiceInitialized(appContext);
        // When every account has notifications turned off, the service stops right after creation;
        // onStartCommand repeats the same check for later starts.
        if (NotificationSetting.isNotificationNobodyEnabled(appContext)) {
            stopSelf();
        }
    }

    @Override
    public final int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // Refills the shared static if onStartCommand runs while it is still null.
        if (appContext == null) {
            appContext = getApplicationContext();
        }

        if (appContext != null) {
            // Fetches run only with a network connection; the offline branch below just re-arms
            // the alarm so a later run can try again.
            if (AppUtils.isNetworkConnected(appContext)) {
                if (NotificationSetting.isNotificationNobodyEnabled(appContext)) {
                    stopSelf();
                } else {
                    // The alarm's PendingIntent carries no extras, so scheduled runs take type 0,
                    // as does a null intent.
                    int type = 0;
                    if (intent != null) {
                        type = intent.getIntExtra(
                                "process_type", 0);
                    }
                    // Type 0 re-arms the alarm before any fetch starts, so the next periodic run
                    // is queued even if the fetches fail.
                    if (type == 0) {
                        scheduleUpdate(false);
                    } else switch (type) {
                        // Type 1 cancels the pending alarm, arms a fresh one from the current
                        // update period, and returns without fetching.
                        case 1:
                            scheduleUpdate(true);
                            return START_NOT_STICKY;
                        case 2:
                            // Same component and request code 0 as the PendingIntent in
                            // scheduleUpdate, so AlarmManager.cancel matches and removes that
                            // alarm; the flag does not affect matching.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, 0, new Intent(this, this.getClass()),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager am = (AlarmManager)
                                    getSystemService(Context.ALARM_SERVICE);
                            am.cancel(pendingIntent);
                            stopSelf();
                            return START_NOT_STICKY;
                    }

                    // Type values other than 0, 1 and 2 match no case and reach this point without
                    // re-arming the alarm. Each home-timeline target id gets its own task.
                    net.vvakame.util.jsonpullparser.util.JsonArray targetIds = BTNotification.getNewTweetsTargetIds(
                            appContext);
                    for (int i = 0; i < targetIds.size(); i++) {
                        long userId = targetIds.getLongOrNull(i);
                        new HomeTimelineTask().execute(userId);
                    }

                    // The mention and DM lists are walked the same way. An account listed in
                    // several lists gets one task per list, and each task looks up its own
                    // session.
                    targetIds = BTNotification.getMentionTargetIds(
                            appContext);
                    for (int i = 0; i < targetIds.size(); i++) {
                        long userId = targetIds.getLongOrNull(i);
                        new MentionTask().execute(userId);
                    }

                    targetIds = BTNotification.getDmTargetIds(
                            appContext);
                    for (int i = 0; i < targetIds.size(); i++) {
                        long userId = targetIds.getLongOrNull(i);
                        new DirectMessageTask().execute(userId);
                    }
                }
            } else {
                // Offline: skip every fetch and only arm the next alarm.
                scheduleUpdate(false);
            }
        } else {
            scheduleUpdate(false);
        }

        // START_NOT_STICKY keeps the system from restarting a killed service; the alarm alone
        // drives the next run.
        return START_NOT_STICKY;
    }

    /**
     * Schedules the next run of this service after the configured update period.
     * Cancels the pending alarm first when {@code cancel} is true.
     */
    private void scheduleUpdate(boolean cancel) {
        // Same component and request code as the cancel in onStartCommand, so both refer to one
        // alarm, and setting it again replaces any earlier alarm for this intent.
        PendingIntent pendingIntent = PendingIntent.getService(
                this, 0, new Intent(this, this.getClass()), 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (cancel) {
            am.cancel(pendingIntent);
        }

        Context context = appContext;
        // The preference holds an index into notification_periodic_update_entry_values, whose
        // entries are parsed as whole seconds.
        int resId = AppPrefs.getNotiUpdatePeriodic(context);
        String[] ids = context.getResources().getStringArray(
                R.array.notification_periodic_update_entry_values);
        // For example, an entry "300" gives offset 300 and inc 300000 ms. The product is computed
        // in int before being parsed as long.
        int offset = Integer.valueOf(ids[resId]);
        long inc = Long.valueOf(String.valueOf(offset * 1000));
        final long updateTime = System.currentTimeMillis();
        // The stored next-alarm time is now plus the full period, while the alarm itself is set
        // two seconds earlier below.
        BTNotification.setNextAlarm(this, updateTime + inc);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(updateTime);
        // For offset 300 the alarm fires at updateTime + 298 s.
        cal.add(Calendar.SECOND, offset - 2);
        long startTime = cal.getTimeInMillis();

        // Uses the most exact alarm the platform offers. From API 23 it can also fire during Doze
        // idle; from API 19 plain set is inexact, so setExact is used; before that, set is already
        // exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    startTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }
    }

    /**
     * Deletes temporary timeline statuses and user list entries
     * when the task is removed.
     *
     * @param rootIntent Intent parent for this service
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // truncate newer resources
        BTStatus.deleteQuery().where("tlType > ?",
                Integer.valueOf(50)).execute();
        // Removes status rows with tlType above 50 and user rows with listType above 50. The
        // tlType values 1 and 2 written by this service are kept.
        BTTwitterUser.deleteAll().where("listType > ?",
                Integer.valueOf(50)).execute();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        // Only the subscription is released; AsyncTasks already started keep running and still use
        // the static appContext.
        BTTwApi.unsubscribe(subscription);
        super.onDestroy();
    }

    /**
     * Task for fetching and notifying Home timeline from
     * newer tweets.
     */
    private final class HomeTimelineTask
            extends AsyncTask<Long, Void, ResponseList<twitter4j.Status>> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible on the main thread, so no extra locking is used.
         */
        private long userId;
        private long sinceId = 0L;

        @Override
        protected final ResponseList<twitter4j.Status>
        doInBackground(Long[] params) {
            return fetchHomeTimeline(params);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final void onPostExecute(
                ResponseList<twitter4j.Status> statuses) {
            // Null comes back when getHomeTimeline threw. A cancelled task never gets here,
            // because AsyncTask calls onCancelled instead of onPostExecute.
            if (statuses != null) {
                final int size = statuses.size();
                if (size == 0) {
                    return;
                }

                final BTTwitterUser targetUser
                        = BTTwitterUser.loadUserById(appContext, userId);
                if (targetUser != null) {
                    // Kind 7 carries only a count message. For example, 12 fetched statuses
                    // produce buildNewTweetsMessage(12).
                    final BTNotification notification = new BTNotification(
                            userId, 7);
                    notification.message = AppUtils.buildNewTweetsMessage(size);
                    notification.setTargetUser(targetUser);
                    NotificationHelper.showNotification(
                            appContext, userId, notification);
                }
            }
        }

        private ResponseList<twitter4j.Status> fetchHomeTimeline(
                Long[] ids) {
            // store statuses into db before showing notification
            // directly query since last ID and set sinceID for doing
            // not retrieve if new Tweets do not exist
            userId = ids[0];
            // A stored home status for this owner is required. With sinceId 0 or less the task
            // cancels, so the first run neither pulls a whole timeline nor notifies.
            sinceId = BTStatus.getLatestOwnerStatusId(userId);
            if (sinceId <= 0) {
                // cancel(true) inside doInBackground makes AsyncTask skip onPostExecute, so the
                // null return value is never used.
                cancel(true);
                return null;
            }

            TwitterSession session =
                    TwitterHelper.getSessionById(userId);
            if (session == null) {
                cancel(true);
                return null;
            }

            Twitter client = TwitterHelper.createTwitterForToken(
                    session.getAuthToken().token,
                    session.getAuthToken().secret);
            Paging paging = new Paging();
            // At most 100 statuses newer than sinceId are fetched, so the count in the
            // notification never exceeds 100.
            paging.setCount(100);
            paging.setSinceId(sinceId);

            ResponseList<twitter4j.Status> response = null;
            try {
                // All saves share one ActiveAndroid transaction. setTransactionSuccessful and the
                // saved-time preference are reached only if fetching and every save succeed, and
                // endTransaction in finally commits or rolls back.
                ActiveAndroid.beginTransaction();
                response = client.getHomeTimeline(paging);
                for (twitter4j.Status status : response) {
                    BTStatus btStatus = new BTStatus(status, userId);
                    // tlType 1 marks home-timeline rows; onTaskRemoved keeps them because 1 is not
                    // above 50.
                    btStatus.tlType = 1;
                    btStatus.saveStatus();
                }
                ActiveAndroid.setTransactionSuccessful();
                AppPrefs.saveHomeTimelineSavedTime(appContext);
            } catch (Exception e) {
                Log.e("beeter", "BTService:HomeTimelineTask:" +
                        e.getMessage());
            } finally {
                ActiveAndroid.endTransaction();
            }

            return response;
        }
    }

    /**
     * Task for fetching and notify new Mentions from
     * newer Tweets.
     */
    private final class MentionTask extends
            AsyncTask<Long, Void, ResponseList<twitter4j.Status>> {

        private long userId;
        private long sinceId;

        @Override
        protected final ResponseList<twitter4j.Status>
        doInBackground(Long[] params) {
            return fetchMentions(params);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final void onPostExecute(
                ResponseList<twitter4j.Status> statuses) {
            if (statuses != null) {
                final int size = statuses.size();
                if (size != 0) {
                    List<BTStatus> newStatuses = new ArrayList<>();
                    ActiveAndroid.beginTransaction();
                    for (int i = 0; i < size; i++) {
                        final twitter4j.Status status = statuses.get(i);
                        final BTStatus btStatus = new BTStatus(status, userId);
                        // A status qualifies only when a previous mention id exists, the status is
                        // newer than it, and isFilteredStatus does not exclude it. With sinceId 0,
                        // such as a first run, nothing is saved or notified.
                        if (sinceId != 0L && status.getId() > sinceId
                                && !BTStatus.isFilteredStatus(
                                appContext, userId, btStatus)) {
                            newStatuses.add(btStatus);
                            // tlType 2 marks mention rows, which onTaskRemoved keeps.
                            btStatus.tlType = 2;
                            btStatus.saveStatus();
                        }
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    if (newStatuses.size() > 0) {
                        final BTTwitterUser targetUser =
                                BTTwitterUser.loadUserById(appContext, userId);
                        if (targetUser != null) {
                            BTNotification notification;
                            // Only the first qualifying status drives the notification; the others
                            // are only saved.
                            BTStatus status = newStatuses.get(0);
                            // A status that quotes another gets kind 5 with the quoted status's
                            // author as source user. Otherwise kind 1 carries the status and its
                            // JSON.
                            if (status.getQuotedStatus() != null) {
                                notification = new BTNotification(userId, 5);
                                notification.setSourceUser(
                                        status.getQuotedStatus().getUser());
                                notification.setQuotedStatus(status);
                            } else {
                                notification = new BTNotification(userId, 1);
                                notification.mentionsStatus = status;
                                notification.mentionsStatusJson = status.toJson();
                            }
                            notification.setTargetUser(targetUser);
                            NotificationHelper
                                    .showNotification(appContext, userId, notification);
                        }
                    }
                }
            }
        }

        private ResponseList<twitter4j.Status> fetchMentions(Long[] ids) {
            userId = ids[0];
            // The latest known mention id; when it is 0, no since_id is sent and the newest 20
            // mentions come back.
            sinceId = BTStatus.getLatestUserStatusId(userId);

            TwitterSession session =
                    TwitterHelper.getSessionById(userId);
            if (session == null) {
                cancel(true);
                return null;
            }
            Twitter client = TwitterHelper.createTwitterForToken(
                    session.getAuthToken().token,
                    session.getAuthToken().secret);
            Paging paging = new Paging();
            paging.setCount(20); // just get 20 Tweets
            if (sinceId != 0L) {
                paging.setSinceId(sinceId);
            }
            ResponseList<twitter4j.Status> response = null;
            try {
                response = client.getMentionsTimeline(paging);
                // Empty results become null, the same as a failed request.
                if (response.size() == 0) {
                    response = null;
                }
            } catch (Exception e) {
                Log.e("beeter", "BTService:MentionTask:"
                        + e.getMessage());
            }

            return response;
        }
    }

    /**
     * Task for fetching and notifying Direct Messages for the
     * coming messages from multiple users.
     */
    private final class DirectMessageTask extends
            AsyncTask<Long, Void, ResponseList<DirectMessage>> {

        private long userId;
        private long sinceId;

        @Override
        protected final ResponseList<DirectMessage>
        doInBackground(Long[] params) {
            return fetchDirectMessages(params);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final void onPostExecute(
                ResponseList<DirectMessage> messages) {
            if (messages == null || messages.size() == 0) {
                return;
            }

            // One Realm per account. Every DM is written inside one transaction, which is
            // committed even when single copies fail, and the Realm is closed before the
            // notification is built.
            final Realm realm =
                    AppPrefs.openRealm(appContext, userId);
            realm.beginTransaction();

            List<DirectMessage2> newMessages = new ArrayList<>();
            for (DirectMessage message : messages) {
                DirectMessage2 dm = DirectMessage2.from(message);
                // Every message is passed to realm.copyToRealmOrUpdate, new or not; only ids above sinceId go to the
                // notification list. With sinceId 0 none qualify, so a first run stores messages
                // without notifying.
                if (sinceId == 0 || dm.getMessageId() <= sinceId) {
                    // ignore
                } else {
                    newMessages.add(dm);
                }
                try {
                    realm.copyToRealmOrUpdate(dm);
                } catch (Exception e) {
                    Log.e("beeter",
                            "BTNService:DMTask:" + e.getMessage());
                }
            }

            // commit DMs into realm
            realm.commitTransaction();
            realm.close();

            if (newMessages.size() > 0) {
                final BTTwitterUser targetUser =
                        BTTwitterUser.loadUserById(appContext, userId);
                if (targetUser != null) {
                    // newMessages keeps the order of the API response, so only its first entry is
                    // shown.
                    DirectMessage2 lastMessage = newMessages.get(0);
                    BTNotification notification = new BTNotification(userId, 2);
                    notification.directMessage = lastMessage;
                    notification.directMessageJson = DirectMessage2.toJson(lastMessage);
                    notification.setTargetUser(targetUser);
                    NotificationHelper
                            .showNotification(appContext, userId, notification);
                }
            }
        }

        private ResponseList<DirectMessage> fetchDirectMessages(Long[] ids) {
            userId = ids[0];
            // The latest message id stored in this account's Realm; 0 means none is stored yet.
            sinceId = DirectMessage2.getLatestMessageId(appContext, userId);

            TwitterSession session =
                    TwitterHelper.getSessionById(userId);
            if (session == null) {
                cancel(true);
                return null;
            }
            Paging paging = new Paging();
            // At most 100 messages newer than sinceId are fetched, or the latest 100 when nothing
            // is stored. That first batch only fills Realm, because sinceId 0 notifies nothing.
            paging.setCount(100);
            if (sinceId != 0L) {
                paging.setSinceId(sinceId);
            }
            Twitter client = TwitterHelper.createTwitterForToken(
                    session.getAuthToken().token,
                    session.getAuthToken().secret);
            ResponseList<DirectMessage> response = null;
            try {
                response = client.getDirectMessages(paging);
                // Runs on the background thread with the fetched list, before the empty check and
                // before onPostExecute converts each message through DirectMessage2.from.
                DirectMessage2.lookupUsers(response);
                if (response.size() == 0) {
                    response = null;
                }
            } catch (Exception e) {
                Log.e("beeter", "BTNService:DMTask:" + e.getMessage());
            }

            return response;
        }
    }
}
