/*
 * Static helpers that read and write the key-value stores from AppPrefs and act on the platform:
 * first-start defaults, relative and absolute time text, sharing and clipboard, ad display gating,
 * analytics hits, cache clearing, runtime permissions and account logout. Several checks compare
 * the current Unix time in seconds with a seconds timestamp saved under a storage key, and treat
 * the data as stale or the ads as removed once a fixed window passes. Ad decisions chain the
 * removal windows in isAdsRemoved, the loaded AdConfig and a percentage roll in isRandomHit.
 * logout ties the pieces together: it clears the Twitter session, per-user storage keys, the cache
 * and per-user Realm data, then picks another active session.
 */
package me.b0ne.android.apps.beeter.models;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.config.AdConfig;
import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

import rx.Observable;

public final class AppUtils {

    public static final Long ownerUserId = 2989825564L;

    /**
     * Beeter 起動時の初回起動キーがない場合だけ初期値を入れる
     *
     * @param context context
     * @return 初回起動時なら true
     */
    public static boolean initDefaultsIfFirstStart(final Context context) {

        // The first-start marker lives in its own store, apart from the preference store that the
        // defaults below are written to.
        KVStorage prefs = AppPrefs.getFirstStartStorage(context);
        long time = prefs.getLong("app_first_start_time");
        long now = System.currentTimeMillis();

        // A stored time of 0 is taken as no start recorded yet; the marker is saved before the
        // defaults, and only this branch returns true, so later calls return false.
        if (time == 0) {
            // default values
            prefs.saveLong("app_first_start_time", now);
            // These values are indexes into resource arrays, not raw sizes: getTweetTextSize later
            // reads tweet_text_size_values at index 2, and getTimelineCount reads
            // tweet_count_timeline_entry_values at index 1.
            AppPrefs.setTweetTextSizeIndex(context, 2);
            AppPrefs.setDataTimelineCountIndex(context, 1);
            AppPrefs.setNotiUpdatePeriodic(context, 1);
            AppPrefs.setSendBackground(context, true);
            AppPrefs.setUseCustomTabs(context, true);
            // The default trend region comes from an integer resource, not a literal.
            AppPrefs.setTrendWoeid(context, context.getResources().getInteger(R.integer.default_trend_woeid));
            return true;
        } else {
            return false;
        }
    }

    /**
     * copy text and show toast
     *
     * @param context context
     * @param text String
     */
    public static void copyToClipboard(final Context context, final String text) {
        // Copies plain text under a fixed clip label, then shows a short confirmation toast.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);

        Utils.showShortToast(context, context.getString(R.string.copied_text_msg));
    }

