/*
 * Builds a context menu dialog whose items depend on which argument a factory method stored: a
 * status, a direct message with a mode, a user with an optional relationship, a notification, a
 * web history entry, or nothing for the account menu. onCreateDialog checks the argument keys in
 * that fixed order and builds a StatusMenuItem list into a TweetMenuAdapter. It also wires long
 * clicks on link items to a browser tab broadcast. onClick handles status menu actions itself by
 * actionId, launching activities or broadcasts, and passes other menus and unhandled actions to
 * the host, which onAttach requires to implement MenuDialogListener. Cancel and dismiss are
 * forwarded to the same listener with the fragment tag.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.activities.SimpleWebViewActivity;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.adapters.TweetMenuAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTWebHistory;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.MediaEntity2;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.twitter.RelationshipResponse;
import me.b0ne.android.orcommon.Utils;

public final class MenuDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Callbacks to the host. tag is this fragment's tag, so one host can tell several menus apart;
     * which is the clicked adapter position.
     */
    public interface MenuDialogListener {
        void onItemsClick(String tag, int which);
        void onMenuItemClick(String tag, int which, String dataString);
        void onDialogDismiss(String tag);
        void onDialogCancel(String tag);
    }

    // アクティビティハンドラ
    private MenuDialogListener listener = null;

    /**
     * Built in onCreateDialog; onClick and the long-click listener use it to map a position to its
     * StatusMenuItem.
     */
    private TweetMenuAdapter adapter;
    private Context appContext;

    /**
     * 一般ツイートのメニューを表示
     */
    public static MenuDialogFragment newStatusMenu(String jsonString) {
        MenuDialogFragment fragment = new MenuDialogFragment();
        Bundle args = new Bundle();
        args.putString("status_json_string", jsonString);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * DMのメニューを表示
     */
    public static MenuDialogFragment newDmMenu(String jsonString, int mode) {
        // mode is stored under dm_MODE and passed unchanged to StatusMenuItem.getDmItems.
        MenuDialogFragment fragment = new MenuDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dm_MODE", mode);
        args.putString("dm_json_string", jsonString);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ユーザメニュー
     */
    public static MenuDialogFragment newUserMenu(RelationshipResponse results, BTTwitterUser user) {
        MenuDialogFragment fragment = new MenuDialogFragment();
        Bundle args = new Bundle();
        if (results != null) {
            args.putString("relationship_json_string", results.relationship.toString());
        }
        // user must be non-null. The relationship is optional; without its key, onCreateDialog
        // passes a null relation to getProfileItems.
        args.putString("user_json_string", user.toJsonString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 空メニュー
     */
    public static MenuDialogFragment newEmptyMenu() {
        // With no keys set, onCreateDialog falls through to the account items.
        MenuDialogFragment fragment = new MenuDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * 通知履歴のメニューを表示
     */
    public static MenuDialogFragment newNotificationMenu(BTNotification notification) {
        MenuDialogFragment fragment = new MenuDialogFragment();
        Bundle args = new Bundle();
        args.putString("noti_json_string", notification.toJson());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ウェブ履歴
     */
    public static MenuDialogFragment newWebHistoryMenu(BTWebHistory history) {
        MenuDialogFragment fragment = new MenuDialogFragment();
        Bundle args = new Bundle();
        args.putString("web_history_json_string", history.toJsonString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * アクティビティへアタッチ
     */
    @Override
    public void onAttach(Context context) {
        // The attached context is the host activity, so the activity itself must implement
        // MenuDialogListener; otherwise attaching throws ClassCastException.
        super.onAttach(context);
        if (context instanceof MenuDialogListener) {
            this.listener = (MenuDialogListener) context;
        }
        else {
            throw new ClassCastException("Activity or Fragment not implements CMenuDialogListener.");
        }
    }

    /**
     * ダイアログ初期化
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        Context context;
        AlertDialog.Builder alertBuilder;
        String statusJsonString, dmJsonString, relationJsonString, userJsonString;
        String notificationJson, historyJson;
        int mode;
        BTStatus status;
        DirectMessage2 dm;
        RelationshipResponse relation;
        ArrayList<StatusMenuItem> menuItems;

        context = this.getActivity().getApplicationContext();
        this.appContext = context;

        alertBuilder = new AlertDialog.Builder(this.getActivity());
        // None of this class's factory methods store dialog-title, so the title is whatever the
        // caller added under that key, if anything.
        alertBuilder.setTitle(getArguments().getString("dialog-title"));

        statusJsonString = this.getArguments().getString("status_json_string");
        dmJsonString = this.getArguments().getString("dm_json_string");
        relationJsonString = this.getArguments().getString("relationship_json_string");
        userJsonString = this.getArguments().getString("user_json_string");
        notificationJson = this.getArguments().getString("noti_json_string");
        historyJson = this.getArguments().getString("web_history_json_string");
        // getInt gives 0 when dm_MODE is absent, which is the case for every menu except the DM
        // menu.
        mode = this.getArguments().getInt("dm_MODE");

        // The first key present wins, in the order status, DM, user, notification, web history.
        // Each factory method sets at most one of these keys.
        if (statusJsonString != null) {
            // 一般ツイート
            status = BTStatus.fromJson(statusJsonString);
            menuItems = StatusMenuItem.getStatusItems(context, status);
            adapter = new TweetMenuAdapter(context, menuItems);
        }
        else if (dmJsonString != null) {
            // DM
            dm = DirectMessage2.fromJson(dmJsonString);
            menuItems = StatusMenuItem.getDmItems(context, dm, mode);
            adapter = new TweetMenuAdapter(context, menuItems);
        }
        else if (userJsonString != null) {
            // ユーザのメニュー
            relation = relationJsonString != null ? RelationshipResponse.fromJson(relationJsonString) : null;
            menuItems = StatusMenuItem.getProfileItems(context, relation);
            adapter = new TweetMenuAdapter(context, menuItems);
        }
        else if (notificationJson != null) {
            // 通知履歴のメニュー
            menuItems = StatusMenuItem.getDeleteItems(context);
            adapter = new TweetMenuAdapter(context, menuItems);
        }
        else if (historyJson != null) {
            // ウェブ履歴のメニュー
            int themeIndex = AppPrefs.getThemeIndex(context);
            menuItems = new ArrayList<>();
            // A theme index above 0 picks the black delete icon and index 0 the white one. The
            // single item has actionId 13. Because this menu has no status JSON, onClick reports
            // it through onItemsClick.
            int iconId = themeIndex > 0 ? R.drawable.ic_delete_black_op50:R.drawable.ic_delete_white_op50;
            String label = context.getString(R.string.tweet_menu_delete);
            menuItems.add(new StatusMenuItem(label, iconId, 13));
            adapter = new TweetMenuAdapter(context, menuItems);
        }
        else {
            menuItems = StatusMenuItem.getAccountItems(context);
            // The account menu uses the adapter constructor that takes an extra byte, passed as 0.
            adapter = new TweetMenuAdapter(context, menuItems, (byte) 0);
        }

        alertBuilder.setAdapter(adapter, this);
        dialog = alertBuilder.create();
        // Removes the dividers between menu rows.
        dialog.getListView().setDividerHeight(0);
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;
                StatusMenuItem menuItem = adapter.getItem(position);
                // Only actionId 8, a link item, is handled. Its URL is broadcast with the
                // home_open_site_to_tab_broadcast action and the menu closes. Other items return
                // false, so the long press is not consumed.
                switch(menuItem.actionId) {
                case 8:
                    String targetUrl = menuItem.url;

                    // ブラウザタブに切り替え
                    Intent broadcast = new Intent("home_open_site_to_tab_broadcast");
                    broadcast.putExtra("url", targetUrl);
                    getContext().sendBroadcast(broadcast);

                    // メニューは閉じる
                    dialog.dismiss();
                    handled = true;
                    break;
                }

                return handled;
            }
        });
        // A touch outside the dialog cancels it, which reaches onCancel and then onDismiss.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With an empty adapter every click does nothing. Menus other than the status menu report
        // only the position through onItemsClick and do not look at actionId.
        if (this.adapter.getCount() <= 0) {
            return;
        }
        String statusJsonString = this.getArguments().getString("status_json_string");
        StatusMenuItem menuItem = this.adapter.getItem(which);

        if (statusJsonString == null) {
            this.listener.onItemsClick(this.getTag(), which);
            return;
        }

        // The status is parsed again from the arguments on every click.
        BTStatus status = BTStatus.fromJson(statusJsonString);
        String label, url;
        long statusId;

        switch(menuItem.actionId) {
        // Reply and quote use the retweeted status when there is one, otherwise this status.
        case 1:
            // リプライ
            if (status.getRetweetedStatus() != null) {
                TweetInputActivity.startReply(appContext, status.getRetweetedStatus().toJson());
            }
            else {
                TweetInputActivity.startReply(appContext, status.toJson());
            }
            break;
        case 4:
            // 引用リツイート
            if (status.getRetweetedStatus() != null) {
                TweetInputActivity.startQuote(appContext, status.getRetweetedStatus().toJson());
            }
            else {
                TweetInputActivity.startQuote(appContext, status.toJson());
            }
            break;
        // Opens the detail screen and also notifies the host. Case 15 opens the same screen but
        // returns without notifying it.
        case 7:
            // 詳細画面を表示
            StatusDetailActivity.start(appContext, status.statusId);
            listener.onMenuItemClick(this.getTag(), which, statusJsonString);
            break;
        // Links are tried in this order: a URL that MediaUrlUtils can open; a positive parsed
        // status id on a URL not ending in "likes", which opens the tweet detail; an image URL,
        // which opens the media viewer. Anything else is added to web history and opened according
        // to the preferences: the external browser first, then the custom tabs broadcast, then the
        // built-in web view.
        case 8:
            // 外部リンクを開く
            url = menuItem.url;
            if (!MediaUrlUtils.openMedia(appContext, url)) {
                statusId = TwitterHelper.parseStatusId(url);
                // A URL ending in "likes" skips the detail screen even when a positive id was
                // parsed, and goes on to the image and web checks.
                if (statusId > 0 && !url.endsWith("likes")) {
                    StatusDetailActivity.start(appContext, statusId);
                    break;
                }
                if (MediaUrlUtils.isImageUrl(url) || MediaUrlUtils.resolveImageUrl(url) != null) {
                    ViewMediaActivity.startWithImageUrl(appContext, url);
                }
                else {
                    BTWebHistory.addToHistory(null, url, status);

                    if (AppPrefs.isLinkExternal(appContext)) {
                        // 外部ブラウザで開く
                        Utils.gotoWeb(appContext, url);
                    }
                    else if (AppPrefs.isUseCustomTabs(appContext)) {
                        //ブロードキャスト
                        Intent broadcast = new Intent("home_open_site_custom_tabs_broadcast");
                        broadcast.putExtra("url", url);
                        appContext.sendBroadcast(broadcast);
                    }
                    else {
                        // 内蔵ブラウザで開く
                        SimpleWebViewActivity.start(appContext, url);
                    }
                }
            }
            break;
        case 12:
            // The item's label is used as the search query.
            label = menuItem.label;
            SearchActivity.start(appContext, label);
            break;
        case 11:
            // ユーザ詳細画面を表示
            UserProfileActivity.startWithUserId(appContext, menuItem.userId);
            listener.onMenuItemClick(this.getTag(), which, statusJsonString);
            break;
        case 14:
            // Shares the retweeted status when this status is a retweet, otherwise the status
            // itself.
            if (status.isRetweet) {
                AppUtils.shareStatus(this.getActivity(), status.getRetweetedStatus());
            }
            else {
                AppUtils.shareStatus(this.getActivity(), status);
            }
            break;
        case 15:
            // 詳細画面を表示
            StatusDetailActivity.start(appContext, status.statusId);
            return;
        case 9:
            // 画像を開く
            String videoUrl = status.getVideoUrl();
            if (videoUrl != null) {
                // 動画を開く
                ViewMediaActivity.startVideo(appContext, videoUrl);
            }
            else {
                List<MediaEntity2> mediaEntities = status.getMediaEntities();
                ArrayList<String> photoUrls = new ArrayList<>();
                for (int i = 0; i < mediaEntities.size(); i++) {
                    photoUrls.add(mediaEntities.get(i).url);
                }
                ViewMediaActivity.startWithImageList(appContext, photoUrls, 0);
            }
            break;
        case 10:
            // 地図を開く
            net.vvakame.util.jsonpullparser.util.JsonHash location = menuItem.entity;
            // The entity must hold both latitude and longitude, because each value is unboxed with
            // doubleValue.
            AppUtils.openMap(appContext, location.getDoubleOrNull("latitude").doubleValue(), location.getDoubleOrNull("longitude").doubleValue());
            break;
        case 16:
            // ツイートのURLをブラウザで開く
            String screenName = menuItem.screenName;
            statusId = menuItem.id;
            // The status page address is built from the item's screen name and id, not from the
            // parsed status.
            url = "https://twitter.com/" + screenName + "/status/" + statusId;
            Utils.gotoWeb(appContext, url);
            break;
        default:
            // Any other actionId is left to the host, along with the status JSON.
            listener.onMenuItemClick(this.getTag(), which, statusJsonString);
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Forwarded after the superclass handles the cancel. A cancelled dialog is also dismissed,
        // so the host gets onDialogCancel and then onDialogDismiss.
        super.onCancel(dialog);
        if (this.listener != null) {
            this.listener.onDialogCancel(this.getTag());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Called for every close, including after a cancel or the long-click dismiss.
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDialogDismiss(this.getTag());
        }
    }

}
