/*
 * Exercises the notification paths under Robolectric. Signing in at Home starts BTNService, and
 * tests then run single passes of that service from the captured start intent; each pass fetches
 * mentions, DMs or home tweets and posts notifications, which are read through the shadow
 * NotificationManager. Tests follow a notification's content or delete intent into Home or the
 * BTNotification store. They also drive NotificationListActivity rows and menus, feed
 * MyFirebaseMessagingService an intent with extras, and toggle preferences on
 * AppPreferenceActivity. NotificationHelper.makeNotificationId combines a type number with an
 * account id, so each assertion reads the slot for one event type and account.
 */
package me.b0ne.android.apps.beeter.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.NotificationListActivity;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.fragments.MainTabFragment;
import me.b0ne.android.apps.beeter.fragments.NotificationsFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.NotificationHelper;
import me.b0ne.android.apps.beeter.models.NotificationSetting;
import me.b0ne.android.apps.beeter.services.BTNService;
import me.b0ne.android.apps.beeter.services.MyFirebaseMessagingService;
import me.b0ne.android.apps.beeter.services.MyInstanceIDListenerService;
import standin.twitter.TwitterApiServer;

/** Polling for mentions and DMs, the notifications it posts, the notification list, push messages and settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the notification manager, used to read posted notifications by id and to see that
     * one has been removed.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Signs in and opens Home, which makes the new account a mention and DM target and starts the polling service. */
    private Intent signInAtHome(TwitterApiServer.User user) {
        // The built Home is discarded; only the service start it causes is used.
        Robolectric.buildActivity(HomeActivity.class, TestEnv.login(user)).setup();
        return startedPolling();
    }

    private Intent startedPolling() {
        // Drains started services until BTNService is found; any other services taken off the
        // queue are dropped, and an empty queue fails the test.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(BTNService.class.getName())) {
                return started;
            }
        }
        throw new AssertionError("the polling service was not started");
    }

    /** Runs one pass of the polling service as started and waits until the condition holds. */
    private static void poll(Intent start, java.util.concurrent.Callable<Boolean> done) {
        // Each call builds a new service instance and runs onStartCommand with flags 0 and start
        // id 1 on the same intent.
        Robolectric.buildService(BTNService.class, start).create().startCommand(0, 1);
        // The pass finishes its work in the background, so the condition is re-checked until it
        // holds.
        TestEnv.waitFor("the polling pass", done);
    }

    private static String text(Notification notification) {
        // The notification's body text from its extras.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void newMentionIsNotifiedOpensHomeOnMentionsAndTheListOpensTheTweet() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("noti");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        // This mention exists before sign-in, so the mentions tab stores it and the later pass
        // must leave it out.
        TestEnv.twitter(bob).updateStatus("@" + me.screenName + " seen on the mentions tab");
        Intent start = signInAtHome(me);
        // The first pass needs a stored latest mention id to compare against.
        TestEnv.waitFor("the mentions tab to store the mention", () -> BTStatus.getLatestUserStatusId(me.id) > 0);
        long mention = TestEnv.twitter(bob).updateStatus("@" + me.screenName + " new mention").getId();

        // The slot for type 1 and this account, the one the mention pass posts to.
        final int id = NotificationHelper.makeNotificationId(1, me.id);
        poll(start, () -> notifications.getNotification(id) != null);
        Notification notification = notifications.getNotification(id);
        assertTrue(text(notification).contains("new mention"));
        assertFalse(text(notification).contains("seen on the mentions tab"));

        // The Intent wrapped by the notification's PendingIntent, which is what a tap would
        // deliver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        MainTabFragment tabs = (MainTabFragment) home.getSupportFragmentManager().findFragmentByTag("home_content");
        // The page Home selects from the tapped intent has tab type 2.
        assertEquals(2, tabs.tabs.get(tabs.viewPager.getCurrentItem()).type);
        // Opening Home from the notification removes the notification.
        assertNull(notifications.getNotification(id));

        NotificationListActivity.start(home);
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Once the list is open, no entries are counted by countActivityNotifications.
        assertEquals(0, BTNotification.countActivityNotifications(me.id));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StatusDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The row opens StatusDetailActivity for the mention's id through the "status_id" extra.
        assertEquals(mention, opened.getLongExtra("status_id", 0));
    }

    @Test
    public void directMessagesAreNotifiedSinceTheLatestStoredOneAndSwipingClearsTheEntry() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("noti");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).sendDirectMessage(me.id, "before the first pass");
        Intent start = signInAtHome(me);
        final int id = NotificationHelper.makeNotificationId(2, me.id);

        // The first pass only records the newest stored DM id and posts nothing.
        poll(start, () -> DirectMessage2.getLatestMessageId(app, me.id) > 0);
        assertNull(notifications.getNotification(id));
        TestEnv.twitter(bob).sendDirectMessage(me.id, "after the first pass");
        poll(start, () -> notifications.getNotification(id) != null);
        // The later pass notifies only the message sent after that stored id.
        assertTrue(text(notifications.getNotification(id)).endsWith("after the first pass"));
        assertEquals(1, BTNotification.countActivityNotifications(me.id));

        // The delete intent is what the system fires when the notification is swiped away; send()
        // delivers it directly.
        PendingIntent swiped = notifications.getNotification(id).deleteIntent;
        swiped.send();
        TestEnv.waitFor("the entry to be cleared", () -> BTNotification.countActivityNotifications(me.id) == 0);
        // Swiping clears the counted entry but keeps the stored notification.
        assertEquals(1, BTNotification.countNotifications(app, me.id));
    }

    @Test
    public void pushMessageWithDataIsNotifiedAndARefreshedTokenIsRegistered() {
        // The title, body and type extras stand for a push message's data payload.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent()
                .putExtra("title", "Maintenance").putExtra("body", "Back soon").putExtra("type", "9"))
                .create().startCommand(0, 1);
        // Type 9 with account 0, since the push message names no account.
        Notification notification = notifications.getNotification(NotificationHelper.makeNotificationId(9, 0L));
        assertEquals("Maintenance", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // The body reaches Home inside the "notification_data" extra.
        assertTrue(tap.getStringExtra("notification_data").contains("Back soon"));

        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        String token = AppPrefs.getPackageStorage(app).getString("push_registered_token");
        // A token refresh stores the current Firebase token under "push_registered_token".
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), token);
    }

    @Test
    public void notificationSettingsSwitchAnEventOffForTheAccount() {
        TwitterApiServer.User me = TestEnv.newUser("noti");
        signInAtHome(me);
        // Signing in made the account a mention target.
        assertTrue(BTNotification.getMentionTargetIds(app).contains(me.id));

        AppPreferenceActivity.startWithUser(app, 8, me.id);
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The settings screen is a platform PreferenceFragment, so it is found through
        // getFragmentManager rather than the support manager.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        ((CheckBoxPreference) screen.findPreference("noti_mentions")).performClick(screen.getPreferenceScreen());
        ((CheckBoxPreference) screen.findPreference("noti_vibration")).performClick(screen.getPreferenceScreen());

        // Unchecking mentions removes only the mention target; the account stays a DM target.
        assertFalse(BTNotification.getMentionTargetIds(app).contains(me.id));
        assertTrue(BTNotification.getDmTargetIds(app).contains(me.id));
        // Vibration is saved off in the account's NotificationSetting.
        assertFalse(NotificationSetting.load(app, me.id).isEnableVibration);
        // The settings change restarts polling with process_type 0.
        assertEquals(0, startedPolling().getIntExtra("process_type", -1));
    }

    @Test
    public void listShowsTheNewestTwelveOnTheFreePlanAndItsMenuDeletesOne() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("noti");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.login(me);
        BTTwitterUser follower = BTTwitterUser.fromUser(TestEnv.twitter(me).showUser(bob.id));
        // Thirteen follow entries of type 4, one more than the list shows.
        for (int i = 0; i < 13; i++) {
            BTNotification followed = new BTNotification(me.id, 4);
            followed.setSourceUser(follower);
            BTNotification.addNotification(me.id, followed);
            // Keeps consecutive adds at least 2 ms apart in time.
            Thread.sleep(2);
        }

        NotificationListActivity.start(app);
        ActivityController<NotificationListActivity> screen = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        NotificationsFragment fragment = list(screen.get());
        // Without a subscription the list shows 12 of the 13 entries.
        assertEquals(12, fragment.adapter.getItemCount());

        RecyclerView rows = (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
        // a row with no adapter position (-1) ignores taps and long presses
        RecyclerView.ViewHolder loose = fragment.adapter.createViewHolder(rows, 4);
        loose.itemView.performClick();
        assertFalse(fragment.adapter.onLongClick(loose.itemView));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("noti_menu_dialog"));

        deleteFirst(screen.get());
        assertEquals(11, fragment.adapter.getItemCount());
        // Each delete lowers the stored entries of dataType 0 for the account by one: 11 here,
        // then 10 after the rotation.
        assertEquals(11, new Select().from(BTNotification.class).where("ownerId = ? and dataType = ?", me.id, 0).count());

        // after a rotation the menu still deletes
        screen.recreate();
        fragment = list(screen.get());
        // The shown count is read after the rebuild instead of being assumed.
        int shown = fragment.adapter.getItemCount();
        deleteFirst(screen.get());
        assertEquals(shown - 1, fragment.adapter.getItemCount());
        assertEquals(10, new Select().from(BTNotification.class).where("ownerId = ? and dataType = ?", me.id, 0).count());
    }

    @Test
    public void newHomeTweetsAreNotifiedOnceOptedInAndAFailedPassFreesTheDatabase() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("noti");
        // This tweet exists before sign-in and is stored by Home, so the pass does not count it as
        // new.
        final long seen = TestEnv.twitter(me).updateStatus("already at home").getId();
        Intent start = signInAtHome(me);
        TestEnv.waitFor("the home timeline to be stored", () -> BTStatus.existsInHomeTimeline(seen));
        AppPreferenceActivity.startWithUser(app, 8, me.id);
        PreferenceFragment screen = (PreferenceFragment) Robolectric.buildActivity(AppPreferenceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get().getFragmentManager().findFragmentById(R.id.content_frame);
        ((CheckBoxPreference) screen.findPreference("noti_new_tweets")).performClick(screen.getPreferenceScreen());

        TestEnv.twitter(me).updateStatus("new at home");
        final int id = NotificationHelper.makeNotificationId(7, me.id);
        poll(start, () -> notifications.getNotification(id) != null);
        // The body equals the message built for exactly one new tweet.
        assertEquals(AppUtils.buildNewTweetsMessage(1), text(notifications.getNotification(id)));

        // With an expired token the home request fails; the pass's later tasks still reach the database.
        Twitter.getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("expired", "expired"), me.id, me.screenName));
        poll(start, () -> true);
        // The pass's condition holds at once; waitForTasks then waits on the background tasks the
        // failed pass leaves running.
        TestEnv.waitForTasks();
    }

    @Test
    public void likesOfOneTweetAreGroupedWithEveryUserAndTheGroupStillOpensAfterANewTweetsNotification() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("noti");
        TestEnv.login(me);
        BTStatus liked = new BTStatus(TestEnv.twitter(me).updateStatus("liked"), me.id);
        List<String> fans = new ArrayList<>();
        // Each of three fans likes the same tweet through its own showNotification call, each
        // carrying a one-user source list.
        for (int i = 0; i < 3; i++) {
            TwitterApiServer.User fan = TestEnv.newUser("fan");
            BTTwitterUser user = BTTwitterUser.fromUser(TestEnv.twitter(fan).showUser(fan.id));
            BTNotification like = new BTNotification(me.id, 3);
            like.favoritedStatusJson = liked.toJson();
            like.setTargetUser(BTTwitterUser.loadUserById(app, me.id));
            like.setSourceUser(user);
            like.setSourceUserList(new ArrayList<>(Collections.singletonList(user)));
            NotificationHelper.showNotification(app, me.id, like);
            fans.add(fan.screenName);
        }
        List<String> listed = new ArrayList<>();
        // The stored entry's source list holds all three fans in the order they liked.
        for (BTTwitterUser user : BTNotification.getNotifications(app, me.id).get(0).getSourceUserList()) {
            listed.add(user.screenName);
        }
        assertEquals(fans, listed);
        Notification grouped = notifications.getNotification(NotificationHelper.makeNotificationId(100, me.id));
        // The grouped notification uses type 100 and counts three likes.
        assertEquals(3, grouped.number);

        BTNotification newTweets = new BTNotification(me.id, 7);
        newTweets.message = AppUtils.buildNewTweetsMessage(2);
        newTweets.setTargetUser(BTTwitterUser.loadUserById(app, me.id));
        NotificationHelper.showNotification(app, me.id, newTweets);
        // Posting a new-tweets notification leaves the grouped notification's PendingIntent
        // usable.
        assertFalse(shadowOf(grouped.contentIntent).isCanceled());
    }

    private static NotificationsFragment list(NotificationListActivity screen) {
        // Idles so fragment transactions are committed; called again after recreate() because the
        // fragment instance changes.
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationsFragment) screen.getSupportFragmentManager().findFragmentByTag("noti_list_fragment");
    }

    /** Picks delete (the first item) in the menu of the list's first row. */
    private static void deleteFirst(NotificationListActivity screen) {
        RecyclerView rows = (RecyclerView) list(screen).getView().findViewById(R.id.recyclerview);
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Lets the long press's menu dialog fragment commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("noti_menu_dialog")).getDialog()).getListView();
        // Item 0 of the row's menu is clicked with a freshly built item view.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
    }
}
