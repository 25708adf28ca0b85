/*
 * Drives the app's user, follow, block, list, like, media and profile-editing screens under
 * Robolectric against the local Twitter API server from TestEnv. Each test sets up server state
 * through twitter4j clients and starts a screen through the app's own starter. It then builds the
 * activity from the intent that was recorded and polls with waitFor until the views or the server
 * reach the expected state. Helpers find the profile header at adapter position 0, drive option
 * menus and confirm dialogs by fragment tag, and idle the main looper after clicks so that posted
 * work runs. holdTasks stalls the serial AsyncTask queue so that a test can scroll or recreate a
 * screen before a load begins.
 */
package me.b0ne.android.apps.beeter.users;

import static me.b0ne.android.apps.beeter.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.BeeterSMainActivity;
import me.b0ne.android.apps.beeter.activities.CreateListActivity;
import me.b0ne.android.apps.beeter.activities.EditProfileActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.ListContentActivity;
import me.b0ne.android.apps.beeter.activities.UserFavoritesActivity;
import me.b0ne.android.apps.beeter.activities.UserListsActivity;
import me.b0ne.android.apps.beeter.activities.UserMediaActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.activities.UsersViewActivity;
import me.b0ne.android.apps.beeter.adapters.MediaAdapter;
import me.b0ne.android.apps.beeter.adapters.UserAdapter;
import me.b0ne.android.apps.beeter.adapters.UserListAdapter;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.CreateListFragment;
import me.b0ne.android.apps.beeter.fragments.EditProfileFragment;
import me.b0ne.android.apps.beeter.fragments.UserPageFragment;
import me.b0ne.android.apps.beeter.fragments.UserProfileFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTBlockIds;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTNoRtIds;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTTwitterUserList;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import net.vvakame.util.jsonpullparser.util.JsonHash;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import standin.billing.BillingService;
import standin.twitter.TwitterApiServer;
import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.UserList;

/** Profiles, follows, mutes/blocks, user lists, likes, media, profile editing and Twitter lists (J31-J45). */
@RunWith(RobolectricTestRunner.class)
public class UsersJobsTest {
    /**
     * The test application. Tests read started intents and strings from it, and png writes its
     * files into its cache dir.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The signed-in account. It is created fresh before every test, so no test sees users, tweets
     * or lists left by another.
     */
    private TwitterApiServer.User me;
    /**
     * The intent that login returns. Tests build HomeActivity from it when they need the home
     * timeline or the drawer.
     */
    private Intent home;

    @Before
    public void signIn() {
        // Both steps run before each test, so every helper can rely on me and home being set.
        me = TestEnv.newUser("me");
        home = TestEnv.login(me);
    }

