/*
 * Sets up the application process. attachBaseContext picks the theme from the saved preference and
 * installs MultiDex. onCreate then stores the singleton and starts Realm, ActiveAndroid, analytics
 * and the Twitter Kit with Crashlytics, in that order.
 */
package me.b0ne.android.apps.beeter;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterApiKey;

public class App extends MultiDexApplication {
    private static App instance;
    private TwitterAuthConfig authConfig;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Any positive index selects the light theme. Zero or a negative index keeps the default
        // AppTheme.
        int themeIndex = AppPrefs.getThemeIndex(this);
        if (themeIndex > 0) {
            base.setTheme(R.style.AppTheme_Light);
        } else {
            base.setTheme(R.style.AppTheme);
        }

        // MultiDex must be installed here, before code from secondary dex files is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The static instance is set first, before any library initialisation that follows.
        instance = this;
        Realm.init(this);
        // ActiveAndroid reads its configuration from this context and must be initialised before
        // any model access.
        ActiveAndroid.initialize(new Configuration.Builder(this).create());

        AppUtils.getAnalyticsTracker(this);

        initTwitterKit();
    }

    /**
     * Starts the Twitter Kit (with Crashlytics) on the custom API key when one is saved, else on
     * the app's own. The custom key screen calls this again after a new key is saved.
     */
    public void initTwitterKit() {
        authConfig = new TwitterAuthConfig(BTTwitterApiKey.getConsumerKey("YOUR_TWITTER_CONSUMER_KEY"), BTTwitterApiKey.getConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET"));

        // Fabric starts the Twitter kit and Crashlytics together using the authConfig built just
        // above.
        Fabric.with(this, new Twitter(authConfig), new Crashlytics());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // On Android, onTerminate runs only in emulated processes, so this dispose is not reached
        // on real devices.
        ActiveAndroid.dispose();
    }
}
