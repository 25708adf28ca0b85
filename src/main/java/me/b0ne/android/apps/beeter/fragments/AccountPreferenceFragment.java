/*
 * Builds the preference screen for one signed-in account from R.xml.account_pref and wires each of
 * its entries to an action. newInstance stores the user id in the arguments, and onCreate reads it
 * back and loads that user. The click listeners then open the users list or another preference
 * screen for the same account, or ask for logout confirmation. Every listener uses the user or id
 * captured in onCreate, so the account never changes for the fragment's lifetime.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.activities.UsersViewActivity;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.orcommon.CDialogFragment;

/**
 * Account Preference
 */
public final class AccountPreferenceFragment extends PreferenceFragment {

    /**
     * Application context taken in onCreate; every listener except logout starts its screen from
     * it.
     */
    private Context context;
    /**
     * Account loaded in onCreate from the id argument; its JSON and screen name are read only when
     * entries are clicked.
     */
    private BTTwitterUser user;

    /**
     * Create the fragment through this factory: onCreate reads the id from the arguments set here,
     * and getArguments() returns null when none were set.
     */
    public static AccountPreferenceFragment newInstance(long userId) {
        AccountPreferenceFragment fragment = new AccountPreferenceFragment();

        Bundle args = new Bundle();
        args.putLong("acc_pref_user_id", userId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();

        // Must run before the findPreference calls below, which look up entries by key in this XML
        // and get null for keys it lacks.
        addPreferencesFromResource(R.xml.account_pref);

        AppUtils.sendScreenName(this.context, "account-preference");

        Bundle data = getArguments();

        final long userId = data.getLong("acc_pref_user_id");
        user = BTTwitterUser.loadUserById(this.context, userId);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        PreferenceScreen mutesPref = (PreferenceScreen) findPreference("mutes_list");
        mutesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes code 5 with the account's JSON; the blocks entry below differs only in
                // passing 6.
                UsersViewActivity.startUsersView(context, 5, user.toJsonString());
                // Returning false leaves the click unconsumed, so the PreferenceScreen's own click
                // handling still runs afterwards.
                return false;
            }
        });

        PreferenceScreen blocksPref = (PreferenceScreen) findPreference("blocks_list");
        blocksPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UsersViewActivity.startUsersView(context, 6, user.toJsonString());
                return false;
            }
        });

        PreferenceScreen notificationPref = (PreferenceScreen) findPreference("notification");
        notificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the preference activity for this account id with code 8; the tab entry
                // below passes 2.
                AppPreferenceActivity.startWithUser(context, 8, userId);
                return false;
            }
        });

        PreferenceScreen tabPref = (PreferenceScreen) findPreference("tab");
        tabPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.startWithUser(context, 2, userId);
                return false;
            }
        });

        PreferenceScreen logoutPref = (PreferenceScreen) findPreference("logout");
        logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Resources res = getResources();

                // Builds a yes/no confirmation titled with the account's @screen name and shows it
                // through the activity's support fragment manager under a fixed tag.
                CDialogFragment dialog = CDialogFragment.newInstance();
                dialog.setTitle("@" + user.screenName);
                dialog.setMessage(res.getString(R.string.account_logout_confirm_msg));
                dialog.setNegativeBtnText(res.getString(android.R.string.no));
                dialog.setPositiveBtnText(res.getString(android.R.string.yes));

                dialog.show(activity.getSupportFragmentManager(), "logout_confirm_dialog");

                return false;
            }
        });
    }
}
