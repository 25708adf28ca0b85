/*
 * Shows the signed-in accounts in a list and switches the app to whichever account is tapped.
 * onCreateView inflates the layout and keeps the toolbar and list, and onActivityCreated then uses
 * both to set up the action bar and fill the list from TwitterHelper.getDisplayUsers. Selecting an
 * account, like an OK result for request 101, finishes the host activity and starts HomeActivity
 * as single-top. The result path also resyncs notification targets afterwards.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.adapters.UserAdapter;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.NotificationSetting;
import me.b0ne.android.apps.beeter.models.TwitterHelper;

public final class AccountsFragment extends Fragment {

    /**
     * Application context, assigned in onActivityCreated; the click listener and onActivityResult
     * read it, so both depend on that method having run first.
     */
    public Context context;

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private UserAdapter adapter;

    /**
     * The argument bundle is empty: the fragment takes no parameters and loads its data itself.
     */
    public static AccountsFragment newInstance() {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.accounts, container, false);

        // App bar
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // Contents
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The list's own size does not change with its contents, which lets RecyclerView skip
        // relayout on item changes.
        recyclerView.setHasFixedSize(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Settings
        context = getActivity().getApplicationContext();

        // Toolbar
        ViewCompat.setElevation(toolbar, AppUtils.getDensityScale(context));

        // The host must be an AppCompatActivity or this cast throws; the toolbar found in
        // onCreateView becomes its action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        // ActionBar
        ActionBar ab = activity.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.drawer_menu_account);

        // Content
        ArrayList<BTTwitterUser> userList = TwitterHelper.getDisplayUsers(context);
        adapter = new UserAdapter(context, userList, (byte) 0);
        adapter.userClickListener = new UserAdapter.UserClickListener() {
            @Override
            public void onUserClick(BTTwitterUser twitterUser) {
                // The selected account is switched before the restart, so the new HomeActivity
                // starts under that account.
                BTTwitterUser.switchAccount(context, twitterUser.getUserId());

                // finish() only schedules teardown, so getActivity() still returns the activity
                // for the startActivity call just below.
                getActivity().finish();

                Intent intent = new Intent(context, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(intent);
            }
        };
        recyclerView.setAdapter(adapter);

        // Tracker
        AppUtils.sendScreenName(context, "accounts");

        // Reload drawer menu
        try {
            ((HomeActivity) activity).reloadDrawerMenu();
            ((HomeActivity) activity).drawerToggle.syncState();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Only an OK result with request code 101 acts; any other result or code leaves the fragment
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case AppCompatActivity.RESULT_OK:
                if (requestCode == 101) {
                    // Finish
                    getActivity().finish();

                    Intent intent = new Intent(context, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    // Runs after HomeActivity is started, so notification targets follow the
                    // account now in use.
                    NotificationSetting.syncNotificationTargets(context);
                }
                break;
            default:
                break;
        }
    }
}
