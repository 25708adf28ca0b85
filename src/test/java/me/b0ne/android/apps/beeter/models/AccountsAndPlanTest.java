package me.b0ne.android.apps.beeter.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import me.b0ne.android.apps.beeter.models.settings.BillingManager;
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
        BillingService.setSubscriptionForTest(0L);
    }

    private void signIn(long userId) {
        BTTwitterUser user = BTTwitterUser.parseUser("{\"id\":" + userId + ",\"screen_name\":\"user" + userId + "\"}");
        AppPrefs.saveUserData(context, user);
        Twitter.getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("token" + userId, "secret" + userId), userId, "user" + userId));
    }

    @Test
    public void freePlanWithAdsUnlessTheTestItselfMakesBillingReportASubscription() {
        // A saved configuration sets the ad values, but never the plan.
        AppPrefs.getPackageStorage(context).saveString("ad_config", "{\"isBeeterS\":true,\"adLevel\":1}");
        AdConfig config = AdConfig.load(context);
        assertFalse(config.isBeeterS);
        assertTrue(AppUtils.isViewAd(context));
        assertFalse(AppUtils.isViewAdLevel2(context));
        BillingManager plan = BillingManager.create(null, null);
        assertFalse(plan.hasActiveSubscription());

        BillingService.setSubscriptionForTest(System.currentTimeMillis() + 86400000L);
        assertTrue(AdConfig.load(context).isBeeterS);
        assertFalse(AppUtils.isViewAd(context));
        assertFalse(AppUtils.isShowAds(context));
        plan.billingHelper.refresh();
        assertTrue(plan.hasActiveSubscription());
    }

    @Test
    public void accountListKeepsTheActiveUserAndFiveAccountsOrTenWithThePaidPlan() {
        for (long id = 1; id <= 7; id++) {
            signIn(id);
        }
        ArrayList<BTTwitterUser> users = TwitterHelper.getDisplayUsers(context);
        assertEquals(5, users.size());
        assertEquals(7L, users.get(0).getUserId());

        BillingService.setSubscriptionForTest(System.currentTimeMillis() + 86400000L);
        assertEquals(7, TwitterHelper.getDisplayUsers(context).size());
    }

    @Test
    public void logoutDeletesOnlyThatAccountsDraftsAndActivatesAnother() {
        signIn(1);
        signIn(2);
        Draft.saveDraft(context, 1L, "draft of one", null, null, null, 0L);
        Draft.saveDraft(context, 2L, "draft of two", null, null, null, 0L);

        AppUtils.logout(context, 2L);

        assertEquals(0, AppPrefs.openRealm(context, 2L).where(Draft.class).findAll().size());
        assertEquals("draft of one", AppPrefs.openRealm(context, 1L).where(Draft.class).findFirst().text);
        assertNull(TwitterHelper.getSessionById(2L));
        assertEquals(1L, TwitterHelper.getActiveSession2().getId());
    }

    @Test
    public void directMessageMediaIsSignedWithTheActiveAccountsToken() {
        signIn(3);
        String header = me.b0ne.android.apps.beeter.models.auth.MediaCache.getAuthorization(
                "https://ton.twitter.com/1.1/ton/data/dm/1/2/abc.jpg:small");
        assertTrue(header.startsWith("OAuth "));
        assertTrue(header.contains("oauth_token=\"token3\""));
        assertTrue(header.contains("oauth_consumer_key=\"YOUR_CONSUMER_KEY\""));
    }
}
