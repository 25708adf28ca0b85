/*
 * Builds the main settings screen from R.xml.app_preference and attaches click and change handlers
 * to its entries. onCreate loads the current user and a BillingManager, adds one screen per
 * displayed account plus an add-account entry, then wires each fixed entry. Most of those entries
 * open AppPreferenceActivity with a numeric mode id, some also with a user id. updatePlanState
 * runs at the end of onCreate and again in onResume, hiding the remove-ads entry and showing the
 * subscription expiry when they apply. A successful login started from the add-account entry
 * returns through onActivityResult, which brings up the home screen.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.activities.BeeterSMainActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.LoginActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.NotificationSetting;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.config.AdConfig;
import me.b0ne.android.apps.beeter.models.settings.BillingManager;
import me.b0ne.android.orcommon.Utils;

public final class AppPreferenceFragment extends PreferenceFragment {

    /**
     * Account entries and the add-account entry are added to this category at run time, after the
     * entries from the XML.
     */
    public PreferenceScreen addAccountScreen;
    public PreferenceCategory accountCategory;
    public Context context;
    private BTTwitterUser currentUser;
    private BillingManager planManager;

    public static AppPreferenceFragment newInstance() {
        AppPreferenceFragment fragment = new AppPreferenceFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();
        currentUser = BTTwitterUser.loadCurrentUser(context);
        // A null second argument is passed to BillingManager.create here and in each later call.
        planManager = BillingManager.create((AppCompatActivity) getActivity(), null);

        addPreferencesFromResource(R.xml.app_preference);

        // Each key looked up in onCreate must exist in app_preference; otherwise the lookup
        // returns null and the next call on it throws.
        accountCategory = (PreferenceCategory) findPreference("account_setting");
        ArrayList<BTTwitterUser> users = TwitterHelper.getDisplayUsers(context);
        // Null entries in the user list are skipped. Each other user gets an entry titled
        // "@screenName", with the name as summary and a key of "account_" plus the user id.
        for (int i = 0; i < users.size(); i++) {
            final BTTwitterUser user = users.get(i);
            if (user == null) {
                continue;
            }
            final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            screen.setTitle("@" + user.screenName);
            screen.setSummary(user.name);
            screen.setKey("account_" + user.getUserId());
            // Every click listener in this method returns false, which leaves the preference's
            // default click handling in place after the listener runs.
            screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // `user` is final inside the loop, so each listener captures the user from its
                    // own iteration and opens mode 1 with that user's id.
                    AppPreferenceActivity.startWithUser(context, 1, user.getUserId());
                    return false;
                }
            });
            accountCategory.addPreference(screen);
        }
        addAccountScreen = getPreferenceManager().createPreferenceScreen(context);
        addAccountScreen.setTitle(context.getString(R.string.pref_add_account));
        // Added after the loop, so the add-account entry always comes last in the category.
        addAccountScreen.setKey("add_account");
        accountCategory.addPreference(addAccountScreen);

        addAccountScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("mode_id", 1);
                // Request code 101 is the one onActivityResult checks; LoginActivity receives the
                // extra "mode_id" with value 1.
                startActivityForResult(intent, 101);
                return false;
            }
        });

        // Adding is disabled once the session count reaches the display limit. With a limit of 3,
        // three sessions disable it and two leave it active.
        if (TwitterHelper.countSessions() >= TwitterHelper.getMaxDisplayedUsers(context)) {
            addAccountScreen.setEnabled(false);
        }

        PreferenceScreen timeline = (PreferenceScreen) findPreference("timeline");
        timeline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 3);
                return false;
            }
        });

        PreferenceScreen tweet = (PreferenceScreen) findPreference("tweet");
        tweet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 4);
                return false;
            }
        });

        final PreferenceScreen notification = (PreferenceScreen) findPreference("notification");
        // The notification and tab entries show and pass the user loaded at the start of onCreate,
        // not one of the account entries above.
        notification.setSummary("@" + currentUser.screenName);
        notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.startWithUser(context, 8, currentUser.getUserId());
                return false;
            }
        });

        final PreferenceScreen tab = (PreferenceScreen) findPreference("tab");
        tab.setSummary("@" + currentUser.screenName);
        tab.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.startWithUser(context, 2, currentUser.getUserId());
                return false;
            }
        });

        PreferenceScreen mutes = (PreferenceScreen) findPreference("mutes");
        mutes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 9);
                return false;
            }
        });

        PreferenceScreen search = (PreferenceScreen) findPreference("search_trend");
        search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 7);
                return false;
            }
        });

        // Both flags are read once from AppPrefs to set the starting state of the two checkboxes.
        final boolean isLinkExternal = AppPrefs.isLinkExternal(context);
        final boolean isUseCustomTabs = AppPrefs.isUseCustomTabs(context);

        final CheckBoxPreference useCustomTabsPref = (CheckBoxPreference) findPreference("use_custom_tabs");
        // Custom tabs can only be toggled while links are not set to open externally; with
        // external links on, the checkbox stays disabled.
        useCustomTabsPref.setEnabled(false);
        if (!isLinkExternal) {
            useCustomTabsPref.setEnabled(true);
        }
        useCustomTabsPref.setChecked(isUseCustomTabs);
        useCustomTabsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the checkbox keep and store the new value after it is
                // written through AppPrefs.setUseCustomTabs.
                boolean value = (Boolean) newValue;
                AppPrefs.setUseCustomTabs(context, value);
                return true;
            }
        });

        CheckBoxPreference linkExternalPref = (CheckBoxPreference) findPreference("link_external");
        linkExternalPref.setChecked(isLinkExternal);
        linkExternalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (Boolean) newValue;
                // The link setting is written straight to the "pref_link_external" key of the
                // preference storage. The custom-tabs checkbox is then enabled or disabled at
                // once, by the same rule as at start.
                AppPrefs.getPreferenceStorage(context).saveBoolean("pref_link_external", value);

                if (value) {
                    useCustomTabsPref.setEnabled(false);
                } else {
                    useCustomTabsPref.setEnabled(true);
                }

                return true;
            }
        });

        PreferenceScreen theme = (PreferenceScreen) findPreference("theme");
        theme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 5);
                return false;
            }
        });

        PreferenceScreen clearCached = (PreferenceScreen) findPreference("clear_cached");
        clearCached.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears cached data and confirms with a short toast.
                AppUtils.clearCacheAndData(context);
                Utils.showShortToast(context, "clear cache");
                return false;
            }
        });

        PreferenceScreen removeAds = (PreferenceScreen) findPreference("remove_ads_options");
        removeAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 12);
                // After opening the remove-ads screen, a new BillingManager is created and its
                // billing helper refreshed; this local instance shadows the field.
                BillingManager planManager = BillingManager.create((AppCompatActivity) getActivity(), null);
                planManager.billingHelper.refresh();
                return false;
            }
        });

        PreferenceScreen beeterSPlan = (PreferenceScreen) findPreference("beeter_s_plan");
        beeterSPlan.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BeeterSMainActivity.start(context);
                return false;
            }
        });
        // The expiry text is shown only while a subscription is active, otherwise the XML summary
        // stays; updatePlanState repeats this check.
        if (planManager.hasActiveSubscription()) {
            beeterSPlan.setSummary(planManager.getExpiryText());
        }

        updatePlanState();

        PreferenceScreen version = (PreferenceScreen) findPreference("version");
        // versionName comes from the package info that AppUtils returns for this app.
        version.setSummary("version " + AppUtils.getPackageInfo(context).versionName);

        PreferenceScreen evaluateApp = (PreferenceScreen) findPreference("evaluate_app");
        evaluateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.sendEvent(context, "EvaluateApp", "Selected", "AppPreference");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                startActivity(intent);
                return false;
            }
        });

        PreferenceScreen ossLicense = (PreferenceScreen) findPreference("oss_license");
        ossLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppPreferenceActivity.start(context, 11);
                return false;
            }
        });

        PreferenceScreen terms = (PreferenceScreen) findPreference("beeter_terms");
        terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The terms and policy links both come from string resources and open through
                // AppUtils.openCustomTabs.
                AppUtils.openCustomTabs(context, context.getString(R.string.terms_of_service_link));
                return false;
            }
        });

        PreferenceScreen policy = (PreferenceScreen) findPreference("beeter_policy");
        policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.openCustomTabs(context, context.getString(R.string.privacy_policy_link));
                return false;
            }
        });
    }

    /**
     * Replaces the field with a new BillingManager for the current activity. It hides the
     * remove-ads entry when the ad config has no ad view, when ads were removed, or when isBeeterS
     * is set, then shows the plan expiry when a subscription is active. Once the entry is removed
     * from its category, findPreference returns null for it, and the null check then skips the
     * whole block.
     */
    private void updatePlanState() {
        planManager = BillingManager.create((AppCompatActivity) getActivity(), null);
        PreferenceScreen removeAds = (PreferenceScreen) findPreference("remove_ads_options");
        if (removeAds != null) {
            AdConfig adConfig = AdConfig.load(context);
            if (!adConfig.isAdView || AppUtils.isAdsRemoved(context) || adConfig.isBeeterS) {
                PreferenceCategory category = (PreferenceCategory) findPreference("category_app_setting");
                category.removePreference(removeAds);
            }

            PreferenceScreen beeterSPlan = (PreferenceScreen) findPreference("beeter_s_plan");
            if (planManager.hasActiveSubscription()) {
                beeterSPlan.setSummary(planManager.getExpiryText());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on an OK result for request 101; any other request code or a cancelled login
        // leaves the screen as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            // Finishes the settings activity, brings up HomeActivity with
            // FLAG_ACTIVITY_SINGLE_TOP, then calls NotificationSetting.syncNotificationTargets.
            getActivity().finish();
            Intent intent = new Intent(context, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            NotificationSetting.syncNotificationTargets(context);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecks plan and ad state every time the screen resumes, including on return from
        // screens opened here.
        updatePlanState();
    }
}
