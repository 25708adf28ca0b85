/*
 * Opens one settings page chosen by a numeric mode in the launch intent. The static starters put
 * "pref_mode_id" in the intent, plus "pref_user_id" or "add_mutes_mode_id". onCreate reads these
 * back, titles the toolbar for the mode, and on first creation places the matching fragment in
 * content_frame. The user id is kept in a field because the logout confirmation, handled in
 * onPositiveBtnClick, acts on the same account the page was opened for. Both the title switch and
 * the fragment switch must list the same modes; a mode neither knows gets no title and closes the
 * screen.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.AccountPreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.AddMutesFragment;
import me.b0ne.android.apps.beeter.fragments.MutesPreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.NotificationPreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.OssLicenseFragment;
import me.b0ne.android.apps.beeter.fragments.RemoveAdsFragment;
import me.b0ne.android.apps.beeter.fragments.SearchSettingsFragment;
import me.b0ne.android.apps.beeter.fragments.SortMenuFragment;
import me.b0ne.android.apps.beeter.fragments.TabPreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.ThemePreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.TimelinePreferenceFragment;
import me.b0ne.android.apps.beeter.fragments.TweetPreferenceFragment;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.NotificationSetting;
import me.b0ne.android.orcommon.CDialogFragment;

/**
 * Hosts one settings screen, chosen by mode: 1 account, 2 tabs, 3 timeline, 4 tweet, 5 theme,
 * 6 home button order, 7 search and trends, 8 notifications of the account, 9 mutes, 10 muted
 * words or clients, 11 open source licenses, 12 hiding ads. Preference screens are framework
 * fragments and go through getFragmentManager, the others through the support manager; both use
 * the same frame.
 */
public class AppPreferenceActivity extends BaseActivity implements CDialogFragment.CDialogListener {

    /**
     * Stays 0 when the screen was opened through start or startAddMutes. The account page, the tab
     * page, the notification page and logout all receive this value.
     */
    private long userId;

    /**
     * NEW_TASK lets callers start this from the application context.
     */
    public static void start(final Context context, final int mode) {
        // Sends 0 as the user id, so modes 1, 2 and 8 get 0 unless the caller goes through
        // startWithUser.
        startWithUser(context, mode, 0L);
    }