    /**
     * relative time
     *
     * @param date Date
     * @return String
     */
    public static String formatRelativeTime(final Date date) {

        // Elapsed milliseconds from date to now; a date in the future gives a negative value and
        // lands in the first branch.
        long now = new Date().getTime();
        long time = now - date.getTime();

        // Only the language part of the default locale matters; ja and th get their own wording,
        // and every other language uses the English short forms.
        String locale = Locale.getDefault().getLanguage();

        String str;
        if (time < 1000 * 4) {
            str = "a few sec";

            if (locale.equals("ja")) {
                str = "数秒前";
            } else if (locale.equals("th")) {
                str = "ไม่กี่วิ";
            }
        } else if (time < 1000 * 60) {
            // time / 1000 is long integer division, so the value is already truncated before
            // Math.floor; for example 59,999 ms gives 59 and the English text 59s.
            int remain = (int) Math.floor(time / 1000);

            if (locale.equals("ja")) {
                str = remain + "秒";
            } else if (locale.equals("th")) {
                str = remain + "วิ";
            } else {
                str = remain + "s";
            }
        } else if (time < 1000 * 60 * 2) {
            // Anything from 60 s up to just under 120 s shows as one minute.
            str = "1m";

            if (locale.equals("ja")) {
                str = "1分";
            } else if (locale.equals("th")) {
                str = "1นาที";
            }
        } else if (time < 1000 * 60 * 60) {
            // Whole minutes, truncated: 125,000 ms gives 2 and the English text 2m.
            int remain = (int) Math.floor(time / (1000 * 60));

            if (locale.equals("ja")) {
                str = remain + "分";
            } else if (locale.equals("th")) {
                str = remain + "นาที";
            } else {
                str = remain + "m";
            }
        } else if (time < 1000 * 60 * 60 * 24) {
            // Whole hours, truncated: 5,400,000 ms (90 minutes) gives 1 and the English text 1h.
            int remain = (int) Math.floor(time / (1000 * 60 * 60));

            if (locale.equals("ja")) {
                str = remain + "時間";
            } else if (locale.equals("th")) {
                str = remain + "ชม.";
            } else {
                str = remain + "h";
            }
        } else if (time > 1000 * 60 * 60 * 24 && time < 1000 * 60 * 60 * 24 * 2) {
            // Between one and two days ago shows as yesterday in the locale's wording.
            str = "yesterday";

            if (locale.equals("ja")) {
                str = "昨日";
            } else if (locale.equals("th")) {
                str = "เมื่อวาน";
            }
        } else if (time < 1000L * 60 * 60 * 24 * 365) {
            // Dates within 365 days show day and month; the 1000L literal keeps that millisecond
            // product in long range, since it is larger than an int can hold.
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("d MMM");
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat formatJa = new SimpleDateFormat("M月d日");

            // th uses the same "d MMM" pattern as the default branch; only ja gets the month-day
            // pattern with Japanese units.
            if (locale.equals("ja")) {
                str = formatJa.format(date);
            } else if (locale.equals("th")) {
                str = format.format(date);
            } else {
                str = format.format(date);
            }
        } else {
            // Anything 365 days or older returns the same English phrase for all locales.
            str = "over a year";
        }

        return str;
    }

    /**
     * absolute time
     *
     * @param date Date
     * @return String
     */
    public static String formatAbsoluteTime(final Date date) {

        // ja and th get explicit 24-hour patterns that include the year; other languages fall back
        // to Date.toString().
        String locale = Locale.getDefault().getLanguage();

        String str;
        if (locale.equals("ja")) {

            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日 HH:mm");
            str = format.format(date);
        } else if (locale.equals("th")) {

            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat("HH:mm - d/MMM/yyyy");
            str = format.format(date);
        } else {
            str = date.toString();
        }

        return str;
    }

    /**
     * message for home new tweets
     *
     * @param count Int
     * @return String
     */
    public static String buildNewTweetsMessage(final int count) {

        String locale = Locale.getDefault().getLanguage();

        String message = "You have ";

        // A count of exactly 100 is treated as a capped value, so the text reads "more than 100";
        // ja then rebuilds the whole string in its own word order and drops the English text.
        if (count == 100)  {
            message += "more than ";
        }

        message += count + " new tweets on the home timeline.";

        if (locale.equals("ja")) {

            message = count + "件";

            if (count == 100) {
                message += "以上";
            }

            message += "の新着ツイートがあります。";
        }

        return message;
    }

    /**
     * ホームタイムラインのデータが 90秒以上前の場合はデータが Stale (古い) とみなす
     *
     * @param context context
     * @return boolean
     */
    public static boolean isHomeTimelineStale(final Context context) {

        // Current Unix time in seconds, narrowed to int by parsing its decimal string.
        int nowUnixTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int lastUnixTime = AppPrefs.getPackageStorage(context).getInt("home_timeline_data_saved_time");

        // 90秒前のデータが残っている状態
        int staleTime = 90;
        // Stale when more than 90 s have passed since saveHomeTimelineSavedTime stored its
        // timestamp; exactly 90 s is still fresh.
        return nowUnixTime - lastUnixTime > staleTime;
    }

