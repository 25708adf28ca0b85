/*
 * Shows one user's profile, either the logged-in owner's or another account's, chosen from the
 * intent extras. onCreate sets the theme and finds the target, then either restores saved JSON or
 * loads the user through BTTwApi.showUser. When that load completes, a UserProfileFragment is
 * attached and fetchRelationship is called; on first load it pushes the relationship into the
 * fragment and starts its timeline. The fields ownerUser, targetUser, relationship and
 * profileFragment are shared by the API callbacks, the refresh broadcast receiver and the dialog
 * listener callbacks. The dialog callbacks send their work, chosen by dialog tag, to the
 * fragment's adapter.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.UserProfileFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTNoRtIds;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.NotificationHelper;
import me.b0ne.android.apps.beeter.models.RelationshipApiClient;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.twitter.RelationshipResponse;
import me.b0ne.android.apps.beeter.models.twitter.UserId;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;
import rx.Subscription;

public class UserProfileActivity extends AppCompatActivity implements MenuDialogFragment.MenuDialogListener,
        CDialogFragment.CDialogListener {

    /**
     * Created when the user load completes, or restored in onRestoreInstanceState; every callback
     * that touches it first checks it for null, except fetchRelationship's success path.
     */
    private UserProfileFragment profileFragment;
    private BTTwitterUser ownerUser;
    private BTTwitterUser targetUser;
    /**
     * Stays null until fetchRelationship succeeds or a saved or broadcast copy arrives;
     * updateRetweetSetting reads it without a check.
     */
    private RelationshipResponse relationship;
    /**
     * Kept so that onDestroy can stop a showUser request that is still pending.
     */
    private Subscription userSubscription;
    private String targetScreenName;

    public static void start(Context c) {
        Intent i = new Intent(c, UserProfileActivity.class);
        c.startActivity(i);
    }

    public static void startWithScreenName(Context c, String screenName) {
        Intent i = new Intent(c, UserProfileActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("target_user_screen_name", screenName);
        c.startActivity(i);
    }

    public static void startWithUserId(Context c, long userId) {
        Intent i = new Intent(c, UserProfileActivity.class);
        i.putExtra("target_user_id", userId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or it will not apply to
        // the inflated layout.
        int themeIndex = AppPrefs.getThemeIndex(this);
        if(AppPrefs.isHideStatusBar(this)) {
            if(themeIndex > 0) {
                setTheme(R.style.AppTheme_Light);
            } else {
                setTheme(R.style.AppTheme);
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            if (themeIndex > 0) {
                setTheme(R.style.TransparentStatusBarTheme_Light);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ownerUser = BTTwitterUser.loadCurrentUser(this);
        // The default of 0 marks "no id given", so with no extras at all (as from start(Context))
        // the owner's own id is used. With a screen name, userId stays 0 and showUser gets both
        // values.
        long userId = getIntent().getLongExtra("target_user_id", 0L);
        targetScreenName = getIntent().getStringExtra("target_user_screen_name");
        if (targetScreenName == null && userId == 0L) {
            userId = ownerUser.getUserId();
        }
        // On recreation, saved JSON replaces the freshly loaded owner. A saved target skips the
        // network load, and only a missing relationship is fetched again.
        if (savedInstanceState != null) {
            String ownerUserData = savedInstanceState.getString("owner_data_json");
            String userData = savedInstanceState.getString("user_data_json");
            String relationshipData = savedInstanceState.getString("profile_relation_ship");
            ownerUser = BTTwitterUser.parseUser(ownerUserData);
            if (userData != null) {
                targetUser = BTTwitterUser.parseUser(userData);
                if (relationshipData != null) {
                    relationship = RelationshipResponse.fromJson(relationshipData);
                } else {
                    // The relationship callback arrives asynchronously, usually after
                    // onRestoreInstanceState (which the platform calls after onCreate) has put the
                    // restored fragment back into profileFragment.
                    fetchRelationship(false);
                }
            } else {
                loadTargetUser(userId);
            }
        } else {
            loadTargetUser(userId);
        }
        // Paired with unregisterReceiver in onDestroy; the receiver updates the shown relationship
        // or user data while the screen is open.
        registerReceiver(profileReceiver, new IntentFilter("profile_refresh_broadcast"));
        // Opening the profile clears a shown notification for the owner and deletes the owner's
        // stored activity notifications.
        NotificationHelper.cancelNotification(this, 4, ownerUser.getUserId());
        BTNotification.deleteActivityNotifications(ownerUser.getUserId());
    }

    /**
     * onNext stores the user, and onCompleted builds the fragment from that stored user and asks
     * for the relationship. fetchRelationship therefore only runs once targetUser is set.
     */
    private void loadTargetUser(long userId) {
        userSubscription = BTTwApi.showUser(userId, targetScreenName, new Observer<BTTwitterUser>() {
            @Override
            public void onNext(BTTwitterUser response) {
                targetUser = response;
            }

            @Override
            public void onError(Throwable throwable) {
                Context context = getApplicationContext();
                // Only twitter4j exceptions are passed on for a specific message; any other error
                // is passed as null.
                Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, throwable instanceof twitter4j.TwitterException
                        ? (twitter4j.TwitterException) throwable : null));
            }

            @Override
            public void onCompleted() {
                boolean viewAdLevel2 = AppUtils.isViewAdLevel2(getApplicationContext());
                profileFragment = UserProfileFragment.newInstance(targetUser.toJsonString(), viewAdLevel2);
                // commitAllowingStateLoss is used because this callback can fire after the
                // activity has saved its state, when a plain commit would throw.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.base_frame, profileFragment, "profile_fragment")
                        .commitAllowingStateLoss();
                fetchRelationship(false);
            }
        });
    }

    /**
     * Each value is written only when present, under the same keys that onCreate and
     * onRestoreInstanceState read back. The relationship is stored as the raw JSON of its
     * relationship field and parsed again with fromJson.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (profileFragment != null) {
            getSupportFragmentManager().putFragment(outState, "profile_fragment", profileFragment);
        }
        if (ownerUser != null) {
            outState.putString("owner_data_json", ownerUser.toJsonString());
        }
        if (targetUser != null) {
            outState.putString("user_data_json", targetUser.toJsonString());
        }
        if (relationship != null) {
            outState.putString("profile_relation_ship", relationship.relationship.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        profileFragment = (UserProfileFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "profile_fragment");
        String ownerUserData = savedInstanceState.getString("owner_data_json");
        String userData = savedInstanceState.getString("user_data_json");
        String relationshipData = savedInstanceState.getString("profile_relation_ship");
        if (ownerUserData != null) {
            ownerUser = BTTwitterUser.parseUser(ownerUserData);
        }
        if (userData != null) {
            targetUser = BTTwitterUser.parseUser(userData);
        }
        if (relationshipData != null) {
            relationship = RelationshipResponse.fromJson(relationshipData);
        }
    }

    /**
     * When onlySetRelationship is true, the new relationship is only handed to the fragment, as
     * after a retweet setting change. When it is false (first load), it is pushed into the
     * fragment and adapter, header row 0 is redrawn and the user timeline task is started. When
     * owner and target ids are equal, no request is made and nothing below runs.
     */
    private void fetchRelationship(final boolean onlySetRelationship) {
        if (ownerUser.getUserId() != targetUser.getUserId()) {
            new RelationshipApiClient(TwitterHelper.getActiveSession()).getRelationshipService().showFriendship(
                    ownerUser.getUserId(), targetUser.getUserId()
            ).enqueue(new Callback<RelationshipResponse>() {
                @Override
                public void success(Result<RelationshipResponse> result) {
                    relationship = result.data;
                    if (onlySetRelationship) {
                        profileFragment.setRelationship(relationship);
                    } else {
                        // This path uses profileFragment without a null check, so it relies on the
                        // fragment being attached before the response arrives.
                        UserProfileFragment fragment = profileFragment;
                        RelationshipResponse response = relationship;
                        if (response != null) {
                            fragment.relationship = response;
                            fragment.timelineAdapter.relationship = response;
                            fragment.timelineAdapter.notifyItemChanged(0);
                            // the target's timeline is not loaded when the source relationship forbids it
                            if (fragment.loggedInUser.getUserId() != fragment.user.getUserId()
                                    && response.getSource().blockedBy) {
                                // Example: statuses of [header, item with viewType 2] has size 2,
                                // so index 1 is removed and only the header stays. Other lists are
                                // left as they are.
                                List<BTStatus> statuses = fragment.timelineAdapter.statuses;
                                if (statuses.size() == 2 && statuses.get(1).viewType == 2) {
                                    fragment.timelineAdapter.removeStatusAt(1);
                                }
                                // Called here as well because the return skips the call at the end
                                // of this method.
                                invalidateOptionsMenu();
                                return;
                            }
                        }
                        // A new task instance is made on each call, created as an inner-class
                        // instance bound to this fragment.
                        fragment.timelineTask = fragment.new UserTimelineTask();
                        fragment.timelineTask.execute("type_user_home_time_line");
                    }
                    invalidateOptionsMenu();
                }

                @Override
                public void failure(TwitterException exception) {
                    Log.e("beeter", "Profile:getRelationship:" + exception.getMessage());
                }
            });
        }
    }

    /**
     * The current notificationsEnabled value is sent back unchanged, so only the retweet setting
     * differs. relationship must already be loaded. On success the relationship is refetched,
     * caches are cleared and home is told to rebuild its tabs. The local no-retweet record is then
     * saved or deleted to match, and the no-retweet id list is fetched again.
     */
    private void updateRetweetSetting(final boolean showRetweet) {
        new RelationshipApiClient(TwitterHelper.getActiveSession()).getRelationshipService().updateFriendship(
                targetUser.getUserId(), relationship.getSource().notificationsEnabled, showRetweet)
                .enqueue(new Callback<RelationshipResponse>() {
                    @Override
                    public void success(Result<RelationshipResponse> result) {
                        String toast = (showRetweet) ? getString(R.string.show_rt_msg)
                                : getString(R.string.hided_rt_msg);
                        Utils.showLongToast(getApplicationContext(), toast);
                        // true means only the fragment's relationship is refreshed; the timeline
                        // is not restarted.
                        fetchRelationship(true);
                        AppUtils.clearCacheAndData(getApplicationContext());
                        Intent i = new Intent("home_change_main_tab_broadcast");
                        sendBroadcast(i);
                        if (!showRetweet) {
                            new BTNoRtIds(ownerUser.getUserId(), targetUser.getUserId()).save();
                        } else {
                            BTNoRtIds.deleteNoRt(ownerUser.getUserId(), targetUser.getUserId());
                        }
                        BTTwApi.getNoRetweetIds(getApplicationContext(), ownerUser.getUserId());
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.e("beeter", "updateFriendship failure");
                        if (exception != null && exception.getMessage() != null) {
                            Log.e("beeter", exception.getMessage());
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search falls through to super after starting SearchActivity, while the home button
        // finishes the screen and consumes the event.
        switch (item.getItemId()) {
            case R.id.action_search:
                SearchActivity.start(this, null);
                break;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so that the window's fullscreen state matches the current
        // preference, including after it was changed elsewhere.
        if(AppPrefs.isHideStatusBar(this)){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        // Must mirror the registration in onCreate; unsubscribing drops a pending showUser
        // callback that would otherwise build a fragment for a destroyed activity.
        unregisterReceiver(profileReceiver);
        BTTwApi.unsubscribe(userSubscription);
        super.onDestroy();
    }

    /**
     * Broadcasts that arrive before the fragment exists are dropped. An intent with a relationship
     * extra updates the relationship only when its target id matches the shown user. An intent
     * without one is read as fresh user JSON under the owner_data_json key and replaces the shown
     * user.
     */
    private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (profileFragment == null) {
                return;
            }
            String relationJson = intent.getStringExtra("profile_relation_ship");
            if (relationJson != null) {
                RelationshipResponse payload = RelationshipResponse.fromJson(relationJson);
                String targetJson = payload.relationship
                        .getAsJsonObject("target").toString();
                // Only the id field is read from the relationship's target object, to compare it
                // with the shown user.
                long targetUserId = new Gson().fromJson(targetJson, UserId.class).id;
                if (targetUserId == targetUser.getUserId()) {
                    relationship = payload;
                    profileFragment.setRelationship(relationship);
                }
            } else {
                String ownerJson = intent.getStringExtra("owner_data_json");
                targetUser = BTTwitterUser.parseUser(ownerJson);
                UserProfileFragment fragment = profileFragment;
                fragment.user = targetUser;
                fragment.timelineAdapter.setProfileUser(fragment.user);
                // When the shown user is the logged-in user, the stored current user is reloaded
                // and used as the header user instead of the broadcast copy.
                if (fragment.user.getUserId() == fragment.loggedInUser.getUserId()) {
                    fragment.loggedInUser = BTTwitterUser.loadCurrentUser(fragment.appContext);
                    fragment.timelineAdapter.setProfileUser(fragment.loggedInUser);
                }
                // Row 0 holds the profile header, so only that row is redrawn.
                fragment.timelineAdapter.notifyItemChanged(0);
            }
        }
    };

    /**
     * Confirm dialogs report back by tag. Retweet and delete confirmations go to the adapter's
     * pending status action, and the user-action tags come from the profile menu cases 22 to 26 in
     * onItemsClick.
     */
    @Override
    public void onPositiveBtnClick(String tag) {
        if (tag == null) {
            return;
        }
        if (tag.equals("tag_retweet_confirm_dialog")) {
            if (profileFragment != null) {
                profileFragment.timelineAdapter.retweetStatus();
            }
        } else if(tag.equals("tag_delete_status_confirm_dialog")) {
            if (profileFragment != null) {
                profileFragment.timelineAdapter.deleteStatus();
            }
        } else if(tag.equals("mute_confirm_dialog") || tag.equals("unmute_confirm_dialog")
                || tag.equals("block_confirm_dialog") || tag.equals("unblock_confirm_dialog")
                || tag.equals("report_confirm_dialog")) {
            // Each confirm tag maps to one action code for runUserAction; nothing happens without a
            // fragment.
            if (profileFragment != null) {
                UserProfileFragment fragment = profileFragment;
                if (tag.equals("mute_confirm_dialog")) {
                    fragment.timelineAdapter.runUserAction(103);
                } else if (tag.equals("unmute_confirm_dialog")) {
                    fragment.timelineAdapter.runUserAction(104);
                } else if (tag.equals("block_confirm_dialog")) {
                    fragment.timelineAdapter.runUserAction(105);
                } else if (tag.equals("unblock_confirm_dialog")) {
                    fragment.timelineAdapter.runUserAction(106);
                } else if (tag.equals("report_confirm_dialog")) {
                    fragment.timelineAdapter.runUserAction(107);
                }
            }
        } else if(tag.equals("beeter_s_only_confirm_dialog")) {
            // The event is logged before the screen opens.
            AppUtils.sendEvent(this, "SeeBeeterSFromConfirm", "Selected", null);
            BeeterSMainActivity.start(this);
        }
    }

    @Override
    public void onNegativeBtnClick(String tag) {

    }

    @Override
    public void onNeutralBtnClick(String tag) {

    }

    @Override
    public void onItemsClick(String tag, int position) {
        if (tag == null) {
            return;
        }
        if (profileFragment == null) {
            return;
        }
        if (tag.equals("tag_tweet_menu_dialog")) {
            profileFragment.timelineAdapter.onStatusMenuSelected(position);
        } else if (tag.equals("tag_profile_menu_dialog")) {
            // The position is resolved against a list rebuilt from the current relationship, so it
            // picks from the same item set that this relationship produces.
            List<StatusMenuItem> items = StatusMenuItem.getProfileItems(this, relationship);
            int id = items.get(position).actionId;
            switch (id) {
                // 21 shows the target's retweets again and 20 hides them, both through
                // updateRetweetSetting.
                case 21:
                    updateRetweetSetting(true);
                    break;
                case 20:
                    updateRetweetSetting(false);
                    break;
                case 18:
                    UserListsActivity.openListMembership(this, targetUser.toJsonString());
                    break;
                case 16:
                    Utils.gotoWeb(this, "https://twitter.com/" + targetUser.screenName);
                    break;
                case 19:
                    // The tab is stored under the owner's id, and the broadcast makes the home
                    // screen pick up the new tab.
                    long userId = ownerUser.getUserId();
                    BTMainTab.addUserTab(userId, "@" + targetUser.screenName, targetUser.getUserId());
                    Utils.showShortToast(getApplicationContext(), getString(R.string.added_tab_msg));
                    Intent i = new Intent("home_change_main_tab_broadcast");
                    sendBroadcast(i);
                    break;
                case 14:
                    AppUtils.shareUser(this, targetUser);
                    break;
                // Cases 22 to 26 only open a confirm dialog; the action itself runs from
                // onPositiveBtnClick when the user confirms.
                case 22:
                    profileFragment.showConfirmDialog("mute_confirm_dialog");
                    break;
                case 23:
                    profileFragment.showConfirmDialog("unmute_confirm_dialog");
                    break;
                case 24:
                    profileFragment.showConfirmDialog("block_confirm_dialog");
                    break;
                case 25:
                    profileFragment.showConfirmDialog("unblock_confirm_dialog");
                    break;
                case 26:
                    profileFragment.showConfirmDialog("report_confirm_dialog");
                    break;
            }
        }
    }

    @Override
    public void onMenuItemClick(String tag, int position, String key) {
        if (tag == null) {
            return;
        }
        if (profileFragment == null) {
            return;
        }
        // Only tweet-menu picks that carry a key are forwarded; other tags are ignored.
        if (tag.equals("tag_tweet_menu_dialog")) {
            profileFragment.timelineAdapter.onStatusMenuSelected(position, key);
        }
    }

    @Override
    public void onDialogCancel(String tag) {

    }

    @Override
    public void onDialogDismiss(String tag) {

    }

    /**
     * Cached BTStatus rows for this fragment's timeline type are deleted when the screen is
     * finished through finish(). When no fragment was ever attached, no cache is cleared.
     */
    @Override
    public void finish() {
        if (profileFragment != null) {
            int tlType = profileFragment.uniqueTimelineType;
            BTStatus.deleteQuery().where("tlType = ?", tlType).execute();
        }
        super.finish();
    }
}
