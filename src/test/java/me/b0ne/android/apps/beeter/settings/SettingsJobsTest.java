/*
 * Exercises the settings screens end to end. A user is logged in, Home is built, the settings root
 * is opened from the drawer, and preference rows are tapped to open the screens they start.
 * Helpers follow started-activity intents into new controllers and read whichever fragment fills
 * the content frame. They also drive drag reordering through the ItemTouchHelper callback, bind
 * timeline rows to read the time they show, and check the ad row and the owner account's received
 * messages. Later tests cover the plan screen against a billing subscription, the opinion and PR
 * tweet paths that hide ads for set periods, and feedback from the drawer, including refusals
 * while the owner account blocks the user.
 */
package me.b0ne.android.apps.beeter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.activities.BeeterSMainActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.fragments.AccountPreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.MainTabFragment;
import me.b0ne.android.apps.beeter.fragments.MutesPreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.NotificationPreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.RemoveAdsFragment;
import me.b0ne.android.apps.beeter.fragments.SearchSettingsFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.services.UpdateStatusService;
import me.b0ne.android.orcommon.CDialogFragment;
import standin.billing.BillingService;
import standin.twitter.TwitterApiServer;
import twitter4j.DirectMessage;
import twitter4j.Status;

/** Settings root and its screens, mutes, the plan screen and the remove-ads options, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * TestEnv.login returns the intent Home is started with, and setup takes Home to resumed.
     */
    private HomeActivity home(TwitterApiServer.User user) {
        Intent intent = TestEnv.login(user);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** Opens the settings root from Home's drawer. */
    private PreferenceFragment root(HomeActivity home) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_setting, 0);
        // Idling commits the drawer action's fragment transaction before the lookup by tag.
        TestEnv.idle();
        return (PreferenceFragment) home.getFragmentManager().findFragmentByTag("pref_fragment");
    }

    /** Taps a preference row in the fragment's list and returns the screen it opened, if any. */
    private ActivityController<?> tap(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        // Rows are matched by identity with the preference. performItemClick with a null view
        // still reaches the list's item click handling.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
            }
        }
        // A tap may start an activity; intents without a component are skipped until one with a
        // component, or none, is left.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(app).getNextStartedActivity(); // the permission requests Home makes
        }
        // Null means the tap opened no new screen.
        if (next == null) {
            return null;
        }
        // Every started screen other than BeeterSMainActivity is built as an
        // AppPreferenceActivity.
        Class<? extends android.app.Activity> type = next.getComponent().getClassName().equals(BeeterSMainActivity.class.getName())
                ? BeeterSMainActivity.class : AppPreferenceActivity.class;
        return Robolectric.buildActivity(type, next).setup();
    }

    private static Object shown(AppPreferenceActivity screen) {
        // The framework fragment manager is asked first and the support one second, so both kinds
        // of settings fragment are found.
        Object fragment = screen.getFragmentManager().findFragmentById(R.id.content_frame);
        return fragment != null ? fragment : screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Drags a row of a settings list one place down, as ItemTouchHelper reports a drag to the screen. */
    private static void dragFirstRowDown(Fragment fragment) throws Exception {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
        // Measuring and laying out at 480 by 800 creates view holders for positions 0 and 1, which
        // onMove needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Reflection reads RecyclerView's private decoration list and ItemTouchHelper's private
        // callback. The helper adds itself as a decoration when attached, which is how it is
        // found.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        decorations.setAccessible(true);
        callback.setAccessible(true);
        for (Object decoration : (java.util.List<?>) decorations.get(list)) {
            // onMove is called directly with rows 0 and 1, the move a drag reports, without any
            // touch events.
            if (decoration instanceof ItemTouchHelper) {
                ((ItemTouchHelper.Callback) callback.get(decoration)).onMove(list,
                        list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
            }
        }
    }

    private static MainTabFragment mainTab(HomeActivity home) {
        return (MainTabFragment) home.getSupportFragmentManager().findFragmentByTag("home_content");
    }

    /** The time the home timeline's row of a status shows, once the list has it. */
    private static String shownTime(final HomeActivity home, final String text) {
        // A one-element array lets the anonymous Callable hand the time out.
        final String[] time = new String[1];
        TestEnv.waitFor("the time of " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // homeList gives Home's timeline once it lists the text. A null time keeps the
                // wait polling.
                time[0] = shownTime(TestEnv.homeList(home, text));
                return time[0] != null;
            }
        });
        return time[0];
    }

    /** The time a timeline row shows, as the list's adapter binds the first row that has one. */
    private static String shownTime(CommonTweetListFragment list) {
        RecyclerView.Adapter adapter = list.recyclerView.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so the text read is what the
            // adapter binds and does not depend on what is on screen. Rows with no tw_time view or
            // an empty one are skipped.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list.recyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView time = (TextView) row.itemView.findViewById(R.id.tw_time);
            if (time != null && time.getText().length() > 0) {
                return time.getText().toString();
            }
        }
        return null;
    }

    /** Leaves text in a new composer and tells whether the next composer offers drafts. */
    private static boolean draftKept(HomeActivity home) {
        // The composer is started from Home and built from that start intent.
        TweetInputActivity.start(home);
        ActivityController<TweetInputActivity> composer =
                Robolectric.buildActivity(TweetInputActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ((EditText) composer.get().findViewById(R.id.input_tweet)).setText("words left behind");
        // The composer is destroyed with text still in it. A fresh composer then shows the draft
        // button only if a draft was kept.
        composer.pause().stop().destroy();
        TweetInputActivity next = Robolectric.buildActivity(TweetInputActivity.class).setup().get();
        return next.findViewById(R.id.draft_btn).getVisibility() == View.VISIBLE;
    }

    /** The developer's account that opinions and feedback go to, on the stand-in server. */
    private static TwitterApiServer.User owner() {
        try {
            // A RuntimeException from createUser is taken to mean the account already exists. Null
            // is then returned, and callers rely only on the account existing.
            return TestEnv.server().createUser(AppUtils.ownerUserId, "developer", "developer");
        } catch (RuntimeException alreadyThere) {
            return null;
        }
    }

    private static twitter4j.Twitter ownerTwitter() {
        // The owner account is made sure to exist before a token is issued for it.
        owner();
        TwitterApiServer.Token token = TestEnv.server().issueToken(AppUtils.ownerUserId);
        // The owner acts through its own twitter4j instance, using a token the server issued for
        // it.
        twitter4j.Twitter twitter = new twitter4j.TwitterFactory().getInstance();
        twitter.setOAuthConsumer("key", "secret");
        twitter.setOAuthAccessToken(new twitter4j.auth.AccessToken(token.token, token.secret));
        return twitter;
    }

    private static boolean ownerReceived(String text) throws Exception {
        // Reads up to 50 of the owner's received direct messages and looks for an exact text
        // match.
        for (DirectMessage dm : ownerTwitter().getDirectMessages(50)) {
            if (dm.getText().equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean adShown(PreferenceFragment root) {
        ListView list = (ListView) root.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the first BTAdPreference row is checked. An ad counts as shown when that row is
            // visible and its last child is an AdView; with no ad row the answer is false.
            if (list.getAdapter().getItem(i) instanceof me.b0ne.android.apps.beeter.models.BTAdPreference) {
                View row = list.getAdapter().getView(i, null, list);
                return row.getVisibility() == View.VISIBLE && ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1) instanceof AdView;
            }
        }
        return false;
    }

    @Test
    public void settingsScreensOpenFromTheRootAndChangeTheScreensTheyGovern() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("prefs");
        TestEnv.twitter(user).updateStatus("a tweet that shows its time");
        HomeActivity home = home(user);
        // The relative time is read before the timeline setting changes, for the comparison below.
        String relative = shownTime(home, "shows its time");
        PreferenceFragment root = root(home);

        // Each pair is a preference key and the fragment class its screen must show. The account
        // row's key includes the user id.
        Object[][] screens = {{"account_" + user.id, AccountPreferenceFragment.class},
                {"notification", NotificationPreferenceFragment.class},
                {"mutes", MutesPreferenceFragment.class}, {"search_trend", SearchSettingsFragment.class},
                {"remove_ads_options", RemoveAdsFragment.class}};
        for (Object[] screen : screens) {
            assertEquals(screen[1], shown((AppPreferenceActivity) tap(root, (String) screen[0]).get()).getClass());
        }

        // Timeline: the time of day shows beside the relative time.
        AppPreferenceActivity timeline = (AppPreferenceActivity) tap(root, "timeline").get();
        // Tapping view_abs_time changes the setting, and a newly built Home reads it.
        tap((PreferenceFragment) shown(timeline), "view_abs_time");
        String absolute = shownTime(home(user), "shows its time");
        assertFalse(relative.contains(" - "));
        // The absolute form starts with hours and minutes followed by " - ", which the relative
        // form lacked.
        assertTrue(absolute, absolute.matches("\\d\\d:\\d\\d - .+"));

        // Tweet: text left in the composer is kept as a draft unless automatic drafts are turned off.
        AppPreferenceActivity tweet = (AppPreferenceActivity) tap(root, "tweet").get();
        // The first tap turns automatic drafts off and the second turns them back on.
        tap((PreferenceFragment) shown(tweet), "not_auto_save_draft");
        assertFalse(draftKept(home));
        tap((PreferenceFragment) shown(tweet), "not_auto_save_draft");
        assertTrue(draftKept(home));

        // Home buttons order (from the theme screen): dragging the first button down puts the photo button first.
        AppPreferenceActivity theme = (AppPreferenceActivity) tap(root, "theme").get();
        // The sort row on the theme screen opens another AppPreferenceActivity holding the sort
        // fragment.
        ActivityController<?> sort = tap((PreferenceFragment) shown(theme), "home_menu_btn_sort");
        dragFirstRowDown((Fragment) shown((AppPreferenceActivity) sort.get()));
        // The sort screen is closed and back is pressed on Home; after idling, Home's footer
        // reflects the new order.
        sort.pause().stop().destroy();
        home.onBackPressed();
        TestEnv.idle();
        LinearLayout buttons = (LinearLayout) mainTab(home).getView().findViewById(R.id.footer_default_menu_layout);
        // Moving the first row down swaps the first two buttons: the photo button now comes before
        // the tweet input button.
        assertEquals(R.id.tweet_photo_btn, buttons.getChildAt(0).getId());
        assertEquals(R.id.tweet_input_btn, buttons.getChildAt(1).getId());

        // Open source licenses: the page packed with the app.
        AppPreferenceActivity licenses = (AppPreferenceActivity) tap(root(home), "oss_license").get();
        WebView page = (WebView) ((Fragment) shown(licenses)).getView().findViewById(R.id.webview);
        assertEquals("file:///android_asset/oss_licenses.html", shadowOf(page).getLastLoadedUrl());

        // Theme: the light theme is chosen; the screen closes and the screens opened next use it.
        tap((PreferenceFragment) shown(theme), "app_theme");
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 of the theme list is chosen.
        themes.getListView().performItemClick(null, 1, 1);
        themes.dismiss(); // the dismissal the list posts to the dialog's window
        TestEnv.idle();
        // Choosing a theme closes the theme screen.
        assertTrue(theme.isFinishing());
        TypedValue heart = new TypedValue();
        // A newly built Home resolves the heart attribute to the black-bordered drawable, so
        // screens built after the choice use the new theme.
        home(user).getTheme().resolveAttribute(R.attr.BTHeartIconOp50, heart, true);
        assertEquals(R.drawable.bt_ic_heart_border_black_op50, heart.resourceId);
    }

    @Test
    public void reorderedTabsChangeHomesTabs() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("tabs");
        HomeActivity home = home(user);
        // Before the reorder, the first tab has type 1.
        assertEquals(1, mainTab(home).tabs.get(0).type);

        ActivityController<?> tabs = tap(root(home), "tab");
        // Dragging the first row down swaps the first two tabs.
        dragFirstRowDown((Fragment) shown((AppPreferenceActivity) tabs.get()));
        tabs.pause().stop().destroy();
        home.onBackPressed();
        TestEnv.idle();

        // After Home rebuilds, the types read 2 then 1.
        assertEquals(2, mainTab(home).tabs.get(0).type);
        assertEquals(1, mainTab(home).tabs.get(1).type);
    }

    @Test
    public void aMutedWordHidesTweetsThatContainIt() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("muter");
        TwitterApiServer.User friend = TestEnv.newUser("talker");
        TestEnv.twitter(user).createFriendship(friend.id);
        HomeActivity home = home(user);

        AppPreferenceActivity mutes = (AppPreferenceActivity) tap(root(home), "mutes").get();
        AppPreferenceActivity words = (AppPreferenceActivity) tap((PreferenceFragment) shown(mutes), "mutes_word_list").get();
        View addMutes = ((Fragment) shown(words)).getView();
        ((EditText) addMutes.findViewById(R.id.mutes_word_input)).setText("Spoiler");
        // The add button stores the word, and the list shows one row for it.
        addMutes.findViewById(R.id.add_btn).performClick();
        assertEquals(1, ((RecyclerView) addMutes.findViewById(R.id.recyclerview)).getAdapter().getItemCount());

        // The tweet has "spoiler" in lower case while "Spoiler" was muted, so the check covers a
        // case difference.
        TestEnv.twitter(friend).updateStatus("spoiler: it was the butler");
        TestEnv.twitter(friend).updateStatus("nothing to hide here");
        // A newly built Home waits until the second tweet is listed, then the muted one must be
        // absent.
        CommonTweetListFragment list = TestEnv.homeList(home(user), "nothing to hide");
        for (BTStatus status : list.adapter.statuses) {
            assertFalse(status.text, status.text != null && status.text.contains("butler"));
        }
    }

    @Test
    public void thePlanScreenShowsTheFreePlanUntilBillingReportsASubscription() {
        HomeActivity home = home(TestEnv.newUser("plan"));
        PreferenceFragment root = root(home);
        // The plan row opens BeeterSMainActivity.
        BeeterSMainActivity plan = (BeeterSMainActivity) tap(root, "beeter_s_plan").get();
        assertEquals(app.getString(R.string.beeter_s_state_free),
                ((TextView) plan.findViewById(R.id.plan_state_text)).getText().toString());
        // On the free plan the remove-ads row exists and the ad row shows an ad.
        assertNotNull(root.findPreference("remove_ads_options"));
        assertTrue(adShown(root));

        try {
            // An expiry 86400000 ms, one day, ahead makes the plan active. The plan screen is
            // rebuilt from the same intent, and a newly opened root drops both the remove-ads row
            // and the ad.
            BillingService.setSubscriptionForTest(System.currentTimeMillis() + 86400000L);
            plan = Robolectric.buildActivity(BeeterSMainActivity.class, plan.getIntent()).setup().get();
            assertTrue(((TextView) plan.findViewById(R.id.plan_state_text)).getText().toString().startsWith("The S plan is active"));
            assertNull(root(home).findPreference("remove_ads_options"));
            assertFalse(adShown(root(home)));

            // An expiry one day in the past returns the free plan and the ad.
            BillingService.setSubscriptionForTest(System.currentTimeMillis() - 86400000L);
            plan = Robolectric.buildActivity(BeeterSMainActivity.class, plan.getIntent()).setup().get();
            assertEquals(app.getString(R.string.beeter_s_state_free),
                    ((TextView) plan.findViewById(R.id.plan_state_text)).getText().toString());
            assertTrue(adShown(root(home)));
        } finally {
            // Resetting to 0 in finally keeps later tests on the free plan even when an assertion
            // fails.
            BillingService.setSubscriptionForTest(0L);
        }
    }

    @Test
    public void anOpinionOfTwentyCharactersReachesTheDeveloperAndHidesAdsFor80Hours() throws Exception {
        // The owner account must exist to receive the opinion.
        owner();
        TwitterApiServer.User user = TestEnv.newUser("opinion");
        HomeActivity home = home(user);
        AppPreferenceActivity screen = (AppPreferenceActivity) tap(root(home), "remove_ads_options").get();
        View options = ((Fragment) shown(screen)).getView();
        EditText input = (EditText) options.findViewById(R.id.input_fb);

        // "nineteen characters" is 19 characters, one short of the 20 required, so a dialog asks
        // for more and nothing is sent.
        input.setText("nineteen characters");
        options.findViewById(R.id.send_btn).performClick();
        TestEnv.idle();
        assertEquals(app.getString(R.string.please_add_opinion_more20),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ownerReceived("nineteen characters"));

        // "twenty characters ok" is exactly 20 characters and is accepted.
        input.setText("twenty characters ok");
        options.findViewById(R.id.send_btn).performClick();
        // The wait is on the stored send time, which becomes positive only after the opinion is
        // sent.
        TestEnv.waitFor("the opinion to be sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPrefs.getSentOpinionToRemoveAdsTime(app) > 0;
            }
        });
        assertTrue(ownerReceived("twenty characters ok"));
        // After sending, the opinion section hides, ads count as removed, and the root loses both
        // the ad and the remove-ads row.
        assertEquals(View.GONE, options.findViewById(R.id.opinion_to_remove_ads_layout).getVisibility());
        assertTrue(AppUtils.isAdsRemoved(app));
        assertFalse(AppUtils.isViewAd(app));
        assertFalse(adShown(root(home)));
        assertNull(root(home).findPreference("remove_ads_options"));

        // The stored time is in seconds.
        int now = (int) (System.currentTimeMillis() / 1000L);
        // Worked window: 80 hours is 288000 s. A time stored 287940 s ago still removes ads, and
        // one stored 288060 s ago no longer does.
        AppPrefs.getPackageStorage(app).saveInt("sent_opinion_to_remove_ads_time", now - 80 * 3600 + 60);
        assertTrue(AppUtils.isAdsRemoved(app));
        AppPrefs.getPackageStorage(app).saveInt("sent_opinion_to_remove_ads_time", now - 80 * 3600 - 60);
        assertFalse(AppUtils.isAdsRemoved(app));
    }

    @Test
    public void anOpinionTheServerRefusesLeavesAdsOnAndClosesTheProgress() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("blocked");
        // The owner blocks the user, so the server refuses the message; the toast checked below
        // shows the 403 text.
        ownerTwitter().createBlock(user.id);
        HomeActivity home = home(user);
        AppPreferenceActivity screen = (AppPreferenceActivity) tap(root(home), "remove_ads_options").get();
        View options = ((Fragment) shown(screen)).getView();
        ((EditText) options.findViewById(R.id.input_fb)).setText("an opinion nobody will read");
        options.findViewById(R.id.send_btn).performClick();
        TestEnv.waitFor("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.res_status_403_text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // No CDialogFragment remains after the failure, so the progress dialog was closed.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof CDialogFragment);
        }
        // The send time stays 0 and the ad keeps showing.
        assertEquals(0, AppPrefs.getSentOpinionToRemoveAdsTime(app));
        assertTrue(adShown(root(home)));
    }

    @Test
    public void afterTheOpinionPeriodAPrTweetIsPostedAndHidesAdsForFiveDays() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("pr");
        HomeActivity home = home(user);
        int now = (int) (System.currentTimeMillis() / 1000L);
        // An opinion sent 81 hours ago is past the 80-hour window, so the screen offers the PR
        // tweet section instead of the opinion one.
        AppPrefs.getPackageStorage(app).saveInt("sent_opinion_to_remove_ads_time", now - 81 * 3600);
        AppPreferenceActivity screen = (AppPreferenceActivity) tap(root(home), "remove_ads_options").get();
        View options = ((Fragment) shown(screen)).getView();
        assertEquals(View.GONE, options.findViewById(R.id.opinion_to_remove_ads_layout).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.pr_tweet_remove_ads_layout).getVisibility());

        ((EditText) options.findViewById(R.id.input_pr_tweet)).setText("I like it");
        // Sending starts UpdateStatusService. Robolectric only records the start, so the last
        // recorded intent for it is found and its command run by hand.
        options.findViewById(R.id.send_pr_tweet_btn).performClick();
        Intent update = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(UpdateStatusService.class.getName())) {
                update = started;
            }
        }
        Robolectric.buildService(UpdateStatusService.class, update).create().startCommand(0, 1);
        final twitter4j.Twitter twitter = TestEnv.twitter(user);
        TestEnv.waitFor("the PR tweet", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The user's timeline is polled until the one PR tweet appears.
                return twitter.getUserTimeline().size() == 1;
            }
        });
        Status tweet = twitter.getUserTimeline().get(0);
        // The posted text is the user's words, a newline, then "#beeter ".
        assertTrue(tweet.getText(), tweet.getText().startsWith("I like it\n#beeter "));
        assertTrue(AppUtils.isAdsRemoved(app));

        // Five days is 432000 s. A time 60 s inside that still removes ads, and one 60 s past it
        // does not.
        AppPrefs.getPackageStorage(app).saveInt("pr_tweet_ads_remove_ads_time", now - 5 * 86400 + 60);
        assertTrue(AppUtils.isAdsRemoved(app));
        AppPrefs.getPackageStorage(app).saveInt("pr_tweet_ads_remove_ads_time", now - 5 * 86400 - 60);
        assertFalse(AppUtils.isAdsRemoved(app));
    }

    @Test
    public void feedbackFromTheDrawerReachesTheDeveloper() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("feedback");
        HomeActivity home = home(user);
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_feedback, 0);
        // Idling lets the drawer's feedback fragment replace the home content.
        TestEnv.idle();
        // The feedback screen is the fragment under Home's "home_content" tag.
        View feedback = home.getSupportFragmentManager().findFragmentByTag("home_content").getView();
        ((EditText) feedback.findViewById(R.id.input_fb)).setText("please add lists to the drawer");
        // Refused while the developer blocks the user: the error is told and the progress closes.
        ownerTwitter().createBlock(user.id);
        // The first send happens while the owner blocks the user, so it is refused.
        feedback.findViewById(R.id.send_btn).performClick();
        TestEnv.waitFor("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.res_status_403_text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // No CDialogFragment is left, so the progress closed after the refusal.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof CDialogFragment);
        }
        // With the block lifted, the same text is sent again and must reach the owner.
        ownerTwitter().destroyBlock(user.id);
        feedback.findViewById(R.id.send_btn).performClick();
        TestEnv.waitFor("the thank-you dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait passes only once the latest dialog is showing and has the thank-you
                // message.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && app.getString(R.string.feedback_thank_msg).equals(shadowOf(dialog).getMessage().toString());
            }
        });
        assertTrue(ownerReceived("please add lists to the drawer"));
    }
}
