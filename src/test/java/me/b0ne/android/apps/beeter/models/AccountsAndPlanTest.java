/*
 * Checks account-level rules that need no screens: the ad settings read from a stored config, how
 * many signed-in accounts TwitterHelper lists with and without a subscription, and the OAuth
 * header used for DM media. signIn writes both AppPrefs user data and the Twitter SDK's active
 * session, so the last id signed in is the active account. The subscription is reset to 0 after
 * every test so a paid plan never carries into the next one.
 */
package me.b0ne.android.apps.beeter.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.models.config.AdConfig;
import standin.billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class AccountsAndPlanTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** twitter4j reads its settings once per test JVM: point it at the stand-in server before it is first used. */
    @Before
    public void standInServer() {
        TestEnv.server();
    }

    @After
    public void unpaid() {
        // An expiry of 0 leaves no active subscription.
        BillingService.setSubscriptionForTest(0L);
    }

    private void signIn(long userId) {
        // Minimal user JSON: only the id and a screen name "user" plus the id.
        BTTwitterUser user = BTTwitterUser.parseUser("{\"id\":" + userId + ",\"screen_name\":\"user" + userId + "\"}");
        AppPrefs.saveUserData(context, user);
        // The token and secret are built from the id, so the header test can look for "token3".
        Twitter.getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("token" + userId, "secret" + userId), userId, "user" + userId));
    }

    @Test
    public void aSavedAdConfigSetsTheAdLevelButNeverThePaidPlan() {
        // The stored config claims the paid flag and ad level 1.
        AppPrefs.getPackageStorage(context).saveString("ad_config", "{\"isBeeterS\":true,\"adLevel\":1}");
        // Loading ignores the stored paid flag.
        assertFalse(AdConfig.load(context).isBeeterS);
        assertTrue(AppUtils.isViewAd(context));
        // Level 1 turns ads on but not level 2.
        assertFalse(AppUtils.isViewAdLevel2(context));
    }

    @Test
    public void accountListKeepsTheActiveUserAndFiveAccountsOrTenWithThePaidPlan() {
        for (long id = 1; id <= 7; id++) {
            signIn(id);
        }
        ArrayList<BTTwitterUser> users = TwitterHelper.getDisplayUsers(context);
        // With seven accounts and no subscription, five are listed, and the last signed in, id 7,
        // comes first.
        assertEquals(5, users.size());
        assertEquals(7L, users.get(0).getUserId());

        // A subscription expiring one day (86400000 ms) from now.
        BillingService.setSubscriptionForTest(System.currentTimeMillis() + 86400000L);
        // All seven fit under the paid limit of ten.
        assertEquals(7, TwitterHelper.getDisplayUsers(context).size());
    }

    @Test
    public void directMessageMediaIsSignedWithTheActiveAccountsToken() {
        signIn(3);
        String header = me.b0ne.android.apps.beeter.models.auth.DmMediaAuthorization.getAuthorization(
                "https://ton.twitter.com/1.1/ton/data/dm/1/2/abc.jpg:small");
        assertTrue(header.startsWith("OAuth "));
        // The header carries the token of the active account, id 3.
        assertTrue(header.contains("oauth_token=\"token3\""));
        assertTrue(header.contains("oauth_consumer_key=\"YOUR_CONSUMER_KEY\""));
    }
}
