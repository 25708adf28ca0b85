/*
 * Builds ordered lists of menu entries for long-press menus on statuses, direct messages, accounts
 * and profiles, plus a delete-only list. Each entry carries a label, an icon resource and an
 * action id, and each builder fills only the payload fields its kind of entry needs. When the
 * theme index is above 0, every builder picks the black icon variants; otherwise it picks the
 * white ones. Some entries appear only under certain conditions, such as protection, favorite
 * state, reply links, entities, ownership or ad settings. Because of that, the position of an
 * entry depends on the status, the user and the prefs, and callers that look up by position must
 * rebuild with the same inputs.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.twitter.RelationshipResponse;
import me.b0ne.android.apps.beeter.models.twitter.RelationshipSource;

public final class StatusMenuItem {

    // no private
    public int iconRes;
    /**
     * Text shown for the entry. It is a string resource for fixed actions, a URL or coordinate
     * string for entity entries, an "@"-prefixed name for users, or a "#"-prefixed tag.
     */
    public String label;
    /**
     * Tells the handler which action was chosen. Each builder pairs a fixed number with each kind
     * of entry, for example 1 for reply, 11 for every user entry and 100 for the ad entry.
     */
    public int actionId;
    // 詳細
    public long id;
    /**
     * Set only on link entries (action 8 or 9) and holds the expanded URL to open, while label
     * holds the display form.
     */
    public String url;
    public String screenName;
    /**
     * Set only on the location entry (action 10) and holds the raw geo hash the coordinates were
     * read from.
     */
    public net.vvakame.util.jsonpullparser.util.JsonHash entity;
    // ユーザ
    public long userId;
    /**
     * Together with imageUrl, this is filled only by getAccountItems, so an account row can show a
     * name and a profile picture.
     */
    public String userName;
    public String imageUrl;

    /**
     * Leaves every field at its default: null strings and 0 ids and icons.
     */
    public StatusMenuItem() {
    }

    public StatusMenuItem(String label, int iconRes, int actionId) {
        this.label = label;
        this.iconRes = iconRes;
        this.actionId = actionId;
    }

    /**
     * Rebuilds the full status list on every call and then indexes into it. A position at or past
     * the end gives null. A negative position still throws from ArrayList.get.
     */
    public static StatusMenuItem getStatusItem(Context context, BTStatus status, int position) {
        final ArrayList<StatusMenuItem> items = getStatusItems(context, status);
        return position < items.size() ? items.get(position) : null;
    }

    public static ArrayList<StatusMenuItem> getStatusItems(Context context, BTStatus status) {
        final int themeType = AppPrefs.getThemeIndex(context);
        final boolean isShowFavToLike = AppPrefs.isShowFavToLike(context);
        BTTwitterUser loginedUser = BTTwitterUser.loadCurrentUser(context);
        ArrayList<StatusMenuItem> items = new ArrayList<>();

        boolean canDelete = loginedUser.getUserId() == status.getUser().getUserId();
        if (status.isRetweeted) {
            canDelete = false;
        }

        // Entity类
        BTStatus retweetedStatus = status.getRetweetedStatus();
        net.vvakame.util.jsonpullparser.util.JsonArray urls = status.getUrlEntities();
        net.vvakame.util.jsonpullparser.util.JsonArray mentions = status.getUserMentionEntities();
        net.vvakame.util.jsonpullparser.util.JsonArray hashTags = status.getHashtagEntities();
        // For a wrapper status that has a retweeted status, the URL, mention and hashtag entities
        // come from the inner status instead of the wrapper.
        if (retweetedStatus != null) {
            urls = retweetedStatus.getUrlEntities();
            mentions = retweetedStatus.getUserMentionEntities();
            hashTags = retweetedStatus.getHashtagEntities();
        }

        Resources resources = context.getResources();
        int replyRes = R.drawable.ic_reply_white_op50;
        if (themeType > 0) {
            replyRes = R.drawable.ic_reply_black_op50;
        }
        // Reply is always the first entry (action 1) and carries the wrapper's statusId.
        StatusMenuItem replyMenuItem = new StatusMenuItem(resources.getString(R.string.reply_title), replyRes, 1);
        replyMenuItem.id = status.statusId;
        items.add(replyMenuItem);

        // プロテクトツイートはRTできない
        int retweetImageRes = R.drawable.bt_ic_retweet_white_op50;
        if (themeType > 0) {
            retweetImageRes = R.drawable.bt_ic_retweet_black_op50;
        }
        // If the user is protected and isRetweet is false, both the retweet or cancel entry and
        // the quote entry are left out. Every later entry then moves up two positions.
        if (!status.getUser().isProtected || status.isRetweet) {
            // RT/Quote Tweet
            if (status.isRetweeted) {
                StatusMenuItem cancelMenuItem = new StatusMenuItem(resources.getString(R.string.tweet_menu_cancel_retweet), retweetImageRes, 3);
                cancelMenuItem.id = status.statusId;
                items.add(cancelMenuItem);
            } else {
                StatusMenuItem retweetItem = new StatusMenuItem(resources.getString(R.string.retweet_title), retweetImageRes, 2);
                retweetItem.id = status.statusId;
                items.add(retweetItem);
            }
            int quoteRes = R.drawable.bt_ic_quote_white_op50;
            if (themeType > 0) {
                quoteRes = R.drawable.bt_ic_quote_black_op50;
            }
            StatusMenuItem quoteItem = new StatusMenuItem(resources.getString(R.string.menu_quote_tweet), quoteRes, 4);
            quoteItem.id = status.statusId;
            // The quote entry carries the wrapper user's screenName, even when the status wraps
            // someone else's tweet.
            quoteItem.screenName = status.getUser().screenName;
            items.add(quoteItem);
        }
        // Fav/Like
        if (status.isFavorited) {
            int resId = R.drawable.bt_ic_heart_border_white_op50;
            if (themeType > 0) {
                resId = R.drawable.bt_ic_heart_border_black_op50;
            }
            String name = resources.getString(R.string.tweet_menu_unlike);
            if (isShowFavToLike) {
                resId = R.drawable.ic_star_border_white_op50;
                if (themeType > 0) {
                    resId = R.drawable.ic_star_border_black_op50;
                }
                name = resources.getString(R.string.tweet_menu_unfavorite);
            }
            StatusMenuItem menuItem = new StatusMenuItem(name, resId, 6);
            menuItem.id = status.statusId;
            items.add(menuItem);
        } else {
            int resId = R.drawable.bt_ic_heart_white_op50;
            if (themeType > 0) {
                resId = R.drawable.bt_ic_heart_black_op50;
            }
            String name = resources.getString(R.string.like_title);
            if (isShowFavToLike) {
                resId = R.drawable.ic_star_white_op50;
                if (themeType > 0) {
                    resId = R.drawable.ic_star_black_op50;
                }
                name = resources.getString(R.string.fav_title);
            }
            StatusMenuItem menuItem = new StatusMenuItem(name, resId, 5);
            menuItem.id = status.statusId;
            items.add(menuItem);
        }
        // 会話を表示
        if (status.inReplyToStatusId > 0 || (status.isRetweet && status.getRetweetedStatus().inReplyToStatusId > 0)) {
            int resId = R.drawable.ic_question_answer_white_op50;
            if (themeType > 0) {
                resId = R.drawable.ic_question_answer_black_op50;
            }
            StatusMenuItem menuItem = new StatusMenuItem(resources.getString(R.string.tweet_menu_talk), resId, 7);
            menuItem.id = status.statusId;
            items.add(menuItem);
        }

        List<MediaEntity2> medias = status.getMediaEntities();
        int linkIcon = R.drawable.ic_link_white_op50;
        if (themeType > 0) {
            linkIcon = R.drawable.ic_link_black_op50;
        }
        // 画像URL挿入
        if (AppPrefs.isNotPreviewImage(context) && medias.size() > 0) {
            MediaEntity2 m = medias.get(0);
            StatusMenuItem menuItem = new StatusMenuItem(m.displayUrl, linkIcon, 9);
            menuItem.url = m.expandedUrl;
            items.add(menuItem);
        }
        // URL展開
        for (int idx = 0; idx < urls.size(); idx++) {
            net.vvakame.util.jsonpullparser.util.JsonHash urlEntity = urls.getJsonHashOrNull(idx);
            String expandedUrl = urlEntity.getStringOrNull("expandedUrl");
            StatusMenuItem urlItem = new StatusMenuItem(urlEntity.getStringOrNull("displayUrl"), linkIcon, 8);
            urlItem.url = expandedUrl;
            items.add(urlItem);
        }
        // Geo
        if (status.getGeo() != null) {
            int resId = R.drawable.ic_location_on_white_op50;
            if (themeType > 0) {
                resId = R.drawable.ic_location_on_black_op50;
            }
            net.vvakame.util.jsonpullparser.util.JsonHash geo = status.getGeo();
            // The label is the two coordinates joined by ", ". For example, latitude 35.6 and
            // longitude 139.7 give "35.6, 139.7".
            String loc = "" + geo.getDoubleOrNull("latitude") + ", " + geo.getDoubleOrNull("longitude");
            StatusMenuItem menuItem = new StatusMenuItem(loc, resId, 10);
            menuItem.entity = geo;
            items.add(menuItem);
        }
        // 発言ユーザ
        String statusUserScreenName = status.getUser().screenName;
        // ユーザ関連
        int imageIconRes = R.drawable.ic_perm_identity_white_op50;
        if (themeType > 0) {
            imageIconRes = R.drawable.ic_perm_identity_black_op50;
        }
        // For a wrapper status, the inner status's author is added first, so the order is the
        // inner author, then the wrapper's user, then the mentions. All of these use action 11.
        if (retweetedStatus != null) {
            // RTオーナを挿入
            StatusMenuItem ownerItem = new StatusMenuItem("@" + retweetedStatus.getUser().screenName, imageIconRes, 11);
            ownerItem.userId = retweetedStatus.getUser().getUserId();
            items.add(ownerItem);
        }
        StatusMenuItem userItem = new StatusMenuItem("@" + statusUserScreenName, imageIconRes, 11);
        userItem.userId = status.getUser().getUserId();
        items.add(userItem);
        // A mention is skipped only when it matches the wrapper user's screen name. Repeated
        // mentions of the same name each get their own entry.
        for (int idx = 0; idx < mentions.size(); idx++) {
            net.vvakame.util.jsonpullparser.util.JsonHash mentionEntity = mentions.getJsonHashOrNull(idx);
            String screenName = mentionEntity.getStringOrNull("screenName");
            if (screenName.equals(statusUserScreenName)) {
                continue;
            }
            StatusMenuItem mentionItem = new StatusMenuItem("@" + screenName, imageIconRes, 11);
            // The mention's "id" value is unboxed into the long userId field.
            mentionItem.userId = mentionEntity.getLongOrNull("id");
            items.add(mentionItem);
        }
        // HashTags
        int hashTagRes = R.drawable.ic_search_white_op50;
        if (themeType > 0) {
            hashTagRes = R.drawable.ic_search_black_op50;
        }
        // Each hashtag gives a search entry (12) labelled "#" plus its text. No id or url is set,
        // so the handler has only the label to work from.
        for (int idx = 0; idx < hashTags.size(); idx++) {
            net.vvakame.util.jsonpullparser.util.JsonHash hashTagEnt = hashTags.getJsonHashOrNull(idx);
            StatusMenuItem hashTagItem = new StatusMenuItem("#" + hashTagEnt.getStringOrNull("text"), hashTagRes, 12);
            items.add(hashTagItem);
        }
        // 削除
        int deleteImage = R.drawable.ic_delete_white_op50;
        if (themeType > 0) {
            deleteImage = R.drawable.ic_delete_black_op50;
        }
        // Delete (13) comes after the entity entries and only when canDelete survived the
        // ownership and isRetweeted checks.
        if (canDelete) {
            items.add(new StatusMenuItem(resources.getString(R.string.tweet_menu_delete), deleteImage, 13));
        }
        // そのほかの機能
        int shareImage = R.drawable.ic_share_white_op50;
        int detailImage = R.drawable.ic_subject_white_op50;
        int browserImage = R.drawable.ic_open_in_browser_white_op50;
        if (themeType > 0) {
            shareImage = R.drawable.ic_share_black_op50;
            detailImage = R.drawable.ic_subject_black_op50;
            browserImage = R.drawable.ic_open_in_browser_black_op50;
        }
        // シェアメニュを追加
        StatusMenuItem shareMenuItem = new StatusMenuItem(resources.getString(R.string.share_tweet), shareImage, 14);
        shareMenuItem.id = status.statusId;
        shareMenuItem.screenName = status.getUser().screenName;
        items.add(shareMenuItem);

        // 詳細を挿入
        StatusMenuItem detailMenuItem = new StatusMenuItem(resources.getString(R.string.tweet_detail), detailImage, 15);
        detailMenuItem.id = status.statusId;
        items.add(detailMenuItem);

        // ブラウザ
        StatusMenuItem browserMenuItem = new StatusMenuItem(resources.getString(R.string.open_in_browser), browserImage, 16);
        browserMenuItem.id = status.statusId;
        browserMenuItem.screenName = status.getUser().screenName;
        items.add(browserMenuItem);
        // 広告欄
        if (AppUtils.isViewAd(context)) {
            String str = AppUtils.getPrTextAt(context, AppUtils.randomAdIndex());
            items.add(new StatusMenuItem(str, R.drawable.bt_ic_pr_blue, 100));
        }

        return items;
    }

    /**
     * type 1 gives a short menu: the sender entry when the sender is someone else, then delete.
     * Any other type adds URLs, extra mentions, hashtags, delete, copy text and an optional ad.
     */
    public static ArrayList<StatusMenuItem> getDmItems(Context context, DirectMessage2 directMessage, int type) {
        final int themeType = AppPrefs.getThemeIndex(context);
        BTTwitterUser loginedUser = BTTwitterUser.loadCurrentUser(context);
        ArrayList<StatusMenuItem> items = new ArrayList<>();

        // Here canDelete only decides whether the sender entry is shown. Delete is added in both
        // branches, whoever sent the message.
        boolean canDelete = loginedUser.getUserId() == DirectMessage2.getSender(directMessage).getUserId();
        Resources resources = context.getResources();

        // Entity類
        net.vvakame.util.jsonpullparser.util.JsonArray urls = DirectMessage2.getUrlEntities(directMessage);
        net.vvakame.util.jsonpullparser.util.JsonArray mentions = DirectMessage2.getUserMentionEntities(directMessage);
        net.vvakame.util.jsonpullparser.util.JsonArray hashTags = DirectMessage2.getHashtagEntities(directMessage);

        // ユーザ関連
        int imageIconRes = R.drawable.ic_perm_identity_white_op50;
        if (themeType > 0) {
            imageIconRes = R.drawable.ic_perm_identity_black_op50;
        }
        if (!canDelete) {
            // 自分以外なら追加
            StatusMenuItem userItem = new StatusMenuItem("@" + directMessage.getSenderScreenName(), imageIconRes, 11);
            userItem.userId = directMessage.getSenderId();
            items.add(userItem);
        }

        // 削除
        int deleteImage = R.drawable.ic_delete_white_op50;
        if (themeType > 0) {
            deleteImage = R.drawable.ic_delete_black_op50;
        }
        // With type 1, the URL, mention and hashtag entities fetched above are never used.
        if (type == 1) {
            items.add(new StatusMenuItem(resources.getString(R.string.tweet_menu_delete), deleteImage, 13));
        } else {
            // URL
            int linkIcon = R.drawable.ic_link_white_op50;
            if (themeType > 0) {
                linkIcon = R.drawable.ic_link_black_op50;
            }
            for (int idx = 0; idx < urls.size(); idx++) {
                net.vvakame.util.jsonpullparser.util.JsonHash urlEntity = urls.getJsonHashOrNull(idx);
                StatusMenuItem urlItem = new StatusMenuItem(urlEntity.getStringOrNull("displayUrl"), linkIcon, 8);
                urlItem.url = urlEntity.getStringOrNull("expandedUrl");
                items.add(urlItem);
            }
            // ユーザ類
            // 自分と相手は出さない
            String senderDisplayName = directMessage.getSenderScreenName();
            String recipientDisplayName = directMessage.getRecipientScreenName();
            // Mentions of the sender or the recipient are skipped, so only third parties get user
            // entries. For example, with sender "a", recipient "b" and mentions a, c, only "@c" is
            // listed.
            for (int idx = 0; idx < mentions.size(); idx++) {
                net.vvakame.util.jsonpullparser.util.JsonHash mentionEntity = mentions.getJsonHashOrNull(idx);
                String screenName = mentionEntity.getStringOrNull("screenName");
                if (screenName.equals(senderDisplayName) || screenName.equals(recipientDisplayName)) {
                    continue;
                }
                StatusMenuItem mentionItem = new StatusMenuItem("@" + screenName, imageIconRes, 11);
                mentionItem.userId = mentionEntity.getLongOrNull("id");
                items.add(mentionItem);
            }
            // HashTags
            int hashTagRes = R.drawable.ic_search_white_op50;
            if (themeType > 0) {
                hashTagRes = R.drawable.ic_search_black_op50;
            }
            for (int idx = 0; idx < hashTags.size(); idx++) {
                net.vvakame.util.jsonpullparser.util.JsonHash hashTagEnt = hashTags.getJsonHashOrNull(idx);
                StatusMenuItem hashTagItem = new StatusMenuItem("#" + hashTagEnt.getStringOrNull("text"), hashTagRes, 12);
                items.add(hashTagItem);
            }
            // 削除を挿入
            items.add(new StatusMenuItem(resources.getString(R.string.tweet_menu_delete), deleteImage, 13));

            // テキストコピー
            int copyRes = R.drawable.bt_ic_copy_white_op50;
            if (themeType > 0) {
                copyRes = R.drawable.bt_ic_copy_black_op50;
            }
            items.add(new StatusMenuItem(resources.getString(R.string.menu_copy_text), copyRes, 17));
            // 広告欄
            if (AppUtils.isViewAd(context)) {
                String str = AppUtils.getPrTextAt(context, AppUtils.randomAdIndex());
                items.add(new StatusMenuItem(str, R.drawable.bt_ic_pr_blue, 100));
            }
        }
        return items;
    }

    /**
     * Returns one entry per display user, each with action 11 and icon 0. The user's name, screen
     * name and larger profile image URL are filled in, so the row can be drawn from the user
     * rather than from an icon resource.
     */
    public static ArrayList<StatusMenuItem> getAccountItems(Context context) {
        ArrayList<StatusMenuItem> items = new ArrayList<>();
        ArrayList<BTTwitterUser> users = TwitterHelper.getDisplayUsers(context);
        for (int idx = 0; idx < users.size(); idx++) {
            BTTwitterUser user = users.get(idx);
            StatusMenuItem item = new StatusMenuItem(user.screenName, 0, 11);
            item.userId = user.getUserId();
            item.userName = user.name;
            item.screenName = user.screenName;
            item.imageUrl = user.biggerProfileImgUrlHttps;
            items.add(item);
        }
        return items;
    }

    /**
     * A null relationship gives just share (14) and add tab (19). Otherwise the menu grows to
     * cover lists, retweet visibility, mute, block, report and opening in a browser.
     */
    public static ArrayList<StatusMenuItem> getProfileItems(Context context, RelationshipResponse relationship) {
        final int themeType = AppPrefs.getThemeIndex(context);
        ArrayList<StatusMenuItem> items = new ArrayList<>();
        // シェアメニュを追加
        int shareImage = R.drawable.ic_share_white_op50;
        if (themeType > 0) {
            shareImage = R.drawable.ic_share_black_op50;
        }
        items.add(new StatusMenuItem(context.getString(R.string.menu_share_title), shareImage, 14));
        int addImage = R.drawable.ic_add_white_op68;
        if (themeType > 0) {
            addImage = R.drawable.ic_add_black_op68;
        }
        items.add(new StatusMenuItem(context.getString(R.string.menu_add_tab_title), addImage, 19));
        if (relationship != null) {
            // タブ
            items.remove(1);
            RelationshipSource source = relationship.getSource();
            int imageRes = R.drawable.bt_ic_list_white_op50;
            if (themeType > 0) {
                imageRes = R.drawable.bt_ic_list_black_op50;
            }
            items.add(new StatusMenuItem(context.getString(R.string.menu_add_or_remove_to_list_title), imageRes, 18));
            items.add(new StatusMenuItem(context.getString(R.string.menu_add_tab_title), addImage, 19));
            // フォローしている場合
            if (source.following) {
                imageRes = R.drawable.bt_ic_retweet_white_op50;
                if (themeType > 0) {
                    imageRes = R.drawable.bt_ic_retweet_black_op50;
                }
                String hideName = context.getString(R.string.menu_show_rt_title);
                int hideType = 21;
                if (source.wantRetweets) {
                    imageRes = R.drawable.bt_ic_hide_retweet_white_op50;
                    hideName = context.getString(R.string.menu_hide_rt_title);
                    hideType = 20;
                    if (themeType > 0) {
                        imageRes = R.drawable.bt_ic_hide_retweet_black_op50;
                    }
                }
                items.add(new StatusMenuItem(hideName, imageRes, hideType));
            }
            // ミュート
            String muteTitle = context.getString(R.string.menu_mute_title);
            imageRes = R.drawable.bt_ic_speaker_off_white_op50;
            if (themeType > 0) {
                imageRes = R.drawable.bt_ic_speaker_off_black_op50;
            }
            int muteTypeId = 22;
            // Muting flips the entry from mute (22) to unmute (23) and swaps the speaker-off icon
            // for speaker-on.
            if (source.muting) {
                muteTitle = context.getString(R.string.menu_unmute_title);
                imageRes = R.drawable.bt_ic_speaker_on_white_op50;
                if (themeType > 0) {
                    imageRes = R.drawable.bt_ic_speaker_on_black_op50;
                }
                muteTypeId = 23;
            }
            items.add(new StatusMenuItem(muteTitle, imageRes, muteTypeId));
            // ブロック
            int blockType = 24;
            String blockName = context.getString(R.string.menu_block_title);
            // Blocking flips block (24) to unblock (25). The icon stays the same in both states.
            if (source.blocking) {
                blockName = context.getString(R.string.menu_unblock_title);
                blockType = 25;
            }
            imageRes = R.drawable.ic_block_white_op50;
            if (themeType > 0) {
                imageRes = R.drawable.ic_block_black_op50;
            }
            items.add(new StatusMenuItem(blockName, imageRes, blockType));
            // 報告
            imageRes = R.drawable.bt_ic_report_white_op50;
            if (themeType > 0) {
                imageRes = R.drawable.bt_ic_report_black_op50;
            }
            // Report spam (26) and open in browser (16) always close the menu when a relationship
            // is present.
            items.add(new StatusMenuItem(context.getString(R.string.menu_report_spam_title), imageRes, 26));

            // ブラウザで開く
            imageRes = R.drawable.ic_open_in_browser_white_op50;
            if (themeType > 0) {
                imageRes = R.drawable.ic_open_in_browser_black_op50;
            }
            items.add(new StatusMenuItem(context.getString(R.string.open_in_browser), imageRes, 16));
        }
        return items;
    }

    /**
     * Returns a list with a single delete entry (13), themed like the other builders.
     */
    public static ArrayList<StatusMenuItem> getDeleteItems(Context context) {
        final int themeType = AppPrefs.getThemeIndex(context);
        ArrayList<StatusMenuItem> items = new ArrayList<>();
        // 削除
        int deleteImage = R.drawable.ic_delete_white_op50;
        if (themeType > 0) {
            deleteImage = R.drawable.ic_delete_black_op50;
        }
        items.add(new StatusMenuItem(context.getString(R.string.tweet_menu_delete), deleteImage, 13));
        return items;
    }

    /**
     * Indexes the delete-only list, so position 0 is the only valid value. Any other position
     * throws IndexOutOfBoundsException instead of returning null as getStatusItem does.
     */
    public static StatusMenuItem getItem(Context context, int position) {
        final ArrayList<StatusMenuItem> items = StatusMenuItem.getDeleteItems(context);
        return items.get(position);
    }

}
