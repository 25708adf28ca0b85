/*
 * Drives the tweet composer end to end under Robolectric against the local Twitter API server,
 * checking results on the server timeline or in stored drafts. Before each test, signIn creates a
 * fresh user and session. Each test then opens TweetInputActivity, or Home's footer composer, from
 * the intent the app itself started, and acts on real views. Helpers play the outside actors.
 * pickImage and takePhoto answer the gallery and camera requests, runService starts
 * UpdateStatusService as the system would, and DraftListActivity is built from its request intent
 * with its result fed back. All tests share the application's queues of started activities and
 * services, so helpers pop intents in the order the app pushed them.
 */
package me.b0ne.android.apps.beeter.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.CreateSearchShortcutActivity;
import me.b0ne.android.apps.beeter.activities.CreateTweetShortcutActivity;
import me.b0ne.android.apps.beeter.activities.DraftListActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.activities.UrlIntentFilterActivity;
import me.b0ne.android.apps.beeter.fragments.TweetInputFragment;
import me.b0ne.android.apps.beeter.media.MediaJobsTest;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.Draft;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.services.UpdateStatusService;
import standin.twitter.TwitterApiServer;
import twitter4j.Status;
import twitter4j.Twitter;

/** Composer, mention picker, background posting, drafts, shared text, twitter.com links and shortcuts (J20-J29). */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {
    /**
     * Its shadow holds the queues of started activities and services and the granted permissions
     * that every helper reads or changes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The user signed in before each test; posts are checked on this user's timeline.
     */
    private TwitterApiServer.User me;
    /**
     * The intent TestEnv.login returned, reused to open HomeActivity as the signed-in user.
     */
    private Intent home;

    /**
     * Runs before every test, so no test sees another test's user, posts or drafts.
     */
    @Before
    public void signIn() {
        me = TestEnv.newUser("composer");
        home = TestEnv.login(me);
    }

    /**
     * Builds a twitter4j client from a fresh server token for the user's id, letting a test act as
     * a friend or read back what the app posted without going through the app's own session.
     */
    private static Twitter as(TwitterApiServer.User user) {
        TwitterApiServer.Token token = TestEnv.server().issueToken(user.id);
        return TwitterHelper.createTwitterForToken(token.token, token.secret);
    }

    /**
     * Turns the checked TwitterException into an AssertionError so the Callable bodies given to
     * waitFor can call it; tests read get(0) as the latest post.
     */
    private static List<Status> timeline(TwitterApiServer.User user) {
        try {
            return as(user).getUserTimeline(user.id);
        } catch (twitter4j.TwitterException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the composer with the intent a starter (or another app) sent. */
    private static TweetInputActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its fragment and views
        // exist when this returns.
        return Robolectric.buildActivity(TweetInputActivity.class, intent).setup().get();
    }

    /**
     * Each call consumes one recorded start and returns null once the queue is empty, so call it
     * once per start the app made.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The composer hosts its fragment in base_frame; tests reach inputText and mediaNames through
     * it.
     */
    private static TweetInputFragment fragment(TweetInputActivity activity) {
        return (TweetInputFragment) activity.getSupportFragmentManager().findFragmentById(R.id.base_frame);
    }

    /** Picks an image in the gallery the composer opens, as the picker returns it. */
    private void pickImage(TweetInputActivity activity) throws Exception {
        // nanoTime keeps each pick's file name distinct, so two picks in one test never share a
        // file.
        File file = new File(app.getCacheDir(), "pick" + System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // A small 40x30 PNG is enough to be a real decodable image for the composer to attach.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The permission state is read before the click because the click path differs: without
        // the permission, the composer first requests it and starts the chooser only after the
        // grant result is delivered.
        boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(app,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        activity.findViewById(R.id.add_photo_btn).performClick();
        if (!granted) {
            // The gallery asked for the storage permission; the user allows it.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // The gallery is opened as a chooser for result; answering it with the file Uri as data
        // mimics what a picker returns.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Thread.sleep(2); // media are named after the millisecond they were added in
    }

    /** Takes a photo with the camera the composer opens: the camera writes it to the file it was given. */
    private void takePhoto(TweetInputActivity activity) throws Exception {
        Robolectric.setupContentProvider(MediaJobsTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        // As on a device, the public Pictures folder is the one in the external storage.
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        // With external storage set to the folder's parent, the Pictures folder lies inside
        // external storage as the composer expects.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // Granting the camera permission up front makes the click start the capture intent
        // directly, with no permission request to answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.take_camera_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app's file provider gives the Pictures folder as "pictures".
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Drops the provider's "/pictures/" prefix to find the file inside the Pictures folder;
        // for example, the path /pictures/a.jpg becomes the file a.jpg there.
        OutputStream out = new FileOutputStream(new File(pictures, output.getPath().substring("/pictures/".length())));
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A camera that wrote to EXTRA_OUTPUT returns no data, so the composer must find the photo
        // through the Uri it handed out.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Thread.sleep(2); // media are named after the millisecond they were added in
    }

    /** Opens Home with the intent and returns the intent it started for the screen of the given class. */
    private Intent startedFromHome(Intent home, Class<?> screen) {
        // Fails early if the given intent does not target Home.
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        // Drains the started-activity queue until an intent for the wanted class appears,
        // discarding starts of other screens; an empty queue ends in an AssertionError.
        for (Intent intent = started(); intent != null; intent = started()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** The draft list's rows, laid out as on screen. */
    private static RecyclerView draftRows(DraftListActivity drafts) {
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.recyclerview);
        // RecyclerView creates row views only after measure and layout; without these,
        // getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void send(TweetInputActivity activity) {
        activity.findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void replyWithAnImageTypedInTheComposerReachesTheServer() throws Exception {
        TwitterApiServer.User friend = TestEnv.newUser("friend");
        // BTStatus wraps the friend's status seen by me.id; its JSON is what startReply puts into
        // the composer's intent.
        BTStatus original = new BTStatus(as(friend).updateStatus("lunch? @" + me.screenName), me.id);
        TweetInputActivity.startReply(app, original.toJson());
        final TweetInputActivity composer = open(started());
        TweetInputFragment fragment = fragment(composer);
        // The reply is pre-filled with the author's mention followed by one space.
        assertEquals("@" + friend.screenName + " ", fragment.inputText.getText().toString());

        fragment.inputText.append("yes");
        pickImage(composer);
        assertEquals(1, fragment.mediaNames.size());
        send(composer);
        // In this path the activity finishes only after posting, so the test polls rather than
        // asserting right after the click.
        TestEnv.waitFor("the composer to close after sending", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return composer.isFinishing();
            }
        });

        Status posted = timeline(me).get(0);
        // startsWith lets the post carry more after the typed text; on failure the message shows
        // the actual text.
        assertTrue(posted.getText(), posted.getText().startsWith("@" + friend.screenName + " yes"));
        assertEquals(original.statusId, posted.getInReplyToStatusId());
        assertEquals(1, posted.getMediaEntities().length);
    }

    @Test
    public void aCameraShotIsPostedAndADraftsPhotoReplacesTheAttachedOne() throws Exception {
        TweetInputActivity.start(app);
        final TweetInputActivity camera = open(started());
        fragment(camera).inputText.setText("from the camera");
        takePhoto(camera);
        assertEquals(1, fragment(camera).mediaNames.size());
        send(camera);
        TestEnv.waitFor("the composer to close after sending", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isFinishing();
            }
        });
        assertEquals(1, timeline(me).get(0).getMediaEntities().length);

        TweetInputActivity.start(app);
        // A controller is kept instead of calling open() so the test can drive pause, stop and
        // destroy, where the unsent text and photo are kept as a draft.
        org.robolectric.android.controller.ActivityController<TweetInputActivity> first =
                Robolectric.buildActivity(TweetInputActivity.class, started()).setup();
        fragment(first.get()).inputText.setText("drafted photo");
        pickImage(first.get());
        // Keeps the first composer's list of media names; the final check compares it by equals.
        List<String> drafted = fragment(first.get()).mediaNames;
        first.pause().stop().destroy();
        TweetInputActivity.start(app);
        TweetInputActivity second = open(started());
        pickImage(second);
        // The draft button starts DraftListActivity for result; the test builds that activity
        // itself and hands its result back, as the system would.
        second.findViewById(R.id.draft_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(second).getNextStartedActivityForResult();
        DraftListActivity drafts = Robolectric.buildActivity(DraftListActivity.class, request.intent).setup().get();
        // Row 0 is the only saved draft, the one left by the first composer; the camera composer
        // sent its tweet and the second is still open.
        draftRows(drafts).getChildAt(0).performClick();
        shadowOf(second).receiveResult(request.intent, shadowOf(drafts).getResultCode(), shadowOf(drafts).getResultIntent());
        assertEquals(drafted, fragment(second).mediaNames);
    }

    @Test
    public void locationUpdatesStopWhenLocationIsTurnedOffOrTheComposerCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        TweetInputActivity.start(app);
        org.robolectric.android.controller.ActivityController<TweetInputActivity> composer =
                Robolectric.buildActivity(TweetInputActivity.class, started()).setup();
        View button = composer.get().findViewById(R.id.add_location_btn);
        button.performClick();
        // Counts the listeners registered on the shadow LocationManager; exactly one is expected
        // while location is on.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        button.performClick();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        button.performClick();
        composer.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void twoImagesAndASouthernLocationArePostedInTheBackgroundByTheService() throws Exception {
        TweetInputActivity.start(app);
        TweetInputActivity composer = open(started());
        TweetInputFragment fragment = fragment(composer);
        fragment.inputText.setText("two pictures");
        pickImage(composer);
        pickImage(composer);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A negative latitude checks that the sign survives the path to the server.
        Location sydney = new Location(LocationManager.GPS_PROVIDER);
        sydney.setLatitude(-33.8688);
        sydney.setLongitude(151.2093);
        // The last known fix is set before the click so the composer has a location right away,
        // without waiting for an update.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, sydney);
        composer.findViewById(R.id.add_location_btn).performClick();
        send(composer);
        // Finishing is checked without waiting because sending only starts the service.
        assertTrue(composer.isFinishing());
        runService(1);
        Status posted = timeline(me).get(0);
        assertEquals(2, posted.getMediaEntities().length);
        assertEquals(-33.8688, posted.getGeoLocation().getLatitude(), 1e-6);
    }

    /** Runs the posting service as the system would for the intent the app started it with. */
    private void runService(final int tweets) {
        Intent service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(UpdateStatusService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        final UpdateStatusService posting = Robolectric.buildService(UpdateStatusService.class, service).create()
                .startCommand(0, 1).get();
        TestEnv.waitFor("the service to post and stop itself", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timeline(me).size() == tweets && shadowOf(posting).isStoppedBySelf();
            }
        });
        // stopSelf must have used the start id this run delivered, 1.
        assertEquals(1, shadowOf(posting).getStopSelfId());
    }

    @Test
    public void homeFooterComposerPostsALoadedDraftAndThenANewTweetThroughTheService() {
        // Saved before Home opens, so the draft list shows exactly one row.
        Draft.saveDraft(app, me.id, "drafted", null, null, null, 0L);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // A long click shows the footer composer inside Home instead of starting a separate
        // screen.
        activity.findViewById(R.id.tweet_input_btn).performLongClick();
        View footer = activity.findViewById(R.id.footer_sub_layout);
        assertEquals(View.VISIBLE, footer.getVisibility());
        activity.findViewById(R.id.draft_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        DraftListActivity drafts = Robolectric.buildActivity(DraftListActivity.class, request.intent).setup().get();
        RecyclerView list = draftRows(drafts);
        list.getChildAt(0).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(drafts).getResultCode(), shadowOf(drafts).getResultIntent());
        footer.findViewById(R.id.send_btn).performClick();
        // One post on the timeline: the loaded draft's text.
        runService(1);

        ((TextView) footer.findViewById(R.id.input_tweet)).setText("from home #footer");
        footer.findViewById(R.id.send_btn).performClick();
        // Two posts in total: the draft plus this new tweet.
        runService(2);
        assertEquals("from home #footer", timeline(me).get(0).getText());
        // Tag saving is polled because it completes apart from the test thread.
        TestEnv.waitFor("the tag kept after a clean send", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BTStatus.getHashtags(app).contains("footer");
            }
        });
        // Sending a loaded draft removes it, so this user's store holds no drafts.
        assertEquals(0, AppPrefs.openRealm(app, me.id).where(Draft.class).findAll().size());
    }

    @Test
    public void homeFooterPhotoToolOpensTheGalleryOnceStorageIsAllowed() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        activity.findViewById(R.id.tweet_input_btn).performLongClick();
        activity.findViewById(R.id.add_photo_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void homeFooterLocationUpdatesStopWhenTurnedOffOrWhenHomeCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        ActivityController<HomeActivity> activity = Robolectric.buildActivity(HomeActivity.class, home).setup();
        activity.get().findViewById(R.id.tweet_input_btn).performLongClick();
        View location = activity.get().findViewById(R.id.add_location_btn);
        location.performClick();
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        location.performClick();
        assertEquals(0, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        location.performClick();
        activity.pause().stop().destroy();
        assertEquals(0, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void mentionAndHashtagPickersInsertAFriendFromTheServerAndAPastTag() throws Exception {
        TwitterApiServer.User friend = TestEnv.newUser("pal");
        as(me).createFriendship(friend.id);
        TweetInputActivity.start(app);
        TweetInputActivity composer = open(started());
        composer.findViewById(R.id.add_user_btn).performClick();
        // Idling the main looper commits the dialog fragment's transaction so findFragmentByTag
        // can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment picker = (android.support.v4.app.DialogFragment)
                composer.getSupportFragmentManager().findFragmentByTag("get_mentions_dialog");
        final ListView list = (ListView) picker.getDialog().findViewById(R.id.listview);
        // The friends list loads in the background; the test waits for the one friend followed
        // above.
        TestEnv.waitFor("the friends list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // A null view and id are passed because only the position is used to choose the row.
        list.performItemClick(null, 0, 0);
        assertEquals("@" + friend.screenName + " ", fragment(composer).inputText.getText().toString());

        // Both tags are stored in one call; the picker is expected to show #newer, the later one
        // in the string, first.
        BTStatus.addHashtags(app, "#older #newer");
        composer.findViewById(R.id.add_hashtag_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        picker = (android.support.v4.app.DialogFragment)
                composer.getSupportFragmentManager().findFragmentByTag("get_hashtags_dialog");
        ListView tags = ((android.app.AlertDialog) picker.getDialog()).getListView();
        assertEquals("#newer", tags.getAdapter().getItem(0));
        tags.performItemClick(null, 0, 0);
        // The tag is appended after the mention with its own leading space, so "@pal " plus "
        // #newer " leaves two spaces between them.
        assertEquals("@" + friend.screenName + "  #newer ", fragment(composer).inputText.getText().toString());
    }

    @Test
    public void closedComposerKeepsADraftThatIsListedReopenedAndDeleted() throws Exception {
        TweetInputActivity.start(app);
        org.robolectric.android.controller.ActivityController<TweetInputActivity> first =
                Robolectric.buildActivity(TweetInputActivity.class, started()).setup();
        fragment(first.get()).inputText.setText("half a thought");
        // Closing the composer with unsent text keeps it as a draft.
        first.pause().stop().destroy();

        TweetInputActivity.start(app);
        TweetInputActivity second = open(started());
        View draftButton = second.findViewById(R.id.draft_btn);
        // The draft button is shown only while a stored draft exists.
        assertEquals(View.VISIBLE, draftButton.getVisibility());
        draftButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(second).getNextStartedActivityForResult();
        assertEquals(DraftListActivity.class.getName(), request.intent.getComponent().getClassName());

        DraftListActivity drafts = Robolectric.buildActivity(DraftListActivity.class, request.intent).setup().get();
        RecyclerView list = draftRows(drafts);
        assertEquals("half a thought", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        list.getChildAt(0).performClick();
        // Choosing a row finishes the list at once with the draft as its result.
        assertTrue(drafts.isFinishing());
        shadowOf(second).receiveResult(request.intent, shadowOf(drafts).getResultCode(), shadowOf(drafts).getResultIntent());
        assertEquals("half a thought", fragment(second).inputText.getText().toString());

        // Built without an intent to reach the delete button on the same draft; deleting empties
        // this user's draft store.
        DraftListActivity again = Robolectric.buildActivity(DraftListActivity.class).setup().get();
        list = draftRows(again);
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        assertEquals(0, AppPrefs.openRealm(app, me.id).where(Draft.class).findAll().size());
    }

    @Test
    public void textSharedFromAnotherAppFillsTheComposer() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "News").putExtra(Intent.EXTRA_TEXT, "Read this");
        assertEquals(" News Read this", fragment(open(share)).inputText.getText().toString());
    }

    @Test
    public void twitterComLinksOpenTheStatusOrTheComposer() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/bob/status/123"));
        assertTrue(Robolectric.buildActivity(UrlIntentFilterActivity.class, link).setup().get().isFinishing());
        Intent detail = startedFromHome(started(), StatusDetailActivity.class);
        assertEquals(123L, detail.getLongExtra("status_id", 0));

        // An intent link opens the composer with the text and then the tags: text=hi and
        // hashtags=a give " hi  #a".
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=hi&hashtags=a"));
        Robolectric.buildActivity(UrlIntentFilterActivity.class, link).setup();
        assertEquals(" hi  #a", fragment(open(started())).inputText.getText().toString());
    }

    @Test
    public void shortcutsOpenTheComposerAndSearch() {
        Activity creator = Robolectric.buildActivity(CreateTweetShortcutActivity.class).setup().get();
        Intent tweet = shadowOf(creator).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNotNull(fragment(open(tweet)));

        creator = Robolectric.buildActivity(CreateSearchShortcutActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        Intent search = shadowOf(creator).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNotNull(startedFromHome(search, SearchActivity.class));
    }

    @Test
    public void countdownCountsALinkAsAShortUrlAndAStatusLinkAsText() {
        TweetInputActivity.start(app);
        final TweetInputActivity composer = open(started());
        fragment(composer).inputText.setText("hi https://example.com/a https://twitter.com/x/status/5");
        TestEnv.waitFor("the count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "83".equals(((TextView) composer.findViewById(R.id.text_countdown)).getText().toString());
            }
        });
    }

    @Test
    public void emptyOrOverlongTweetIsNotSent() {
        TweetInputActivity.start(app);
        final TweetInputActivity composer = open(started());
        send(composer);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 141; i++) {
            longText.append('x');
        }
        fragment(composer).inputText.setText(longText);
        TestEnv.waitFor("the count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "-1".equals(((TextView) composer.findViewById(R.id.text_countdown)).getText().toString());
            }
        });
        send(composer);
        // Runs any work the send click posted before asserting that nothing happened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(composer.isFinishing());
        assertTrue(composer.findViewById(R.id.send_btn).isEnabled());
        assertEquals(0, timeline(me).size());
    }
}
