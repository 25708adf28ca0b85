/*
 * Keeps exactly one page in home_frame, under CONTENT_TAG, and tracks in mainTabFragment whether
 * that page is the tab page. Many handlers branch on that field being null. Pages are replaced
 * through showContent, which removes every non-dialog support fragment and any framework settings
 * page before adding the new one. Launch and new intents go through handleIntent, and broadcasts
 * go through onHomeBroadcast. Dialog callbacks arrive here because the activity is the listener;
 * they are passed to the tab page, its current tab, or the user page, depending on which is shown.
 * The drawer toggle is rebuilt by initDrawer each time a page sets its action bar.
 */
package me.b0ne.android.apps.beeter.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.broadcasts.CustomTabsReceiver;
import me.b0ne.android.apps.beeter.fragments.AccountsFragment;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.FeedbackFragment;
import me.b0ne.android.apps.beeter.fragments.ListsTabFragment;
import me.b0ne.android.apps.beeter.fragments.MainTabFragment;
import me.b0ne.android.apps.beeter.fragments.MentionsDialogFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.SettingsHostFragment;
import me.b0ne.android.apps.beeter.fragments.UserPageFragment;
import me.b0ne.android.apps.beeter.fragments.WebHistoryFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTWebHistory;
import me.b0ne.android.apps.beeter.models.NotificationSetting;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.services.BTNService;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;

/**
 * The home screen: MainTabFragment, or the page chosen in the navigation drawer, in home_frame.
 * It opens what its callers ask for with extras (notifications, the search shortcut, status
 * links), takes the "home_*" broadcasts while it exists, and hands the results of the dialogs its
 * pages show on to them.
 */
