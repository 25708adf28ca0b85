/*
 * Tests start-up routing and account handling through the app's real screens under Robolectric,
 * against the local API server. InitialActivity routes to login or to Home, and each flow then
 * changes the stored sessions: sign-in, adding and switching accounts, logout and the custom API
 * key. Tests read those sessions back through TwitterHelper and AppPrefs. Each step builds the
 * next activity from the intent the app pushed on the application's started-activity queue, so
 * intents are popped in start order. Broadcasts and background work are drained with TestEnv.idle
 * or waitFor before asserting.
 */
package me.b0ne.android.apps.beeter.home;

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
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.twitter.sdk.android.Twitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.InitialActivity;
import me.b0ne.android.apps.beeter.activities.InputCustomTwitterApiKeyActivity;
import me.b0ne.android.apps.beeter.activities.LoginActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.activities.UrlIntentFilterActivity;
import me.b0ne.android.apps.beeter.fragments.AccountsFragment;
import me.b0ne.android.apps.beeter.fragments.MainTabFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.Draft;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import standin.twitter.TwitterApiServer;

/** Start-up routing, sign-in, accounts, logout and the custom API key, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Its shadow records every activity the app starts; launch and the tests pop from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the launcher activity and returns the screen it routed to. */
    private Intent launch() {
        // Building the launcher runs its routing once; the first intent it started is the route,
        // or null if it started nothing.
        Robolectric.buildActivity(InitialActivity.class).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early when the app routed to a different screen than expected instead of building
        // the wrong activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void drawer(HomeActivity home, int itemId) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        // Commits the fragment the drawer item swapped into Home before the caller looks it up.
        TestEnv.idle();
    }

    @Test
    public void firstStartOpensWelcomeLoginAndSetsDefaults() {
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("mode_id", -1));
        assertTrue(AppPrefs.isUseCustomTabs(app));
        assertTrue(AppPrefs.getFirstStartStorage(app).getLong("app_first_start_time") > 0);
    }

    @Test
    public void loginLandsOnHomeWithTheFollowedTimelineAndLaterLaunchesGoHome() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("home");
        TwitterApiServer.User friend = TestEnv.newUser("friend");
        TestEnv.twitter(user).createFriendship(friend.id);
        TestEnv.twitter(friend).updateStatus("hello from a friend");

        HomeActivity home = open(HomeActivity.class, TestEnv.login(user));
        TestEnv.homeList(home, "hello from a friend");
        assertEquals(user.id, TwitterHelper.getActiveSession().getId());
        assertEquals(user.screenName, BTTwitterUser.loadCurrentUser(app).screenName);
        assertEquals("@" + user.screenName,
                ((TextView) home.findViewById(R.id.drawer_user_screen_name)).getText().toString());

        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void failedKitSignInOffersTheBrowserLoginWhichSignsInThroughTheCallback() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("browser");
        LoginActivity.start(app);
        org.robolectric.android.controller.ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        final LoginActivity login = controller.get();
        login.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult kit = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(kit.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_browser_layout).getVisibility());

        login.findViewById(R.id.btn_login_browser).performClick();
        TestEnv.waitFor("the browser to open", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next = shadowOf(login).peekNextStartedActivityForResult();
                return next != null && Intent.ACTION_VIEW.equals(next.intent.getAction());
            }
        });
        String authorize = shadowOf(login).getNextStartedActivityForResult().intent.getDataString();
        // Lets any loading dialog be dismissed before asserting that no CDialogFragment is left.
        TestEnv.idle();
        assertFalse("the loading dialog is left on the login screen", login.getSupportFragmentManager().getFragments()
                .stream().anyMatch(f -> f instanceof CDialogFragment));
        HttpURLConnection browser = (HttpURLConnection) new URL(authorize + "&screen_name=" + user.screenName).openConnection();
        // Redirects are not followed, so the callback URL can be read from the Location header.
        browser.setInstanceFollowRedirects(false);
        String callback = browser.getHeaderField("Location");
        browser.disconnect();
        // The screen is recreated (rotated) while the browser is open.
        controller.recreate();
        // The callback reaches the recreated instance, so sign-in must complete there rather than
        // in the screen that opened the browser.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        TestEnv.waitFor("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // controller.get() is read on each poll because recreate replaced the instance;
                // the captured `login` is the old one.
                return controller.get().isFinishing();
            }
        });
        assertEquals(user.id, TwitterHelper.getActiveSession().getId());
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShareLinkOpensTheRepliedToTweetAndOneWithABadReplyIdOpensNothing() {
        TestEnv.login(TestEnv.newUser("links"));
        UrlIntentFilterActivity link = Robolectric.buildActivity(UrlIntentFilterActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/intent/tweet?text=hi&in_reply_to=123"))).setup().get();
        assertTrue(link.isFinishing());
        assertEquals(123L, shadowOf(app).getNextStartedActivity().getLongExtra("open_status_detail_id", 0));

        link = Robolectric.buildActivity(UrlIntentFilterActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/intent/tweet?text=hi&in_reply_to=abc"))).setup().get();
        assertTrue(link.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationOpensItsTabAndReplyAndTabChangesReachHome() {
        TwitterApiServer.User user = TestEnv.newUser("noti");
        Intent intent = TestEnv.login(user);
        intent.putExtra("notification_type_id", 1234).putExtra("noti_user_id", user.id).putExtra("notification_type", 1)
                .putExtra("notification_action_type", 901).putExtra("reply_status_json_string", "{\"id\":5}");
        HomeActivity home = open(HomeActivity.class, intent);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(TweetInputActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("{\"id\":5}", reply.getStringExtra("reply_status_json_string"));
        final MainTabFragment tabs = (MainTabFragment) home.getSupportFragmentManager().findFragmentByTag("home_content");
        assertEquals(2, tabs.tabs.get(tabs.viewPager.getCurrentItem()).type);

        BTMainTab.addSearchTab(user.id, "cats");
        app.sendBroadcast(new Intent("home_change_main_tab_broadcast"));
        final HomeActivity screen = home;
        TestEnv.waitFor("the new tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MainTabFragment now = (MainTabFragment) screen.getSupportFragmentManager().findFragmentByTag("home_content");
                // Identity comparison: a new fragment instance is required, and its last tab must
                // have type 5.
                return now != tabs && now.tabs != null && now.tabs.get(now.tabs.size() - 1).type == 5;
            }
        });
    }

    @Test
    public void notificationOfAnAccountWhoseUserWasNeverStoredSwitchesToIt() {
        TwitterApiServer.User first = TestEnv.newUser("first");
        TwitterApiServer.User second = TestEnv.newUser("second");
        TestEnv.login(first);
        Intent intent = TestEnv.login(second);
        AppPrefs.getPackageStorage(app).remove("user_data_id_" + first.id);
        intent.putExtra("notification_type_id", 1234).putExtra("noti_user_id", first.id).putExtra("notification_type", 1);
        open(HomeActivity.class, intent);
        assertEquals(first.id, TwitterHelper.getActiveSession().getId());
    }

    @Test
    public void aLinkOpenedInATabTakesThePositionAfterEveryStoredTab() {
        TwitterApiServer.User user = TestEnv.newUser("web");
        open(HomeActivity.class, TestEnv.login(user));
        BTMainTab.addFavTab(user.id, "likes, hidden on the free plan");
        app.sendBroadcast(new Intent("home_open_site_to_tab_broadcast").putExtra("url", TestEnv.server().getBaseUrl() + "/"));
        TestEnv.idle();

        List<BTMainTab> stored = new Select().from(BTMainTab.class).where("ownerId = ?", user.id).execute();
        Set<Integer> positions = new HashSet<>();
        for (BTMainTab tab : stored) {
            // HashSet.add returns false for a position already seen, naming the duplicate.
            assertTrue("position " + tab.position + " taken twice", positions.add(tab.position));
        }
        assertEquals(100, stored.get(stored.size() - 1).type);
    }

    @Test
    public void secondAccountIsAddedFromSettingsAndSwitchedToInAccounts() throws Exception {
        TwitterApiServer.User first = TestEnv.newUser("first");
        TwitterApiServer.User second = TestEnv.newUser("second");
        TestEnv.twitter(first).updateStatus("first account's own tweet");
        HomeActivity home = open(HomeActivity.class, TestEnv.login(first));

        drawer(home, R.id.drawer_setting);
        PreferenceFragment settings = (PreferenceFragment) home.getFragmentManager().findFragmentByTag("pref_fragment");
        Preference add = settings.findPreference("add_account");
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, request.intent.getIntExtra("mode_id", 0));
        Activity login = open(LoginActivity.class, request.intent);
        assertNull(TestEnv.signIn(login, second));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(2, TwitterHelper.countSessions());

        drawer(home, R.id.drawer_account);
        AccountsFragment accounts = (AccountsFragment) home.getSupportFragmentManager().findFragmentByTag("home_content");
        RecyclerView list = (RecyclerView) accounts.getView().findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(second.id, TwitterHelper.getActiveSession().getId());
        // Takes the adapter order to match getDisplayUsers: row 0 when the first account is listed
        // first, otherwise row 1.
        int row = TwitterHelper.getDisplayUsers(app).get(0).getUserId() == first.id ? 0 : 1;
        list.findViewHolderForAdapterPosition(row).itemView.performClick();

        // Switching finishes this Home, and the started intent opens a new Home for the chosen
        // account.
        assertTrue(home.isFinishing());
        assertEquals(first.id, TwitterHelper.getActiveSession().getId());
        assertEquals(first.screenName, BTTwitterUser.loadCurrentUser(app).screenName);
        HomeActivity switched = open(HomeActivity.class, shadowOf(app).getNextStartedActivity());
        TestEnv.homeList(switched, "first account's own tweet");
    }

    @Test
    public void logoutFromAccountSettingsSignsOutThatAccountOnly() {
        TwitterApiServer.User stays = TestEnv.newUser("stays");
        final TwitterApiServer.User leaves = TestEnv.newUser("leaves");
        TestEnv.login(stays);
        TestEnv.login(leaves);
        Draft.saveDraft(app, stays.id, "draft kept", null, null, null, 0L);
        Draft.saveDraft(app, leaves.id, "draft dropped", null, null, null, 0L);

        AppPreferenceActivity.startWithUser(app, 1, leaves.id);
        AppPreferenceActivity settings = open(AppPreferenceActivity.class, shadowOf(app).getNextStartedActivity());
        PreferenceFragment account = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference logout = account.findPreference("logout");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        // Idles so the confirm dialog fragment is added before it is looked up.
        TestEnv.idle();
        CDialogFragment confirm = (CDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("logout_confirm_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor("logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TwitterHelper.getSessionById(leaves.id) == null;
            }
        });

        assertEquals(stays.id, TwitterHelper.getActiveSession().getId());
        assertNull(AppPrefs.getPackageStorage(app).getString("user_data_id_" + leaves.id));
        assertEquals(0, AppPrefs.openRealm(app, leaves.id).where(Draft.class).findAll().size());
        assertEquals("draft kept", AppPrefs.openRealm(app, stays.id).where(Draft.class).findFirst().getText());
        assertEquals(InitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void customApiKeyResetsAccountsAndSignsRequestsFromThenOn() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("keyed");
        TestEnv.twitter(user).updateStatus("tweet read with the custom key");
        TestEnv.login(user);

        InputCustomTwitterApiKeyActivity screen = Robolectric.buildActivity(InputCustomTwitterApiKeyActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_consumer_key)).setText("custom-consumer-key");
        ((EditText) screen.findViewById(R.id.input_consumer_secret)).setText("custom-consumer-secret");
        screen.findViewById(R.id.save_btn).performClick();

        assertNull(Twitter.getSessionManager().getActiveSession());
        assertEquals(0, TwitterHelper.countSessions());
        assertEquals(InitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        HomeActivity home = open(HomeActivity.class, TestEnv.login(user));
        TestEnv.homeList(home, "tweet read with the custom key");
        assertEquals("custom-consumer-key", TestEnv.server().getLastConsumerKey());
        InputCustomTwitterApiKeyActivity again = Robolectric.buildActivity(InputCustomTwitterApiKeyActivity.class).setup().get();
        assertEquals("custom-consumer-key", ((EditText) again.findViewById(R.id.input_consumer_key)).getText().toString());
    }
}