    /**
     * Takes the next intent recorded by the shadow application, so each call uses up one start and
     * calls must follow the starts in the same order.
     */
    private <T extends FragmentActivity> T started(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Checks the target class before building, so a screen that opened the wrong activity
        // fails here and not later on a cast or a missing view.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the activity from the recorded intent so that its extras reach it, then runs
        // setup to create, start and resume it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The profile the last starter opened, once its header and a status with the text are shown. */
    private UserProfileActivity profile(String tweet) {
        // Polls on two conditions: the header row must be laid out, and the timeline must already
        // hold the given text, so the callers that follow can read both at once.
        UserProfileActivity activity = started(UserProfileActivity.class);
        waitFor("the profile with \"" + tweet + "\"", () -> header(activity) != null
                && fragment(activity).timelineAdapter.statuses.stream().anyMatch(s -> tweet.equals(s.text)));
        return activity;
    }

    private static UserProfileFragment fragment(UserProfileActivity activity) {
        // Returns null until the fragment with this tag has been added, which is why the polling
        // conditions check it before use.
        return (UserProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("profile_fragment");
    }

    private static View header(FragmentActivity activity) {
        // Returns null while the list is missing or row 0 has no bound holder, so the waits that
        // call it keep polling instead of failing.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    private static void waitForHeader(UserProfileActivity activity, int id) {
        // Assumes the header is already laid out, as profile() guarantees. It waits for a button
        // to become visible, such as un_follow_btn once the loaded relationship reports that me
        // follows the user.
        waitFor("profile header view " + id, () -> header(activity).findViewById(id).getVisibility() == View.VISIBLE);
    }

    private static String text(View view, int id) {
        // Casts to TextView, so the id must name a TextView in the given view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Relationship relation(TwitterApiServer.User other) throws Exception {
        // Asks the server, not the app, so assertions check the effect that was actually sent.
        return TestEnv.twitter(me).showFriendship(me.id, other.id);
    }

    /** Opens the profile's options menu and taps the item with the action id. */
    private static void chooseMenuItem(UserProfileActivity activity, int actionId) {
        // The options button shows a DialogFragment tagged "tag_profile_menu_dialog". Its rows are
        // StatusMenuItem objects, matched here by actionId.
        header(activity).findViewById(R.id.options_btn).performClick();
        ListView items = ((AlertDialog) dialog(activity, "tag_profile_menu_dialog")).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((StatusMenuItem) items.getItemAtPosition(i)).actionId == actionId) {
                // Builds the row view from the adapter and clicks it at position i, as a real tap
                // on that row would.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                // Idling lets the click's posted work, such as showing a confirm dialog, finish
                // before the caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when the menu for this user does not offer the item, for example an action that
        // needs the user to be followed first.
        throw new AssertionError("no menu item " + actionId);
    }

    private static android.app.Dialog dialog(FragmentActivity activity, String tag) {
        // Idling first commits any pending fragment transaction. Without it, a dialog that was
        // just shown would not yet be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses "yes" on the confirm dialog with the tag. */
    private static void confirm(FragmentActivity activity, String tag) {
        ((AlertDialog) dialog(activity, tag)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the test polls for its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a user list row on the screen shows "@screenName". */
    private static void waitForUserRow(View screen, String screenName) {
        // Looks up the list once, so the screen must already contain the recyclerview when this is
        // called.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        waitFor("@" + screenName + " in the list", () -> {
            // The adapter check covers lists that are not set up yet. Only rows with a bound
            // holder are compared, so the row being waited for must be on screen.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                if (row != null && text(row.itemView, R.id.tw_screen_name).equals("@" + screenName)) {
                    return true;
                }
            }
            return false;
        });
    }

    private File png(String name) throws Exception {
        // Writes a blank 20×20 ARGB bitmap as PNG into the cache dir. It serves both as media to
        // upload and as a picked avatar. A later call with the same name overwrites the file.
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Keeps the app's AsyncTasks (they run one at a time, in order) waiting until the latch is counted down. */
    private static CountDownLatch holdTasks() {
        // One task blocks on the latch in its background step. Because the app's tasks run one at
        // a time, every task queued after it waits too, until the test counts the latch down.
        final CountDownLatch latch = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns, so an interrupt releases the queue
                    // just as countDown would.
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        // The caller must count down. Until it does, no later AsyncTask runs and the waits that
        // follow would time out.
        return latch;
    }

    private static RecyclerView rows(View screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerview);
    }

    private static int count(RecyclerView rows) {
        // Reports 0 while no adapter is set, so waits on a row count can start before the list is
        // built.
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getItemCount();
    }

    /**
     * Lets lambdas throw checked exceptions, which twitter4j calls do, and receive the index of
     * the call.
     */
    private interface Call {
        void run(int i) throws Exception;
    }

    /** Makes the calls to the server side by side (each alone mostly waits on its connection). */
    private static void inParallel(int times, Call call) throws Exception {
        // Runs at most 16 calls at once. For example, 201 follows are spread over 16 threads, and
        // the server may see them in any order.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<?>> calls = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            // Copies i, because the lambda can capture only an effectively final value.
            int n = i;
            calls.add(pool.submit(() -> {
                call.run(n);
                return null;
            }));
        }
        // get() waits for each call and rethrows any failure wrapped in ExecutionException, so one
        // failed call fails the test.
        for (Future<?> done : calls) {
            done.get();
        }
        pool.shutdown();
    }

    /** Scrolls the list under the view to its last row, then back up a little (two scroll events near the end). */
    private static void scrollToEndTwice(View screen) {
        RecyclerView list = rows(screen);
        // For 200 rows the last index is 199. An empty adapter would give -1, so callers scroll
        // only after rows have loaded.
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        // Waits until the last row is bound, so the first scroll has reached the end before the
        // second one is made.
        waitFor("the last row", () -> list.findViewHolderForAdapterPosition(last) != null);
        // A small scroll back up sends a second scroll event while the list is still near its end.
        list.scrollBy(0, -10);
    }

    @Test
    public void profileShowsTheUsersTweetsAndCounts() throws Exception {
        // Bob has two tweets and one follower (me), and these are the counts the header must show.
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).updateStatus("bob's first");
        TestEnv.twitter(bob).updateStatus("bob's second");
        TestEnv.twitter(me).createFriendship(bob.id);

        UserProfileActivity.startWithScreenName(app, bob.screenName);
        UserProfileActivity activity = profile("bob's second");
        // Checks the header fields against what the server holds for bob.
        assertEquals("@" + bob.screenName, text(header(activity), R.id.profile_screen_name));
        assertEquals("2", text(header(activity), R.id.tweet_num));
        assertEquals("1", text(header(activity), R.id.follower_num));
        // The unfollow button shows only once the relationship is loaded and says that me follows
        // bob.
        waitForHeader(activity, R.id.un_follow_btn);
        // The adapter's list is expected to hold three entries for bob's two tweets.
        assertEquals(3, fragment(activity).timelineAdapter.statuses.size());

