/*
 * Gives tests one TwitterApiServer per JVM, created on first use and pointed at by twitter4j, and
 * hands out users with unique screen names. Activities are driven by hand under Robolectric: login
 * and signIn replay the intents the app starts, fill in the OAuth screen and deliver its result.
 * Between checks, waitFor runs the main looper, because network work happens on real background
 * threads. Most helpers call server() first, so twitter4j is already pointed at the server before
 * the app makes any request.
 */
package me.b0ne.android.apps.beeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.twitter.sdk.android.core.identity.OAuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import me.b0ne.android.apps.beeter.activities.LoginActivity;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.models.BTStatus;
import standin.twitter.TwitterApiServer;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Shared test set-up: the stand-in Twitter API server, fresh users, sign-in through the app's screens, waiting, and
 * the home timeline's list.
 */
public final class TestEnv {
    /**
     * Set once and kept for the whole JVM; server() creates it under the class lock.
     */
    private static TwitterApiServer server;
    /**
     * Shared by every prefix and only ever increased.
     */
    private static int users;

    private TestEnv() {
    }

    /** One stand-in server per test JVM (sandbox); twitter4j and the Twitter Kit stand-in point at it. */
    public static synchronized TwitterApiServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port, so parallel JVMs do not clash.
                server = new TwitterApiServer().start(0).pointTwitter4jHere();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** A new server user whose screen name is the prefix and a number no other user of this server has. */
    public static synchronized TwitterApiServer.User newUser(String prefix) {
        // Example: newUser("alice") followed by newUser("bob") gives alice1 and bob2, because the
        // counter is shared across prefixes.
        String screenName = prefix + (++users);
        return server().createUser(screenName, screenName);
    }

    /** A twitter4j client of the server signed in as the user (to post, follow ... as that user). */
    public static Twitter twitter(TwitterApiServer.User user) {
        TwitterApiServer.Token token = server().issueToken(user.id);
        // The consumer key and secret are fixed values; the user is told apart by the access token
        // the server just issued.
        return new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("test").setOAuthConsumerSecret("test")
                .setOAuthAccessToken(token.token).setOAuthAccessTokenSecret(token.secret).build()).getInstance();
    }

    /** Runs the steps with twitter4j's REST base on a closed port (the app's API calls fail as offline), then restores it. */
    public static void apiDown(Runnable steps) {
        // The server is created first, so whatever it sets up for twitter4j is in place before the
        // current base URL is saved for restoring.
        server();
        String api = System.getProperty("twitter4j.restBaseURL");
        // Port 1 on the loopback address normally has nothing listening, so the app's requests are
        // refused quickly instead of hanging.
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:1/1.1/");
        try {
            steps.run();
        } finally {
            // Runs even when a step throws, so later tests reach the server again.
            System.setProperty("twitter4j.restBaseURL", api);
        }
    }

    /** Pulls down the list of the view's refresh layout as a user does: its refresh listener is called. */
    public static void pull(View view) throws ReflectiveOperationException {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The private field mListener is read by reflection, so its name must match the
        // SwipeRefreshLayout in use. Calling onRefresh directly skips the spinner animation.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view.findViewById(R.id.refresh_layout))).onRefresh();
    }

    /** Waits until the AsyncTasks queued so far (they run one at a time, in order) have run and handed their results to the main thread. */
    public static void waitForTasks() {
        // The one-element array lets the anonymous task set a flag that the lambda below reads.
        final boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        waitFor("the queued tasks", () -> done[0]);
    }

    /** The Picasso loaders alive: each runs one dispatcher thread. */
    public static long picassoLoaders() {
        // Threads are counted by name, so a loader that has been shut down stops counting once its
        // thread ends.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /** Opens the login screen as LoginActivity.start does and signs in; returns the intent it started next (Home). */
    public static Intent login(TwitterApiServer.User user) {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // start is given the application, so the intent is recorded where shadowOf(app) can take
        // it off the queue.
        LoginActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return signIn(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), user);
    }

    /**
     * Signs in on an open LoginActivity: its login button, the Kit's sign-in screen as that user, the result handed
     * back; waits until the login screen finishes and returns the activity it started next (null if none).
     */
    public static Intent signIn(final Activity login, TwitterApiServer.User user) {
        login.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // Also takes the just-recorded start off the shared queue, so that it is not later
        // mistaken for the screen started after sign-in.
        shadowOf(login).getNextStartedActivity();
        final OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, request.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(user.screenName);
        form.getChildAt(2).performClick();
        waitFor("the sign-in screen to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return oauth.isFinishing();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // The head of the queue before the result is delivered. If the same object is still there
        // afterwards, the login screen started nothing and null is returned.
        Intent before = shadowOf(app).peekNextStartedActivity();
        shadowOf(login).receiveResult(request.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        waitFor("the login screen to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return shadowOf(app).peekNextStartedActivity() != before ? shadowOf(app).getNextStartedActivity() : null;
    }

    /**
     * Runs the main looper (10 ms of its clock a turn) and waits, as background threads are real, until the condition
     * holds; fails after ~10 s.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is in wall-clock time (10000 ms), separate from the looper clock that
        // idleFor advances.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Advances the paused main looper's clock by 10 ms and runs whatever falls due,
                // such as results posted by background work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                // The real sleep gives background threads time to run. Each turn takes at least 20
                // ms, so at most about 500 turns fit before the timeout.
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            // Assertion failures and runtime exceptions from the condition pass through unchanged.
            // Only checked ones, such as InterruptedException from sleep, are wrapped together
            // with the description.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Runs the main looper for one turn of waitFor. */
    public static void idle() {
        waitFor("the main looper", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    /** The screen's home timeline list (mode 1) once it shows a status whose text contains the text. */
    public static CommonTweetListFragment homeList(final FragmentActivity screen, final String text) {
        // Holder array so that the callback can hand out the matching fragment.
        final CommonTweetListFragment[] found = new CommonTweetListFragment[1];
        waitFor("home timeline with \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof CommonTweetListFragment && ((CommonTweetListFragment) fragment).modeId == 1
                            && ((CommonTweetListFragment) fragment).adapter != null) {
                        for (BTStatus status : ((CommonTweetListFragment) fragment).adapter.statuses) {
                            // Statuses with null text are skipped. The first fragment containing a
                            // matching status is the one returned.
                            if (status.text != null && status.text.contains(text)) {
                                found[0] = (CommonTweetListFragment) fragment;
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Never null here, since waitFor throws rather than returning when nothing matches.
        return found[0];
    }
}