    /**
     * ネットワークの接続状態を返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isNetworkConnected(final Context context) {

        // Connectivity is reported as false when the service or the active network info is
        // missing.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;

        if (context != null && connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            isConnected = (info == null) ? false : info.isConnected();
        }

        return isConnected;
    }

    /**
     * Thin alias that delegates to fromHtmlText.
     */
    public static Spanned fromHtml(final String html) {
        return fromHtmlText(html);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlText(final String html) {

        Spanned text;
        // API 24 and later take the two-argument overload with legacy mode; older releases only
        // have the one-argument form, which the deprecation suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }

        return text;
    }

    /**
     * Scales a base factor of 5 by the screen density relative to the 160 dpi baseline: a 480 dpi
     * screen gives 480 / 160 * 5 = 15.
     */
    public static float getDensityScale(final Context context) {

        float scale = context.getResources().getDisplayMetrics().densityDpi;
        float baselineDpi = DisplayMetrics.DENSITY_DEFAULT;
        float beeterDpi = 5.0F;
        float changeScale = scale / baselineDpi * beeterDpi;

        return changeScale;
    }

    /**
     * 共有
     *
     * @param activity activity
     * @param text String
     */
    public static void shareText(final Activity activity, final String text) {

        // Opens the system share chooser for plain text; the chooser title is fixed Japanese text.
        ShareCompat.IntentBuilder.from(activity)
                .setChooserTitle("共有方法")
                .setType("text/plain")
                .setText(text)
                .startChooser();
    }

    /**
     * ツイート共有
     *
     * @param activity activity
     * @param status BTStatus
     */
    public static void shareStatus(final Activity activity, final BTStatus status) {

        // Builds a three-part share text separated by blank lines: the @screen name with display
        // name, the formatted tweet converted from HTML to plain text, and the tweet's web address
        // built from screen name and status id.
        BTTwitterUser user = status.getUser();
        String beeterId = "@" + user.screenName + " (" + user.name + ")";

        String formatted = TwitterHelper.formatStatusText(activity.getApplicationContext(), status);

        String tweetUrl = "https://twitter.com/" + user.screenName + "/status/" + status.statusId;

        String shareUserTemplate = beeterId + "\n\n"
                + AppUtils.fromHtmlText(formatted) + "\n\n"
                + tweetUrl;

        AppUtils.shareText(activity, shareUserTemplate);
    }

    /**
     * ユーザー共有
     *
     * @param activity activity
     * @param user BTTwitterUser
     */
    public static void shareUser(final Activity activity, final BTTwitterUser user) {

        // Same shape as shareStatus but only the name line and profile address, separated by a
        // single newline.
        String beeterId = "@" + user.screenName + " (" + user.name + ")";
        String profileUrl = "https://twitter.com/" + user.screenName;

        String shareUserTemplate = beeterId + "\n"
                + profileUrl;

        AppUtils.shareText(activity, shareUserTemplate);
    }

    /**
     * パッケージ情報を取得
     *
     * @param context context
     * @return PackageInfo
     */
    public static PackageInfo getPackageInfo(final Context context) {

        // Any lookup failure is swallowed and null is returned instead.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception ex) {
        }

        return packageInfo;
    }

    public static void saveLastVersionCode(final Context context) {

        PackageInfo packageInfo = getPackageInfo(context);
        // Stores the version code divided by 10 with integer division, e.g. 1234 becomes 123.
        AppPrefs.getPackageStorage(context).saveInt("app_last_version_code", packageInfo.versionCode / 10);
    }