        // "nobody" with me's id appended is a screen name that no created user has, so the server
        // answers not found.
        UserProfileActivity.startWithScreenName(app, "nobody" + me.id);
        started(UserProfileActivity.class);
        // The screen reports the failure with the 404 text in a toast, not with an error page.
        waitFor("the not-found message", () -> app.getString(R.string.res_status_404_text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static long count(UserProfileActivity profile, String tweet) {
        // Counts exact text matches, so a page fetched twice shows up as a count above 1.
        return fragment(profile).timelineAdapter.statuses.stream().filter(s -> tweet.equals(s.text)).count();
    }

    @Test
    public void profilePagesOlderTweetsOnceEachAsItIsScrolled() throws Exception {
        AppPrefs.setDataTimelineCountIndex(app, 0); // pages of 50
        Twitter twitter = TestEnv.twitter(me);
        twitter.updateStatus("the oldest");
        // Fifty newer tweets fill the first page of 50, so "the oldest" can only arrive with the
        // second page.
        inParallel(50, i -> twitter.updateStatus("newer " + i));
        UserProfileActivity.start(app);
        UserProfileActivity profile = profile("newer 0");
        View screen = profile.getWindow().getDecorView();
        // Two scroll events near the end come before the page request starts.
        CountDownLatch held = holdTasks();
        // Both scroll events come while the task queue is held, so they cannot be answered one
        // after the other.
        scrollToEndTwice(screen);
        // Releasing the queue lets whatever the two scrolls queued run. A count of 1 afterwards
        // shows that only one page request was made.
        held.countDown();
        TestEnv.waitForTasks();
        assertEquals(1, count(profile, "the oldest"));
        // A page that brought only the oldest tweet is not asked for again.
        scrollToEndTwice(screen);
        // A second page request here would bring nothing new, but a repeated request for the
        // oldest tweet would show up as a count of 2.
        TestEnv.waitForTasks();
        assertEquals(1, count(profile, "the oldest"));
    }

    @Test
    public void ownProfileTurnedBeforeItsTweetsArriveStillLoadsThem() throws Exception {
        TestEnv.twitter(me).updateStatus("mine after the turn");
        // The queue is held before the screen starts, so its timeline load is queued but cannot
        // finish until after the turn.
        CountDownLatch held = holdTasks();
        UserProfileActivity.start(app);
        ActivityController<UserProfileActivity> controller =
                Robolectric.buildActivity(UserProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Waits until the fragment has a timeline task, so the recreate below happens while that
        // load is still pending.
        waitFor("the timeline load", () -> fragment(controller.get()) != null && fragment(controller.get()).timelineTask != null);
        // Recreate destroys the activity and builds a new one, as a rotation does. The turned
        // screen must still get the held result.
        controller.recreate();
        held.countDown();
        // Requires exactly one copy, so the tweet is neither lost in the turn nor shown twice.
        waitFor("the tweet on the turned screen", () -> fragment(controller.get()).timelineAdapter != null
                && count(controller.get(), "mine after the turn") == 1);
    }

    @Test
    public void followFromTheProfileBringsTheirTweetsHomeAndMyFollowingListUnfollows() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).updateStatus("bob for home");
        TestEnv.twitter(me).updateStatus("my own tweet");

        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity activity = profile("bob for home");
        // Follows bob from his profile, then checks both the button state and the server
        // relationship.
        header(activity).findViewById(R.id.follow_btn).performClick();
        waitForHeader(activity, R.id.un_follow_btn);
        assertTrue(relation(bob).isSourceFollowingTarget());

        // Building the home screen from the login intent must bring bob's tweet into the home list
        // now that me follows him.
        TestEnv.homeList(Robolectric.buildActivity(HomeActivity.class, home).setup().get(), "bob for home");

        // The locally stored friend ids must contain bob before the following list is checked,
        // since the list reads them.
        waitFor("the refreshed following ids", () -> BTTwitterUser.loadFriendIds(app, me.id).contains(bob.id));
        UserProfileActivity.start(app);
        activity = profile("my own tweet");
        // Tapping the following count opens the users screen.
        header(activity).findViewById(R.id.follow_num_layout).performClick();
        UsersViewActivity following = started(UsersViewActivity.class);
        waitForUserRow(following.getWindow().getDecorView(), bob.screenName);
        // Bob is the only user me follows, so his row is the one at position 0 that header()
        // returns, and tapping its status button unfollows him.
        header(following).findViewById(R.id.follow_status_btn).performClick();
        waitFor("the unfollow", () -> !relation(bob).isSourceFollowingTarget());
    }

    @Test
    public void aFollowAfterSixInTheWindowIsRefused() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).updateStatus("bob out of reach");
        for (int i = 0; i < 6; i++) {
            // Records six follow actions in the window before the profile opens.
            BTTwitterUser.recordFollowAction(app, me.id);
        }

        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity activity = profile("bob out of reach");
        // A seventh follow is refused in the app: a toast names the restriction and the server
        // relationship stays unfollowed.
        header(activity).findViewById(R.id.follow_btn).performClick();
        assertEquals(app.getString(R.string.restricted_common_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(relation(bob).isSourceFollowingTarget());
    }

    @Test
    public void muteBlockAndReportTakeEffectAfterTheirConfirmationAndBlockedUsersAreListed() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).updateStatus("bob to block");
        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity activity = profile("bob to block");
        waitForHeader(activity, R.id.follow_btn);

