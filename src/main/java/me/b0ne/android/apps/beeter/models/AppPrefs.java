package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import java.io.IOException;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

/**
 * Static accessors over four KVStorage files. Each call builds a new KVStorage, so nothing is
 * cached here. Keys are plain strings, so renaming one leaves the value saved under the old key
 * unread.
 */
public final class AppPrefs {

    /**
     * get package.xml storage
     *
     * @param context context
     * @return KVStorage
     */
    public static KVStorage getPackageStorage(final Context context) {
        // The file is named after the package. Most app state lives here, such as timestamps, user
        // data and the device uuid, apart from the settings-screen values.
        return new KVStorage(context, context.getPackageName());
    }

    /**
     * get beeter_preference_data.xml storage
     *
     * @param context context
     * @return KVStorage
     */
    public static KVStorage getPreferenceStorage(final Context context) {
        // Holds the user-facing settings, mostly keys starting with "pref_".
        return new KVStorage(context, "beeter_preference_data");
    }

    /**
     * get package_first_start.xml storage
     *
     * @param context context
     * @return KVStorage
     */
    public static KVStorage getFirstStartStorage(final Context context) {
        // There is no separator before "first_start", so package "a.b" gives the file
        // "a.bfirst_start". It is kept apart from the package file, so removing keys there does
        // not re-trigger first-start defaults.
        return new KVStorage(context, context.getPackageName() + "first_start");
    }

    /**
     * get beeter_temp_data.xml storage
     *
     * @param context context
     * @return KVStorage
     */
    public static KVStorage getTempStorage(final Context context) {
        return new KVStorage(context, "beeter_temp_data");
    }

    /******************************************************
     * Realm Methods
     ******************************************************/

    /**
     * ユーザーごとの Realm インスタンスを取得
     */
    public static io.realm.Realm openRealm(final Context context, final long userId) {
        io.realm.Realm.init(context);
        // The file name depends only on userId, so the same account always reopens the same file
        // and each account gets its own. For example, id 42 gives "realm_data_" plus the md5 of
        // "42".
        String fileName = "realm_data_" + Utils.md5String(String.valueOf(userId));
        io.realm.RealmConfiguration.Builder builder = new io.realm.RealmConfiguration.Builder();
        builder.name(fileName);
        return io.realm.Realm.getInstance(builder.build());
    }

    /**
     * ユーザーごとの Realm にトランザクションを使ってオブジェクトを書き込む
     */
    public static <E extends io.realm.RealmObject> E runRealmTransaction(
            final Context context,
            final long userId,
            final E model) {
        // Each call opens its own instance for userId and closes it before returning the stored copy.
        io.realm.Realm realm = openRealm(context, userId);
        realm.beginTransaction();
        E stored = realm.copyToRealmOrUpdate(model);
        realm.commitTransaction();
        realm.close();
        return stored;
    }

    /**
     * ユーザーごとの Realm のトランザクション内でオブジェクトの処理を実行
     */
    public static void deleteFromRealm(
            final Context context,
            final long userId,
            final io.realm.RealmObject model) {
        // Like runRealmTransaction, this opens a fresh instance for userId and closes it at the
        // end.
        io.realm.Realm realm = openRealm(context, userId);
        realm.beginTransaction();
        model.deleteFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * ホームタイムラインを保存した時間を記録
     *
     * @param context context
     */
    public static void saveHomeTimelineSavedTime(final Context context) {

        // Stored in seconds, not milliseconds. isHomeTimelineStale reads this key and compares it
        // against seconds.
        int nowUnixTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        getPackageStorage(context).saveInt("home_timeline_data_saved_time", nowUnixTime);
    }

    /**
     * 各ユーザーのアカウント情報を packaage.xml に保存しておく
     *
     * @param context context
     * @param user BTTwitterUser
     */
    public static void saveUserData(final Context context, final BTTwitterUser user) {

        String userIdString = String.valueOf(user.getUserId());
        // logout removes this same "user_data_id_" key, so both places must build it the same way.
        getPackageStorage(context).saveString("user_data_id_" + userIdString, user.toJsonString());
    }

    /**
     * ユーザーストリームを確認するか
     *
     * @param context context
     * @return boolean
     */
    public static boolean isCheckUserStream(final Context context) {
        return getPackageStorage(context).getBoolean("is_check_user_stream");
    }

    /**
     * ホームタイムライン上で view tweet input を表示するかを保存
     *
     * @param context context
     * @param isTrue boolean
     */
    public static void setViewTweetInputOnHome(final Context context, final boolean isTrue) {

        // Unlike the other display settings, this one goes to the package file, not the preference
        // file.
        getPackageStorage(context).saveBoolean("is_view_tweet_input_on_home", isTrue);
    }

    /**
     * 画像をプレビューしない設定かどうかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isNotPreviewImage(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_not_preview_image");
    }

    /**
     * お気に入りをいいねとして表示するかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isShowFavToLike(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_show_fav_to_like");
    }

    /**
     * 外部リンクを常に開くかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isLinkExternal(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_link_external");
    }

    /**
     * Chrome Custom Tabs を使うかの設定を保存
     *
     * @param context context
     * @param isTrue boolean
     */
    public static void setUseCustomTabs(final Context context, final boolean isTrue) {
        getPreferenceStorage(context).saveBoolean("pref_use_custom_tabs", isTrue);
    }

    /**
     * Chrome Custom Tabs を使うかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isUseCustomTabs(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_use_custom_tabs");
    }

    /**
     * ツイートのテキストサイズ
     *
     * @param context context
     * @param index int
     */
    public static void setTweetTextSizeIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_tweet_text_size_index", index);
    }

