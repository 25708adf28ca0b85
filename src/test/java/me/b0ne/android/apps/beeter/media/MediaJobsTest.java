/*
 * Tests that drive the app against a local Twitter API server reached through TestEnv. Media is
 * uploaded and tweeted with twitter4j, then the home timeline, media viewer, video player, save
 * action, in-app browser and web history are worked through their views and menus. Most tests
 * follow one path: post data, open HomeActivity as the user, find the status row with row(), click
 * it, then build the activity it started with next(). Results that arrive later are awaited with
 * conditions handed to TestEnv.waitFor. In the save test, LegacyMediaStore stands in for the media
 * store provider and records inserted rows in a static list that each new provider instance
 * empties.
 */
package me.b0ne.android.apps.beeter.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.SimpleWebViewActivity;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.adapters.TimelineAdapter;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.PlayVideoFragment;
import me.b0ne.android.apps.beeter.fragments.WebHistoryFragment;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTWebHistory;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import me.b0ne.android.apps.beeter.models.settings.MediaCache;
import me.b0ne.android.apps.beeter.services.UpdateStatusService;
import standin.twitter.TwitterApiServer;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

/** The image viewer, the video player, saving images, the in-app browser and its history (J61-J65). */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * PNG bytes uploaded as photo media by the photo, rotate, recycle and save tests.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /** The leading bytes of an mp4 file, which is all the server looks at. */
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0};
    /**
     * Activities and services are started against this application, and its shadow queues those
     * starts for next() and for the service lookup in the browser test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Uploads the bytes as the user and, with a text, posts a tweet carrying them; returns the media id. */
    private static long postMedia(TwitterApiServer.User user, String text, String name, byte[] bytes) throws Exception {
        Twitter twitter = TestEnv.twitter(user);
        // The upload comes first so its id can be attached to the tweet; with a null text the
        // media stays unattached, and the caller opens it by URL instead.
        long mediaId = twitter.uploadMedia(name, new ByteArrayInputStream(bytes)).getMediaId();
        if (text != null) {
            StatusUpdate update = new StatusUpdate(text);
            update.setMediaIds(mediaId);
            twitter.updateStatus(update);
        }
        return mediaId;
    }

    /** The media store as apps targeting API 25 see it: it takes a file's path (_data) as given and opens the row as that file. */
    public static final class LegacyMediaStore extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test reads the
         * rows through the class rather than through an instance.
         */
        static final List<ContentValues> INSERTED = new ArrayList<>();

        @Override
        public boolean onCreate() {
            INSERTED.clear(); // each test sets up a new, empty store
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert is recorded, and the answer is a file URI built from the given _data
            // path; a null DATA value makes new File throw a NullPointerException.
            INSERTED.add(values);
            return Uri.fromFile(new File(values.getAsString(MediaStore.MediaColumns.DATA)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only insert records anything; query, getType, delete and update give empty answers.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The photo counts as shown once a view tagged img0 can be found inside the view pager.
     */
    private static void waitForPhoto(final ViewMediaActivity viewer) {
        TestEnv.waitFor("the photo loaded from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.findViewById(R.id.view_pager).findViewWithTag("img0") != null;
            }
        });
    }

    private static HomeActivity home(TwitterApiServer.User user) {
        // TestEnv.login(user) supplies the launch intent, and setup() takes the activity through
        // create, start and resume to visible.
        return Robolectric.buildActivity(HomeActivity.class, TestEnv.login(user)).setup().get();
    }

    /** The laid-out row of the first status in the activity's tweet lists whose text starts with the text. */
    private static View row(final FragmentActivity screen, final String text) {
        // One-element arrays let the anonymous Callable hand its result out, since it may only
        // capture final locals.
        final CommonTweetListFragment[] list = new CommonTweetListFragment[1];
        final int[] position = new int[1];
        TestEnv.waitFor("a row of " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only top-level fragments are scanned; a list whose adapter is still null is
                // skipped. The first status whose text starts with the prefix wins, so among two
                // statuses sharing a prefix the earlier one is returned.
                for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
                    if (page instanceof CommonTweetListFragment && ((CommonTweetListFragment) page).adapter != null) {
                        List<BTStatus> statuses = ((CommonTweetListFragment) page).adapter.statuses;
                        for (int i = 0; i < statuses.size(); i++) {
                            if (statuses.get(i).text != null && statuses.get(i).text.startsWith(text)) {
                                list[0] = (CommonTweetListFragment) page;
                                position[0] = i;
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        // RecyclerView keeps no holder for positions off screen, so the row is scrolled in before
        // its holder is asked for.
        list[0].recyclerView.scrollToPosition(position[0]);
        // A short list asks for the next page at once and draws its last row as the loading row until that page is in.
        TestEnv.waitFor("the row on screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list[0].adapter.showLoadingRow && list[0].recyclerView.findViewHolderForAdapterPosition(position[0]) != null;
            }
        });
        // The wait above has confirmed that this holder is non-null.
        return list[0].recyclerView.findViewHolderForAdapterPosition(position[0]).itemView;
    }

    /** The activity's fragment of the type (at any depth), once it is there. */
    private static Fragment fragment(final FragmentActivity screen, final Class<? extends Fragment> type) {
        // The list works as a queue. Each pass adds the top-level fragments, then walks the list,
        // adding each visited fragment's children to the end, so nested fragments are reached
        // breadth-first. For example, a parent holding a WebHistoryFragment puts the parent at
        // index 0 and its child at index 1, which matches.
        final List<Fragment> found = new ArrayList<>();
        TestEnv.waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found.addAll(screen.getSupportFragmentManager().getFragments());
                for (int i = 0; i < found.size(); i++) {
                    if (type.isInstance(found.get(i))) {
                        return true;
                    } else if (found.get(i) != null && found.get(i).getChildFragmentManager().getFragments() != null) {
                        found.addAll(found.get(i).getChildFragmentManager().getFragments());
                    }
                }
                // After a miss the list is emptied so the next attempt starts fresh; after a hit
                // it is left filled for the loop below.
                found.clear();
                return false;
            }
        });
        // The first fragment of the type in breadth-first order is returned.
        for (Fragment f : found) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** Builds the next started activity of the type (others started before it are skipped). */
    private <T extends Activity> T next(Class<T> type) {
        // Each getNextStartedActivity call removes one intent from the queue. Intents without a
        // component, or for another class, are dropped, and the assertion fails once the queue
        // runs dry. The matching intent is used to build the activity, so its extras reach it.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aTweetsPhotoOpensFullScreen() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("photo");
        // With a single photo, the viewer's title reads 1/1.
        postMedia(user, "look at this", "p.png", PNG);

        row(home(user), "look at this").findViewById(R.id.tw_photo1_1).performClick();
        ViewMediaActivity viewer = next(ViewMediaActivity.class);
        waitForPhoto(viewer);
        assertEquals("1/1", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void rotatingAPhotoAddsNoPageAndADmPhotosLoaderStopsOnceItIsIn() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("rotator");
        TestEnv.login(user); // a DM photo is fetched as the signed-in user
        long mediaId = postMedia(user, null, "r.png", PNG);
        final ArrayList<String> images = new ArrayList<>();
        // The URL names the uploaded media on the local server, so the viewer is started with it
        // directly rather than from a tweet.
        images.add(TestEnv.server().getBaseUrl() + "/media/" + mediaId + ".png:large");
        ViewMediaActivity.startWithImageList(app, images, 0);
        ViewMediaActivity viewer = next(ViewMediaActivity.class);
        waitForPhoto(viewer);
        ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.view_pager);
        // The page count is read after the photo shows, so a rotation that added a pager child
        // would raise it.
        int pages = pager.getChildCount();
        viewer.findViewById(R.id.left_rotate_btn).performClick();
        viewer.findViewById(R.id.right_rotate_btn).performClick();
        // This lets work queued by the two clicks run before the count is compared.
        TestEnv.idle();
        assertEquals(pages, pager.getChildCount());

        // The Picasso instance is made first, so the baseline loader count is read with it already
        // in place.
        Picasso.with(app);
        final long loaders = TestEnv.picassoLoaders();
        ViewMediaActivity.startForDm(app, images.get(0));
        waitForPhoto(next(ViewMediaActivity.class));
        // The DM viewer passes once the loader count is back to the baseline taken before it
        // opened.
        TestEnv.waitFor("the DM photo's loader to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestEnv.picassoLoaders() == loaders;
            }
        });
    }

    @Test
    public void aRecycledRowShowsTheNextTweetsSinglePhoto() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("recycler");
        postMedia(user, "a photo", "p.png", PNG);
        TestEnv.twitter(user).updateStatus("a clip https://vine.co/v/abc");
        // The clip's URL is mapped to a media file the server doesn't have, so loading its
        // thumbnail fails and its photo view ends up GONE.
        MediaCache.init();
        MediaCache.urlCache.put("https://vine.co/v/abc", TestEnv.server().getBaseUrl() + "/media/none.png");

        View clip = row(home(user), "a clip");
        final View photo = clip.findViewById(R.id.tw_photo1_1);
        TestEnv.waitFor("the clip's thumbnail to fail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getVisibility() == View.GONE;
            }
        });
        RecyclerView list = (RecyclerView) clip.getParent();
        TimelineAdapter adapter = (TimelineAdapter) list.getAdapter();
        // The test doesn't fix the order of the two statuses, so the photo tweet's index is looked
        // up. Binding the clip's holder to it must make the photo view VISIBLE again, showing that
        // the GONE left by the failed load doesn't carry over.
        int photoRow = adapter.statuses.get(0).text.startsWith("a photo") ? 0 : 1;
        adapter.onBindViewHolder(list.getChildViewHolder(clip), photoRow);
        assertEquals(View.VISIBLE, photo.getVisibility());
    }

    @Test
    public void aTweetsVideoPlaysItsMp4Variant() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("video");
        long mediaId = postMedia(user, "a clip", "v.mp4", MP4);

        row(home(user), "a clip").findViewById(R.id.tw_photo1_1).performClick();
        ViewMediaActivity player = next(ViewMediaActivity.class);
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        // The player is handed the server's .mp4 URL for the uploaded media.
        assertEquals(TestEnv.server().getBaseUrl() + "/media/" + mediaId + ".mp4", shadowOf(video).getVideoURIString());

        // A tap (a press, its release a moment later) hides the controls; the next one shows them.
        View toolbar = fragment(player, PlayVideoFragment.class).getView().findViewById(R.id.toolbar);
        tap(video);
        // A negative translationY means the toolbar has moved up out of view; zero means it is
        // back in place.
        assertTrue(toolbar.getTranslationY() < 0);
        tap(video);
        assertEquals(0, toolbar.getTranslationY(), 0);
    }

    private static void tap(View view) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. The press is
        // at time 0 and the release at 150 ms, with the main looper advanced by the same gap in
        // between. The final one-second idle lets delayed handling finish before the toolbar is
        // read.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void savingNeedsMountedStorageThenWritesTheImageIntoDownloads() throws Exception {
        long mediaId = postMedia(TestEnv.newUser("saver"), null, "s.png", PNG);
        ArrayList<String> images = new ArrayList<>();
        images.add(TestEnv.server().getBaseUrl() + "/media/" + mediaId + ".png:large");
        ViewMediaActivity.startWithImageList(app, images, 0);
        ViewMediaActivity viewer = next(ViewMediaActivity.class);
        waitForPhoto(viewer);
        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // With storage unmounted, the save action shows an alert carrying sdcard_unmounted instead
        // of writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(viewer).clickMenuItem(R.id.action_save);
        TestEnv.waitFor("the dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(app.getString(R.string.sdcard_unmounted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The provider is registered before storage is mounted, so every later insert from the
        // save path is recorded in INSERTED.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A Downloads where no file can be made (here a link to /proc) takes no image: nothing is recorded and no
        // success is told.
        assertTrue(downloads.delete());
        // Downloads must be deleted first, because a link can't be created where an entry already
        // exists.
        java.nio.file.Files.createSymbolicLink(downloads.toPath(), new File("/proc").toPath());
        shadowOf(viewer).clickMenuItem(R.id.action_save);
        TestEnv.waitFor("the failure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.permission_denied_to_write_storage).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A failed write leaves no media store row behind.
        assertTrue(LegacyMediaStore.INSERTED.isEmpty());
        // Deleting the link removes only the link; then a real, empty directory is made for the
        // successful save.
        assertTrue(downloads.delete() && downloads.mkdirs());

        shadowOf(viewer).clickMenuItem(R.id.action_save);
        TestEnv.waitFor("a saved image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // list() gives null while the directory can't be read, so the condition checks for
                // that before counting exactly one file.
                return downloads.list() != null && downloads.list().length == 1;
            }
        });
        assertTrue(downloads.list()[0].endsWith(".jpg"));
        // The media store row's _data must be the exact path of the written file.
        assertEquals(new File(downloads, downloads.list()[0]).getPath(),
                LegacyMediaStore.INSERTED.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals(app.getString(R.string.saved_image_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkInATweetOpensInTheInAppBrowserAndEntersTheHistory() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("reader");
        TestEnv.twitter(user).updateStatus("read http://example.com/page");

        HomeActivity home = home(user);
        row(home, "read").performClick();
        // The status menu opens as a MenuDialogFragment, and its dialog is read back from it.
        AlertDialog menu = (AlertDialog) ((MenuDialogFragment) fragment(home, MenuDialogFragment.class)).getDialog();
        int link = 0;
        // Menu items are scanned until one has actionId 8. There is no upper bound, so the item
        // must be present.
        while (((StatusMenuItem) menu.getListView().getAdapter().getItem(link)).actionId != 8) {
            link++;
        }
        shadowOf(menu).clickOnItem(link);
        // The history entry is written when the item is clicked, before the browser activity is
        // built.
        assertEquals("http://example.com/page", BTWebHistory.listRecent(app).get(0).url);
        SimpleWebViewActivity browser = next(SimpleWebViewActivity.class);
        assertEquals("http://example.com/page", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());

        shadowOf(browser).clickMenuItem(R.id.action_share_tweet);
        // Started services are drained until UpdateStatusService appears; if it never does, a null
        // intent ends the loop with a NullPointerException.
        Intent service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(UpdateStatusService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // The service is created and given a start command by hand (flags 0, startId 1), so its
        // work runs under the test's control.
        Robolectric.buildService(UpdateStatusService.class, service).create().startCommand(0, 1);
        final Twitter twitter = TestEnv.twitter(user);
        TestEnv.waitFor("the page shared as a tweet", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Two timeline tweets means the original plus the shared page; index 0 is the
                // newer one.
                return twitter.getUserTimeline().size() == 2;
            }
        });
        assertEquals("http://example.com/page", twitter.getUserTimeline().get(0).getText().trim());
    }

    @Test
    public void theHistoryKeepsTheNewestTwelveAndAnEntryIsDeletedFromItsMenu() throws Exception {
        TwitterApiServer.User user = TestEnv.newUser("history");
        BTStatus status = new BTStatus(TestEnv.twitter(user).updateStatus("links"), user.id);
        HomeActivity home = home(user);
        for (int i = 1; i <= 13; i++) {
            // Thirteen entries are added one by one, with a short pause after each so every entry
            // is made at a later millisecond and newest-first order runs from 13 down.
            BTWebHistory.addToHistory("", "http://example.com/" + i, status);
            Thread.sleep(2);
        }

        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_web_history, 0);
        final WebHistoryFragment page = (WebHistoryFragment) fragment(home, WebHistoryFragment.class);
        // From 13 additions only 12 are kept; entry 1 is gone from both the adapter and the table.
        assertEquals(12, page.adapter.getItemCount());
        assertEquals("http://example.com/13", page.adapter.histories.get(0).url);
        assertEquals(12, new Select().from(BTWebHistory.class).execute().size());

        TestEnv.waitFor("the history rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.recyclerView.findViewHolderForAdapterPosition(0) != null;
            }
        });
        // a row with no adapter position (-1) ignores taps and long presses
        View loose = page.adapter.createViewHolder(page.recyclerView, 0).itemView;
        // The click has no effect to check; onLongClick must report that it didn't handle the
        // press.
        loose.performClick();
        assertFalse(page.adapter.onLongClick(loose));
        // Long-pressing row 0 (entry 13) opens its menu, where item 0 deletes it, leaving 11 with
        // entry 12 at the top.
        page.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Dialog menu = ((MenuDialogFragment) fragment(home, MenuDialogFragment.class)).getDialog();
        shadowOf((AlertDialog) menu).clickOnItem(0);
        assertEquals(11, page.adapter.getItemCount());
        assertEquals("http://example.com/12", page.adapter.histories.get(0).url);
        assertEquals(11, new Select().from(BTWebHistory.class).execute().size());
    }

    @Test
    public void mediaUrlFormsPickTheViewerAndTheFullSizeImage() {
        // A bare host form and a schemed form both match, but the host must lead the URL, not
        // appear inside its path.
        assertTrue(MediaUrlUtils.isVineUrl("vine.co/v/abc") && MediaUrlUtils.isVineUrl("https://vine.co/v/abc"));
        assertFalse(MediaUrlUtils.isVineUrl("https://example.com/vine.co/v/abc"));
        assertTrue(MediaUrlUtils.isInstagramUrl("https://www.instagram.com/p/abc/"));
        assertTrue(MediaUrlUtils.isFlickrUrl("flic.kr/p/") && MediaUrlUtils.isFlickrUrl("https://flic.kr/p/abc"));
        // With a scheme, an empty id after /p/ is rejected, while the bare form without a scheme
        // is accepted.
        assertFalse(MediaUrlUtils.isFlickrUrl("https://flic.kr/p/"));
        // The id is everything after /p/, query string included.
        assertEquals("abc?x=1", MediaUrlUtils.extractFlickrId("https://flic.kr/p/abc?x=1"));
        assertTrue(MediaUrlUtils.isImageUrl("http://example.com/a.png?x") && !MediaUrlUtils.isImageUrl("http://example.com/a.gif"));
        assertEquals("https://twitpic.com/show/large/abc", MediaUrlUtils.resolveImageUrl("http://twitpic.com/abc"));
        assertEquals("http://image.movapic.com/pic/m_abc.jpeg", MediaUrlUtils.resolveImageUrl("http://movapic.com/pic/abc"));
        assertEquals("http://p.twpl.jp/show/large/abc", MediaUrlUtils.resolveImageUrl("http://p.twipple.jp/abc"));
        assertEquals("http://img.ly/show/full/abc", MediaUrlUtils.resolveImageUrl("http://img.ly/abc"));
        // An unknown host gives null rather than a guessed image URL.
        assertNull(MediaUrlUtils.resolveImageUrl("http://example.com/abc"));

        // openMedia returns false for a URL it doesn't handle, and true after starting a viewer.
        assertFalse(MediaUrlUtils.openMedia(app, "http://example.com/abc"));
        assertTrue(MediaUrlUtils.openMedia(app, "https://vine.co/v/abc"));
        // Each openMedia start is read straight off the queue: a video URL carries
        // video_service_type 1, and an image URL carries itself as the first entry of
        // image_list_data.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("video_service_type", 0));
        assertTrue(MediaUrlUtils.openMedia(app, "https://flic.kr/p/abc"));
        assertEquals("https://flic.kr/p/abc", shadowOf(app).getNextStartedActivity().getStringArrayListExtra("image_list_data").get(0));
    }
}
