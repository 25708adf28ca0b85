/*
 * Binds the checkboxes and the list preference of notification_pref to storage. The event
 * checkboxes edit BTNotification id lists, the alert checkboxes edit one NotificationSetting
 * object, and the period list edits a single AppPrefs index. Each listener writes storage first
 * and then returns true, so the preference also keeps the new value.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.NotificationSetting;
import me.b0ne.android.apps.beeter.services.BTNService;
import net.vvakame.util.jsonpullparser.util.JsonArray;

/**
 * Notification settings of one account (AppPreferenceActivity mode 8): which events of the account
 * the polling service looks for, how its notifications alert, and how often the service runs (one
 * period for every account). Every change of the events starts the service again, which stops
 * itself when no account is a target any more.
 */
public final class NotificationPreferenceFragment extends PreferenceFragment {

    /**
     * Set from the activity in onCreate and read by every listener, so it is null before onCreate
     * runs.
     */
    private Context context;
    private long userId;

    public static NotificationPreferenceFragment newInstance(long userId) {
        Bundle args = new Bundle();
        // The account id travels in the arguments so that a recreated fragment gets it back in
        // onCreate.
        args.putLong("user_id", userId);

        NotificationPreferenceFragment fragment = new NotificationPreferenceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();
        userId = getArguments().getLong("user_id");

        addPreferencesFromResource(R.xml.notification_pref);

        // Events: the account's id in BTNotification's target lists
        setTargetPreference("noti_new_tweets", 0);
        setTargetPreference("noti_mentions", 1);
        setTargetPreference("noti_direct_messages", 2);

        // Alert: the account's NotificationSetting
        final NotificationSetting setting = NotificationSetting.load(context, userId);
        CheckBoxPreference vibration = (CheckBoxPreference) findPreference("noti_vibration");
        vibration.setChecked(setting.isEnableVibration);
        vibration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference passes its new state as a Boolean, so this cast holds.
                setting.isEnableVibration = (boolean) newValue;
                setting.save(context, userId);
                return true;
            }
        });
        CheckBoxPreference sound = (CheckBoxPreference) findPreference("noti_sound");
        sound.setChecked(setting.isEnableSound);
        sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setting.isEnableSound = (boolean) newValue;
                setting.save(context, userId);
                return true;
            }
        });
        CheckBoxPreference lamp = (CheckBoxPreference) findPreference("noti_lamp");
        lamp.setChecked(setting.isEnableLamp);
        lamp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setting.isEnableLamp = (boolean) newValue;
                setting.save(context, userId);
                return true;
            }
        });

        // Period: stored as the index of the entry value; the service books its next run with it
        final ParamReadableListPreference periodic = (ParamReadableListPreference) findPreference("noti_update_periodic");
        // The stored value is an index. setValueIndex makes the entry value at that index the
        // current value.
        periodic.setValueIndex(AppPrefs.getNotiUpdatePeriodic(context));
        periodic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is an entry value string, and findIndexOfValue turns it back into its
                // index. For example, picking the third entry stores 2.
                AppPrefs.setNotiUpdatePeriodic(context, periodic.findIndexOfValue(String.valueOf(newValue)));
                // Restarted right after the save so that the service reads the new index.
                BTNService.startProcess(context, 1);
                return true;
            }
        });
    }

    /**
     * event: 0 new home tweets, 1 mentions, 2 direct messages.
     */
    private void setTargetPreference(String key, final int event) {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
        // Checked when this account's id is already in the target list for the event.
        pref.setChecked(getTargetIds(event).contains(userId));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list is read fresh on every change, so ids saved by other accounts' screens
                // are kept.
                JsonArray ids = getTargetIds(event);
                // Removing first and then adding keeps the id in the list at most once. For
                // example, [5, 7] with user 7 checked again stays [5, 7], and unchecking gives
                // [5].
                ids.remove(Long.valueOf(userId));
                if ((boolean) newValue) {
                    ids.add(userId);
                }
                // Uses the same event codes as getTargetIds. Any value other than 1 or 2 means new
                // tweets.
                switch (event) {
                    case 1:
                        BTNotification.setMentionTargetIds(context, ids);
                        break;
                    case 2:
                        BTNotification.setDmTargetIds(context, ids);
                        break;
                    default:
                        BTNotification.setNewTweetsTargetIds(context, ids);
                        break;
                }
                // Started on every change, whether the box was checked or cleared.
                BTNService.startProcess(context, 0);
                return true;
            }
        });
    }

    private JsonArray getTargetIds(int event) {
        switch (event) {
            case 1:
                return BTNotification.getMentionTargetIds(context);
            case 2:
                return BTNotification.getDmTargetIds(context);
            default:
                return BTNotification.getNewTweetsTargetIds(context);
        }
    }
}
