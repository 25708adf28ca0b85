/*
 * Shows a user's favorite tweets in a UserPageFragment and forwards dialog results to it.
 * openFavorites starts it with the user as a JSON string, which goes to the fragment on first
 * creation. The fragment reference is saved and restored through the fragment manager, so dialog
 * callbacks after recreation reach the fragment actually on screen. Tweet menu picks go to the
 * fragment's loadTweets, and confirmed retweet or delete dialogs go to the adapter of its tweets
 * fragment.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.UserPageFragment;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.orcommon.CDialogFragment;

/**
 * Activity for showing favorites list of tweets.
 *
 */
public class UserFavoritesActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener,
        CDialogFragment.CDialogListener {

    /**
     * Set in onCreate on a first start or in onRestoreInstanceState after recreation; the dialog
     * callbacks below use it without a null check.
     */
    private UserPageFragment favoritesFragment;

    public static void openFavorites(final Context context, final String userJsonString) {
        Intent intent = new Intent(context, UserFavoritesActivity.class);
        // The new-task flag lets callers start this screen from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("user_json_string", userJsonString);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        String userJsonString = getIntent().getStringExtra("user_json_string");
        // After recreation the fragment manager puts back the old fragment, so adding a new one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            favoritesFragment = UserPageFragment.newInstance(userJsonString);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.base_frame, favoritesFragment, "favorites_fragment").commit();
        }

        // Advert.
        View adView = findViewById(R.id.ad_layout);
        // The ad layout shows only when it is present in the layout and the ad level check allows
        // it.
        if (adView != null && AppUtils.isViewAdLevel2(this)) {
            adView.setVisibility(View.VISIBLE);
            AppUtils.loadAds(adView);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (favoritesFragment != null) {
            // Stores the fragment under the same tag it was added with, so onRestoreInstanceState
            // can look it up.
            getSupportFragmentManager().putFragment(outState, "favorites_fragment", favoritesFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate on recreation, so the field is set again before any dialog callback
        // can use it.
        favoritesFragment = (UserPageFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "favorites_fragment");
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
    public void onItemsClick(final String requestTag, final int menuId) {
        // Only the tweet menu tag is handled; a null or other tag is ignored.
        if (requestTag != null && requestTag.equals("tag_tweet_menu_dialog")) {
            favoritesFragment.loadTweets(requestTag, menuId);
        }
    }

    /*
     * MenuDialogFragment.MenuDialogListener
     */
    @Override
    public final void onMenuItemClick(final String requestTag, final int menuId, final String dataJsonString) {
        // The same tag as in onItemsClick; here the picked item's JSON data also goes to
        // loadTweets.
        if (requestTag.equals("tag_tweet_menu_dialog")) {
            favoritesFragment.loadTweets(requestTag, menuId, dataJsonString);
        }
    }

    /*
       * CDialogFragment.CDialogListener
       */
    @Override
    public void onPositiveBtnClick(final String requestTag) {
        // Only the retweet and delete confirmation tags act; the adapter performs the action, and
        // any other tag is ignored.
        if (requestTag != null) {
            if (requestTag.equals("tag_retweet_confirm_dialog")) {
                favoritesFragment.tweetsFragment.adapter.retweetStatus();
            } else if (requestTag.equals("tag_delete_status_confirm_dialog")) {
                favoritesFragment.tweetsFragment.adapter.deleteStatus();
            }
        }
    }

    /**
     * The other dialog outcomes need no action here.
     */
    @Override
    public void onNeutralBtnClick(final String requestTag) {
    }

    @Override
    public void onNegativeBtnClick(final String requestTag) {
    }

    @Override
    public void onDialogCancel(final String requestTag) {
    }

    @Override
    public void onDialogDismiss(final String requestTag) {
    }
}
