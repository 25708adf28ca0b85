package me.b0ne.android.apps.beeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterSession;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;

/**
 * Entry point that opens the home screen when a session exists, otherwise the login screen.
 */
public class InitialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set theme according to user setting first
        if (AppPrefs.getThemeIndex(this) > 0) {
            // Must run before super.onCreate so the theme applies. Any index above 0 selects the
            // light theme, and 0 keeps the default.
            getBaseContext().setTheme(R.style.AppTheme_Light);
        }

        super.onCreate(savedInstanceState);

        // An active session routes to HomeActivity. Without one, the login screen opens.
        TwitterSession activeSession = Twitter.getSessionManager().getActiveSession();
        if (activeSession != null) {
            startActivity(new Intent(InitialActivity.this, HomeActivity.class));
        } else {
            LoginActivity.start(InitialActivity.this);
        }
        // Runs on every launch, after the next screen has been started.
        AppUtils.initDefaultsIfFirstStart(InitialActivity.this);
        // Finishing keeps this entry activity off the back stack.
        finish();
    }


}
