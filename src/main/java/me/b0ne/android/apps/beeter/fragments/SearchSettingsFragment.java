/*
 * Builds the search preferences screen from the search_pref XML resource and connects each entry
 * to app storage. The two checkboxes are seeded from AppPrefs readers, and each writes its new
 * value into the preference KVStorage under its own key. One entry opens the place/trend picker
 * activity. Another removes the stored search history from the package storage and confirms this
 * with a toast. Every listener uses the application context that is stored in onCreate before any
 * listener is registered.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.PlaceTrendSelectActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

/**
 * Search settings fragment
 */
public final class SearchSettingsFragment extends PreferenceFragment {

    // Context
    private Context context;

    /**
     * Create instance of this fragment
     *
     * @return New instance of this fragment
     */
    public static SearchSettingsFragment newInstance() {
        // The bundle is empty because the fragment takes no parameters, but getArguments still
        // returns a non-null bundle.
        Bundle args = new Bundle();

        SearchSettingsFragment fragment = new SearchSettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set resources
        context = getActivity().getApplicationContext();

        // Add preferences
        addPreferencesFromResource(R.xml.search_pref);

        // Reports this screen under a fixed name once for each onCreate, so a recreated fragment
        // reports it again.
        AppUtils.sendScreenName(context, "search-preference");

        // Place/Trend select
        final PreferenceScreen pref = (PreferenceScreen) findPreference("place_trend");
        // findPreference returns null when no preference has the given key, so the "place_trend"
        // key must stay in search_pref or this line throws.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PlaceTrendSelectActivity.start(context);
                // Returning false leaves the click unconsumed, so any default handling for this
                // entry still runs after the activity is started.
                return false;
            }
        });

        // Exclude retweet in search
        CheckBoxPreference cb = (CheckBoxPreference) findPreference("exclude_retweet");
        // The checked state is set from AppPrefs every time the screen is created, instead of
        // relying only on the value the framework persists itself.
        cb.setChecked(AppPrefs.isSearchExcludeRetweet(context));
        cb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                KVStorage storage = AppPrefs.getPreferenceStorage(context);
                // A CheckBoxPreference passes a Boolean here, and the cast unboxes it.
                boolean isExcludeRetweet = (boolean) newValue;
                storage.saveBoolean("pref_search_exclude_retweet", isExcludeRetweet);

                // Returning true lets the checkbox apply the new checked state; returning false
                // would reject the change.
                return true;
            }
        });

        // Not save search history
        CheckBoxPreference searchHistory = (CheckBoxPreference) findPreference("not_save_history");
        searchHistory.setChecked(AppPrefs.isNotSaveSearchHistory(context));
        searchHistory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                KVStorage storage = AppPrefs.getPreferenceStorage(context);
                boolean isNotSave = (boolean) newValue;
                storage.saveBoolean("pref_not_save_search_history", isNotSave);

                return true;
            }
        });

        // Delete search history
        final PreferenceScreen deleteSearchHistory = (PreferenceScreen) findPreference("delete_search_history");
        deleteSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // History is removed from the package storage, which is a different store from the
                // preference storage the checkboxes above write to.
                AppPrefs.getPackageStorage(context).remove("search_history_data");
                Utils.showShortToast(context, context.getString(R.string.search_history_deleted_msg));
                return false;
            }
        });

    }
}
