/*
 * Robolectric tests that drive the timeline screens of the app against the test Twitter server
 * reached through TestEnv, covering paging, gaps, caching, tabs, the tweet menu, the status detail
 * and its actions. Each test creates fresh users and statuses on the server, signs in, and opens
 * HomeActivity or StatusDetailActivity. Shared helpers open a screen and poll with waitFor until
 * the list holds the expected rows, then press rows, menu items, buttons or spans. Results are
 * checked three ways: in the adapter rows, in the BTStatus table, and on the server as the user
 * sees it. The helpers that touch dialogs or buttons need the target rows laid out first, so they
 * scroll and wait before acting.
 */
package me.b0ne.android.apps.beeter.timeline;

import static me.b0ne.android.apps.beeter.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.adapters.TimelineAdapter;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.TimelineFragment;
import me.b0ne.android.apps.beeter.fragments.TweetInputFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.MuteWord;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import standin.twitter.TwitterApiServer;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.UserList;
import twitter4j.conf.ConfigurationBuilder;

/** Timelines and tabs, the tweet menu, the detail with its conversation and the status actions (J09-J19, J26, J30). */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {
    /**
     * The application context; started activities and sent broadcasts are read back from its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last screen opened by home() or detail(); it is not updated when a controller recreates
     * the activity, so code after a recreate goes through screen() instead.
     */
    private FragmentActivity screen;
    /**
     * Set only where the test needs to recreate or finish the activity later (the detail helper
     * and the rotation tests).
     */
    private ActivityController<? extends FragmentActivity> controller;

    /**
     * Returns the activity the controller currently holds, which is the new instance after
     * controller.recreate().
     */
    private FragmentActivity screen() {
        return controller.get();
    }

    /**
     * Runs every task queued on the main looper, so dialog fragments that were committed but not
     * yet added become findable.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in and opens Home; returns its list of the given mode once it holds a row. */
    private CommonTweetListFragment home(TwitterApiServer.User user, final int mode) {
        // TestEnv.login returns the intent that opens Home signed in as the user.
        return home(TestEnv.login(user), mode);
    }

    private CommonTweetListFragment home(Intent intent, final int mode) {
        // setup() takes the activity through create, start, resume and visible; the tab pages are
        // then found through the fragment manager, not through the pager.
        screen = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // A one-element array lets the anonymous Callable hand back the fragment it found, since
        // it may only capture final locals.
        final CommonTweetListFragment[] list = new CommonTweetListFragment[1];
        waitFor("the timeline of mode " + mode, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page counts only once its adapter exists and holds at least one row, so the
                // returned list has finished its first load; a list that stays empty makes waitFor
                // give up.
                for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
                    if (page instanceof CommonTweetListFragment && ((CommonTweetListFragment) page).modeId == mode
                            && ((CommonTweetListFragment) page).adapter != null
                            && ((CommonTweetListFragment) page).adapter.getItemCount() > 0) {
                        list[0] = (CommonTweetListFragment) page;
                        return true;
                    }
                }
                return false;
            }
        });
        // The fragment the last successful poll stored.
        return list[0];
    }

    /** Opens the detail screen of a status as StatusDetailActivity.start does; returns its rows once n are statuses. */
    private List<BTStatus> detail(long statusId, final int rows) {
        // start() is given the application context, so the launch is recorded on the application
        // shadow and the intent is taken back from there.
        StatusDetailActivity.start(app, statusId);
        // The controller is kept so tests can recreate or finish this screen.
        controller = Robolectric.buildActivity(StatusDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        waitFor(rows + " detail rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The detail list lives in the fragment tagged "status_detail_fragment"; it may
                // not exist yet while the activity is still setting up.
                TimelineFragment f = (TimelineFragment) screen.getSupportFragmentManager().findFragmentByTag("status_detail_fragment");
                return f != null && f.timelineAdapter != null && f.timelineAdapter.getItemCount() >= rows
                        && f.timelineAdapter.statuses.get(rows - 1).viewType != 2;
            }
        });
        // Returns the adapter's live list, so later changes made by the screen are visible to
        // callers that keep it.
        return ((TimelineFragment) screen.getSupportFragmentManager().findFragmentByTag("status_detail_fragment"))
                .timelineAdapter.statuses;
    }

    /**
     * Joins the rows into one line for compact assertions: text rows (types 0 and 3) show their
     * text, others show their type in angle brackets, e.g. two statuses around a gap give "u11 <1>
     * t51".
     */
    private static String texts(List<BTStatus> statuses) {
        StringBuilder out = new StringBuilder();
        for (BTStatus s : statuses) {
            // Each entry gets a trailing space, which trim() removes from the last one.
            out.append(s.viewType == 0 || s.viewType == 3 ? s.text : "<" + s.viewType + ">").append(' ');
        }
        // An empty list gives an empty string.
        return out.toString().trim();
    }

    /**
     * Brings a row into view and returns its holder; the holder only appears after the
     * RecyclerView lays out, which is why the method polls.
     */
    private static RecyclerView.ViewHolder row(final RecyclerView list, final int position) {
        // Scrolling near the end can make the list ask for the next older page, which callers must
        // allow for.
        list.scrollToPosition(position);
        waitFor("row " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        // Looked up again rather than kept from the poll, because the callable returns only a
        // flag.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Long-presses a row (once the list is not loading a further page) and picks the menu item of the action. */
    private void menu(final RecyclerView list, int position, int actionId) {
        // The first call lays the row out, which may start a page load; the wait below lets that
        // finish so the row is not moved or rebound under the long press.
        row(list, position);
        waitFor("the page load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // showLoadingRow is the adapter's flag for the footer that shows while an older
                // page loads.
                return !((TimelineAdapter) list.getAdapter()).showLoadingRow;
            }
        });
        // The row is fetched again since the page load may have given it a new holder.
        row(list, position).itemView.performLongClick();
        // The long press commits the menu dialog fragment; idling the looper adds it so the lookup
        // below finds it.
        idle();
        DialogFragment menu = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag_tweet_menu_dialog");
        // The dialog's list items are StatusMenuItem objects, matched by action id rather than by
        // position, so the test does not depend on the menu order.
        ListView items = ((AlertDialog) menu.getDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((StatusMenuItem) items.getAdapter().getItem(i)).actionId == actionId) {
                // A null view is enough here because the item handler reads only the position.
                items.performItemClick(null, i, i);
                // The dialog is dismissed by hand and the looper run once more, so the action's
                // follow-up (a confirm dialog, a started activity, a toast or a request) has been
                // posted before the caller looks.
                menu.dismiss();
                idle();
                return;
            }
        }
        // Reached only when the menu for that row has no item with the requested action id.
        fail("no menu item " + actionId);
    }

    /**
     * Presses the positive button of the confirm dialog that the previous step added under the
     * given tag.
     */
    private void confirm(String tag) {
        // The dialog fragment was committed by the menu action; idling adds it so
        // findFragmentByTag does not return null.
        idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissed afterwards so a later menu() call does not find a stale dialog in the fragment
        // manager.
        dialog.dismiss();
    }

    /**
     * Reads a status from the server through that user's client, so per-user flags such as
     * isRetweeted and isFavorited reflect that user.
     */
    private static Status show(TwitterApiServer.User as, long id) throws Exception {
        return TestEnv.twitter(as).showStatus(id);
    }

    /**
     * Posts prefix+i for i from 'from' to 'to' inclusive, so (t, 1, 51) writes 51 statuses with
     * t51 the newest.
     */
    private static void post(Twitter as, String prefix, int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            as.updateStatus(prefix + i);
        }
    }

    /**
     * Pops the next started activity from the application's queue; each call returns a different
     * intent, so the order of calls matters.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homePagesOlderWithMaxIdLoadsNewerWithSinceIdAndFillsTheGap() throws Exception {
        // The reader follows the writer so the writer's posts reach the reader's home timeline.
        TwitterApiServer.User me = TestEnv.newUser("reader");
        TwitterApiServer.User friend = TestEnv.newUser("writer");
        TestEnv.twitter(me).createFriendship(friend.id);
        Twitter writer = TestEnv.twitter(friend);
        post(writer, "t", 1, 51);
        // With index 0 a page holds 50 statuses, as the first assertion below shows.
        AppPrefs.setDataTimelineCountIndex(app, 0);

        // The first load returns the newest page: t51 down to t2, 50 rows.
        final CommonTweetListFragment list = home(me, 1);
        assertEquals(50, list.adapter.getItemCount());
        assertTrue(texts(list.adapter.statuses).startsWith("t51 t50"));

        // Scrolling to the end asks for the page below the last row (max_id, its first row dropped).
        list.recyclerView.scrollToPosition(49);
        // Reaching row 49 loads the older page; the only status left is t1, so the count goes from
        // 50 to 51.
        waitFor("the older page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.adapter.getItemCount() == 51;
            }
        });
        assertTrue(texts(list.adapter.statuses).endsWith("t2 t1"));

        // Sixty newer ones: re-selecting the tab loads the newest page (since_id) and leaves a gap row
        // above the old rows, which loads the rest between its neighbours when tapped.
        post(writer, "u", 1, 60);
        // scrollToTop on the list loads the newest page with since_id set to the top row.
        list.scrollToTop();
        waitFor("the newer page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The newest page is u60..u11 (50 rows); more remain behind it, so a gap row goes
                // between them and the old 51 rows: 50 + 1 + 51 = 102.
                return list.adapter.getItemCount() == 102;
            }
        });
        // The gap row shows as <1> between u11 and the old top row t51.
        assertTrue(texts(list.adapter.statuses).contains("u12 u11 <1> t51"));
        // Row 50 is the gap row (positions 0 to 49 hold u60..u11).
        row(list.recyclerView, 50).itemView.performClick();
        waitFor("the gap to fill", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Filling loads the ten statuses u10..u1 between the gap's neighbours and removes
                // the gap row: 102 - 1 + 10 = 111.
                return list.adapter.getItemCount() == 111;
            }
        });
        // The new rows sit in order between u11 and t51, with no gap row left.
        assertTrue(texts(list.adapter.statuses).contains("u12 u11 u10 u9 u8 u7 u6 u5 u4 u3 u2 u1 t51"));
    }

    /** The screen's home list (mode 1) once it shows, its progress view gone. */
    private static CommonTweetListFragment shownHomeList(final FragmentActivity screen) {
        // Same one-element array trick as in home(): the callable stores the page it saw.
        final CommonTweetListFragment[] list = new CommonTweetListFragment[1];
        waitFor("the home list shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Unlike home(), this accepts a list with no rows, as long as its view exists.
                for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
                    if (page instanceof CommonTweetListFragment && ((CommonTweetListFragment) page).modeId == 1
                            && page.getView() != null) {
                        list[0] = (CommonTweetListFragment) page;
                        // The list counts as shown once its progress view is gone and the
                        // pull-to-refresh layout is visible, which also holds after a failed load.
                        return page.getView().findViewById(R.id.progress).getVisibility() == View.GONE
                                && page.getView().findViewById(R.id.refresh_layout).getVisibility() == View.VISIBLE;
                    }
                }
                return false;
            }
        });
        return list[0];
    }

    @Test
    public void homeFirstLoadThatFailedOrWasCutByARotationLoadsAgain() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("unlucky");
        TestEnv.twitter(me).updateStatus("at last");
        final Intent intent = TestEnv.login(me);
        // The controller is kept, so the same activity can be recreated after the failed load.
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent);
        // Holds the list found inside the lambda, which cannot assign a local directly.
        final CommonTweetListFragment[] list = new CommonTweetListFragment[1];
        // The first load fails: the empty list is shown, ready to be pulled.
        TestEnv.apiDown(() -> list[0] = shownHomeList(home.setup().get()));
        // The failed first load leaves the list empty and shown, not stuck on progress.
        assertEquals(0, list[0].adapter.getItemCount());

        // The pulled load still waits for the server when the screen rotates; the new list loads again.
        synchronized (TestEnv.server()) {
            // Both steps run while this test holds the server object's monitor, so the pull
            // started here cannot get its answer before the activity is recreated; the new list
            // must then run its own load.
            TestEnv.pull(list[0].getView());
            // recreate() tears down the fragment that owns the pending load and builds a new Home
            // with a new list.
            home.recreate();
        }
        // Waits until the new Home list shows the status posted before the failed load.
        TestEnv.homeList(home.get(), "at last");
    }

    @Test
    public void aGapWhoseFillFailedOrFoundNothingLeavesTheListPaging() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("gapper");
        TwitterApiServer.User friend = TestEnv.newUser("filler");
        TestEnv.twitter(me).createFriendship(friend.id);
        Twitter writer = TestEnv.twitter(friend);
        // 52 posts, so the first page of 50 is t52..t3 and t2, t1 stay for paging later.
        post(writer, "t", 1, 52);
        AppPrefs.setDataTimelineCountIndex(app, 0);
        final CommonTweetListFragment list = home(me, 1);
        // 48 newer ones come close to a page of 50, so a gap row is put above the old ones though nothing is behind it.
        post(writer, "u", 1, 48);
        list.scrollToTop();
        // 48 newer rows, one gap row, then the 50 old rows: 48 + 1 + 50 = 99, with the gap at
        // position 48.
        waitFor("the newer page", () -> list.adapter.getItemCount() == 99);
        // Type 1 is the gap row, as texts() shows it in the first test.
        assertEquals(1, list.adapter.statuses.get(48).viewType);

        // While the API is down the fill runs and fails.
        TestEnv.apiDown(() -> {
            row(list.recyclerView, 48).itemView.performClick();
            // Tapping the gap turns it into type 2 right away, the row shown while it loads.
            assertEquals(2, list.adapter.statuses.get(48).viewType);
            // After the failure the row turns back into a gap that can be tapped again.
            waitFor("the gap back", () -> list.adapter.statuses.get(48).viewType == 1);
        });
        // The gap is stored as a row in the BTStatus table for the home timeline (tlType 1), and
        // exactly one of them is kept.
        assertEquals(1, BTStatus.selectQuery().where("tlType = ? and viewType = ?", 1, 1).count());
        // With the API back the fill finds nothing between u1 and t52.
        row(list.recyclerView, 48).itemView.performClick();
        // An empty fill only removes the gap row: 99 - 1 = 98.
        waitFor("the empty gap to go", () -> list.adapter.getItemCount() == 98);
        // Paging at the bottom still works after the gap is gone: the last row is at 97.
        list.recyclerView.scrollToPosition(97);
        // The older page adds t2 and t1: 98 + 2 = 100.
        waitFor("the older page", () -> list.adapter.getItemCount() == 100);
        assertTrue(texts(list.adapter.statuses).endsWith("t3 t2 t1"));
    }

    @Test
    public void homeReopensFromItsCacheAndAddsWhatIsNewer() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("returner");
        // This status goes into the home cache on the first visit and is then deleted on the
        // server.
        Status gone = TestEnv.twitter(me).updateStatus("kept here");
        // The first visit fills the local cache of the home timeline.
        home(me, 1);
        // Deleting on the server after the first visit shows that the second visit reads the
        // cache: the deleted row still appears.
        TestEnv.twitter(me).destroyStatus(gone.getId());
        TestEnv.twitter(me).updateStatus("new since");

        // A plain HomeActivity intent, with no login extras, reopens Home for the signed-in user.
        final CommonTweetListFragment list = home(new Intent(app, HomeActivity.class), 1);
        waitFor("the newer row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // headerLoading is false once the load of newer rows at the top has finished, so
                // both the cached row and the new one are in place.
                return list.adapter.getItemCount() == 2 && !list.adapter.headerLoading;
            }
        });
        // The new status comes first; the cached one stays even though the server no longer has
        // it.
        assertEquals("new since kept here", texts(list.adapter.statuses));
    }

    @Test
    public void mentionsTabShowsMentionsOfMeOnly() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("mentioned");
        TwitterApiServer.User other = TestEnv.newUser("caller");
        Twitter caller = TestEnv.twitter(other);
        // Only this status names the user, so it is the only mention.
        caller.updateStatus("hi @" + me.screenName);
        // Posted by someone the user does not follow and naming no one, so it belongs in neither
        // tab.
        caller.updateStatus("hi everyone");

        // Mode 2 is the mentions tab in this test.
        CommonTweetListFragment list = home(me, 2);
        assertEquals("hi @" + me.screenName, texts(list.adapter.statuses));
        // The mentions tab stores its rows under tlType 2 and the signed-in user as owner.
        assertEquals(1, BTStatus.selectQuery().where("tlType = ? and ownerId = ?", 2, me.id).count());
    }

    @Test
    public void listTabShowsTheTweetsOfTheListMembers() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("tabber");
        TwitterApiServer.User member = TestEnv.newUser("member");
        TwitterApiServer.User stranger = TestEnv.newUser("stranger");
        // A public list owned by the user, holding one member.
        UserList pals = TestEnv.twitter(me).createUserList("pals", true, "");
        TestEnv.twitter(me).createUserListMember(pals.getId(), member.id);
        TestEnv.twitter(member).updateStatus("from a member");
        TestEnv.twitter(stranger).updateStatus("from a stranger");
        // Adds a main tab for the list, keyed by its owner, id and slug, so Home shows it as a
        // tab.
        BTMainTab.addListTab(me.id, "pals", me.id, pals.getId(), pals.getSlug());

        // Mode 5 is the list tab in this test.
        CommonTweetListFragment list = home(me, 5);
        // Only the member's status shows; the stranger's does not, though both posted.
        assertEquals("from a member", texts(list.adapter.statuses));
    }

    @Test
    public void menuRetweetsAfterConfirmingAndUndoes() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("retweeter");
        TwitterApiServer.User friend = TestEnv.newUser("author");
        TestEnv.twitter(me).createFriendship(friend.id);
        final Status tweet = TestEnv.twitter(friend).updateStatus("worth sharing");

        // Row 0 is the friend's status, the only one on the timeline.
        final CommonTweetListFragment list = home(me, 1);
        // Action 2 retweets; it first asks for confirmation.
        menu(list.recyclerView, 0, 2);
        // Retweeting goes through the confirm dialog tag passed here.
        confirm("tag_retweet_confirm_dialog");
        waitFor("the retweet row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row at the top turns into the user's retweet of the status.
                return list.adapter.statuses.get(0).isRetweet;
            }
        });
        assertTrue(show(me, tweet.getId()).isRetweeted());
        // The retweeted status inside the new row carries the count the server now reports.
        assertEquals(1, list.adapter.statuses.get(0).getRetweetedStatus().rtCount);

        // Action 3 undoes the retweet on the same top row.
        menu(list.recyclerView, 0, 3);
        waitFor("the original row back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Undoing puts the original status back at the top in place of the retweet row.
                return list.adapter.statuses.get(0).statusId == tweet.getId();
            }
        });
        // Both the server's view of the user and the row now show the status as not retweeted.
        assertFalse(show(me, tweet.getId()).isRetweeted());
        assertFalse(list.adapter.statuses.get(0).isRetweeted);
    }

    @Test
    public void detailRowLikesAndUnlikes() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("liker");
        TwitterApiServer.User friend = TestEnv.newUser("poster");
        final Status tweet = TestEnv.twitter(friend).updateStatus("like me");
        // login() signs the user in; the intent it returns is not used because the detail screen
        // is opened directly.
        TestEnv.login(me);

        // The detail shows just this status, since it replies to nothing and has no replies.
        final List<BTStatus> rows = detail(tweet.getId(), 1);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        // The like button toggles the like on the server, then updates the row.
        row(list, 0).itemView.findViewById(R.id.fav_btn).performClick();
        waitFor("the liked row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.get(0).isFavorited;
            }
        });
        // Checked on the server through the user's own client, so the flag belongs to that user.
        assertTrue(show(me, tweet.getId()).isFavorited());
        // Type 3 is the row of the status the detail was opened for.
        assertEquals(3, rows.get(0).viewType);

        // A second press on the same button removes the like.
        row(list, 0).itemView.findViewById(R.id.fav_btn).performClick();
        waitFor("the unliked row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows.get(0).isFavorited;
            }
        });
        assertFalse(show(me, tweet.getId()).isFavorited());
    }

    @Test
    public void detailRowUndoesARetweetAndSharesAStatusWithoutARetweetFlag() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("undoer");
        TwitterApiServer.User friend = TestEnv.newUser("quotable");
        final Status tweet = TestEnv.twitter(friend).updateStatus("pass it on");
        // The user has retweeted the status on the server before the detail opens.
        TestEnv.twitter(me).retweetStatus(tweet.getId());
        TestEnv.login(me);

        // The detail shows only the status itself.
        final List<BTStatus> rows = detail(tweet.getId(), 1);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        RecyclerView.ViewHolder detailRow = row(list, 0);
        ImageView retweetButton = (ImageView) detailRow.itemView.findViewById(R.id.retweet_btn);
        // The green retweet icon marks a status the user has retweeted.
        assertEquals(R.drawable.bt_ic_retweet_green_op80, shadowOf(retweetButton.getDrawable()).getCreatedFromResId());
        // Pressing it while retweeted undoes the retweet, with no confirm dialog, as the test
        // waits only for the flag.
        retweetButton.performClick();
        waitFor("the undone retweet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows.get(0).isRetweeted;
            }
        });
        // The server agrees the retweet is gone.
        assertFalse(show(me, tweet.getId()).isRetweeted());
        // the row's holder bound again (as recycled) shows the plain retweet button
        ((TimelineAdapter) list.getAdapter()).onBindViewHolder(detailRow, 0);
        // After rebinding the icon is no longer the green one.
        assertNotEquals(R.drawable.bt_ic_retweet_green_op80, shadowOf(retweetButton.getDrawable()).getCreatedFromResId());

        // A null isRetweet flag must not break binding or sharing; the share below still works.
        rows.get(0).isRetweet = null;
        ((TimelineAdapter) list.getAdapter()).onBindViewHolder(detailRow, 0);
        // Sharing opens a chooser wrapping a send intent, whose text holds the status text.
        detailRow.itemView.findViewById(R.id.share_btn).performClick();
        // Read from the activity's shadow because the share button starts the chooser from the
        // screen.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("pass it on"));
    }

    @Test
    public void menuDeletesOwnTweetAfterConfirming() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("deleter");
        final Status mine = TestEnv.twitter(me).updateStatus("oops");
        // Posted last, so it is row 0 and "oops" is row 1.
        TestEnv.twitter(me).updateStatus("fine");

        // The timeline is newest first: "fine" then "oops".
        final CommonTweetListFragment list = home(me, 1);
        // Action 13 deletes; it asks for confirmation.
        menu(list.recyclerView, 1, 13);
        // Deleting goes through its own confirm dialog tag.
        confirm("tag_delete_status_confirm_dialog");
        // The row leaves the list once the server confirms.
        waitFor("the row to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.adapter.getItemCount() == 1;
            }
        });
        assertEquals("fine", texts(list.adapter.statuses));
        // lookup returns nothing for the deleted id, so the server no longer has it.
        assertTrue(TestEnv.twitter(me).lookup(mine.getId()).isEmpty());
        // The local copy is deleted as well.
        assertEquals(0, BTStatus.selectQuery().where("statusId = ?", mine.getId()).count());
    }

    @Test
    public void detailShowsTheRepliedToChainAndTheReplies() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("asker");
        TwitterApiServer.User friend = TestEnv.newUser("answerer");
        // The chain is root, answer replying to root, then a thanks replying to answer.
        Status root = TestEnv.twitter(me).updateStatus("question?");
        // The answer names the asker and replies to the root, so the detail of the answer has a
        // status above it and one below.
        Status answer = TestEnv.twitter(friend).updateStatus(
                new StatusUpdate("@" + me.screenName + " answer").inReplyToStatusId(root.getId()));
        // The reply to the answer is found by the detail screen as the answer's reply.
        TestEnv.twitter(me).updateStatus(new StatusUpdate("@" + friend.screenName + " thanks").inReplyToStatusId(answer.getId()));
        TestEnv.login(me);

        // The rows are stored under a timeline type of their own; it is read from the first row so
        // the test does not need its value.
        final int tlType = detail(answer.getId(), 1).get(0).tlType;
        // Everything the screen fetched is kept under its timeline type; a recreated screen lists it in id order.
        waitFor("the chain and the replies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three rows stored means both the replied-to chain and the replies have been
                // fetched.
                return BTStatus.selectQuery().where("tlType = ?", tlType).count() == 3;
            }
        });
        // The recreated screen builds its list from the stored rows.
        controller.recreate();
        // screen() is used because the field still points at the activity from before the
        // recreate.
        final TimelineFragment fragment = (TimelineFragment) screen().getSupportFragmentManager()
                .findFragmentByTag("status_detail_fragment");
        // The restored list holds all three rows.
        waitFor("the restored list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.timelineAdapter != null && fragment.timelineAdapter.getItemCount() == 3;
            }
        });
        // Oldest first: the root, then the opened answer, then the reply.
        List<BTStatus> rows = fragment.timelineAdapter.statuses;
        // The row order follows the status ids, so the root comes first and the thanks last.
        assertEquals("question? @" + me.screenName + " answer @" + friend.screenName + " thanks", texts(rows));
        // The opened status is the middle row and is drawn as the detail row (type 3).
        assertEquals(3, rows.get(1).viewType);

        // Finishing the screen deletes every row stored under its timeline type.
        screen().finish();
        // Nothing remains stored under that type.
        assertEquals(0, BTStatus.selectQuery().where("tlType = ?", tlType).count());
    }

    @Test
    public void detailRotatedBeforeItsStatusArrivedLoadsIt() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("turner");
        Status tweet = TestEnv.twitter(me).updateStatus("shown after the turn");
        TestEnv.login(me);

        // The intent is recorded on the application and taken back with started().
        StatusDetailActivity.start(app, tweet.getId());
        // The activity is built step by step without visible(), and then recreated at once, so the
        // recreate happens before the status has arrived.
        controller = Robolectric.buildActivity(StatusDetailActivity.class, started()).create().start().postCreate(null).resume();
        // The recreated screen must start the load again; the wait below fails if it only waited
        // for the lost one.
        controller.recreate();
        // Passes once the new fragment's first row carries the status text.
        waitFor("the status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TimelineFragment f = (TimelineFragment) screen().getSupportFragmentManager().findFragmentByTag("status_detail_fragment");
                return f != null && f.timelineAdapter != null && f.timelineAdapter.getItemCount() > 0
                        && "shown after the turn".equals(f.timelineAdapter.statuses.get(0).text);
            }
        });
    }

    @Test
    public void menuReplyAndQuotePostThroughTheComposer() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("replier");
        TwitterApiServer.User friend = TestEnv.newUser("speaker");
        TestEnv.twitter(me).createFriendship(friend.id);
        Status tweet = TestEnv.twitter(friend).updateStatus("thoughts?");
        // Row 0 is the friend's status.
        CommonTweetListFragment list = home(me, 1);

        // Action 1 replies: the menu starts the composer, whose intent compose() opens and sends.
        menu(list.recyclerView, 0, 1);
        // started() returns the composer intent the reply action started.
        compose(started(), "agreed");
        // Action 4 quotes the same row through the composer.
        menu(list.recyclerView, 0, 4);
        // The quote's composer intent is the next one started.
        compose(started(), "look at this");

        // The user's own timeline, newest first: the quote, then the reply.
        List<Status> mine = TestEnv.twitter(me).getUserTimeline(me.id);
        assertEquals("look at this", mine.get(0).getText().split(" https://")[0]);
        // The quote carries the quoted status id.
        assertEquals(tweet.getId(), mine.get(0).getQuotedStatusId());
        // The composer put the author's name in front of the reply text.
        assertEquals("@" + friend.screenName + " agreed", mine.get(1).getText());
        // The reply is linked to the status it answers.
        assertEquals(tweet.getId(), mine.get(1).getInReplyToStatusId());
    }

    /** Types into the composer the intent opens and sends. */
    private static void compose(Intent intent, String text) {
        // The intent must open the composer, not some other screen.
        assertEquals(TweetInputActivity.class.getName(), intent.getComponent().getClassName());
        // setup() brings the composer up so its fragment and input view exist.
        final TweetInputActivity composer = Robolectric.buildActivity(TweetInputActivity.class, intent).setup().get();
        ((TweetInputFragment) composer.getSupportFragmentManager().findFragmentById(R.id.base_frame)).inputText.append(text);
        // Pressing send posts the status.
        composer.findViewById(R.id.send_btn).performClick();
        waitFor("the composer to send", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The composer finishes itself once the send is done, which is the signal the post
                // went through.
                return composer.isFinishing();
            }
        });
    }

    @Test
    public void hashtagMentionAndLinkInTheDetailOpenSearchProfileAndTheBrowser() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("clicker");
        // One hashtag, one mention and one link, so the text gets three clickable spans.
        Status tweet = TestEnv.twitter(me).updateStatus("#news by @" + me.screenName + " at https://example.com/page");
        TestEnv.login(me);
        // With custom tabs on, the link is opened through a broadcast to Home instead of a started
        // activity.
        AppPrefs.setUseCustomTabs(app, true);
        detail(tweet.getId(), 1);
        // The text view of the detail row holds the spans.
        TextView text = (TextView) row((RecyclerView) screen.findViewById(R.id.recyclerview), 0).itemView.findViewById(R.id.tw_text);
        // Each span's onClick is called directly, without a touch on the view.
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // One span each for the hashtag, the mention and the link.
        assertEquals(3, spans.length);

        // All three are clicked; two start activities and one sends a broadcast.
        for (ClickableSpan span : spans) {
            span.onClick(text);
        }
        // The last broadcast is the one the link sent.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Earlier broadcasts may be in the list too, so only the last is checked.
        Intent web = broadcasts.get(broadcasts.size() - 1);
        assertEquals("home_open_site_custom_tabs_broadcast", web.getAction());
        assertEquals("https://example.com/page", web.getStringExtra("url"));
        // The two started intents come in span order, which the test does not fix, so they are
        // sorted by class below.
        Intent search = started();
        Intent profile = started();
        // Swap when the first one is not the search screen.
        if (!search.getComponent().getClassName().equals(SearchActivity.class.getName())) {
            Intent first = search;
            search = profile;
            profile = first;
        }
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("#news", search.getStringExtra("search_word"));
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me.screenName, profile.getStringExtra("target_user_screen_name"));
    }

    @Test
    public void menuSharesTheTweetTextAndUrl() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("sharer");
        Status tweet = TestEnv.twitter(me).updateStatus("share this");
        CommonTweetListFragment list = home(me, 1);
        // Action 14 shares the status through a chooser.
        menu(list.recyclerView, 0, 14);

        // Read from the activity's shadow because the screen starts the chooser.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("share this"));
        // The shared text ends with the status's web address built from the screen name and the
        // status id.
        assertTrue(shared, shared.endsWith("https://twitter.com/" + me.screenName + "/status/" + tweet.getId()));
    }

    @Test
    public void tweetsFromAMutedClientAreLeftOutOfTheTimeline() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("muter");
        TwitterApiServer.User friend = TestEnv.newUser("chatter");
        TestEnv.twitter(me).createFriendship(friend.id);
        // A token for the friend lets a client with a different consumer key post as the friend.
        TwitterApiServer.Token token = TestEnv.server().issueToken(friend.id);
        // This status is posted through its own consumer key, so on the server it comes from a
        // different client than the usual test client.
        new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("spambot").setOAuthConsumerSecret("x")
                .setOAuthAccessToken(token.token).setOAuthAccessTokenSecret(token.secret).build()).getInstance()
                .updateStatus("buy now");
        // Posted through the usual client, so it stays.
        TestEnv.twitter(friend).updateStatus("plain news");
        // The mute entry names a client, not a word; its date is set so the entry is complete.
        MuteWord client = new MuteWord();
        client.clientName = "SpamBot";
        client.createdAt = new java.util.Date();
        // The mute list is saved before Home opens, so the first load already filters.
        MuteWord.save(app, 2, new ArrayList<MuteWord>(java.util.Collections.singletonList(client)));

        // Only the status from the other client reaches the timeline.
        assertEquals("plain news", texts(home(me, 1).adapter.statuses));
    }

    @Test
    public void retweetLimitAndServerErrorsAreToldInsteadOfActing() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("hasty");
        Status tweet = TestEnv.twitter(me).updateStatus("mine");
        final CommonTweetListFragment list = home(me, 1);
        // Ten recorded retweets are enough for the app's limit, so the next retweet is refused.
        for (int i = 0; i < 10; i++) {
            // recordRetweet stores one retweet for the limit check.
            BTStatus.recordRetweet(app);
        }
        // Action 2 retweets, but over the limit.
        menu(list.recyclerView, 0, 2);
        // The refusal happens before the confirm dialog: no dialog is added.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("tag_retweet_confirm_dialog"));
        // A toast tells the user instead.
        assertEquals(app.getString(R.string.restricted_common_msg), ShadowToast.getTextOfLatestToast());

        // Deleting the status on the server makes the next action on the row fail.
        TestEnv.twitter(me).destroyStatus(tweet.getId());
        // Action 5 likes the row; the server answers with 404.
        menu(list.recyclerView, 0, 5);
        // The 404 is shown as a toast with the not-found text.
        waitFor("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.res_status_404_text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The failed like leaves the row's flag unset.
        assertFalse(list.adapter.statuses.get(0).isFavorited);
    }
}
