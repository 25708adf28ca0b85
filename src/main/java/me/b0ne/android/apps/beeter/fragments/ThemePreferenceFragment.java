/*
 * Builds the theme settings screen from XML, shows the stored values and saves each change through
 * AppPrefs. The theme list finds the position of the chosen value in the entry-values array and
 * stores that position. When the position differs from the index read when the screen opened, it
 * closes this activity and sends the "home_restart_app_broadcast" intent. Below Lollipop a plain
 * ListPreference is used and its summary follows the chosen label; from Lollipop on, the same key
 * is cast to ParamReadableListPreference and no summary is set. Two check boxes store booleans,
 * and one entry opens another preference screen.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;

public final class ThemePreferenceFragment extends PreferenceFragment {

    private Context context;

    public static ThemePreferenceFragment newInstance() {
        ThemePreferenceFragment fragment = new ThemePreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();

        // 設定画面XML
        addPreferencesFromResource(R.xml.theme_pref);

        // Read once here. Both listeners compare against this value, so only a change away from
        // the theme in use when the screen opened leads to the restart.
        int themeIndex = AppPrefs.getThemeIndex(context);

        // テーマ
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ParamReadableListPreference readableListPref = (ParamReadableListPreference) findPreference("app_theme");
            readableListPref.setValueIndex(themeIndex);
            readableListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Despite its name, this array holds the entry values, not the labels. The
                    // loop looks for the index whose value equals newValue as a string. If none
                    // matches, nothing is saved, yet true is still returned, so the preference
                    // keeps the new value.
                    final String[] themeLabels = getResources().getStringArray(R.array.theme_menu_position_entry_values);
                    for (int i = 0; i < themeLabels.length; i++) {
                        if (themeLabels[i].equals(String.valueOf(newValue))) {
                            AppPrefs.setThemeIndex(context, i);
                            if (themeIndex != i) {
                                // For example, with a stored index of 0 and a pick of the value at
                                // index 2, index 2 is saved, 2 differs from 0, so the activity
                                // finishes and the broadcast is sent. Picking the value at index 0
                                // saves 0 and does nothing more.
                                getActivity().finish();
                                context.sendBroadcast(new Intent("home_restart_app_broadcast"));
                            }
                            break;
                        }
                    }

                    return true;
                }
            });
        } else {
            final ListPreference listPref = (ListPreference) findPreference("app_theme");
            // Labels and entry values must list items in the same order, because the index found
            // among the values picks the label for the summary.
            final String[] themeLabels = getResources().getStringArray(R.array.theme_menu_position_entries);
            listPref.setValueIndex(themeIndex);
            // themeIndex must lie inside the labels array, or this access throws.
            listPref.setSummary(themeLabels[themeIndex]);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String[] themeValues = getResources().getStringArray(R.array.theme_menu_position_entry_values);
                    for (int i = 0; i < themeValues.length; i++) {
                        if (themeValues[i].equals(String.valueOf(newValue))) {
                            AppPrefs.setThemeIndex(context, i);
                            listPref.setSummary(themeLabels[i]);
                            if (themeIndex != i) {
                                getActivity().finish();
                                context.sendBroadcast(new Intent("home_restart_app_broadcast"));
                            }
                            break;
                        }
                    }

                    return true;
                }
            });
        }

        // ステータスバー
        final CheckBoxPreference statusBarPref = (CheckBoxPreference) findPreference("hide_status_bar");
        statusBarPref.setChecked(AppPrefs.isHideStatusBar(context));
        statusBarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                // A check box passes newValue as a Boolean. It is saved under the given key, and
                // returning true lets the check box show the new state.
                AppPrefs.getPreferenceStorage(context).saveBoolean(
                        "pref_is_hide_status_bar",
                        (Boolean) newValue
                );
                return true;
            }
        });
        final CheckBoxPreference favPref = (CheckBoxPreference) findPreference("show_fav_to_like");
        favPref.setChecked(AppPrefs.isShowFavToLike(context));
        favPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                AppPrefs.getPreferenceStorage(context).saveBoolean(
                        "pref_show_fav_to_like",
                        (Boolean) newValue
                );
                return true;
            }
        });

        final PreferenceScreen sortMenuPref = (PreferenceScreen) findPreference("home_menu_btn_sort");
        sortMenuPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 6);
                return false;
            }
        });

        // 画面情報をトラッキング
        AppUtils.sendScreenName(context, "theme-preference");
    }
}
