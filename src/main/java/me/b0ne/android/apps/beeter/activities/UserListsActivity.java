/*
 * Shows a user's lists in one of two modes, chosen by the "mode_id" extra that the two start
 * methods set. Mode 0 shows a ListsTabFragment in the base layout; mode 1 shows a toolbar screen
 * with a UserListsFragment for adding the given user to, or removing them from, the current user's
 * lists. A broadcast receiver, registered in onCreate and unregistered in onDestroy, applies list
 * changes to the mode 0 fragment. The mode 1 fragment is never stored in the field, so in that
 * mode the receiver does nothing.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.ListsTabFragment;
import me.b0ne.android.apps.beeter.fragments.UserListsFragment;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;

/**
 * Activity for showing lists of a user.
 *
 */
public class UserListsActivity extends BaseActivity {

    /**
     * Holds only the mode 0 fragment; it stays null in mode 1, which the receiver and
     * onSaveInstanceState check for.
     */
    private ListsTabFragment listsFragment;

    /**
     * Mode 0: the user's own lists in tabs.
     */
    public static void openLists(final Context context, final String userJsonString) {
        Intent intent = new Intent(context, UserListsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("user_json_string", userJsonString);
        intent.putExtra("mode_id", 0);
        context.startActivity(intent);
    }

    /**
     * Mode 1: choosing which of the current user's lists contain this user.
     */
    public static void openListMembership(final Context context, final String userJsonString) {
        Intent intent = new Intent(context, UserListsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("user_json_string", userJsonString);
        intent.putExtra("mode_id", 1);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userJsonString = getIntent().getStringExtra("user_json_string");
        // A missing extra gives mode 0.
        int mode = getIntent().getIntExtra("mode_id", 0);
        // The layout is set on every creation; the fragment only on a first start, as the fragment
        // manager restores it after recreation.
        if (mode == 0) {
            setContentView(R.layout.activity_base);
            if (savedInstanceState == null) {
                listsFragment = ListsTabFragment.newInstance(userJsonString);
                getSupportFragmentManager().beginTransaction().replace(R.id.base_frame, listsFragment).commit();
            }
        } else if (mode == 1) {
            setContentView(R.layout.activity_toolbar_layout);
            // The progress view in this layout is hidden, as nothing loads at the activity level.
            findViewById(R.id.progress).setVisibility(View.GONE);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_add_or_remove_to_list_title);
            if (savedInstanceState == null) {
                // Needs both ids: the current user's lists are shown, with membership for the
                // parsed user. This depends on a stored current user.
                BTTwitterUser twitterUser = BTTwitterUser.parseUser(userJsonString);
                UserListsFragment userListsFragment = UserListsFragment.newInstanceWithAddUser(
                        BTTwitterUser.loadCurrentUser(this).getUserId(),
                        twitterUser.getUserId()
                );
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, userListsFragment).commit();
            }
        }
        // Registered on every creation, matching the one unregister call in onDestroy.
        registerReceiver(listChangeReceiver, new IntentFilter("user_list_action_broadcast"));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (listsFragment != null) {
            // Saved only in mode 0, since only there is the field set.
            getSupportFragmentManager().putFragment(outState, "lists_tab_fragment", listsFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Looks up the fragment saved above so the receiver can update it after recreation.
        listsFragment = (ListsTabFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "lists_tab_fragment");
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

    private final BroadcastReceiver listChangeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Ignores broadcasts when no tab fragment exists, as in mode 1 or before restore.
            if (listsFragment == null) {
                return;
            }
            // "added", "edited" and "unsubscribe" pass the list's JSON along; "deleted" removes
            // the fragment's selected item and needs no data. Any other type is ignored.
            String action = intent.getStringExtra("list_action_type");
            if (action.equals("added")) {
                String listDataJson = intent.getStringExtra("list_data_json_string");
                listsFragment.insertList(listDataJson);
            } else if (action.equals("edited")) {
                String listDataJson = intent.getStringExtra("list_data_json_string");
                listsFragment.updateList(listDataJson);
            } else if (action.equals("deleted")) {
                listsFragment.removeSelectedItem();
            } else if (action.equals("unsubscribe")) {
                String listDataJson = intent.getStringExtra("list_data_json_string");
                listsFragment.removeList(listDataJson);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering here stops the receiver from
        // reaching a destroyed activity.
        unregisterReceiver(listChangeReceiver);
        super.onDestroy();
    }
}
