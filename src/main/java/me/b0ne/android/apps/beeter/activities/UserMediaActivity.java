/*
 * Shows one user's media tweets in a UserMediaFragment and removes the statuses stored for it when
 * the screen finishes. Each new screen picks a random timeline type, passes it to the fragment and
 * uses it as the key for the stored statuses. The type is saved with the instance state, so a
 * recreated screen keeps the same key. The overridden finish deletes every BTStatus row with that
 * type.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.Random;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.UserMediaFragment;
import me.b0ne.android.apps.beeter.models.BTStatus;

/**
 * Activity for showing media tweets of a user.
 *
 */
public class UserMediaActivity extends BaseActivity {

    private UserMediaFragment mediaFragment;
    /**
     * Timeline type that keys this screen's stored statuses; set in onCreate and kept across
     * recreation.
     */
    private int tlType = 0;

    public static void openMedia(final Context context, final long userId, final String screenName) {
        Intent intent = new Intent(context, UserMediaActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_screen_name", screenName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_content_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("@" + getIntent().getStringExtra("user_screen_name"));
        actionBar.setSubtitle(getString(R.string.media_title));

        long userId = getIntent().getLongExtra("user_id", 0);
        // A missing id reads as 0 and finishes the screen.
        if (userId == 0) {
            finish();
        }

        if (savedInstanceState == null) {
            // nextInt(100) gives 0 to 99, so the type falls in 10 to 109; for example 42 gives 52.
            tlType = new Random().nextInt(100) + 1 + 9;
            mediaFragment = UserMediaFragment.newInstance(tlType, userId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, mediaFragment, "user_media_fragment").commit();
        } else {
            // Restored here as well as in onRestoreInstanceState, so the value is set as soon as
            // onCreate ends.
            tlType = savedInstanceState.getInt("unique_tl_type");
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mediaFragment != null) {
            getSupportFragmentManager().putFragment(outState, "user_media_fragment", mediaFragment);
        }

        // Saved even when no fragment is held, so the key always survives recreation.
        outState.putInt("unique_tl_type", tlType);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mediaFragment = (UserMediaFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "user_media_fragment");
        tlType = savedInstanceState.getInt("unique_tl_type");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        // Deletes the stored statuses for this screen's type before the activity closes; this runs
        // on the up button and on any other call to finish.
        BTStatus.deleteQuery().where("tlType = ?", tlType).execute();
        super.finish();
    }
}
