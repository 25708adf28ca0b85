/*
 * Builds the timeline settings screen from XML: five list preferences and three check boxes, each
 * set from AppPrefs and saved back when it changes. From Lollipop on, the lists are cast to
 * ParamReadableListPreference and only their values are set. Below it, plain ListPreferences also
 * show the chosen label as summary and refresh it in each listener. Text size and timeline count
 * store the position of the chosen value in their entry-values array. Tap, icon size and icon
 * quality parse the chosen value itself and store it as the index. Every listener returns true, so
 * the preference also records the new value.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;

public final class TimelinePreferenceFragment extends PreferenceFragment {

    private Context context;

    public static TimelinePreferenceFragment newInstance() {
        TimelinePreferenceFragment fragment = new TimelinePreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();

        // 設定画面XML
        addPreferencesFromResource(R.xml.timeline_pref);

        // プリファレンス
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ParamReadableListPreference tweetTextSizePref = (ParamReadableListPreference) findPreference("tweet_text_size");
            // The stored index picks the first selected entry, so it must be a valid position in
            // this list's entries.
            tweetTextSizePref.setValueIndex(AppPrefs.getTweetTextSizeIndex(context));
            tweetTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The position of the value in the entry-values array is what gets stored. For
                    // example, if the values are "a", "b", "c" and "c" is chosen, index 2 is
                    // saved. If no value matches, the stored index stays as it was.
                    final String[] tweetTextSizeValues = getResources().getStringArray(R.array.tweet_text_size_entry_values);
                    for (int i = 0; i < tweetTextSizeValues.length; i++) {
                        if (tweetTextSizeValues[i].equals(String.valueOf(newValue))) {
                            AppPrefs.setTweetTextSizeIndex(context, i);
                            break;
                        }
                    }

                    return true;
                }
            });

            final ParamReadableListPreference tweetCountPref = (ParamReadableListPreference) findPreference("tweet_count_timeline");
            tweetCountPref.setValueIndex(AppPrefs.getDataTimelineCountIndex(context));
            tweetCountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppPrefs.setDataTimelineCountIndex(context, Integer.valueOf(newValue.toString()));

                    // The matched position is written last, so whenever the chosen value is found
                    // in this array, it replaces the number parsed and saved just before.
                    final String[] tweetCountsTimeline = getResources().getStringArray(R.array.tweet_count_timeline_entry_values);
                    for (int i = 0; i < tweetCountsTimeline.length; i++) {
                        if (tweetCountsTimeline[i].equals(String.valueOf(newValue))) {
                            AppPrefs.setDataTimelineCountIndex(context, i);
                            break;
                        }
                    }

                    return true;
                }
            });

            final ParamReadableListPreference tweetTapPref = (ParamReadableListPreference) findPreference("tweet_tap");
            tweetTapPref.setValueIndex(AppPrefs.getTweetTapIndex(context));
            tweetTapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The chosen value is parsed as a decimal integer and stored directly as the
                    // index, so this list's entry values must be numbers. A value that is not a
                    // number throws NumberFormatException.
                    AppPrefs.setTweetTapIndex(context, Integer.valueOf(newValue.toString()));
                    return true;
                }
            });

            final ParamReadableListPreference userIconSizePref = (ParamReadableListPreference) findPreference("user_icon_size");
            userIconSizePref.setValueIndex(AppPrefs.getUserIconSizeIndex(context));
            userIconSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppPrefs.setUserIconSizeIndex(context, Integer.valueOf(newValue.toString()));
                    return true;
                }
            });

            final ParamReadableListPreference userIconQualityPref = (ParamReadableListPreference) findPreference("user_icon_quality");
            userIconQualityPref.setValueIndex(AppPrefs.getUserIconQualityIndex(context));
            userIconQualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppPrefs.setUserIconQualityIndex(context, Integer.valueOf(newValue.toString()));
                    return true;
                }
            });
        } else {
            // In this branch each labels array is read once, outside its listener, and the
            // listener reuses that final array to refresh the summary.
            final ListPreference tweetTextSizePref = (ListPreference) findPreference("tweet_text_size");
            // Labels (entries) and entry values are separate arrays. The index found among the
            // values picks the label, so both must list items in the same order.
            final String[] tweetTextSizeLabels = getResources().getStringArray(R.array.tweet_text_size_entries);
            final int tweetTextSizeIdx = AppPrefs.getTweetTextSizeIndex(context);
            tweetTextSizePref.setValueIndex(tweetTextSizeIdx);
            tweetTextSizePref.setSummary(tweetTextSizeLabels[tweetTextSizeIdx]);
            tweetTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String[] tweetTextSizeValues = getResources().getStringArray(R.array.tweet_text_size_entry_values);
                    for (int i = 0; i < tweetTextSizeValues.length; i++) {
                        if (tweetTextSizeValues[i].equals(String.valueOf(newValue))) {
                            AppPrefs.setTweetTextSizeIndex(context, i);
                            tweetTextSizePref.setSummary(tweetTextSizeLabels[i]);
                            break;
                        }
                    }

                    return true;
                }
            });

            final ListPreference tweetCountPref = (ListPreference) findPreference("tweet_count_timeline");
            final String[] tweetCountsTimeline = getResources().getStringArray(R.array.tweet_count_timeline_entries);
            final int tweetCountIdx = AppPrefs.getDataTimelineCountIndex(context);
            // The summary from the XML is read once and given ": " so that each update adds the
            // current label to the same prefix, not to the last summary. For example, summary "S"
            // with label "L" gives "S: L", and picking label "M" later gives "S: M", not "S: L:
            // M". toString is called on it, so the XML must supply a summary.
            final String summary = tweetCountPref.getSummary().toString() + ": ";
            tweetCountPref.setValueIndex(tweetCountIdx);
            tweetCountPref.setSummary(summary + tweetCountsTimeline[tweetCountIdx]);
            tweetCountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppPrefs.setDataTimelineCountIndex(context, Integer.valueOf(newValue.toString()));

                    final String[] tweetCountValuesTimeline = getResources().getStringArray(R.array.tweet_count_timeline_entry_values);
                    for (int i = 0; i < tweetCountValuesTimeline.length; i++) {
                        if (tweetCountValuesTimeline[i].equals(String.valueOf(newValue))) {
                            AppPrefs.setDataTimelineCountIndex(context, i);
                            tweetCountPref.setSummary(summary + tweetCountsTimeline[i]);
                            break;
                        }
                    }

                    return true;
                }
            });

            final ListPreference tweetTapPref = (ListPreference) findPreference("tweet_tap");
            final String[] tweetTapLabels = getResources().getStringArray(R.array.tweet_tap_entries);
            final int tweetTapIdx = AppPrefs.getTweetTapIndex(context);
            tweetTapPref.setValueIndex(tweetTapIdx);
            tweetTapPref.setSummary(tweetTapLabels[tweetTapIdx]);
            tweetTapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Here the parsed value indexes the labels array directly, so the entry values
                    // must run from 0 to the number of labels minus one, or the array access
                    // throws ArrayIndexOutOfBoundsException.
                    int idx = Integer.valueOf(newValue.toString());
                    AppPrefs.setTweetTapIndex(context, idx);
                    tweetTapPref.setSummary(tweetTapLabels[idx]);
                    return true;
                }
            });

            final ListPreference userIconSizePref = (ListPreference) findPreference("user_icon_size");
            final String[] userIconSizeLabels = getResources().getStringArray(R.array.user_icon_size_entries);
            final int userIconSizeIdx = AppPrefs.getUserIconSizeIndex(context);
            userIconSizePref.setValueIndex(userIconSizeIdx);
            userIconSizePref.setSummary(userIconSizeLabels[userIconSizeIdx]);
            userIconSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same rule as the tap list: the parsed value is both the stored index and the
                    // position of the label shown.
                    int idx = Integer.valueOf(newValue.toString());
                    AppPrefs.setUserIconSizeIndex(context, idx);
                    userIconSizePref.setSummary(userIconSizeLabels[idx]);
                    return true;
                }
            });

            final ListPreference userIconQualityPref = (ListPreference) findPreference("user_icon_quality");
            final String[] userIconQualityLabels = getResources().getStringArray(R.array.user_icon_quality_entries);
            final int userIconQualityIdx = AppPrefs.getUserIconQualityIndex(context);
            userIconQualityPref.setValueIndex(userIconQualityIdx);
            userIconQualityPref.setSummary(userIconQualityLabels[userIconQualityIdx]);
            userIconQualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same rule again: a value outside the labels array is saved first, and the
                    // array access after it then throws.
                    int idx = Integer.valueOf(newValue.toString());
                    AppPrefs.setUserIconQualityIndex(context, idx);
                    userIconQualityPref.setSummary(userIconQualityLabels[idx]);
                    return true;
                }
            });
        }

        // Each check box starts from its AppPrefs getter, and on change its Boolean value is saved
        // under its own storage key.
        final CheckBoxPreference viewAbsTimePref = (CheckBoxPreference) findPreference("view_abs_time");
        viewAbsTimePref.setChecked(AppPrefs.isViewAbsTime(context));
        viewAbsTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                AppPrefs.getPreferenceStorage(context).saveBoolean(
                        "pref_view_abs_time",
                        (Boolean) newValue
                );
                return true;
            }
        });

        final CheckBoxPreference myPhotoPref = (CheckBoxPreference) findPreference("not_preview_photo");
        myPhotoPref.setChecked(AppPrefs.isNotPreviewImage(context));
        myPhotoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                AppPrefs.getPreferenceStorage(context).saveBoolean(
                        "pref_not_preview_image",
                        (Boolean) newValue
                );
                return true;
            }
        });

        final CheckBoxPreference autoMovePref = (CheckBoxPreference) findPreference("move_top_after_loaded");
        autoMovePref.setChecked(AppPrefs.isMoveTopAfterLoaded(context));
        autoMovePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                AppPrefs.getPreferenceStorage(context).saveBoolean(
                        "pref_move_top_after_loaded",
                        (Boolean) newValue
                );
                return true;
            }
        });

        // 画面情報をトラッキング
        AppUtils.sendScreenName(context, "timeline-preference");
    }
}
