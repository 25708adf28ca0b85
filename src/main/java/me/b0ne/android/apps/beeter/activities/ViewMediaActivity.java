/*
 * Shows a single image, an image gallery or a video full screen. The static start methods pack the
 * choice into Intent extras: media_type 1 for images and 2 for video, plus the URL list, start
 * position, DM flag and video service type. onCreate reads these extras back, then builds a
 * fragment and puts it in the base frame. Instagram and Flickr page links are first turned into
 * direct image URLs, either from MediaCache or by an asynchronous HTTP request whose callback
 * shows the fragment later. The imageFragment and videoFragment fields survive recreation through
 * saved state, and the options menu uses them, for example to save the current gallery image.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.ImageSaveTarget;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.PlayVideoFragment;
import me.b0ne.android.apps.beeter.fragments.ViewFullImageFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.HttpHelper;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;
import me.b0ne.android.apps.beeter.models.settings.MediaCache;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import okhttp3.Response;

public class ViewMediaActivity extends AppCompatActivity
        implements MenuDialogFragment.MenuDialogListener, CDialogFragment.CDialogListener {

    /**
     * Each start method sets FLAG_ACTIVITY_NEW_TASK so it can be called with a non-activity
     * Context, as InstagramFetchCallback does with the application context. Here position is the
     * index in images of the first page shown.
     */
    public static void startWithImageList(Context context, ArrayList<String> images, int position) {
        Intent intent = new Intent(context, ViewMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra("image_list_data", images);
        intent.putExtra("view_image_position", position);
        intent.putExtra("media_type", 1);
        context.startActivity(intent);
    }

    /**
     * Wraps one URL in a one-item list opened at position 0. If MediaUrlUtils resolves it to
     * another URL, the resolved one is stored; otherwise the given URL is stored unchanged.
     */
    public static void startWithImageUrl(Context context, String url) {
        String resolvedUrl;

        ArrayList<String> list = new ArrayList<>();
        resolvedUrl = MediaUrlUtils.resolveImageUrl(url);
        list.add(resolvedUrl != null ? resolvedUrl : url);

        Intent intent = new Intent(context, ViewMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra("image_list_data", list);
        intent.putExtra("view_image_position", 0);
        intent.putExtra("media_type", 1);
        context.startActivity(intent);
    }

    /**
     * Same as startWithImageUrl, but also sets is_for_dm, so onCreate builds the DM variant of the
     * image fragment and the Save item is hidden.
     */
    public static void startForDm(Context context, String url) {
        String resolvedUrl;

        ArrayList<String> list = new ArrayList<>();
        resolvedUrl = MediaUrlUtils.resolveImageUrl(url);
        list.add(resolvedUrl != null ? resolvedUrl : url);

        Intent intent = new Intent(context, ViewMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra("image_list_data", list);
        intent.putExtra("view_image_position", 0);
        intent.putExtra("media_type", 1);
        intent.putExtra("is_for_dm", true);
        context.startActivity(intent);
    }

    /**
     * video_service_type drives the service button: 0 hides it, 1 gives it the Vine icon and link,
     * and 2 gives it the Instagram icon and link.
     */
    public static void startVideo(Context context, String url) {
        Intent intent = new Intent(context, ViewMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("media_type", 2);
        intent.putExtra("video_url", url);
        intent.putExtra("video_service_type", 0);
        context.startActivity(intent);
    }

    /**
     * url is the Instagram post page, kept under insta_url for the service button; videoUrl is the
     * stream that is actually played.
     */
    public static void startInstagramVideo(Context context, String url, String videoUrl) {
        Intent intent = new Intent(context, ViewMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("media_type", 2);
        intent.putExtra("insta_url", url);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("video_service_type", 2);
        context.startActivity(intent);
    }

    /**
     * For Vine, the same URL is both played and opened by the service button.
     */
    public static void startVineVideo(Context context, String url) {
        Intent intent = new Intent(context, ViewMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("media_type", 2);
        intent.putExtra("video_url", url);
        intent.putExtra("video_service_type", 1);
        context.startActivity(intent);
    }

    private boolean isForDm;
    /**
     * Package-visible so that InstagramFetchCallback can set it once its asynchronous fetch
     * finishes.
     */
    ViewFullImageFragment imageFragment;
    private PlayVideoFragment videoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, which leaves only the empty placeholder
        // fragment.
        int mediaType = intent.getIntExtra("media_type", 0);
        isForDm = intent.getBooleanExtra("is_for_dm", false);

        // Placeholder that is shown when no branch below replaces it.
        Fragment fragment = new Fragment();
        // Fragments are built only on a fresh start. After recreation, the instances stored by
        // onSaveInstanceState are reused instead of refetching.
        if (savedInstanceState == null) {
            if (mediaType == 1) {
                ArrayList<String> images = intent.getStringArrayListExtra("image_list_data");
                // With an empty list the method returns before any fragment is shown.
                if (images.size() == 0)
                    return;

                // Only the first URL decides the Instagram or Flickr path; on those paths the rest
                // of the list is not used.
                String url = images.get(0);
                // On a cache hit the direct image URL is shown at once. Otherwise the page is
                // fetched, and InstagramFetchCallback fills imageInsta and shows the fragment
                // later, so onCreate returns with nothing shown yet.
                if (MediaUrlUtils.isInstagramUrl(url)) {
                    String image = MediaCache.getInstagramCache().get(url);
                    ArrayList<String> imageInsta = new ArrayList<>();
                    if (image != null) {
                        imageInsta.add(image);
                        imageFragment = ViewFullImageFragment.newInstance(imageInsta, 0);
                        showFragment(imageFragment);
                        return;
                    }
                    HttpHelper.get(url, new InstagramFetchCallback(this, url, imageInsta));
                    return;
                } else if (MediaUrlUtils.isFlickrUrl(url)) {
                    // The Flickr cache is loaded on first use.
                    if (MediaCache.flickrCache == null)
                        MediaCache.loadFlickrCache();

                    String image = MediaCache.flickrCache.get(url);
                    final ArrayList<String> imageFlickr = new ArrayList<>();
                    if (image != null) {
                        // The cached URL's _z.jpg suffix is swapped for _b.jpg, the same suffix
                        // that the API path below builds.
                        imageFlickr.add(image.replace("_z.jpg", "_b.jpg"));
                        imageFragment = ViewFullImageFragment.newInstance(imageFlickr, 0);
                        showFragment(imageFragment);
                        return;
                    }
                    // On a cache miss, the photo id extracted from the page URL is sent to the
                    // photos.getInfo REST method, asking for plain JSON without a callback
                    // wrapper.
                    String flickr_api_url = "https://api.flickr.com/services/rest/?method=flickr.photos.getInfo&api_key=YOUR_FLICKR_API_KEY&secret=YOUR_FLICKR_SECRET&photo_id=";
                    String flickr_photo_id = MediaUrlUtils.extractFlickrId(url);
                    String postfix = "&format=json&nojsoncallback=1";
                    String requestUrl = flickr_api_url + flickr_photo_id + postfix;
                    HttpHelper.get(requestUrl, new HttpHelper.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                            JsonObject photo = json.get("photo").getAsJsonObject();
                            String farm_id = "farm" + photo.get("farm").getAsInt();
                            String server_id = photo.get("server").getAsString();
                            String id = photo.get("id").getAsString();
                            String secret = photo.get("secret").getAsString();
                            String imageUrl = "https://" + farm_id + ".staticflickr.com/" + server_id + "/" + id + "_" + secret + "_b.jpg";
                            imageFlickr.add(imageUrl);
                            imageFragment = ViewFullImageFragment.newInstance(imageFlickr, 0);
                            showFragment(imageFragment);
                        }

                        @Override
                        public void onFailure(Response response, Throwable throwable) {
                        }
                    });
                    return;
                } else {
                    // Any other URL list is shown as it is, opening at the requested page.
                    int index = intent.getIntExtra("view_image_position", 0);
                    if (isForDm)
                        imageFragment = ViewFullImageFragment.newInstanceForDm(images, index);
                    else
                        imageFragment = ViewFullImageFragment.newInstance(images, index);
                    fragment = imageFragment;
                }
            } else if (mediaType == 2) {
                // The layout's progress view is hidden at this point only on the video path.
                findViewById(R.id.progress).setVisibility(View.GONE);
                videoFragment = PlayVideoFragment.newInstance(intent.getStringExtra("video_url"));
                fragment = videoFragment;
            }
            // For any media_type other than 1 or 2, fragment is still the empty Fragment created
            // above.
            showFragment(fragment);
        } else {
            // Reuses the instances that onSaveInstanceState stored under these keys, chosen by the
            // same media_type extra.
            if (mediaType == 1) {
                imageFragment = (ViewFullImageFragment) getSupportFragmentManager().getFragment(savedInstanceState, "view_img_fragment");
                fragment = imageFragment;
            } else if (mediaType == 2) {
                videoFragment = (PlayVideoFragment) getSupportFragmentManager().getFragment(savedInstanceState, "play_video_fragment");
                fragment = videoFragment;
            }
            showFragment(fragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only fragments that were actually created are stored, so the keys read back in onCreate
        // and onRestoreInstanceState may be absent.
        if (imageFragment != null)
            getSupportFragmentManager().putFragment(outState, "view_img_fragment", imageFragment);

        if (videoFragment != null)
            getSupportFragmentManager().putFragment(outState, "play_video_fragment", videoFragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and sets both fields again from the same bundle entries, including
        // the one onCreate skipped because it did not match media_type.
        imageFragment = (ViewFullImageFragment) getSupportFragmentManager().getFragment(savedInstanceState, "view_img_fragment");
        videoFragment = (PlayVideoFragment) getSupportFragmentManager().getFragment(savedInstanceState, "play_video_fragment");
    }

    private int getMediaType() {
        // Read from the intent on each call rather than kept in a field.
        return getIntent().getIntExtra("media_type", 0);
    }

    private int getVideoServiceType() {
        return getIntent().getIntExtra("video_service_type", 0);
    }

    /**
     * Each call replaces whatever is in base_frame. commitAllowingStateLoss lets the HTTP
     * callbacks commit even after the activity state has been saved, where a plain commit would
     * throw.
     */
    final void showFragment(Fragment fragment) {
        if (getSupportFragmentManager() != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.base_frame, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Videos get the play menu, with the service button set by video_service_type. Images get
        // the full-image menu, with Save hidden for DMs. Any other media type inflates no menu
        // here.
        int mediaType = getMediaType();
        if (mediaType == 2) {
            getMenuInflater().inflate(R.menu.menu_play_video, menu);
            int videoServiceType = getVideoServiceType();
            MenuItem item_to_service = menu.findItem(R.id.action_to_service);
            if (videoServiceType == 2) {
                item_to_service.setIcon(R.drawable.bt_ic_instagram_white);
            } else if (videoServiceType == 1)
                item_to_service.setIcon(R.drawable.bt_ic_vine_white);
            else
                item_to_service.setVisible(false);
        } else if (mediaType == 1) {
            getMenuInflater().inflate(R.menu.menu_view_full_image, menu);
            if (isForDm) menu.findItem(R.id.action_save).setVisible(false);
        }

        // The ad item is only ever shown here, never hidden; the null check covers menus that do
        // not contain it.
        if (AppUtils.isViewAd(this) && menu.findItem(R.id.action_ad) != null)
            menu.findItem(R.id.action_ad).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * All dialog listener callbacks have empty bodies, so button presses in dialogs shown from
     * this activity trigger nothing further here.
     */
    @Override
    public final void onMenuItemClick(String tag, int position, String value) {

    }

    @Override
    public void onPositiveBtnClick(String tag) {

    }

    @Override
    public void onNeutralBtnClick(String tag) {

    }

    @Override
    public void onNegativeBtnClick(String tag) {

    }

    @Override
    public void onItemsClick(String tag, int position) {

    }

    @Override
    public void onDialogCancel(String tag) {

    }

    @Override
    public void onDialogDismiss(String tag) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the activity and returns true directly; every other case breaks out
            // and falls through to the superclass call.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_ad:
                AppUtils.sendEvent(this, "AdIcon", "Selected", "ViewFullImageActivity");
                // Sends a broadcast with this action so that a registered receiver can show an
                // interstitial ad.
                sendBroadcast(new Intent("home_show_interstitial_ad_broadcast"));
                break;
            case R.id.action_to_service:
                int videoServiceType = getVideoServiceType();
                // Instagram opens the post page and Vine opens the video URL itself; for type 0
                // nothing is opened, since the button is hidden then.
                if (videoServiceType == 2) {
                    Utils.gotoWeb(this, getIntent().getStringExtra("insta_url"));
                    break;
                } else if (videoServiceType == 1)
                    Utils.gotoWeb(this, getIntent().getStringExtra("video_url"));
                break;
            case R.id.action_save:
                // Save works only for images with an existing image fragment. Each storage check
                // shows an OK-only dialog and stops.
                if (getMediaType() == 1 && imageFragment != null) {
                    ViewFullImageFragment fragment = imageFragment;
                    CDialogFragment dialog = CDialogFragment.newInstance();
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        dialog.setMessage(fragment.context.getString(R.string.sdcard_unmounted));
                        dialog.setPositiveBtnText("OK");
                        dialog.show(fragment.getFragmentManager(), null);
                        break;
                    }
                    if (!Environment.getExternalStorageDirectory().canWrite()) {
                        dialog.setMessage(fragment.context.getString(R.string.permission_denied_to_write_storage));
                        dialog.setPositiveBtnText("OK");
                        dialog.show(fragment.getFragmentManager(), null);
                        break;
                    }
                    // Ask for the original-size image where the URL allows it
                    String url = fragment.imageList.get(fragment.viewPager.getCurrentItem());
                    if (url.endsWith(":large")) {
                        url = url.replace(":large", ":orig");
                    } else if (url.startsWith("https://pbs.") && url.endsWith(".jpg")) {
                        url = url + ":orig";
                    }
                    // The target is created once per fragment and then reused, so url reaches its
                    // constructor only on the first save.
                    if (fragment.saveTarget == null) {
                        fragment.saveTarget = new ImageSaveTarget(fragment, url);
                    }
                    // Picasso loads the image asynchronously and delivers the result to the save
                    // target.
                    fragment.picasso.load(url).into(fragment.saveTarget);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Repeats BaseActivity's status-bar handling, because this class extends AppCompatActivity
     * directly and does not inherit that behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppPrefs.isHideStatusBar(this)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Static nested class that holds the activity explicitly. It parses a fetched Instagram post
     * page, then either relaunches the viewer in video mode or fills imageList and shows the
     * gallery.
     */
    private static class InstagramFetchCallback implements HttpHelper.ResponseCallback {
        private final ViewMediaActivity activity;
        private final String url;
        private final ArrayList<String> imageList;

        InstagramFetchCallback(ViewMediaActivity activity, String url, ArrayList<String> imageList) {
            this.activity = activity;
            this.url = url;
            this.imageList = imageList;
        }

        @Override
        public final void onSuccess(String response) {
            String medium = null;
            // Captures the content of the medium meta tag. The greedy (.*) stretches to the last
            // matching " / on that line.
            Matcher m = Pattern.compile("meta name=\"medium\" content=\"(.*)\" /", Pattern.MULTILINE).matcher(response);
            if (m.find() && !m.group(1).isEmpty())
                medium = m.group(1);

            // A non-image post is opened in the video player
            if (medium != null && !medium.equals("image")) {
                // og:video supplies the stream URL. The viewer is relaunched in video mode from
                // the application context and this instance finishes. If no og:video tag is found,
                // the image parsing below runs instead.
                Matcher videoMatcher = Pattern.compile("\"og:video\" content=\"(.*)\" /", Pattern.MULTILINE).matcher(response);
                if (videoMatcher.find() && videoMatcher.group(1) != null && !videoMatcher.group(1).isEmpty()) {
                    String videoUrl = videoMatcher.group(1);
                    startInstagramVideo(activity.getApplicationContext(), url, videoUrl);
                    activity.finish();
                    return;
                }
            }

            try {
                // The window._sharedData JSON is walked along entry_data, PostPage[0], graphql and
                // shortcode_media. Any missing key or unexpected shape throws, and the catch opens
                // the post in a browser instead.
                Matcher jsDataMatcher = Pattern.compile("<script type=\"text/javascript\">window._sharedData = (.*);</script>", Pattern.MULTILINE).matcher(response);
                if (jsDataMatcher.find() && jsDataMatcher.group(1) != null && !jsDataMatcher.group(1).isEmpty()) {
                    JsonParser parser = new JsonParser();

                    JsonObject core = parser.parse(jsDataMatcher.group(1)).getAsJsonObject().get("entry_data").getAsJsonObject().get("PostPage").getAsJsonArray().get(0).getAsJsonObject().get("graphql").getAsJsonObject().get("shortcode_media").getAsJsonObject();
                    // A single-image post has no edge_sidecar_to_children, and its display_url is
                    // cached for the next visit. For a multi-image post, each child's display_url
                    // is added to the list but nothing is cached.
                    if (core.get("edge_sidecar_to_children") == null) {
                        String imageUrl = core.get("display_url").getAsString();
                        MediaCache.getInstagramCache().put(url, imageUrl);
                        imageList.add(imageUrl);
                    } else {
                        for (JsonElement edge : core.get("edge_sidecar_to_children").getAsJsonObject().get("edges").getAsJsonArray()) {
                            String imageUrl = edge.getAsJsonObject().get("node").getAsJsonObject().get("display_url").getAsString();
                            imageList.add(imageUrl);
                        }
                    }

                    // Reached only when the _sharedData script was found; otherwise no fragment is
                    // shown.
                    activity.imageFragment = ViewFullImageFragment.newInstance(imageList, 0);
                    activity.showFragment(activity.imageFragment);
                }
            } catch (Exception e) {
                Log.e("beeter", "ViewMediaActivity:checkInstagramMedia: ERROR: " + e.getLocalizedMessage());
                Utils.gotoWeb(activity, url);
            }
        }

        @Override
        public final void onFailure(Response response, Throwable throwable) {
            // On failure the error is only logged, and the activity stays without a media
            // fragment.
            Log.e("beeter", "ViewMediaActivity:checkInstagramMedia: " + (throwable != null ? throwable.getMessage() : ""));
        }
    }
}