    /**
     * ツイートのテキストサイズ
     *
     * @param context context
     * @return index int
     */
    public static int getTweetTextSizeIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_tweet_text_size_index");
    }

    /**
     * ツイートのテキストサイズ
     *
     * @param context context
     * @return textSize int
     */
    public static int getTweetTextSize(final Context context) {
        int index = getTweetTextSizeIndex(context);

        int[] textSizeValues = context.getResources().getIntArray(R.array.tweet_text_size_values);
        // The stored index must be within the resource array. initDefaultsIfFirstStart stores 2,
        // so the array needs at least three entries, or this throws
        // ArrayIndexOutOfBoundsException.
        return textSizeValues[index];
    }

    /**
     * データベースに保存するタイムラインのツイート件数 index
     *
     * @param context context
     * @param index int
     */
    public static void setDataTimelineCountIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_data_timeline_count_index", index);
    }

    /**
     * データベースに保存するタイムラインのツイート件数 index
     *
     * @param context context
     * @return  int
     */
    public static int getDataTimelineCountIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_data_timeline_count_index");
    }

    /**
     * データベースに保存するタイムラインのツイート件数
     *
     * @param context context
     * @return int
     */
    public static int getTimelineCount(final Context context) {
        int index = getDataTimelineCountIndex(context);

        String[] countValues = context.getResources().getStringArray(R.array.tweet_count_timeline_entry_values);
        // The entries are strings parsed as ints, so each must be numeric. The first-start default
        // index is 1, so at least two entries are needed.
        return Integer.valueOf(countValues[index]);
    }

    /**
     * 絶対時間で表示するかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isViewAbsTime(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_view_abs_time");
    }

    /**
     * 読み込み後にトップに戻るかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isMoveTopAfterLoaded(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_move_top_after_loaded");
    }

    /**
     * ツイートをタップ時の動作
     *
     * @param context context
     * @param index int
     */
    public static void setTweetTapIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_tweet_tap_index", index);
    }

    /**
     * ツイートをタップ時の動作
     *
     * @param context context
     * @return  int
     */
    public static int getTweetTapIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_tweet_tap_index");
    }

    /**
     * アイコンサイズを設定
     *
     * @param context context
     * @param index int
     */
    public static void setUserIconSizeIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_user_icon_size_index", index);
    }

    /**
     * アイコンサイズを取得
     *
     * @param context context
     * @return int
     */
    public static int getUserIconSizeIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_user_icon_size_index");
    }

    /**
     * アイコンの解像度を設定
     *
     * @param context context
     * @param index int
     */
    public static void setUserIconQualityIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_user_icon_quality_index", index);
    }

    /**
     * アイコンの解像度を取得
     *
     * @param context context
     * @return int
     */
    public static int getUserIconQualityIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_user_icon_quality_index");
    }

    /**
     * テーマ
     *
     * @param context context
     * @param index int
     */
    public static void setThemeIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_theme_index", index);
    }

    /**
     * テーマ
     *
     * @param context context
     * @return index int
     */
    public static int getThemeIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_theme_index");
    }

    /**
     * ステータスバーを隠すかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isHideStatusBar(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_is_hide_status_bar");
    }

    /**
     * ホームメニューボタンソート列
     *
     * @param context context
     * @return net.vvakame.util.jsonpullparser.util.JsonArray
     */
    public static net.vvakame.util.jsonpullparser.util.JsonArray getHomeMenuButtonSort(final Context context) {

        String json = getPreferenceStorage(context).getString("pref_home_menu_btn_sort");
        if (json != null ) {
            try  {
                return net.vvakame.util.jsonpullparser.util.JsonArray.fromString(json);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }

        // json がない場合や parse error が起きた場合はデフォルト値を返す
        net.vvakame.util.jsonpullparser.util.JsonArray obj = new net.vvakame.util.jsonpullparser.util.JsonArray();
        // The fallback order is 1, 2, 3. It is built fresh on each call that finds no usable json.
        obj.add(1);
        obj.add(2);
        obj.add(3);
        return obj;
    }

    /**
     * 入力テキストサイズ
     *
     * @param context context
     * @param index int
     */
    public static void setInputTextSizeIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_input_text_size_index", index);
    }

    /**
     * 入力テキストサイズ
     *
     * @param context context
     * @return int
     */
    public static int getInputTextSizeIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_input_text_size_index");
    }

    /**
     * 入力テキストサイズ
     * @param context context
     * @return index
     */
    public static int getInputTextSize(final Context context) {
        int index = getInputTextSizeIndex(context);

        int[] textSizeValues = context.getResources().getIntArray(R.array.input_text_size_values);
        // The same bounds rule applies as for the tweet text size: the index must be below the
        // array length.
        return textSizeValues[index];
    }

    /**
     * 投稿中も画面操作をできるようにするか
     *
     * @param context context
     * @param isTrue boolean
     */
    public static void setSendBackground(final Context context, final boolean isTrue) {
        getPreferenceStorage(context).saveBoolean("pref_send_background", isTrue);
    }

    /**
     * 投稿中も画面操作をできるようにするかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isSendBackground(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_send_background");
    }

    /**
     * 投稿後にリロードするかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isReloadAfterSend(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_reload_after_send");
    }

    /**
     * ツイートメニューのポジション
     *
     * @param context context
     * @param index int
     */
    public static void setTweetMenuPositionIndex(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_tweet_menu_position_index", index);
    }

    /**
     * ツイートメニューのポジション
     *
     * @param context context
     * @return int
     */
    public static int getTweetMenuPositionIndex(final Context context) {
        return getPreferenceStorage(context).getInt("pref_tweet_menu_position_index");
    }

    /**
     * 投稿内容を自動保存しない時は true
     *
     * @param context context
     * @return boolean
     */
    public static boolean isNotAutoSaveDraft(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_not_auto_save_draft");
    }

    /**
     * トレンドを表示する地域
     *
     * @param context context
     * @param woeid int
     */
    public static void setTrendWoeid(final Context context, final int woeid) {
        // Stored as a raw int. The first-start value comes from R.integer.default_trend_woeid.
        getPreferenceStorage(context).saveInt("pref_trend_woeid", woeid);
    }

    /**
     * トレンドを表示する地域
     *
     * @param context context
     * @return int
     */
    public static int getTrendWoeid(final Context context) {
        return getPreferenceStorage(context).getInt("pref_trend_woeid");
    }

    /**
     * 検索対象のツイートにリツイートを除外するかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isSearchExcludeRetweet(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_search_exclude_retweet");
    }

    /**
     * 検索履歴を保存しないかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isNotSaveSearchHistory(final Context context) {
        return getPreferenceStorage(context).getBoolean("pref_not_save_search_history");
    }

    /**
     * 通知の更新頻度
     *
     * @param context context
     * @param index int
     */
    public static void setNotiUpdatePeriodic(final Context context, final int index) {
        getPreferenceStorage(context).saveInt("pref_noti_update_periodic", index);
    }

    /**
     * 通知の更新頻度
     *
     * @param context context
     * @return int
     */
    public static int getNotiUpdatePeriodic(final Context context) {
        return getPreferenceStorage(context).getInt("pref_noti_update_periodic");
    }

    /**
     * 広告を非表示にする意見を送信した時間を取得
     *
     * @param context context
     * @return int
     */
    public static int getSentOpinionToRemoveAdsTime(final Context context) {
        // Seconds since the epoch. isAdsRemoved compares it with the current time in seconds.
        return getPackageStorage(context).getInt("sent_opinion_to_remove_ads_time");
    }

}