public class HomeActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener,
        CDialogFragment.CDialogListener, MentionsDialogFragment.DialogListener {

    /**
     * Lookups of the current page use this tag, including after recreation and inside the
     * broadcast and dialog handlers.
     */
    private static final String CONTENT_TAG = "home_content";

    /**
     * Null until a page calls initDrawer, which is why onOptionsItemSelected checks it.
     */
    public ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Non-null only while the tab page is the content; showContent clears it when another page
     * takes its place.
     */
    private MainTabFragment mainTabFragment;
    /**
     * Null when ads are not shown; it is replaced with a fresh ad after each showing.
     */
    private InterstitialAd interstitialAd;

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled for the
     * activity's whole life, even while it is in the background.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onHomeBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Returning true marks the item as checked in the drawer. Items that open another
                // activity return false, so the page still shown stays checked.
                return openDrawerItem(item.getItemId());
            }
        });
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfileActivity.start(HomeActivity.this);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("home_change_main_tab_broadcast");
        filter.addAction("home_open_site_custom_tabs_broadcast");
        filter.addAction("home_open_site_to_tab_broadcast");
        filter.addAction("home_reload_drawer_header_broadcast");
        filter.addAction("home_reload_timeline_broadcast");
        filter.addAction("home_reset_noti_icon_broadcast");
        filter.addAction("home_restart_app_broadcast");
        filter.addAction("home_show_interstitial_ad_broadcast");
        filter.addAction("home_toggle_footer_layout_broadcast");
        filter.addAction("home_user_list_action_broadcast");
        registerReceiver(receiver, filter);

        Context context = getApplicationContext();
        // The interstitial is only prepared when ads are shown; the broadcast handler checks for
        // null.
        if (AppUtils.isViewAd(context)) {
            interstitialAd = AppUtils.createInterstitialAd(this);
        }
        // The polling service books its own alarms once it has run. An account signed in for the
        // first time becomes a target of its mention and DM notifications first.
        NotificationSetting.syncNotificationTargets(context);
        if (!BTNotification.isServiceInitialized(context)) {
            BTNService.startProcess(context, 0);
        }
        AppUtils.requestMarshmallowPermissions(this);
        // The owner is fetched again only when the stored data is stale; refreshOwnerData stores
        // the time of the fetch.
        if (AppUtils.isUserDataStale(context)) {
            refreshOwnerData();
        }

        // On first creation the launch intent is acted on. On recreation the fragment manager has
        // already restored the page, so the intent is not handled a second time, which would
        // reopen a notification's screens. The field is relinked to the restored tab page, because
        // otherwise the handlers would treat it as absent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
            if (content instanceof MainTabFragment) {
                mainTabFragment = (MainTabFragment) content;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest intent rather than the one that first
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super so no broadcast reaches a destroyed activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Notifications open the tab of their type (1 mention, 2 DM) as the account they were made
     * for; 100 (grouped) opens the notification list, action 901 a reply to the mention, 902 the
     * conversation.
     */
    private void handleIntent(Intent intent) {
        // 0 opens the default tab. Below, a mention notification sets it to 2 and a DM
        // notification sets it to 3; openSiteInTab uses 100.
        int tabType = 0;
        int notificationId = intent.getIntExtra("notification_type_id", 0);
        if (notificationId != 0) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
            long userId = intent.getLongExtra("noti_user_id", 0L);
            // The account is switched only when an id was sent, it is not already active, and a
            // session exists for it.
            if (userId != 0L && userId != TwitterHelper.getActiveSession().getId()
                    && TwitterHelper.getSessionById(userId) != null) {
                BTTwitterUser.switchAccount(getApplicationContext(), userId);
            }
            int type = intent.getIntExtra("notification_type", 0);
            if (type == 1) {
                tabType = 2;
            } else if (type == 2) {
                tabType = 3;
            } else if (type == 100) {
                // A grouped notification opens the list screen and leaves the tab at its default
                // of 0.
                NotificationListActivity.start(this);
            }
            int actionType = intent.getIntExtra("notification_action_type", 0);
            if (actionType == 901) {
                TweetInputActivity.startReply(this, intent.getStringExtra("reply_status_json_string"));
            } else if (actionType == 902) {
                DmConversationActivity.launch(this, intent.getStringExtra("conversation_opponent_screen_name"));
            }
        }
        // A new intent without a notification keeps the current tab page. For example, the search
        // shortcut arriving while the lists page is shown finds mainTabFragment null and so shows
        // the tabs again; the same shortcut while the tabs are shown leaves them as they are.
        if (notificationId != 0 || mainTabFragment == null) {
            showMainTab(tabType);
        }

        long statusId = intent.getLongExtra("open_status_detail_id", 0L);
        // Only a positive id opens a status; the default 0 opens nothing.
        if (statusId > 0L) {
            StatusDetailActivity.start(this, statusId);
        }
        if (intent.getBooleanExtra("is_search_from_shortcut", false)) {
            SearchActivity.start(this, null);
        }
        String notificationData = intent.getStringExtra("notification_data");
        if (notificationData != null) {
            // The title falls back to the app name and the body to an empty message when a key is
            // missing.
            JsonObject data = new JsonParser().parse(notificationData).getAsJsonObject();
            CDialogFragment dialog = CDialogFragment.newInstance();
            dialog.setTitle(data.has("title") ? data.get("title").getAsString() : getString(R.string.app_name));
            dialog.setMessage(data.has("body") ? data.get("body").getAsString() : "");
            dialog.setPositiveBtnText(getString(android.R.string.ok));
            dialog.show(getSupportFragmentManager(), "notification_data_dialog");
        }
    }

    private void showMainTab(int tabType) {
        // Type 0 uses the factory without a type, which opens the default tab.
        mainTabFragment = tabType == 0 ? MainTabFragment.newInstance() : MainTabFragment.newInstance(tabType);
        showContent(mainTabFragment);
    }

    /**
     * Replaces every page (the tab pages of MainTabFragment too) with the given one.
     */
    private void showContent(Fragment fragment) {
        // Clearing the field keeps the rule that it is set only while the tab page is shown.
        if (fragment != mainTabFragment) {
            mainTabFragment = null;
        }
        // A framework settings page tagged "pref_fragment" lives in the other fragment manager,
        // and would otherwise survive the page switch.
        android.app.Fragment preferences = getFragmentManager().findFragmentByTag("pref_fragment");
        if (preferences != null) {
            getFragmentManager().beginTransaction().remove(preferences).commitAllowingStateLoss();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The list and its entries can be null, hence the checks. Dialogs are kept so an open
        // dialog outlives the page change.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment old : fragments) {
                if (old != null && !(old instanceof DialogFragment)) {
                    transaction.remove(old);
                }
            }
        }
        // Allowing state loss keeps this from throwing when it runs after the state was saved, for
        // example from a broadcast while in the background; such a change may be lost on
        // recreation.
        transaction.add(R.id.home_frame, fragment, CONTENT_TAG).commitAllowingStateLoss();
    }

    private boolean openDrawerItem(int itemId) {
        // The owner is needed by the lists and likes pages, which take it as JSON.
        BTTwitterUser owner = BTTwitterUser.loadCurrentUser(getApplicationContext());
        switch (itemId) {
            case R.id.drawer_home:
                showMainTab(0);
                return true;
            case R.id.drawer_notification:
                NotificationListActivity.start(this);
                return false;
            case R.id.drawer_search:
                SearchActivity.start(this, null);
                return false;
            case R.id.drawer_lists:
                showContent(ListsTabFragment.newInstance(owner.toJsonString()));
                return true;
            case R.id.drawer_likes:
                showContent(UserPageFragment.newInstance(owner.toJsonString()));
                return true;
            case R.id.drawer_web_history:
                showContent(WebHistoryFragment.newInstance());
                return true;
            case R.id.drawer_account:
                showContent(AccountsFragment.newInstance());
                return true;
            case R.id.drawer_setting:
                showContent(SettingsHostFragment.newInstance());
                return true;
            case R.id.drawer_feedback:
                showContent(FeedbackFragment.newInstance());
                return true;
            default:
                return false;
        }
    }

    /**
     * Ties the drawer to the action bar the page has just set, and shows the owner in its header
     * and whether there are unread notifications.
     */
    public void initDrawer() {
        // Removing the old toggle keeps toggles from piling up as listeners, since every page
        // calls this.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        BTTwitterUser owner = BTTwitterUser.loadCurrentUser(getApplicationContext());
        if (owner != null) {
            setDrawerHeader(owner);
        }
        MenuItem notification = navigationView.getMenu().findItem(R.id.drawer_notification);
        boolean unread = owner != null && BTNotification.hasUnread(owner.getUserId());
        // mutate lets the alpha change affect only this icon. 255 is full opacity when there are
        // unread notifications; 80 dims the icon when there are none.
        notification.getIcon().mutate().setAlpha(unread ? 255 : 80);
    }

    /**
     * setupDrawer, setupDrawerToggle and reloadDrawerMenu all do the same thing as initDrawer.
     */
    public void setupDrawer() {
        initDrawer();
    }

    public void setupDrawerToggle() {
        initDrawer();
    }

    public void reloadDrawerMenu() {
        initDrawer();
    }

    private void setDrawerHeader(BTTwitterUser owner) {
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.drawer_user_name)).setText(owner.name);
        ((TextView) header.findViewById(R.id.drawer_user_screen_name)).setText("@" + owner.screenName);
        if (owner.biggerProfileImgUrlHttps != null) {
            Picasso.with(getApplicationContext()).load(owner.biggerProfileImgUrlHttps)
                    .into((ImageView) header.findViewById(R.id.drawer_user_icon));
        }
    }

    /**
     * Stores the owner as LoginActivity does and shows it in the drawer.
     */
    private void refreshOwnerData() {
        // The call is asynchronous. On error nothing is stored and the header keeps its old
        // content.
        BTTwApi.showMyUser(new Observer<BTTwitterUser>() {
            @Override
            public void onNext(BTTwitterUser owner) {
                Context context = getApplicationContext();
                AppPrefs.getPackageStorage(context).saveString("current_user_data", owner.toJsonString());
                AppPrefs.saveUserData(context, owner);
                // Stores whole seconds: 1500000000123 ms becomes 1500000000, passed through a
                // string into an int.
                AppPrefs.getPackageStorage(context).saveInt("user_data_saved_time_at_home",
                        Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000)));
                setDrawerHeader(owner);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    private void onHomeBroadcast(Intent intent) {
        String action = intent.getAction();
        // Looked up once here; only the lists action uses it.
        Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        switch (action) {
            case "home_change_main_tab_broadcast":
                // The default tab is shown only if the tab page is already the content; other
                // pages are left alone.
                if (mainTabFragment != null) {
                    showMainTab(0);
                }
                break;
            case "home_open_site_custom_tabs_broadcast":
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                // The share menu item sends a broadcast to CustomTabsReceiver when it is picked in
                // the opened page.
                builder.addMenuItem(getString(R.string.share_tweet), PendingIntent.getBroadcast(this, 0,
                        new Intent(this, CustomTabsReceiver.class), 0));
                builder.build().launchUrl(this, Uri.parse(intent.getStringExtra("url")));
                break;
            case "home_open_site_to_tab_broadcast":
                openSiteInTab(intent.getStringExtra("url"));
                break;
            case "home_reload_drawer_header_broadcast":
                setDrawerHeader(BTTwitterUser.parseUser(intent.getStringExtra("owner_data_json")));
                break;
            case "home_reload_timeline_broadcast":
                // Reloads only the first tab of type 1. The pager adapter is asked for the page at
                // that index, and the page is cast on the rule that type 1 pages are
                // CommonTweetListFragment.
                if (mainTabFragment != null && mainTabFragment.tabs != null) {
                    for (int i = 0; i < mainTabFragment.tabs.size(); i++) {
                        if (mainTabFragment.tabs.get(i).type == 1) {
                            ((CommonTweetListFragment) mainTabFragment.pagerAdapter
                                    .instantiateItem(mainTabFragment.viewPager, i)).loadNewStatuses();
                            break;
                        }
                    }
                }
                break;
            case "home_reset_noti_icon_broadcast":
                reloadDrawerMenu();
                break;
            case "home_restart_app_broadcast":
                // recreate runs onCreate again with saved state, so the current page is restored
                // rather than the intent handled again.
                recreate();
                break;
            case "home_show_interstitial_ad_broadcast":
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    // A fresh ad is created after each showing, because the one just shown is not
                    // shown again.
                    interstitialAd = AppUtils.createInterstitialAd(this);
                }
                break;
            case "home_toggle_footer_layout_broadcast":
                // The footer is left alone while the inline composer is open.
                if (mainTabFragment != null && !mainTabFragment.isTweetInputShown) {
                    boolean enable = intent.getBooleanExtra("footer_view_enable", true);
                    mainTabFragment.footerLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
                }
                break;
            case "home_user_list_action_broadcast":
                // The lists page is rebuilt only when it is the one shown, so it picks up the
                // change to the lists.
                if (content instanceof ListsTabFragment) {
                    BTTwitterUser owner = BTTwitterUser.loadCurrentUser(getApplicationContext());
                    showContent(ListsTabFragment.newInstance(owner.toJsonString()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The owner's web page tab (type 100) shows the url; it is made on first use.
     */
    private void openSiteInTab(String url) {
        long ownerId = TwitterHelper.getActiveSession().getId();
        List<BTMainTab> tabs = BTMainTab.getTabs(getApplicationContext(), ownerId);
        BTMainTab webTab = null;
        for (BTMainTab tab : tabs) {
            if (tab.type == 100) {
                webTab = tab;
                break;
            }
        }
        // No web tab yet: one is built for the active owner.
        if (webTab == null) {
            webTab = new BTMainTab();
            webTab.ownerId = ownerId;
            // after all stored tabs, the likes tab hidden on the free plan too
            webTab.position = BTMainTab.countByOwner(ownerId);
            webTab.type = 100;
            webTab.name = getString(R.string.pref_tab_type_webview);
        }
        // An existing web tab also gets the new url. The tab is saved before the tab page opens
        // with type 100, so the page finds the url.
        webTab.url = url;
        webTab.save();
        showMainTab(100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home icon press to open or close the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A permission that the inline composer asked for resumes its pending action, as
     * TweetInputActivity does for its composer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result counts as granted if any one of the three permissions was granted. For
        // example, camera denied and storage granted still gives true.
        boolean granted = false;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            granted |= grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.CAMERA)
                    || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION));
        }
        // Without the tab page there is no composer to resume, so even a refusal shows no toast.
        if (mainTabFragment == null) {
            return;
        }
        if (!granted) {
            Utils.showLongToast(this, getString(R.string.device_permission_denied_msg));
            return;
        }
        // Request codes 1 and 3 open the gallery, 2 and 4 the camera, and 6 starts network
        // location updates; any other code does nothing.
        switch (mainTabFragment.selectedRequestCode) {
            case 1:
            case 3:
                mainTabFragment.openGallery(mainTabFragment.selectedRequestCode);
                break;
            case 2:
            case 4:
                mainTabFragment.openCamera(mainTabFragment.selectedRequestCode);
                break;
            case 6:
                mainTabFragment.startLocationUpdates(LocationManager.NETWORK_PROVIDER);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then returns from another page to the tabs. Only from the
        // tabs does it leave the activity, after saving the scroll position.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (mainTabFragment == null) {
            navigationView.setCheckedItem(R.id.drawer_home);
            showMainTab(0);
        } else {
            mainTabFragment.saveHomeScrollPosition();
            super.onBackPressed();
        }
    }

    /*
     * Dialog results: the inline composer's pickers go to MainTabFragment, the rest to the page
     * that showed the dialog.
     */
    @Override
    public void onItemsClick(String tag, int which) {
        // A dialog without a tag is ignored.
        if (tag == null) {
            return;
        }
        Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        if (tag.equals("get_hashtags_dialog")) {
            if (mainTabFragment != null) {
                // which indexes the stored hashtag list in the order the dialog showed it.
                mainTabFragment.insertText("#" + BTStatus.getHashtags(getApplicationContext()).get(which));
            }
        } else if (tag.equals("webhistory_menu_dialog")) {
            if (content instanceof WebHistoryFragment && ((WebHistoryFragment) content).adapter != null) {
                WebHistoryFragment fragment = (WebHistoryFragment) content;
                // The selected history entry is removed from the list and deleted from storage,
                // then the adapter is told so the row disappears.
                int position = fragment.adapter.selectedPosition;
                BTWebHistory history = fragment.adapter.histories.remove(position);
                history.delete();
                fragment.adapter.notifyItemRemoved(position);
            }
        } else if (mainTabFragment != null) {
            mainTabFragment.handleDialogResult(tag, which);
        } else if (content instanceof UserPageFragment) {
            ((UserPageFragment) content).loadTweets(tag, which);
        }
    }

    @Override
    public void onMenuItemClick(String tag, int which, String dataString) {
        Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        if (tag == null) {
            return;
        }
        // Menu results go to the current tab of the tab page, otherwise to the user page.
        if (mainTabFragment != null) {
            mainTabFragment.getCurrentFragment().onDialogInputResult(tag, which, dataString);
        } else if (content instanceof UserPageFragment) {
            ((UserPageFragment) content).loadTweets(tag, which, dataString);
        }
    }

    @Override
    public void onPositiveBtnClick(String tag) {
        // These confirmations only come from the tab page, so nothing happens when another page is
        // shown.
        if (tag == null || mainTabFragment == null) {
            return;
        }
        // The retweet and DM-delete confirmations reuse the item handler with which set to 0; the
        // status deletion goes straight to the adapter of the current tab.
        if (tag.equals("tag_retweet_confirm_dialog") || tag.equals("tag_delete_dm_confirm_dialog")) {
            mainTabFragment.handleDialogResult(tag, 0);
        } else if (tag.equals("tag_delete_status_confirm_dialog")) {
            mainTabFragment.getCurrentFragment().adapter.deleteStatus();
        }
    }

    @Override
    public void onUserSelected(String tag, BTTwitterUser selectedUser) {
        // The chosen user is inserted into the inline composer as a mention.
        if (mainTabFragment != null) {
            mainTabFragment.insertText("@" + selectedUser.screenName);
        }
    }

    @Override
    public void onNeutralBtnClick(String tag) {
    }

    @Override
    public void onNegativeBtnClick(String tag) {
    }

    @Override
    public void onDialogCancel(String tag) {
    }

    @Override
    public void onDialogDismiss(String tag) {
    }
}
