/*
 * Shows a list of users for a mode id passed in the intent. onCreate sets the toolbar title and
 * subtitle from that mode. On a fresh start it creates a UsersViewFragment with the mode and user
 * JSON, and for mode 2 it also fetches the friends id list. finish() uses the fragment's listType
 * to delete the cached user rows for that list.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.UsersViewFragment;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTTwApi;

import rx.Observer;

public class UsersViewActivity extends BaseActivity {

    private UsersViewFragment usersFragment;

    /**
     * listType is stored as mode_id, and onCreate and the fragment both read it back under that
     * key. targetUserJson is parsed for the title only in modes 1, 2, 5 and 6.
     */
    public static void startUsersView(Context c, int listType, String targetUserJson) {
        Intent i = new Intent(c, UsersViewActivity.class);
        i.putExtra("mode_id", listType);
        i.putExtra("data_json_string", targetUserJson);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_content_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A missing mode gives 0, which matches no branch below, so the toolbar keeps its default
        // title.
        int modeId = getIntent().getIntExtra("mode_id", 0);
        String userJson = getIntent().getStringExtra("data_json_string");
        // Modes 1, 2, 5 and 6 title the bar with @screenName parsed from the JSON and differ only
        // in subtitle; modes 8 and 9 use fixed titles and never parse the JSON.
        if (modeId == 2) {
            BTTwitterUser targetUser = BTTwitterUser.parseUser(userJson);
            actionBar.setTitle("@" + targetUser.screenName);
            actionBar.setSubtitle(R.string.profile_follow);
        } else if (modeId == 1) {
            BTTwitterUser targetUser = BTTwitterUser.parseUser(userJson);
            actionBar.setTitle("@" + targetUser.screenName);
            actionBar.setSubtitle(R.string.profile_follower);
        } else if (modeId == 5) {
            BTTwitterUser targetUser = BTTwitterUser.parseUser(userJson);
            actionBar.setTitle("@" + targetUser.screenName);
            actionBar.setSubtitle(R.string.pref_mutes_list);
        } else if (modeId == 6) {
            BTTwitterUser targetUser = BTTwitterUser.parseUser(userJson);
            actionBar.setTitle("@" + targetUser.screenName);
            actionBar.setSubtitle(R.string.pref_blocks_list);
        } else if (modeId == 8) {
            actionBar.setTitle(R.string.retweeted_users_title);
        } else if (modeId == 9) {
            actionBar.setTitle(R.string.favorited_users_title);
        }
        // The fragment is created only on a fresh start; after recreation the fragment manager
        // restores it and onRestoreInstanceState gets the reference back.
        if (savedInstanceState == null) {
            usersFragment = UsersViewFragment.newInstance(modeId, userJson);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, usersFragment, "users_view_fragment")
                    .commit();
            if (modeId == 2) {
                // Only mode 2 triggers this call, and its result is not used here because every
                // observer method is empty.
                BTTwApi.getFriendsIds(this, new Observer() {

                    @Override
                    public void onNext(Object response) {

                    }

                    @Override
                    public void onError(Throwable error) {

                    }

                    @Override
                    public void onCompleted() {

                    }
                });
            }
        }
        View adView = findViewById(R.id.ad_layout);
        // The layout may not contain an ad view, so ads load only when the view exists and the ad
        // setting allows them.
        if (adView != null && AppUtils.isShowAds(this)) {
            adView.setVisibility(View.VISIBLE);
            AppUtils.loadAds(adView);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (usersFragment != null) {
            getSupportFragmentManager().putFragment(outState, "users_view_fragment", usersFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        usersFragment = (UsersViewFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "users_view_fragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Cached BTTwitterUser rows for this list type are deleted; without a fragment reference
        // nothing is removed.
        if (usersFragment != null) {
            int listType = usersFragment.listType;
            BTTwitterUser.deleteAll().where("listType = ?", listType).execute();
        }
        super.finish();
    }
}