    /**
     * ジオロケーションをマップで表示
     *
     * @param context context
     * @param latitude double
     * @param longitude double
     */
    public static void openMap(final Context context, final double latitude, final double longitude) {

        // Builds a geo URI whose query is "latitude,longitude"; the NEW_TASK flag lets this start
        // from a non-Activity context.
        String coordStr = latitude + "," + longitude;
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + coordStr);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mapIntent);
    }

    /**
     * URL から外部アプリを起動するURLかどうか
     *
     * @param url String
     * @return boolean
     */
    public final static boolean isExternalAppUrl(final String url) {

        // The two scheme checks apply only at the start of the string, while the host patterns use
        // find() and match anywhere, so a host name that appears later, for example inside a
        // query, also counts; the dots are escaped to match only literal dots.
        return url.startsWith("line:") || url.startsWith("market:") || Pattern.compile("play\\.google\\.com")
                .matcher(url).find() || Pattern.compile("plus\\.google\\.com")
                .matcher(url).find() || Pattern.compile("instagram\\.com")
                .matcher(url).find() || Pattern.compile("line\\.me")
                .matcher(url).find() || Pattern.compile("youtube\\.com")
                .matcher(url).find() || Pattern.compile("youtu\\.be")
                .matcher(url).find();
    }

    /**
     * Groups digits by the default locale's number format, e.g. 12345 becomes 12,345 in English.
     */
    public final static String formatNumber(final int number) {
        return NumberFormat.getNumberInstance().format(number);
    }

    public final static String formatCount(final int count) {
        return formatNumber(count);
    }

    /**
     * get analytics tracker
     *
     * @param context Context
     * @return tracker
     */
    public final static com.google.android.gms.analytics.Tracker getAnalyticsTracker(final Context context) {

        // Each call creates a new tracker with advertising-id collection turned on; the tracking
        // id is passed as a string literal.
        com.google.android.gms.analytics.Tracker tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context)
                .newTracker("YOUR_GA_TRACKING_ID");
        tracker.enableAdvertisingIdCollection(true);

        return tracker;
    }

    public final static void sendScreenName(final Context context, final String screenName) {

        com.google.android.gms.analytics.Tracker tracker = getAnalyticsTracker(context);
        // "&cd" carries the screen name on the tracker, and the screen-view hit sent next picks it
        // up.
        tracker.set("&cd", screenName);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public final static void sendEvent(final Context context,
                                       final String category,
                                       final String action,
                                       final String label) {

        com.google.android.gms.analytics.Tracker tracker = getAnalyticsTracker(context);
        com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
        // "&ec", "&ea" and "&el" are the event category, action and label parameters of the hit.
        eventBuilder.set("&ec", category);
        eventBuilder.set("&ea", action);
        eventBuilder.set("&el", label);
        tracker.send(eventBuilder.build());
    }

    /**
     * Load Ads
     *
     * @param rootView View
     */
    public final static void loadAds(final View rootView) {
        AdView adView0 = (AdView) rootView.findViewById(R.id.ad0);
        AdView adView1 = (AdView) rootView.findViewById(R.id.ad1);
        AdView adView2 = (AdView) rootView.findViewById(R.id.ad2);

        // A layout with ad2 always uses it alone; otherwise both ad0 and ad1 must exist, and if
        // neither case matches no ad loads.
        if (adView2 != null) {
            AdRequest adRequest = AppUtils.buildAdRequest();
            adView2.setVisibility(View.VISIBLE);
            adView2.loadAd(adRequest);
        } else if (adView0 != null && adView1 != null) {
            AdRequest adRequest = AppUtils.buildAdRequest();

            // 1/4 の確率で ad0 を表示
            int aIndex = new Random().nextInt(4) + 1;

            // nextInt(4) + 1 gives 1 to 4, so only one of four values picks ad0; the other slot is
            // set to GONE so only one banner shows.
            if (aIndex == 1) {
                adView1.setVisibility(View.GONE);
                adView0.setVisibility(View.VISIBLE);
                adView0.loadAd(adRequest);
            } else {
                adView0.setVisibility(View.GONE);
                adView1.setVisibility(View.VISIBLE);
                adView1.loadAd(adRequest);
            }
        }
    }

    /**
     * Make AdRequest for admob ad.
     *
     * @return AdRequest
     */
    public final static AdRequest buildAdRequest() {

        // Every request built here also registers the same test device id.
        return new AdRequest.Builder()
                .addTestDevice("9FFB6BFEDC8DB5E941CE7A599A8DB972")
                .build();
    }

    public final static InterstitialAd createInterstitialAd(final Context context) {

        // The unit id comes from a string resource and loading starts at once, so the ad may be
        // returned while its load is still in progress.
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admob_unit_id));

        AdRequest adRequest = AppUtils.buildAdRequest();
        interstitialAd.loadAd(adRequest);

        return interstitialAd;
    }

    /**
     * 広告の表示有無
     *
     * @param context context
     * @return boolean
     */
    public static boolean isViewAd(final Context context) {

        // The removal windows are checked before the remote config, so no config load happens
        // while one is active.
        if (isAdsRemoved(context)) return false; // 広告の非表示が有効の場合は false を返す

        try {
            AdConfig config = AdConfig.load(context);

            // A missing config means no ad.
            if (config == null) return false;

            boolean isViewAd = config.isAdView;

            if (isViewAd && config.isBeeterS) {
                isViewAd = false; // Beeter S の場合でも広告は表示しない
            }

            // The roll only matters when every earlier check left isViewAd true; e.g. isAdView
            // true, isBeeterS false and adViewPercent 30 shows an ad on about 30 of 100 calls.
            isViewAd = isViewAd && isRandomHit(config.adViewPercent);

            return isViewAd;
        } catch (Exception e) {

            // Any failure while loading or reading the config is logged, using a fixed text when
            // the exception has no message, and yields false.
            String tag = "beeter";
            String errMsg = (e.getMessage() == null) ? "isViewAd failed" : e.getMessage();
            Log.e(tag, errMsg);
        }

        return false;
    }

    /**
     * レベル2 の広告の表示有無
     *
     * @param context context
     * @return boolean
     */
    public static boolean isViewAdLevel2(final Context context) {

        if (isAdsRemoved(context)) return false; // 広告の非表示が有効の場合は false を返す

        try {
            AdConfig config = AdConfig.load(context);

            if (config == null) return false;

            boolean isViewAd = config.isAdView;

            if (isViewAd && config.isBeeterS) {
                isViewAd = false; // Beeter S の場合でも広告は表示しない
            }

            // adLevel が 2 未満の場合は false
            if (config.adLevel < 2) {
                // Level 2 additionally needs adLevel of 2 or more, and then rolls against its own
                // adLevel2ViewPercent.
                isViewAd = false;
            }

            isViewAd = isViewAd && isRandomHit(config.adLevel2ViewPercent);

            return isViewAd;
        } catch (Exception e) {

            String tag = "beeter";
            String errMsg = (e.getMessage() == null) ? "isViewAdLevel2 failed" : e.getMessage();
            Log.e(tag, errMsg);
        }

        return false;
    }

    /**
     * 広告を表示するか
     *
     * @param context context
     * @return boolean
     */
    public static boolean isShowAds(final Context context) {

        if (isAdsRemoved(context) == true) return false; // 広告の非表示が有効の場合は false を返す

        try {
            AdConfig config = AdConfig.load(context);
            // Unlike isViewAd there is no random roll and no level check, so the answer is stable
            // for a given config.
            boolean isViewAd = config != null && config.isAdView && !config.isBeeterS;
            return isViewAd;
        } catch (Exception e) {

            String tag = "beeter";
            String errMsg = (e.getMessage() == null) ? "isShowAds failed" : e.getMessage();
            Log.e(tag, errMsg);
        }

        return false;
    }

    /**
     * 広告が除去されているかを返す
     *
     * @param context context
     * @return boolean
     */
    public static boolean isAdsRemoved(final Context context) {

        boolean isAdsRemoved = false;

        // Both windows are measured in seconds against Unix timestamps saved under package-store
        // keys.
        int nowUnixTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int removeAdsTime = AppPrefs.getSentOpinionToRemoveAdsTime(context);

        // 広告を削除させる意見をくれたユーザーは 80時間広告を表示させない
        if (removeAdsTime > 0) {
            // 80 hours is 288,000 s; a time saved 200,000 s ago still hides ads, one saved 300,000
            // s ago does not.
            int removeSeconds = 60 * 60 * 80;
            if (nowUnixTime - removeAdsTime <= removeSeconds) {
                return true;
            }
        }

        // PR ツイートで広告を非表示にしたユーザーは 5日間広告を表示させない
        int premiumRemoveTime = AppPrefs.getPackageStorage(context).getInt("pr_tweet_ads_remove_ads_time");
        // Five days is 432,000 s, checked on its own after the first window; a stored value of 0
        // or below skips this check.
        if (premiumRemoveTime > 0) {
            int removeDays = 60 * 60 * 24 * 5;
            if (nowUnixTime - premiumRemoveTime <= removeDays) {
                return true;
            }
        }

        // Still false here, reached only when neither window is active.
        return isAdsRemoved;
    }

    /**
     * Ad index
     */
    public static int randomAdIndex() {

        // Returns 0 to 3 inclusive.
        Random rand = new Random();
        return rand.nextInt(4);
    }

    /**
     * get ad header pr text
     *
     * @param context context
     * @param index int
     * @return String
     */
    public static String getPrTextAt(final Context context, final int index) {

        // index must fall within menu_item_pr_text_list, or the array access throws.
        return context.getResources().getStringArray(R.array.menu_item_pr_text_list)[index];
    }

    /**
     * 乱数に合致するかどうかを返す
     * @param percent 当たりの確率 (%)
     * @return boolean
     */
    private static boolean isRandomHit(final int percent) {

        // Builds the winning numbers 1..percent and draws 1..100, so a hit is the same as draw <=
        // percent: with percent 30 a draw of 17 hits and 45 misses; percent 0 never hits and 100
        // or more always hits.
        List<Integer> winNumberList = new ArrayList<Integer>();

        for (int i = 0; i < percent; i++) {
            winNumberList.add(1 + i);
        }

        Random random = new Random();
        final int rand = random.nextInt(100) + 1;

        boolean isViewAd = false;
        for (int i = 0; i < winNumberList.size() ; i++) {
            if (rand == winNumberList.get(i)) {
                isViewAd = true;
            }
        }

        return isViewAd;
    }

    /**
     * clear cache and data
     *
     * @param context Context
     */
    @SuppressWarnings("unchecked")
    public final static void clearCacheAndData(final Context context) {

        // just(1) emits one value with subscription on the io scheduler, but observeOn moves the
        // onNext work to the Android main thread; the error and completion handlers do nothing,
        // and this method returns before the deletion runs.
        Observable.just(1).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1() {
            @Override
            public final void call(Object o) {

                try {
                    // Failures deleting the cache directory are ignored so the storage and
                    // database cleanup below still runs.
                    File dir = context.getCacheDir();
                    if (dir != null && dir.isDirectory()) {
                        deleteRecursively(dir);
                    }
                } catch (Exception e) {
                }

                // 以前保存していたデータを削除
                AppPrefs.getPackageStorage(context).remove("user_data_saved_time_at_home");
                // user_data_saved_time_at_home is the timestamp that isUserDataStale compares
                // against.
                AppPrefs.getPackageStorage(context).remove("muted_user_list_saved_time");
                AppPrefs.getPackageStorage(context).remove("nort_user_list_saved_time");


                // The user id comes from whichever session is active when this work runs, not from
                // a caller argument.
                long userId = TwitterHelper.getActiveSession().getId();
                BTStatus.deleteHomeTimeline();
                BTStatus.deleteUserTimeline(userId);
                // Only rows with tlType above 1, and below only users with listType above 1, are
                // deleted; values 0 and 1 are kept.
                BTStatus.deleteQuery()
                        .where("tlType > ?", 1)
                        .execute();
                BTTwitterUser.deleteAll()
                        .where("listType > ?", 1)
                        .execute();
            }
        }, new rx.functions.Action1() {
            @Override
            public final void call(Object o) {

            }
        }, new rx.functions.Action0() {
            @Override
            public final void call() {

            }
        });
    }

    /**
     * delete dir recursively
     *
     * @param file
     * @return bool
     */
    public static boolean deleteRecursively(final File file) {

        // Children go first because a directory must be empty before File.delete succeeds; the
        // first failed child stops the walk and returns false, leaving the remaining entries.
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // Finally deletes the plain file, or the directory once it is empty.
        return file.delete();
    }

    /**
     * 各アカウントのリストデータの更新時間を確認
     *
     * @param context context
     * @return boolean
     */
    public final static boolean isUserDataStale(final Context context) {

        // 12 hours is 43,200 s; same comparison as isHomeTimelineStale with a longer window.
        int nowUnixTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int lastUnixTime = AppPrefs.getPackageStorage(context).getInt("user_data_saved_time_at_home");

        // 12時間前のデータが残っている状態
        int staleTime = 60 * 60 * 12;
        return nowUnixTime - lastUnixTime > staleTime;
    }

    /**
     * ヘルプ設定データの更新時間を確認
     *
     * @param context context
     * @return boolean
     */
    public final static boolean isHelpConfStale(final Context context) {

        int nowUnixTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        // Same 12-hour rule, applied to the help config timestamp.
        int lastUnixTime = AppPrefs.getPackageStorage(context).getInt("help_conf_data_saved_time");

        // 12時間前のデータが残っている状態
        int staleTime = 60 * 60 * 12;
        return nowUnixTime - lastUnixTime > staleTime;
    }

    /**
     * android 6 強い権限をリクエスト (アプリ起動時の一度だけ)
     *
     * @param activity Activity
     */
    public final static void requestMarshmallowPermissions(final Activity activity) {

        // Runtime permissions exist only from API 23, so older releases return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // marshmallow for >= 23
            return;
        }

        KVStorage prefs = AppPrefs.getPackageStorage(activity);
        boolean isChecked = prefs.getBoolean("is_marshmallow_permissions_checked_first");
        // The flag is saved after the first pass whatever the user answers, so this request runs
        // at most once while the key remains.
        if (isChecked) {
            return;
        }

        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        int permissionsLength = permissions.length;

        boolean isPermissionChecked = true;
        for (int i = 0; i < permissionsLength; i++) {
            String permission = permissions[i];
            // Stays true only if all five are granted; one missing permission triggers a request
            // for the whole set.
            isPermissionChecked = isPermissionChecked && (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED);
        }

        int code = 100;

        if (!isPermissionChecked) {
            // Request code 100 is also used by requestPermission and requestPermissions, so a
            // result handler cannot tell these requests apart by code.
            ActivityCompat.requestPermissions(activity, permissions, code);
        }

        // request してローカルに記録
        prefs.saveBoolean("is_marshmallow_permissions_checked_first", true);
    }

    public final static void requestPermission(final Activity activity, final String permission) {

        String[] permissions = {
                permission
        };
        ActivityCompat.requestPermissions(activity, permissions, 100);
    }

    public final static void requestPermissions(final Activity activity, final String[] permissions) {

        ActivityCompat.requestPermissions(activity, permissions, 100);
    }

    public final static String getDeviceUuid(final Context context) {

        KVStorage prefs = AppPrefs.getPackageStorage(context);

        String uuid = prefs.getString("beeter_device_uuid");

        // Generated on first call and saved in the package store, so later calls return the same
        // value while that key remains.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.saveString("beeter_device_uuid", uuid);
        }

        return uuid;
    }

    /**
     * open site on chrome custom tabs
     *
     * @param context context
     * @param url URL String
     */
    public final static void openCustomTabs(final Context context, final String url) {

        // Opens nothing itself; only a broadcast with this action and the url extra is sent.
        Intent intent = new Intent("home_open_site_custom_tabs_broadcast");
        intent.putExtra("url", url);
        context.sendBroadcast(intent);
    }

    /**
     * logout
     *
     * @param context context
     * @param userId long
     */
    public final static void logout(final Context context, final long userId) {

        // Read before clearSession so the comparison below uses the account that was active when
        // logout began.
        long currentUserId = TwitterHelper.getActiveSession().getId();

        // logout
        com.twitter.sdk.android.Twitter.getSessionManager().clearSession(userId);

        String userIdString = String.valueOf(userId);

        // 投稿ページ保存用データを削除
        AppPrefs.getPreferenceStorage(context).remove(userIdString + "main_tabs_data");
        // Beeterデータを削除
        AppPrefs.getPackageStorage(context).remove("user_data_id_" + userIdString);

        // cache and data を削除
        AppUtils.clearCacheAndData(context);

        // アカウントに紐づく realm を削除
        io.realm.Realm realm = AppPrefs.openRealm(context, userId);
        // Deletes that user's DirectMessage2 and Draft objects in one transaction, in the per-user
        // Realm file that AppPrefs.openRealm names from the user id.
        realm.beginTransaction();
        realm.where(DirectMessage2.class).findAll().deleteAllFromRealm();
        realm.where(Draft.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();

        // ログアウトしたアカウントがアクティブだった場合は別のセッションをアクティブにする
        if (userId == currentUserId) {
            // Picks whichever entry the session map iterator returns first; with no sessions left,
            // no new active session is set.
            Iterator<Map.Entry<Long, com.twitter.sdk.android.core.TwitterSession>> iterator = com.twitter.sdk.android.Twitter.getSessionManager()
                    .getSessionMap().entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<Long, com.twitter.sdk.android.core.TwitterSession> entry = iterator.next();
                com.twitter.sdk.android.Twitter.getSessionManager()
                        .setActiveSession(entry.getValue());
            }
        }
    }

}
