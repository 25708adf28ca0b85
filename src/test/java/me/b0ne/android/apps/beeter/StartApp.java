/*
 * Drives the app end to end under Robolectric. Two users are created on the TwitterApiServer, with
 * alice following bob and both posting. The manifest's launcher activity is resolved and started.
 * Because Robolectric does not start activities by itself, each later screen is built by hand from
 * the intent the app recorded. Sign-in goes through the login button, the OAuth screen's form and
 * the result handed back. The run ends once the home list (mode 1) has items and the drawer is
 * open, and each step's screen is saved as a numbered PNG.
 */
package me.b0ne.android.apps.beeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import standin.twitter.TwitterApiServer;
import twitter4j.Twitter;

/**
 * The start command (README): starts the stand-in Twitter API server with two users who post, launches the app from
 * the manifest's MAIN/LAUNCHER intent, signs in on its screens as one of them and writes a PNG of each screen it
 * opens to target/. Not a test: its name keeps it out of the normal test run.
 *   mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Numbers the screenshots in the order they are taken, so the file names sort by step.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        TwitterApiServer.User alice = TestEnv.newUser("alice");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        Twitter aliceClient = TestEnv.twitter(alice);
        // alice follows bob before anyone posts, so that bob's post can reach alice's home
        // timeline.
        aliceClient.createFriendship(bob.id);
        aliceClient.updateStatus("Hello from @" + alice.screenName);
        TestEnv.twitter(bob).updateStatus("Good morning, followers of @" + bob.screenName);
        System.out.println("Twitter API stand-in at " + TestEnv.server().getBaseUrl());

        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so only its own launcher activity is found.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // Making the intent explicit gives the activity the component name it would have if the
        // system had launched it.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity initial = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        shot(initial, "launcher");

        // The next started intent is taken off Robolectric's recorded queue and built as the login
        // screen.
        Activity login = open(shadowOf(app).getNextStartedActivity());
        shot(login, "login");
        login.findViewById(R.id.login_button).performClick();
        // The login button starts the OAuth screen for a result. The request is kept so that the
        // result can be delivered back against the same intent.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        final Activity oauth = open(request.intent);
        // The form's children are reached by position: index 1 is the field that gets the screen
        // name, and index 2 is the view clicked to submit.
        ViewGroup form = (ViewGroup) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(alice.screenName);
        shot(oauth, "sign-in");
        form.getChildAt(2).performClick();
        // Sign-in talks to the server on real background threads, so the loop waits until the
        // OAuth screen finishes itself.
        TestEnv.waitFor("sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return oauth.isFinishing();
            }
        });
        // Robolectric does not pass results between activities, so the OAuth screen's result code
        // and intent are handed to the login screen here.
        shadowOf(login).receiveResult(request.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        final Activity loginScreen = login;
        TestEnv.waitFor("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loginScreen.isFinishing();
            }
        });

        // The cast relies on HomeActivity being the next screen the login screen started.
        final HomeActivity home = (HomeActivity) open(shadowOf(app).getNextStartedActivity());
        TestEnv.waitFor("the home timeline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                    // Only the list with modeId 1 counts, and only once its adapter exists and
                    // holds at least one item, meaning the timeline has loaded.
                    if (fragment instanceof CommonTweetListFragment && ((CommonTweetListFragment) fragment).modeId == 1
                            && ((CommonTweetListFragment) fragment).adapter != null
                            && ((CommonTweetListFragment) fragment).adapter.getItemCount() > 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        shot(home, "home");
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Taken after openDrawer with animation off (false), so the drawer appears fully open in
        // the picture.
        shot(home, "drawer");
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private void shot(Activity activity, String name) throws Exception {
        // A condition that is true at once still runs one 10 ms looper turn, letting pending
        // layout and posted work finish before the view is drawn.
        TestEnv.waitFor(name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        View view = activity.getWindow().getDecorView();
        // Math.max(..., 1) covers a view that has not been laid out yet, since createBitmap
        // rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        // Example: the third shot, named sign-in, goes to target/screen-3-sign-in.png.
        String file = "target/screen-" + (++shots) + "-" + name + ".png";
        // try-with-resources closes the file even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
