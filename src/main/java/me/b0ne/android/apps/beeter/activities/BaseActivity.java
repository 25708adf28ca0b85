/*
 * Applies stored display preferences to every activity that extends it: the light theme when the
 * saved theme index is positive, and sticky immersive full-screen mode when the status bar should
 * be hidden.
 */
package me.b0ne.android.apps.beeter.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeIndex = AppPrefs.getThemeIndex(this);
        if (themeIndex > 0)
            setTheme(R.style.AppTheme_Light);
        if (AppPrefs.isHideStatusBar(this))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // setTheme runs before super.onCreate so that the chosen theme is in place before any view
        // is inflated.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on each resume, so a preference changed elsewhere shows up when the user
        // returns.
        if (AppPrefs.isHideStatusBar(this))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