        // Item 22 opens the mute confirmation. The check right after it shows that nothing is sent
        // before the user confirms.
        chooseMenuItem(activity, 22);
        assertFalse(relation(bob).isSourceMutingTarget());
        confirm(activity, "mute_confirm_dialog");
        waitFor("the mute", () -> relation(bob).isSourceMutingTarget());
        // Item 24 leads to the block confirmation. The block must reach the server and the local
        // BTBlockIds record.
        chooseMenuItem(activity, 24);
        confirm(activity, "block_confirm_dialog");
        waitFor("the block", () -> relation(bob).isSourceBlockingTarget() && BTBlockIds.isBlocked(me.id, bob.id));

        // This users screen, opened with the current user's JSON, is expected to list bob once he
        // is blocked.
        UsersViewActivity.startUsersView(app, 6, BTTwitterUser.loadCurrentUser(app).toJsonString());
        waitForUserRow(started(UsersViewActivity.class).getWindow().getDecorView(), bob.screenName);

        TwitterApiServer.User spammer = TestEnv.newUser("spam");
        TestEnv.twitter(spammer).updateStatus("spam");
        UserProfileActivity.startWithUserId(app, spammer.id);
        activity = profile("spam");
        waitForHeader(activity, R.id.follow_btn);
        // Item 26 leads to the report confirmation, and the local server answers a report by
        // blocking the reported user.
        chooseMenuItem(activity, 26);
        confirm(activity, "report_confirm_dialog");
        waitFor("the report (the server blocks whom it is reported)", () -> relation(spammer).isSourceBlockingTarget());
    }

    @Test
    public void hidingRetweetsOfAFollowedUserIsStoredAndOfferedBack() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).updateStatus("bob retweeter");
        TestEnv.twitter(me).createFriendship(bob.id);

        TwitterApiServer.User carol = TestEnv.newUser("carol");
        TestEnv.twitter(carol).updateStatus("carol in between");

        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity activity = profile("bob retweeter");
        waitForHeader(activity, R.id.un_follow_btn);
        // Another profile's follow and unfollow leave bob's menu mapped to bob's relationship.
        UserProfileActivity.startWithUserId(app, carol.id);
        UserProfileActivity other = profile("carol in between");
        // Follows and then unfollows carol, so the relationship data changes while bob's screen is
        // still open.
        header(other).findViewById(R.id.follow_btn).performClick();
        waitForHeader(other, R.id.un_follow_btn);
        header(other).findViewById(R.id.un_follow_btn).performClick();
        waitForHeader(other, R.id.follow_btn);
        // The ids are fetched again in the background; until they are back, the screen's own record counts.
        TestScheduler background = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(io -> background);
        try {
            // Item 20 must store bob's id as no-retweet and update the screen's own relationship
            // record, without waiting for the stalled refetch.
            chooseMenuItem(activity, 20);
            waitFor("the no-retweet id", () -> BTNoRtIds.isNoRt(me.id, bob.id)
                    && !fragment(activity).relationship.getSource().wantRetweets);
            // The change must also be on the server.
            assertFalse(relation(bob).isSourceWantRetweets());
            // Item 21 undoes item 20 locally and on the server.
            chooseMenuItem(activity, 21);
            waitFor("the no-retweet id to go", () -> !BTNoRtIds.isNoRt(me.id, bob.id)
                    && fragment(activity).relationship.getSource().wantRetweets);
            assertTrue(relation(bob).isSourceWantRetweets());
        } finally {
            // Clearing the hook restores the normal io scheduler, even when an assertion fails, so
            // later tests run their background work.
            RxJavaHooks.setOnIOScheduler(null);
        }
    }

    @Test
    public void retweetersAreListedAndAFollowFromALikersRowRedrawsIt() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        // Me tweets and bob retweets it, so bob is expected as the only retweeter.
        Status tweet = TestEnv.twitter(me).updateStatus("retweet me");
        TestEnv.twitter(bob).retweetStatus(tweet.getId());

        // The screen receives the tweet as BTStatus JSON, and the same JSON is reused after the
        // tweet is deleted.
        String json = new BTStatus(TestEnv.twitter(me).showStatus(tweet.getId()), me.id).toJson();
        UsersViewActivity.startUsersView(app, 8, json);
        UsersViewActivity screen = started(UsersViewActivity.class);
        waitForUserRow(screen.getWindow().getDecorView(), bob.screenName);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        // a row with no adapter position (-1) ignores taps
        list.getAdapter().createViewHolder(list, 0).itemView.performClick();

        // a likers' list holds the rows its page gives, and no users, as the screen's mode 9 builds it
        UserAdapter likers = new UserAdapter(screen);
        // A hand-built row that carries only the id and screenName fields.
        JsonHash liker = new JsonHash();
        liker.put("id", bob.id);
        liker.put("screenName", bob.screenName);
        likers.statuses = new ArrayList<>(Collections.singletonList(liker));
        // The following ids hold only carol, so bob's row starts out drawn as not followed.
        likers.followingIds = new ArrayList<>(Collections.singletonList(TestEnv.newUser("carol").id));
        list.setAdapter(likers);
        waitForUserRow(screen.getWindow().getDecorView(), bob.screenName);
        // Tapping the status button follows bob. The wait then reads which drawable resource the
        // icon was created from.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow_status_btn).performClick();
        waitFor("the likers' row redrawn as followed", () -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            int icon = row == null ? 0 : shadowOf(((ImageView) row.itemView.findViewById(R.id.follow_status_btn)).getDrawable())
                    .getCreatedFromResId();
            // Either check icon is accepted, since the row may be drawn with the white or the
            // black variant.
            return icon == R.drawable.bt_ic_user_check_white || icon == R.drawable.bt_ic_user_check_black;
        });
        assertTrue(relation(bob).isSourceFollowingTarget());

        // Once the tweet is deleted its retweeters cannot be had: the screen says so and stops loading.
        TestEnv.twitter(me).destroyStatus(tweet.getId());
        // Opening the same JSON again asks for retweeters of a tweet that no longer exists.
        UsersViewActivity.startUsersView(app, 8, json);
        UsersViewActivity gone = started(UsersViewActivity.class);
        // The list replaces the progress indicator, so the screen stops loading and does not spin
        // forever.
        waitFor("the list in place of the progress", () -> gone.findViewById(R.id.refresh_layout).getVisibility() == View.VISIBLE
                && gone.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.res_status_404_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followingListKeepsItsOrderAndPagesOnAfterARotationDuringAPageLoad() throws Exception {
        Twitter twitter = TestEnv.twitter(me);
        // With 201 friends, the first page of 200 leaves exactly one row for the second page.
        inParallel(201, i -> twitter.createFriendship(TestEnv.newUser("friend").id)); // one more than a page of 200
        UsersViewActivity.startUsersView(app, 2, BTTwitterUser.loadCurrentUser(app).toJsonString());
        ActivityController<UsersViewActivity> controller =
                Robolectric.buildActivity(UsersViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Supplier<View> screen = () -> controller.get().getWindow().getDecorView();
        // Waits for the full first page before scrolling to its end.
        waitFor("the first page", () -> count(rows(screen.get())) == 200);
        String last;
        // The scroll, the reading of row 199 and the recreate all happen inside one block
        // synchronized on the server object.
        synchronized (TestEnv.server()) {
            // The next page is asked for, and the screen turns before the server answers.
            scrollToEndTwice(screen.get());
            // Row index 199 is the 200th row, the last of the first page. Its screen name is what
            // the turned screen must still show there.
            last = text(rows(screen.get()).findViewHolderForAdapterPosition(199).itemView, R.id.tw_screen_name);
            controller.recreate();
        }
        // The turned screen keeps the rows in their order, at the end of the list, and pages on from there.
        waitFor("the next page", () -> count(rows(screen.get())) == 201);
        rows(screen.get()).scrollToPosition(199);
        waitFor("row 200", () -> rows(screen.get()).findViewHolderForAdapterPosition(199) != null);
        // The same name at index 199 shows that the rows kept their order through the turn.
        assertEquals(last, text(rows(screen.get()).findViewHolderForAdapterPosition(199).itemView, R.id.tw_screen_name));
    }

    @Test
    public void twoMembershipTapsEachUpdateTheirOwnRow() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).updateStatus("bob for two lists");
        // Two lists that differ only by name, so the test can tell which row got updated.
        TestEnv.twitter(me).createUserList("family", true, "");
        TestEnv.twitter(me).createUserList("work", true, "");

        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity profile = profile("bob for two lists");
        waitForHeader(profile, R.id.follow_btn);
        // Item 18 opens the list-membership screen for bob.
        chooseMenuItem(profile, 18);
        View screen = started(UserListsActivity.class).getWindow().getDecorView();
        waitForListRows(screen, "family", "work");
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recyclerview);
        UserListAdapter adapter = (UserListAdapter) rows.getAdapter();
        // a row with no adapter position (-1) ignores taps on its checkbox and icon
        RecyclerView.ViewHolder loose = adapter.createViewHolder(rows, 0);
        // The holder is bound to row 0 but never attached, so its adapter position is -1 and the
        // taps below must be ignored.
        adapter.onBindViewHolder(loose, 0);
        loose.itemView.findViewById(R.id.chk_is_member).performClick();
        loose.itemView.findViewById(R.id.user_icon_img).performClick();

        // Taps both rows one after the other without waiting, so the two requests can overlap.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chk_is_member).performClick();
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chk_is_member).performClick();
        // Each list must have one member, so neither tap was dropped or sent twice.
        waitFor("bob on both lists", () -> TestEnv.twitter(me).getUserLists(me.id).stream().allMatch(l -> l.getMemberCount() == 1));
        // Both rows must show membership, and the order checks below show that each result landed
        // on its own row.
        waitFor("both rows marked", () -> adapter.items.get(0).isMember && adapter.items.get(1).isMember);
        assertEquals("family", adapter.items.get(0).name);
        assertEquals("work", adapter.items.get(1).name);
    }

    @Test
    public void likesCountOpensTheTweetsTheUserLiked() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TwitterApiServer.User carol = TestEnv.newUser("carol");
        TestEnv.twitter(bob).updateStatus("bob's own");
        // Bob's like count is 1 because he liked carol's tweet.
        TestEnv.twitter(bob).createFavorite(TestEnv.twitter(carol).updateStatus("carol, liked by bob").getId());

        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity activity = profile("bob's own");
        assertEquals("1", text(header(activity), R.id.fav_num));
        // Tapping the like count opens UserFavoritesActivity.
        header(activity).findViewById(R.id.fav_num_layout).performClick();
        UserFavoritesActivity likes = started(UserFavoritesActivity.class);
        waitFor("carol's tweet among bob's likes", () -> {
            Fragment page = likes.getSupportFragmentManager().findFragmentByTag("favorites_fragment");
            // The liked tweets live in the tweetsFragment of the page tagged "favorites_fragment".
            CommonTweetListFragment list = ((UserPageFragment) page).tweetsFragment;
            return list.adapter != null && list.adapter.statuses.size() == 1
                    && list.adapter.statuses.get(0).text.equals("carol, liked by bob");
        });
    }

    @Test
    public void mediaGridOpensOnlyOnThePaidPlan() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        StatusUpdate update = new StatusUpdate("bob's photo");
        // Uploads the cached PNG and attaches its media id, so bob has one photo tweet.
        update.setMediaIds(TestEnv.twitter(bob).uploadMedia(png("media")).getMediaId());
        TestEnv.twitter(bob).updateStatus(update);
        TestEnv.twitter(bob).updateStatus("bob's words");

        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity activity = profile("bob's words");
        header(activity).findViewById(R.id.media_num_layout).performClick();
        // Without a subscription nothing starts. The tap shows a confirmation instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        confirm(activity, "beeter_s_only_confirm_dialog");
        // Confirming starts BeeterSMainActivity from the profile activity, which is why that
        // activity's shadow is asked and not the application's.
        assertEquals(BeeterSMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        try {
            // Sets a subscription that ends one day (86,400,000 ms) from now, so the media grid
            // opens.
            BillingService.setSubscriptionForTest(System.currentTimeMillis() + 86400000L);
            UserProfileActivity.startWithUserId(app, bob.id);
            activity = profile("bob's words");
            header(activity).findViewById(R.id.media_num_layout).performClick();
            GridView grid = (GridView) started(UserMediaActivity.class).findViewById(R.id.grid_view);
            // Only the photo tweet belongs in the grid. The text-only tweet must be left out.
            waitFor("bob's photo in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                    && ((MediaAdapter.MediaItem) grid.getAdapter().getItem(0)).status.text.startsWith("bob's photo"));
        } finally {
            // Resets the subscription to 0 even if the test fails, so later tests see no
            // subscription.
            BillingService.setSubscriptionForTest(0L);
        }
    }

    /** Opens the profile editor and waits until its form is filled with the fetched user. */
    private EditProfileFragment editProfile() {
        EditProfileActivity.launch(app);
        EditProfileActivity activity = started(EditProfileActivity.class);
        // A non-empty name field means the fetched user has been filled in. Until then, edits
        // typed into the form could be overwritten.
        waitFor("the profile form", () -> {
            Fragment form = activity.getSupportFragmentManager().findFragmentByTag("edit_profile_fragment");
            return form != null && ((EditProfileFragment) form).usernameInput.getText().length() > 0;
        });
        // Looks the fragment up again by the same tag after the wait, since it may not have
        // existed before.
        return (EditProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_profile_fragment");
    }

    @Test
    public void editedProfileIsSavedAndShownOnTheOpenProfile() throws Exception {
        TestEnv.twitter(me).updateStatus("before the edit");
        UserProfileActivity.start(app);
        UserProfileActivity profile = profile("before the edit");
        // Keeps the old avatar URL so the test can show that uploading a picked image changed it.
        String avatar = TestEnv.twitter(me).showUser(me.id).getProfileImageURL();

        EditProfileFragment form = editProfile();
        form.descriptionInput.setText("an edited bio");
        form.locationInput.setText("Kyoto");
        form.webInput.setText("http://example.com/me");
        // The icon button starts a picker for a result. The test answers it with a file URI of a
        // fresh PNG.
        form.getView().findViewById(R.id.edit_icon_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form.getActivity()).getNextStartedActivityForResult();
        shadowOf(form.getActivity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("avatar"))));
        // Saving must update the server, the open profile's header and the stored current user.
        shadowOf(form.getActivity()).clickMenuItem(R.id.action_edit_profile);
        waitFor("the bio on the open profile", () -> text(header(profile), R.id.profile_description).equals("an edited bio"));
        User saved = TestEnv.twitter(me).showUser(me.id);
        assertEquals("Kyoto", saved.getLocation());
        assertEquals("http://example.com/me", saved.getURL());
        assertFalse(avatar.equals(saved.getProfileImageURL()));
        assertEquals("an edited bio", BTTwitterUser.loadCurrentUser(app).getPlainDescription());
    }

    @Test
    public void profileWithoutANameIsNotSent() throws Exception {
        EditProfileFragment form = editProfile();
        // An empty name must stop the save before any request is made.
        form.usernameInput.setText("");
        form.descriptionInput.setText("never sent");
        shadowOf(form.getActivity()).clickMenuItem(R.id.action_edit_profile);
        // Idles so the validation has run before the error is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_input_name), form.nameInputLayout.getError().toString());
        // No update task is created, and the server description keeps the new user's empty value.
        assertNull(form.updateTask);
        assertEquals("", TestEnv.twitter(me).showUser(me.id).getDescription());
    }

    /** Waits until the Twitter-list rows under the view show exactly the names, in order, with no page loading. */
    private static void waitForListRows(View screen, String... names) {
        // Checks the loading row and the row count first, so a list still paging or holding extra
        // rows never passes.
        waitFor("lists " + String.join(", ", names), () -> {
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recyclerview);
            if (((UserListAdapter) rows.getAdapter()).hasLoadingRow || rows.getAdapter().getItemCount() != names.length) {
                return false;
            }
            for (int i = 0; i < names.length; i++) {
                RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
                View name = row == null ? null : row.itemView.findViewById(R.id.name);
                // The name must be a TextView whose text matches exactly, in order, for every row.
                if (!(name instanceof TextView) || !((TextView) name).getText().toString().equals(names[i])) {
                    return false;
                }
            }
            return true;
        });
    }

    private static UserList list(TwitterApiServer.User owner) throws Exception {
        // Returns the first of the owner's lists, or null when there is none, so callers can wait
        // for a list to appear or disappear.
        List<UserList> lists = TestEnv.twitter(owner).getUserLists(owner.id);
        return lists.isEmpty() ? null : lists.get(0);
    }

    private static CreateListFragment listForm(CreateListActivity activity) {
        // Returns null until the form fragment with this tag has been added.
        return (CreateListFragment) activity.getSupportFragmentManager().findFragmentByTag("create_list_fragment");
    }

    @Test
    public void createdListGetsAMemberFromTheirProfileAndShowsTheirTweets() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).updateStatus("bob on the list");

        CreateListActivity.launch(app);
        CreateListActivity create = started(CreateListActivity.class);
        listForm(create).nameEdit.setText("friends");
        listForm(create).descEdit.setText("people I know");
        // Checked makes the list private, which the server then reports as not public.
        listForm(create).privateCheck.setChecked(true);
        shadowOf(create).clickMenuItem(R.id.action_save);
        waitFor("the new list", () -> list(me) != null);
        assertEquals("people I know", list(me).getDescription());
        assertFalse(list(me).isPublic());

        UserProfileActivity.startWithUserId(app, bob.id);
        UserProfileActivity profile = profile("bob on the list");
        waitForHeader(profile, R.id.follow_btn);
        chooseMenuItem(profile, 18);
        UserListsActivity membership = started(UserListsActivity.class);
        waitForListRows(membership.getWindow().getDecorView(), "friends");
        // The list is the only row, so header() returns it, and tapping its checkbox adds bob.
        header(membership).findViewById(R.id.chk_is_member).performClick();
        waitFor("bob on my list", () -> list(me).getMemberCount() == 1);

        // Opens the list's content screen with the list converted to BTTwitterUserList JSON.
        ListContentActivity.start(app, BTTwitterUserList.fromTwitterUserList(list(me)).toJson());
        ListContentActivity content = started(ListContentActivity.class);
        // The tweets page is found by type among the content screen's fragments, since it has no
        // tag here.
        waitFor("bob's tweet on the list", () -> content.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CommonTweetListFragment && ((CommonTweetListFragment) f).adapter != null
                        && ((CommonTweetListFragment) f).adapter.statuses.size() == 1
                        && ((CommonTweetListFragment) f).adapter.statuses.get(0).text.equals("bob on the list")));
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        // The second pager page lists the members, and bob must appear there.
        pager.setCurrentItem(1);
        waitForUserRow(pager.getChildAt(1), bob.screenName);
        // Adding the list as a tab must append a tab that carries the list's id.
        shadowOf(content).clickMenuItem(R.id.action_add_tab);
        List<BTMainTab> tabs = BTMainTab.getTabs(app, me.id);
        assertEquals(list(me).getId(), tabs.get(tabs.size() - 1).listId);
        assertEquals(4, tabs.get(tabs.size() - 1).type);
    }

    @Test
    public void ownListIsRenamedAndThenDeletedFromItsScreen() throws Exception {
        TestEnv.twitter(me).createUserList("old name", true, "");
        ListContentActivity.start(app, BTTwitterUserList.fromTwitterUserList(list(me)).toJson());
        ListContentActivity content = started(ListContentActivity.class);

        // The edit action opens the create form already filled with the list's current name.
        shadowOf(content).clickMenuItem(R.id.action_edit);
        CreateListActivity edit = started(CreateListActivity.class);
        assertEquals("old name", listForm(edit).nameEdit.getText().toString());
        listForm(edit).nameEdit.setText("new name");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The content screen shows the new name in its action bar subtitle without being reopened.
        waitFor("the renamed list on its screen", () -> "lists/new name".equals(String.valueOf(content.getSupportActionBar().getSubtitle())));
        assertEquals("new name", list(me).getName());

        shadowOf(content).clickMenuItem(R.id.action_delete);
        // Deleting needs confirmation, after which the screen finishes and the server has no list.
        confirm(content, "delete_list_confirm_dialog");
        waitFor("the deletion", () -> content.isFinishing());
        assertNull(list(me));
    }

    @Test
    public void usersListsShowOwnedAndMembershipsAndCanBeSubscribed() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TwitterApiServer.User carol = TestEnv.newUser("carol");
        TestEnv.twitter(bob).updateStatus("bob with lists");
        long bobsList = TestEnv.twitter(bob).createUserList("bob's list", true, "").getId();
        // Carol adds bob to her list, so bob owns one list and is a member of another.
        TestEnv.twitter(carol).createUserListMember(TestEnv.twitter(carol).createUserList("carol's list", true, "").getId(), bob.id);

        UserProfileActivity.startWithUserId(app, bob.id);
        header(profile("bob with lists")).findViewById(R.id.lists_num_layout).performClick();
        // The screen turns before its lists arrive.
        CountDownLatch held = holdTasks();
        ActivityController<UserListsActivity> lists = Robolectric.buildActivity(UserListsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        lists.recreate();
        held.countDown();
        ViewPager pager = (ViewPager) lists.get().findViewById(R.id.pager);
        // The first pager page shows lists bob owns, and the second shows lists he is a member of.
        waitForListRows(pager.getChildAt(0), "bob's list");
        pager.setCurrentItem(1);
        waitForListRows(pager.getChildAt(1), "carol's list");

        ((RecyclerView) pager.getChildAt(0).findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ListContentActivity content = started(ListContentActivity.class);
        // The same menu action subscribes on the first tap and unsubscribes on the second, as the
        // server's subscriber count shows.
        shadowOf(content).clickMenuItem(R.id.action_save_list);
        waitFor("the subscription", () -> TestEnv.twitter(me).showUserList(bobsList).getSubscriberCount() == 1
                && app.getString(R.string.subscribed_user_list_msg).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(content).clickMenuItem(R.id.action_save_list);
        waitFor("the unsubscription", () -> TestEnv.twitter(me).showUserList(bobsList).getSubscriberCount() == 0);
    }

    @Test
    public void listPickerOpenedOfflineLoadsOnAPull() throws Exception {
        TestEnv.twitter(me).createUserList("friends", true, "");
        String bob = BTTwitterUser.fromUser(TestEnv.twitter(me).showUser(TestEnv.newUser("bob").id)).toJsonString();
        // Keeps the active network so it can be restored before the pull.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the picker must not leave its progress indicator showing.
        shadowOf(network).setActiveNetworkInfo(null);
        UserListsActivity.openListMembership(app, bob);
        View picker = started(UserListsActivity.class).getWindow().getDecorView();
        // The refresh layout becomes visible even though nothing could be loaded.
        waitFor("the list in place of the progress", () -> picker.findViewById(R.id.refresh_layout).getVisibility() == View.VISIBLE);
        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, a pull to refresh loads the list.
        TestEnv.pull(picker);
        waitForListRows(picker, "friends");
    }

    @Test
    public void listsAUserIsOnArePagedOnceWhenScrolledTwiceBeforeTheLoadStarts() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        Twitter carol = TestEnv.twitter(TestEnv.newUser("carol"));
        // Carol makes 501 lists, each with bob as a member, which is one more than a page of 500.
        inParallel(501, i -> carol.createUserListMember(carol.createUserList("list " + i, true, "").getId(), bob.id));
        UserListsActivity.openLists(app, BTTwitterUser.fromUser(TestEnv.twitter(me).showUser(bob.id)).toJsonString());
        ViewPager pager = (ViewPager) started(UserListsActivity.class).findViewById(R.id.pager);
        pager.setCurrentItem(1);
        View memberships = pager.getChildAt(1);
        // The memberships page shows a first page of 500.
        waitFor("a page of 500", () -> count(rows(memberships)) == 500);
        CountDownLatch held = holdTasks();
        scrollToEndTwice(memberships);
        held.countDown();
        TestEnv.waitForTasks();
        // Two scroll events made before the load starts must fetch the last list only once, giving
        // 501 rows and not more.
        assertEquals(501, count(rows(memberships)));
    }

    @Test
    public void listsPageInTheDrawerKeepsItsRowsWhenRecreated() throws Exception {
        TestEnv.twitter(me).createUserList("kept list", true, "");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        ((NavigationView) controller.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_lists, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitForListRows(((ViewPager) controller.get().findViewById(R.id.pager)).getChildAt(0), "kept list");
        // After recreate, the drawer's lists page must show the same row again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        waitForListRows(((ViewPager) controller.get().findViewById(R.id.pager)).getChildAt(0), "kept list");
    }
}
