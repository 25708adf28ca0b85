/*
 * Builds a settings screen from the mutes_pref XML and wires the entries keyed mutes_acc_list,
 * mutes_word_list and mutes_client_list to other screens. The current user is loaded once in
 * onCreate. It supplies the account entry's summary and the JSON handed to the users view when
 * that entry is tapped.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.activities.UsersViewActivity;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;

public final class MutesPreferenceFragment extends PreferenceFragment {

    private Context context;
    private BTTwitterUser user;

    public static MutesPreferenceFragment newInstance() {
        MutesPreferenceFragment fragment = new MutesPreferenceFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();

        // The preferences must be added before findPreference can locate the three keys below.
        // Each lookup is cast to PreferenceScreen, so those XML entries must be of that type.
        addPreferencesFromResource(R.xml.mutes_pref);
        user = BTTwitterUser.loadCurrentUser(context);

        PreferenceScreen accountPreferenceScreen = (PreferenceScreen) findPreference("mutes_acc_list");
        accountPreferenceScreen.setSummary("@" + user.screenName);
        accountPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning false reports the click as not consumed, so the framework's default
                // handling of the preference still runs after the screen is started.
                UsersViewActivity.startUsersView(context, 5, user.toJsonString());
                return false;
            }
        });

        PreferenceScreen wordPreferenceScreen = (PreferenceScreen) findPreference("mutes_word_list");
        wordPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The second argument picks which kind of entry screen opens: 1 for this entry and
                // 2 for the client entry below.
                AppPreferenceActivity.startAddMutes(context, 1);
                return false;
            }
        });

        PreferenceScreen clientPreferenceScreen = (PreferenceScreen) findPreference("mutes_client_list");
        clientPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.startAddMutes(context, 2);
                return false;
            }
        });

        AppUtils.sendScreenName(context, "mutes-preference");
    }
}
