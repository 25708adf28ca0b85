/*
 * Builds the tweet settings screen from R.xml.tweet_pref. It sets each preference from the value
 * kept in AppPrefs and writes user changes back through listeners. Three checkboxes map directly
 * to booleans. The input text size and menu position lists store an index into their entry values
 * array. From API 21 (LOLLIPOP) these lists use ParamReadableListPreference and no summary is set
 * here. Below that, plain ListPreference is used and the summary is kept in step by hand.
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

public final class TweetPreferenceFragment extends PreferenceFragment {

  /**
   * Application context taken in onCreate. Every listener reads and writes AppPrefs through it.
   */
  private Context context;

  public static TweetPreferenceFragment newInstance() {
    TweetPreferenceFragment fragment = new TweetPreferenceFragment();
    // The arguments are an empty Bundle. No value is passed in.
    fragment.setArguments(new Bundle());
    return fragment;
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getActivity().getApplicationContext();
    addPreferencesFromResource(R.xml.tweet_pref);

    final CheckBoxPreference sendBackgroundPref =
        (CheckBoxPreference) findPreference("send_background");
    // The checked state comes from AppPrefs, not from whatever the preference framework stored for
    // this key.
    sendBackgroundPref.setChecked(AppPrefs.isSendBackground(context));
    sendBackgroundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
        AppPrefs.setSendBackground(context, (boolean) newValue);
        // Returning true lets the checkbox take the new state. Returning false would reject the
        // change and leave the box as it was.
        return true;
      }
    });

    final CheckBoxPreference reloadAfterSendPref =
        (CheckBoxPreference) findPreference("reload_after_send");
    reloadAfterSendPref.setChecked(AppPrefs.isReloadAfterSend(context));
    reloadAfterSendPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The value is written with a literal key through the preference storage, not through an
        // AppPrefs setter. A renamed key in AppPrefs would not reach this line.
        AppPrefs.getPreferenceStorage(context).saveBoolean("pref_reload_after_send", (boolean) newValue);
        return true;
      }
    });

    final CheckBoxPreference notAutoSaveDraftPref =
        (CheckBoxPreference) findPreference("not_auto_save_draft");
    notAutoSaveDraftPref.setChecked(AppPrefs.isNotAutoSaveDraft(context));
    notAutoSaveDraftPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Written the same way as reload_after_send, with its own literal key.
        AppPrefs.getPreferenceStorage(context).saveBoolean("pref_not_auto_save_draft", (boolean) newValue);
        return true;
      }
    });

    // The cast to ParamReadableListPreference only holds if tweet_pref declares these keys with
    // that class on API 21 and up. Below API 21 they are cast to ListPreference.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final ParamReadableListPreference inputTextSizePref =
          (ParamReadableListPreference) findPreference("input_text_size");
      // setValueIndex looks up the entry values array, so the stored index must lie within it.
      inputTextSizePref.setValueIndex(AppPrefs.getInputTextSizeIndex(context));
      inputTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
          final String[] textSizesValues = getResources().getStringArray(R.array.input_text_size_entry_values);
          for (int i = 0; i < textSizesValues.length; i++) {
            // This maps the chosen value string back to its position. If newValue equals the third
            // entry value, index 2 is stored. With no match nothing is stored, but true is still
            // returned, so the preference keeps the new value.
            if (textSizesValues[i].equals(String.valueOf(newValue))) {
              AppPrefs.setInputTextSizeIndex(context, i);
              break;
            }
          }
          return true;
        }
      });

      final ParamReadableListPreference tweetMenuPositionPref =
          (ParamReadableListPreference) findPreference("tweet_menu_position");
      tweetMenuPositionPref.setValueIndex(AppPrefs.getTweetMenuPositionIndex(context));
      tweetMenuPositionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
          final String[] menuPositionValues =
              getResources().getStringArray(R.array.tweet_menu_position_entry_values);
          for (int i = 0; i < menuPositionValues.length; i++) {
            if (menuPositionValues[i].equals(String.valueOf(newValue))) {
              AppPrefs.setTweetMenuPositionIndex(context, i);
              break;
            }
          }
          return true;
        }
      });

    } else {
      final ListPreference inputTextSizePref =
          (ListPreference) findPreference("input_text_size");
      // Display names are taken from the entries array using an index found in the entry values
      // array. Both arrays must list items in the same order and length.
      final String[] textSizes = getResources().getStringArray(R.array.input_text_size_entries);
      final int inputSizeIndex = AppPrefs.getInputTextSizeIndex(context);
      inputTextSizePref.setValueIndex(inputSizeIndex);
      inputTextSizePref.setSummary(textSizes[inputSizeIndex]);
      inputTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
          final String[] textSizesValues = getResources().getStringArray(R.array.input_text_size_entry_values);
          for (int i = 0; i < textSizesValues.length; i++) {
            if (textSizesValues[i].equals(String.valueOf(newValue))) {
              AppPrefs.setInputTextSizeIndex(context, i);
              // This path sets the summary by hand so the shown name follows the new choice, for
              // example entries[1] once the second value is picked.
              inputTextSizePref.setSummary(textSizes[i]);
              break;
            }
          }
          return true;
        }
      });

      final ListPreference tweetMenuPositionPref =
          (ListPreference) findPreference("tweet_menu_position");
      final String[] menuPositions = getResources().getStringArray(R.array.tweet_menu_position_entries);
      final int menuPositionIndex = AppPrefs.getTweetMenuPositionIndex(context);
      tweetMenuPositionPref.setValueIndex(menuPositionIndex);
      // The summary starts as the display name of the stored position, in the same way as text
      // size above.
      tweetMenuPositionPref.setSummary(menuPositions[menuPositionIndex]);
      tweetMenuPositionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
          final String[] menuPositionValues =
              getResources().getStringArray(R.array.tweet_menu_position_entry_values);
          for (int i = 0; i < menuPositionValues.length; i++) {
            if (menuPositionValues[i].equals(String.valueOf(newValue))) {
              AppPrefs.setTweetMenuPositionIndex(context, i);
              tweetMenuPositionPref.setSummary(menuPositions[i]);
              break;
            }
          }
          return true;
        }
      });
    }

    // Sent after the screen is built, on every onCreate.
    AppUtils.sendScreenName(context, "tweet-preference");
  }
}
