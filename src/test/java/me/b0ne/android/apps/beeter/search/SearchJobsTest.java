/*
 * Drives the search screens through Robolectric against the local Twitter API server. The screens
 * covered are the search home with its history, saved searches and trends, tweet and user results,
 * adding a search as a tab, the trend place picker and the search settings. Every test signs in a
 * fresh user and seeds the first-start defaults. Helpers build whichever activity the app started
 * last, find the home fragment by tag, and idle the main looper before reading menus, rows or
 * dialogs. Home rows are SearchQuery objects whose type picks their section, and titles filters
 * them by that type. Waits poll until the background loads land; the home counts as loaded only
 * once its trends, which come last, are in.
 */
package me.b0ne.android.apps.beeter.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.AppPreferenceActivity;
import me.b0ne.android.apps.beeter.activities.PlaceTrendSelectActivity;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.SearchTweetFragment;
import me.b0ne.android.apps.beeter.fragments.TrendsFragment;
import me.b0ne.android.apps.beeter.fragments.UsersViewFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.SearchQuery;
import standin.twitter.TwitterApiServer;

/** Search home, tweet and user search, saved searches, history and its settings, the trends place (J46-J51). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The signed-in user, created fresh for each test. Its id is appended to search words so that
     * they match only tweets made in that test.
     */
    private TwitterApiServer.User me;
    /** The controller of the activity open() built last. */
    private ActivityController<? extends Activity> opened;

    /**
     * Runs before every test, so each test starts signed in with first-start defaults in place.
     */
    @Before
    public void signIn() {
        me = TestEnv.newUser("me");
        TestEnv.login(me);
        // as the launcher (InitialActivity) does on the first start: trends of woeid 1
        AppUtils.initDefaultsIfFirstStart(app);
    }

    /** Builds the activity that the app asked to start last. */
    private <T extends Activity> T open(Class<T> type) {
        // getNextStartedActivity takes the oldest start request off the queue, so each open
        // consumes one. The assertion fails if the app started a different activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create to resume. The controller is kept in opened so a
        // test can recreate the screen later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened = controller;
        return controller.get();
    }

    private static SearchTweetFragment home(SearchActivity activity) {
        // The home list lives in the fragment tagged "search_fragment". Result screens use other
        // tags, so this returns null for them.
        return (SearchTweetFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment");
    }

    /** Opens the search home and waits until it has loaded (the trends come last). */
    private SearchActivity searchHome() {
        // A null query opens the search home rather than a result list.
        SearchActivity.start(app, null);
        final SearchActivity activity = open(SearchActivity.class);
        // The adapter is checked first because loaded reads its queries.
        TestEnv.waitFor("the search home", () -> home(activity).searchAdapter != null && loaded(activity));
        return activity;
    }

    /** The home list is shown once the trends (loaded last) are in. */
    private boolean loaded(SearchActivity activity) {
        // Type 0 rows are section headers listed by name. The home counts as loaded once the
        // trends header is among them.
        return titles(home(activity).searchAdapter.queries, 0).contains(app.getString(R.string.trend_title));
    }

    /** The names (queries for history and saved searches) of the rows of the type. */
    private static List<String> titles(List<SearchQuery> rows, int type) {
        List<String> names = new ArrayList<>();
        for (SearchQuery row : rows) {
            if (row.type == type) {
                // Types 0 and 2 are listed by name and all other types by query. For example, a
                // history row saved as "w5" is listed as "w5".
                names.add(type == 0 || type == 2 ? row.name : row.query);
            }
        }
        return names;
    }

    private static Menu menu(Activity activity) {
        // Idling first lets pending menu inflation finish before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static SearchView searchView(Activity activity) {
        return (SearchView) menu(activity).findItem(R.id.action_search).getActionView();
    }

    /** Taps the delete icon of the home row with the query and says yes to the question. */
    private static void delete(SearchActivity activity, String query, String dialogTag) {
        List<SearchQuery> rows = home(activity).searchAdapter.queries;
        // Position ends at the last row whose query matches, and stays -1 when none does.
        int position = -1;
        for (int i = 0; i < rows.size(); i++) {
            position = query.equals(rows.get(i).query) ? i : position;
        }
        // Idling lets the RecyclerView lay out its rows so a view holder exists for the position.
        shadowOf(Looper.getMainLooper()).idle();
        home(activity).recyclerView.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.delete_img).performClick();
        // Idling attaches the confirmation DialogFragment so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion and the list refresh before the caller reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings > search (settings screen 7). */
    private PreferenceFragment searchSettings() {
        // Screen 7 is the search settings screen of AppPreferenceActivity.
        AppPreferenceActivity.start(app, 7);
        AppPreferenceActivity activity = open(AppPreferenceActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the preference with the key in the settings list. */
    private static void click(PreferenceFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared by identity with the preference object. The row's view is built
            // from the adapter so the click has a view to report.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubmittedQueryFindsTheMatchingTweetsIsKeptInHistoryAndCanBecomeATab() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        // The word is unique to this run, so only bob's first tweet can match.
        final String word = "zebra" + me.id;
        TestEnv.twitter(bob).updateStatus("a " + word + " here");
        TestEnv.twitter(bob).updateStatus("nothing to find");

        // Submitting with true performs the search, which starts a new SearchActivity that open
        // then builds.
        searchView(searchHome()).setQuery(word, true);
        SearchActivity result = open(SearchActivity.class);
        final CommonTweetListFragment tweets =
                (CommonTweetListFragment) result.getSupportFragmentManager().findFragmentByTag("tweets_fragment");
        TestEnv.waitFor("the found tweet", () -> tweets.adapter != null && !tweets.adapter.statuses.isEmpty());
        List<String> found = new ArrayList<>();
        for (BTStatus status : tweets.adapter.statuses) {
            found.add(status.text);
        }
        // Only the tweet containing the word is found; "nothing to find" is left out.
        assertEquals(Arrays.asList("a " + word + " here"), found);
        List<SearchQuery> history = SearchQuery.loadHistory(app);
        // The newest history entry is last in the loaded list.
        assertEquals(word, history.get(history.size() - 1).query);

        // The add-tab menu item stores a tab named after the query among me's tabs.
        shadowOf(result).clickMenuItem(R.id.action_add_tab);
        List<String> tabs = new ArrayList<>();
        for (BTMainTab tab : BTMainTab.getTabs(app, me.id)) {
            tabs.add(tab.name);
        }
        assertTrue(tabs.contains(word));
    }

    /** The list of the fragment's view is shown, its progress view gone. */
    private static boolean shown(View view) {
        // A screen counts as shown once loading has ended, whether or not rows arrived.
        return view != null && view.findViewById(R.id.progress).getVisibility() == View.GONE
                && view.findViewById(R.id.refresh_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void whenTheApiFailsTheSearchScreensShowWhatTheyHaveAndCanBePulled() throws Exception {
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        final String word = "lime" + me.id;
        TestEnv.twitter(bob).updateStatus("a " + word + " here");
        // History is seeded before the outage so the home has something to show without the API.
        // 10 is the search type stored with it.
        SearchQuery.saveToHistory(app, "w1", 10);
        final SearchActivity[] home = new SearchActivity[1];
        final CommonTweetListFragment[] tweets = new CommonTweetListFragment[1];
        // Every API call inside apiDown fails, and both screens must still finish loading.
        TestEnv.apiDown(() -> {
            SearchActivity.start(app, null);
            home[0] = open(SearchActivity.class);
            TestEnv.waitFor("the search home's history", () -> shown(home(home[0]).getView()));
            SearchActivity.start(app, word);
            tweets[0] = (CommonTweetListFragment) open(SearchActivity.class).getSupportFragmentManager()
                    .findFragmentByTag("tweets_fragment");
            TestEnv.waitFor("the empty result list", () -> shown(tweets[0].getView()));
        });
        // The seeded history row is listed even though the API was down.
        assertEquals(Arrays.asList("w1"), titles(home(home[0]).searchAdapter.queries, 3));

        // After apiDown returns, pulling the result list reloads it and finds the tweet.
        TestEnv.pull(tweets[0].getView());
        TestEnv.waitFor("the found tweet", () -> tweets[0].adapter.getItemCount() == 1);
        // The saved searches come but the place's trends fail: the saved searches are shown.
        TestEnv.twitter(me).createSavedSearch("kept" + me.id);
        AppPrefs.setTrendWoeid(app, 0);
        TestEnv.pull(home(home[0]).getView());
        // The wait needs both a finished list and the saved search among the type 1 rows, so a
        // list showing only history does not pass.
        TestEnv.waitFor("the saved search", () -> shown(home(home[0]).getView())
                && titles(home(home[0]).searchAdapter.queries, 1).contains("kept" + me.id));
    }

    @Test
    public void theUsersSuggestionFindsTheUser() {
        TwitterApiServer.User wanted = TestEnv.newUser("wanted");
        SearchActivity home = searchHome();
        // Setting the query without submitting leaves the home listing suggestions for it instead
        // of starting a search.
        searchView(home).setQuery(wanted.screenName, false);
        shadowOf(Looper.getMainLooper()).idle();
        // suggestions: tweets, users, images, videos
        home(home).recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();

        // The users suggestion sits at row 1, and tapping it starts the user result screen.
        SearchActivity result = open(SearchActivity.class);
        final UsersViewFragment users =
                (UsersViewFragment) result.getSupportFragmentManager().findFragmentByTag("users_fragment");
        TestEnv.waitFor("the found user", () -> users.adapter != null && users.adapter.getItemCount() > 0);
        // The found users are stored under the fragment's listType. Exactly one row there shows
        // that only the wanted user matched.
        List<BTTwitterUser> shown = BTTwitterUser.selectAll().where("listType = ?", users.listType).execute();
        assertEquals(1, shown.size());
        assertEquals(wanted.screenName, shown.get(0).screenName);
    }

    @Test
    public void aSavedSearchIsListedOnTheSearchHomeAndDeleted() throws Exception {
        final SearchActivity home = searchHome();
        final String word = "kiwi" + me.id;
        // Opens a result for the word with type 10, whose save-search menu item stores it on the
        // server.
        SearchActivity.startWithType(app, word, 10);
        shadowOf(open(SearchActivity.class)).clickMenuItem(R.id.action_save_search);
        // The home reloads after the save, so the wait also requires the trends to be back before
        // a row is deleted.
        TestEnv.waitFor("the saved search", () -> titles(home(home).searchAdapter.queries, 1).contains(word) && loaded(home));

        delete(home, word, "tag_delete_saved_confirm_dialog");
        TestEnv.waitFor("the saved search to go", () -> !titles(home(home).searchAdapter.queries, 1).contains(word));
        // Deleting from the home also removes the saved search on the server.
        assertTrue(TestEnv.twitter(me).getSavedSearches().isEmpty());
    }

    @Test
    public void theChosenPlacesTrendsAreShown() throws Exception {
        TwitterApiServer.User tokyo = TestEnv.newUser("tokyo");
        TwitterApiServer.User london = TestEnv.newUser("london");
        // Each of the two users gets a different profile location and tweets a hashtag unique to
        // that place and to this run.
        TestEnv.twitter(tokyo).updateProfile(null, null, "Tokyo", null);
        TestEnv.twitter(london).updateProfile(null, null, "London", null);
        TestEnv.twitter(tokyo).updateStatus("#tk" + me.id + " hi");
        TestEnv.twitter(london).updateStatus("#ld" + me.id + " hi");
        // a saved search keeps the search home's cache, with the worldwide trends, for an hour
        TestEnv.twitter(me).createSavedSearch("kept" + me.id);
        // Opening the home once fills its cache with the first-start trends. The chosen place must
        // still show afterwards, despite that cache.
        searchHome();

        // The place_trend row in search settings starts the place picker.
        click(searchSettings(), "place_trend");
        final PlaceTrendSelectActivity places = open(PlaceTrendSelectActivity.class);
        // The place fragment is added only after the places have been fetched.
        TestEnv.waitFor("the places", () -> places.getSupportFragmentManager().findFragmentByTag("place_trend_fragment") != null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((TrendsFragment) places.getSupportFragmentManager().findFragmentByTag("place_trend_fragment"))
                .getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The row whose item equals "Tokyo" is tapped, and choosing a place closes the picker.
            if ("Tokyo".equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(places.isFinishing());

        // searchHome consumes a new start request. Type 2 rows are the trends, which now hold
        // Tokyo's hashtag and not London's.
        List<String> trends = titles(home(searchHome()).searchAdapter.queries, 2);
        assertTrue(trends.contains("#tk" + me.id));
        assertFalse(trends.contains("#ld" + me.id));
    }

    @Test
    public void historyKeepsTheTenNewestAndTheHomeShowsTheThreeNewestUntilOneIsDeleted() {
        // Saves w1 to w11 with type 10; only ten entries are kept, so w1 falls out.
        for (int i = 1; i <= 11; i++) {
            SearchQuery.saveToHistory(app, "w" + i, 10);
        }
        // Saving w5 again with the same type moves it to the end, giving w2, w3, w4, w6 … w11, w5.
        SearchQuery.saveToHistory(app, "w5", 10);
        // w6 with type 12 is kept as a separate entry beside the type 10 w6, and w2, the oldest,
        // drops out.
        SearchQuery.saveToHistory(app, "w6", 12);
        assertEquals(Arrays.asList("w3", "w4", "w6", "w7", "w8", "w9", "w10", "w11", "w5", "w6"),
                titles(SearchQuery.loadHistory(app), 3));

        SearchActivity home = searchHome();
        List<SearchQuery> rows = home(home).searchAdapter.queries;
        // The home lists the three newest entries, newest first: w6, w5, w11.
        assertEquals(Arrays.asList("w6", "w5", "w11"), titles(rows, 3));
        // Row 0 is the history header, so row 1 is the newest entry, the type 12 w6.
        assertEquals(12, rows.get(1).getSearchType());
        assertEquals(4, rows.get(4).type);

        // After w5 is deleted, the next entry, w10, fills the third slot, and the type 4 row stays
        // at index 4.
        delete(home, "w5", "tag_delete_history_confirm_dialog");
        rows = home(home).searchAdapter.queries;
        assertEquals(Arrays.asList("w6", "w11", "w10"), titles(rows, 3));
        assertEquals(4, rows.get(4).type);
        assertFalse(titles(SearchQuery.loadHistory(app), 3).contains("w5"));

        // a rotated history screen still deletes
        opened.recreate();
        // recreate builds a new activity with new fragments, so the rotated instance is read from
        // the controller again.
        final SearchActivity rotated = (SearchActivity) opened.get();
        TestEnv.waitFor("the rotated search home", () -> home(rotated).searchAdapter != null && loaded(rotated));
        delete(rotated, "w11", "tag_delete_history_confirm_dialog");
        assertEquals(Arrays.asList("w6", "w10", "w9"), titles(home(rotated).searchAdapter.queries, 3));
        assertFalse(titles(SearchQuery.loadHistory(app), 3).contains("w11"));
    }

    @Test
    public void placesArriveOnARotatedScreenAndOnOneInTheBackground() {
        // rotated before the first fetch came back
        PlaceTrendSelectActivity.start(app);
        // The lifecycle is driven by hand and recreate runs at once, so the rotation happens
        // before the first fetch returns. The places must still reach the recreated screen.
        ActivityController<PlaceTrendSelectActivity> rotated = Robolectric.buildActivity(PlaceTrendSelectActivity.class,
                shadowOf(app).getNextStartedActivity()).create().start().postCreate(null).resume();
        rotated.recreate();
        TestEnv.waitFor("the places", () -> rotated.get().getSupportFragmentManager().findFragmentByTag("place_trend_fragment") != null);

        // sent to the background before the fetch came back
        PlaceTrendSelectActivity.start(app);
        ActivityController<PlaceTrendSelectActivity> away = Robolectric.buildActivity(PlaceTrendSelectActivity.class,
                shadowOf(app).getNextStartedActivity()).create().start().postCreate(null).resume();
        // The screen is paused, stopped and has its state saved before the fetch returns, and the
        // places fragment must still be added.
        away.pause().stop().saveInstanceState(new Bundle());
        TestEnv.waitFor("the places", () -> away.get().getSupportFragmentManager().findFragmentByTag("place_trend_fragment") != null);
    }

    @Test
    public void anEmptyQueryIsRefusedAndTheHomeOffersNoSaveOrTab() {
        SearchActivity home = searchHome();
        // A whitespace-only query is submitted.
        searchView(home).setQuery("  ", true);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started for the blank query.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The search home itself offers neither save nor add-tab.
        assertFalse(menu(home).findItem(R.id.action_save_search).isVisible());
        assertFalse(menu(home).findItem(R.id.action_add_tab).isVisible());
    }

    @Test
    public void searchSettingsStopAndDeleteTheHistory() {
        SearchQuery.saveToHistory(app, "kept", 10);
        PreferenceFragment settings = searchSettings();
        // Tapping not_save_history stops recording. The search opened next is not kept, while the
        // earlier "kept" stays.
        click(settings, "not_save_history");
        SearchActivity.start(app, "notkept");
        open(SearchActivity.class);
        assertEquals(Arrays.asList("kept"), titles(SearchQuery.loadHistory(app), 3));

        // delete_search_history empties the whole history.
        click(settings, "delete_search_history");
        assertTrue(SearchQuery.loadHistory(app).isEmpty());
    }
}