    public static void startWithUser(final Context context, final int mode, final long userId) {
        Intent intent = new Intent(context, AppPreferenceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extra keys must match the ones onCreate reads; a mismatch makes the mode 0, and
        // the screen then closes at once.
        intent.putExtra("pref_mode_id", mode);
        intent.putExtra("pref_user_id", userId);
        context.startActivity(intent);
    }

    /**
     * Mute type 1 edits muted words, 2 muted client names.
     */
    public static void startAddMutes(final Context context, final int muteMode) {
        Intent intent = new Intent(context, AppPreferenceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The mode is fixed at 10 and no user id is sent, so userId reads its default 0.
        intent.putExtra("pref_mode_id", 10);
        intent.putExtra("add_mutes_mode_id", muteMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_layout);
        findViewById(R.id.progress).setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A missing mode gives 0, which falls into the default branch of both switches.
        int mode = getIntent().getIntExtra("pref_mode_id", 0);
        userId = getIntent().getLongExtra("pref_user_id", 0L);

        switch (mode) {
            case 1:
                // The title is "@" plus the screen name; a user that cannot be loaded, for example
                // with id 0 from start, leaves the title empty.
                BTTwitterUser user = BTTwitterUser.loadUserById(this, userId);
                actionBar.setTitle(user == null ? "" : "@" + user.screenName);
                break;
            case 2:
                actionBar.setTitle(R.string.pref_tab_title);
                break;
            case 3:
                actionBar.setTitle(R.string.pref_timeline_title);
                break;
            case 4:
                actionBar.setTitle(R.string.pref_tweet_title);
                break;
            case 5:
                actionBar.setTitle(R.string.pref_theme_title);
                break;
            case 6:
                actionBar.setTitle(R.string.pref_home_menu_btn_sort_title);
                break;
            case 7:
                actionBar.setTitle(R.string.pref_search_trend_title);
                break;
            case 8:
                actionBar.setTitle(R.string.pref_notification_title);
                break;
            case 9:
                actionBar.setTitle(R.string.pref_mutes_title);
                break;
            case 10:
                // A missing mute type defaults to 1, muted words. The same default is used when
                // the fragment is built below, so the title and the page always agree.
                actionBar.setTitle(getIntent().getIntExtra("add_mutes_mode_id", 1) == 1
                        ? R.string.pref_mute_words_title : R.string.pref_mute_clients_title);
                break;
            case 11:
                actionBar.setTitle(R.string.pref_oss_license_title);
                break;
            case 12:
                actionBar.setTitle(R.string.pref_remove_ads_title);
                break;
            default:
                break;
        }

        // On re-creation both fragment managers restore the screen themselves.
        if (savedInstanceState != null) {
            // The titles are set before this return because the action bar title is not part of
            // the restored fragment state; a rotated screen keeps its title this way.
            return;
        }

        switch (mode) {
            case 1:
                showPreference(AccountPreferenceFragment.newInstance(userId));
                break;
            case 2:
                show(TabPreferenceFragment.newInstance(userId));
                break;
            case 3:
                showPreference(TimelinePreferenceFragment.newInstance());
                break;
            case 4:
                showPreference(TweetPreferenceFragment.newInstance());
                break;
            case 5:
                showPreference(ThemePreferenceFragment.newInstance());
                break;
            case 6:
                show(SortMenuFragment.newInstance());
                break;
            case 7:
                showPreference(SearchSettingsFragment.newInstance());
                break;
            case 8:
                showPreference(NotificationPreferenceFragment.newInstance(userId));
                break;
            case 9:
                showPreference(MutesPreferenceFragment.newInstance());
                break;
            case 10:
                show(AddMutesFragment.newInstance(getIntent().getIntExtra("add_mutes_mode_id", 1)));
                break;
            case 11:
                // The licenses page is an HTML file bundled in the app's assets, passed as a file
                // URL.
                show(OssLicenseFragment.newInstance("file:///android_asset/oss_licenses.html"));
                break;
            case 12:
                show(RemoveAdsFragment.newInstance());
                break;
            default:
                // An unknown mode closes the screen with nothing shown.
                finish();
                break;
        }
    }

    /**
     * Preference pages are framework fragments, so they need the framework manager; a support
     * manager cannot take them. Each launch adds only one fragment, so the two managers never
     * compete for the frame.
     */
    private void showPreference(final android.app.Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private void show(final android.support.v4.app.Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only closes this screen, returning to whatever started it rather than to a
                // fixed parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * CDialogFragment.CDialogListener
     */
    @Override
    public void onPositiveBtnClick(final String requestTag) {
        // The account screen (mode 1) asks before logging its account out. The app then starts
        // over from its entry screen, which opens home for a remaining account or the login screen.
        if ("logout_confirm_dialog".equals(requestTag)) {
            // The application context is used because this activity finishes right after starting
            // the next one.
            Context context = getApplicationContext();
            // The notification targets are synced after the account is removed, so the target list
            // is rebuilt from the accounts that remain.
            AppUtils.logout(context, userId);
            NotificationSetting.syncNotificationTargets(context);

            Intent intent = new Intent(context, InitialActivity.class);
            // CLEAR_TASK drops every activity in the task, so back cannot lead to a screen of the
            // removed account.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The other dialog results are ignored; only the logout confirmation needs an answer.
     */
    @Override
    public void onNeutralBtnClick(final String requestTag) {
    }

    @Override
    public void onNegativeBtnClick(final String requestTag) {
    }

    @Override
    public void onItemsClick(final String requestTag, final int which) {
    }

    @Override
    public void onDialogCancel(final String requestTag) {
    }

    @Override
    public void onDialogDismiss(final String requestTag) {
    }
}
