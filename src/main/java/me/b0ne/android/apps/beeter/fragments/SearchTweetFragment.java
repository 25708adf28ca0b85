/*
 * Shows search entries in a RecyclerView with pull-to-refresh: up to three recent searches from
 * history, the user's saved searches, and trends for a chosen place. On first creation it reuses
 * this user's cached saved searches when they are less than an hour old, together with the cached
 * trends. Otherwise SavedSearchTask fetches the saved searches, caches them, and on success chains
 * into PlaceTrendTask, which fetches and caches the trends. Both tasks append section headers
 * (type 0) and items to one shared SearchAdapter, and only the end of the chain or a failure
 * notifies the adapter and hides the progress view. After recreation the list is rebuilt from the
 * JSON written in onSaveInstanceState.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.adapters.SearchAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.SearchQuery;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Search tweet fragment class
 */
public final class SearchTweetFragment extends Fragment {

    // RecyclerView
    public RecyclerView recyclerView;
    // SearchAdapter
    public SearchAdapter searchAdapter;
    // Context
    public Context context;
    // BTTwitterUser
    private BTTwitterUser user;
    // SwipeRefreshLayout
    private SwipeRefreshLayout refreshLayout;

    /**
     * Create instance of this fragment
     *
     * @return New instance of this fragment
     */
    public static SearchTweetFragment newInstance() {
        Bundle args = new Bundle();

        SearchTweetFragment fragment = new SearchTweetFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout
        View v = inflater.inflate(R.layout.common_recyclerview_layout, container, false);

        // Resources
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        // Vertical list; setHasFixedSize tells RecyclerView that changes to the items do not
        // resize the RecyclerView itself.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // Must be assigned here, because onActivityCreated and setProgressVisible use it without a
        // null check.
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set context
        context = getActivity().getApplicationContext();

        // Current user
        user = BTTwitterUser.loadCurrentUser(context);

        // Refresh layout
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, because refresh() shows the separate
                // progress view and hides this layout while it loads.
                refreshLayout.setRefreshing(false);
                refresh();
            }
        });

        // user id
        long currentUserId = user.getUserId();

        // Create adapter
        if (savedInstanceState == null) {
            // Shows the progress view and hides the list until one of the branches below, or a
            // task, passes GONE.
            setProgressVisible(View.VISIBLE);

            // Use saved searches cached within the last hour (3600 seconds)
            ArrayList<SearchQuery> searchQueries = new ArrayList<>();
            KVStorage storage = AppPrefs.getPackageStorage(context);
            // Seconds since the epoch, converted from long to int through its decimal text;
            // Integer.valueOf only accepts the value while it stays within int range.
            int now = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));
            // The saved-time key has no user prefix, while the data key below is prefixed with the
            // user id.
            int savedTime = storage.getInt("_search_memo_data_saved_time");
            String memoJson = storage.getString(String.valueOf(currentUserId) + "_search_memo_data");
            // Example: data saved at 1000 s is used at 4599 s (3599 < 3600) and refetched at 4600
            // s. A missing memo always forces a fetch.
            if (now - savedTime < 3600 && memoJson != null) {
                searchQueries = SearchQuery.fromJson(memoJson);
            }

            // Create adapter
            searchAdapter = new SearchAdapter(
                    getFragmentManager(),
                    context
            );

            // Add recent search
            addRecentSearches();

            // An empty list, whether from an expired cache or from a cache holding no saved
            // searches, takes the network path. Cached trends are reused only together with cached
            // saved searches.
            if (searchQueries.size() > 0) {
                // Add saved search queries
                addSavedSearches(searchQueries);

                // Get trends from saved data
                ArrayList<SearchQuery> trendQueries = new ArrayList<>();
                // Trends are read without an age check; they are only as recent as the last
                // successful PlaceTrendTask.
                String queryJson = AppPrefs.getPackageStorage(context).getString("trend_data");
                if (queryJson != null) {
                    trendQueries = SearchQuery.fromJson(queryJson);
                }

                // Add trends
                addTrends(trendQueries);

                // Refresh list
                searchAdapter.notifyDataSetChanged();

                // Hide progress bar
                setProgressVisible(View.GONE);
            } else {
                // Load saved search data
                new SavedSearchTask().execute(currentUserId);
            }
        } else {
            // The restore path makes no network calls and shows no progress view; the rows come
            // back exactly as they were saved.
            setProgressVisible(View.GONE);

            // Create adapter from saved search queries
            ArrayList<SearchQuery> searchQueries =
                    SearchQuery.fromJson(savedInstanceState.getString("item_data"));
            // Uses the constructor that takes an initial list, so the restored headers and items
            // are not added again.
            searchAdapter = new SearchAdapter(
                    getFragmentManager(),
                    context,
                    searchQueries
            );
        }

        // Set adapter
        recyclerView.setAdapter(searchAdapter);

        // Set item click listener
        searchAdapter.clickListener = new SearchAdapter.SearchClickListener() {
            @Override
            public void onSearchClick(SearchQuery searchQuery) {
                // Types: 0 is a header with no case here, so clicking it does nothing; 1 is a
                // saved search, searched by its query; 2 is a trend, searched by its display name;
                // 3 passes an explicit search type; 4 is the "view more" row, which opens a
                // dialog.
                switch (searchQuery.type) {
                    case 1:
                        SearchActivity.start(
                                context,
                                searchQuery.query
                        );
                        break;
                    case 2:
                        SearchActivity.start(
                                context,
                                searchQuery.getDisplayName()
                        );
                        break;
                    case 3:
                        SearchActivity.startWithType(
                                context,
                                searchQuery.query,
                                searchQuery.getSearchType()
                        );
                        break;
                    case 4:
                        CDialogFragment searchListFragment = CDialogFragment.newInstance();
                        searchListFragment.setTitle(context.getString(R.string.recent_search_title));
                        // items
                        ArrayList<SearchQuery> queries = SearchQuery.loadHistory(context);
                        // The array is filled in reverse, with the last stored entry first.
                        // Example: a history of [a, b, c] gives i=2 → items[0]=c and i=0 →
                        // items[2]=a.
                        String[] items = new String[queries.size()];
                        for (int i = queries.size() - 1; i >= 0; i--) {
                            items[queries.size() - 1 - i] = queries.get(i).query;
                        }
                        // set items
                        searchListFragment.setItems(items);
                        // show dialog
                        searchListFragment.show(getFragmentManager(), "recent_search_list_dialog");
                        // Header rows (type 0) and unknown types fall through the switch with no
                        // action.
                        break;
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current adapter items in JSON
        if (searchAdapter.getItemCount() > 0) {
            // Writes every adapter row, including headers and the "view more" row, so the restore
            // path in onActivityCreated rebuilds the same list. When the adapter is empty, no
            // "item_data" key is written.
            outState.putString("item_data",
                    SearchQuery.listToJson(searchAdapter.queries));
        }
    }

    /**
     * Adds a "recent" header and up to three history entries, newest first, taken from the end of
     * the list. It adds a type 4 "view more" row only when older entries remain; with no history
     * it adds nothing.
     */
    private void addRecentSearches() {
        ArrayList<SearchQuery> recentSearches = SearchQuery.loadHistory(context);
        int searchQuerySize = recentSearches.size();

        if (searchQuerySize > 0) {
            // item categories
            SearchQuery category = new SearchQuery();
            category.type = 0;
            category.name = context.getString(R.string.recent_search_title);
            // add to adapter
            searchAdapter.addQuery(category);

            // get only recent 3
            int loop = searchQuerySize - 3;

            // Example: with 5 entries, loop is 2, so i runs 4, 3, 2 and "view more" is added. With
            // 2 entries, loop is -1 and is reset to 0, so both are added with no "view more". With
            // exactly 3 entries, loop is 0 and there is no "view more".
            if (searchQuerySize < 3) {
                loop = 0;
            }

            // get only recent queries
            for (int i = searchQuerySize - 1; i >= loop; i--) {
                // add to adapter
                searchAdapter.addQuery(recentSearches.get(i));
            }

            // add view more if exists
            if (loop > 0) {
                // item categories
                SearchQuery viewMore = new SearchQuery();
                // Type 4 routes a click on this row to the full-history dialog in the click
                // listener.
                viewMore.type = 4;
                viewMore.name = context.getString(R.string.recent_search_view_more);
                // add to adapter
                searchAdapter.addQuery(viewMore);
            }
        }
    }

    /**
     * Refresh
     */
    public void refresh() {
        // clear
        searchAdapter.clear();

        // start progress
        setProgressVisible(View.VISIBLE);

        // add recent searches
        addRecentSearches();

        // load from API
        new SavedSearchTask().execute(user.getUserId());
    }

    /**
     * Set progress visible
     *
     * @param visible Progress visibility
     */
    private void setProgressVisible(int visible) {
        // hide progress
        if (getView() != null) {
            // getView is null before onCreateView returns or after the view is destroyed; then
            // only the refresh layout below is toggled.
            View progressView = getView().findViewById(R.id.progress);
            if (progressView != null) {
                progressView.setVisibility(visible);
            }
        }

        // show content
        if (visible == View.GONE) {
            // The progress view and the list are mutually exclusive: GONE for progress shows the
            // list, and any other value hides it.
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Add saved searches to adapter
     */
    private void addSavedSearches(ArrayList<SearchQuery> queries) {
        // count response
        int responseSize = queries.size();

        // With no saved searches, neither the header nor any item is added.
        if (responseSize > 0) {
            // category title
            SearchQuery category = new SearchQuery();
            category.name = context.getString(R.string.saved_search_title);
            category.type = 0;
            // add category
            searchAdapter.addQuery(category);

            for (int i = 0; i < responseSize; i++) {
                // search memo item
                SearchQuery item = queries.get(i);
                // add search memo item
                searchAdapter.addQuery(item);
            }
        }
    }

    /**
     * Add trends to adapter
     */
    private void addTrends(ArrayList<SearchQuery> queries) {
        // category
        SearchQuery category = new SearchQuery();
        // Unlike the other sections, the trend header is added even when the list is empty.
        category.name = context.getString(R.string.trend_title);
        category.type = 0;
        // add category
        searchAdapter.addQuery(category);

        // add to list
        for (int i = 0; i < queries.size(); i++) {
            SearchQuery query = queries.get(i);
            searchAdapter.addQuery(query);
        }
    }

    /**
     * Runs the saved-search fetch on a background thread and handles the result on the main
     * thread. On success it caches the list and starts PlaceTrendTask, so the adapter is notified
     * only once, at the end of the chain.
     */
    final class SavedSearchTask extends AsyncTask<Object, Void, Object> {

        /**
         * Written by fetchSavedSearches in the background and read in onPostExecute; AsyncTask
         * makes background writes visible to onPostExecute.
         */
        private TwitterException error;

        @Override
        protected Object doInBackground(Object... objects) {
            return fetchSavedSearches();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void onPostExecute(Object o) {
            ResponseList<SavedSearch> savedSearches = (ResponseList<SavedSearch>) o;
            // Null means the fetch failed. An API error shows its message; otherwise a toast
            // appears only when the network is down, and any other failure is silent.
            if (savedSearches == null) {
                if (error != null) {
                    Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, error));
                } else if (!Utils.isNetworkConnected(context)) {
                    Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                }
                // The recent searches are shown, so the list can be pulled to load again.
                searchAdapter.notifyDataSetChanged();
                setProgressVisible(View.GONE);
            } else {
                // count response
                int responseSize = savedSearches.size();

                ArrayList<SearchQuery> queries = new ArrayList<>();
                // With zero saved searches, the cache and its time stay as they were and no
                // section is added, but trends are still fetched.
                if (responseSize > 0) {
                    for (int i = 0; i < responseSize; i++) {
                        SavedSearch savedSearch = savedSearches.get(i);
                        // search memo item
                        SearchQuery savedSearchItem = new SearchQuery();
                        savedSearchItem.name = savedSearch.getName();
                        savedSearchItem.query = savedSearch.getQuery();
                        savedSearchItem.itemId = savedSearch.getId();
                        savedSearchItem.createdAt = savedSearch.getCreatedAt();
                        savedSearchItem.position = savedSearch.getPosition();
                        savedSearchItem.type = 1;

                        queries.add(savedSearchItem);
                    }

                    // save data with the time it was saved
                    String memoKey = String.valueOf(user.getUserId()) + "_search_memo_data";
                    // The key carries the user-id prefix that onActivityCreated reads, so the
                    // cache of one user is not shown to another.
                    AppPrefs.getPackageStorage(context).saveString(memoKey, SearchQuery.listToJson(queries));
                    int savedTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));
                    // Stored in seconds, the same unit as the one-hour check in onActivityCreated.
                    AppPrefs.getPackageStorage(context).saveInt("_search_memo_data_saved_time", savedTime);

                    // Add to adapter
                    addSavedSearches(queries);
                }

                // fetch trend
                int trendWoeid = AppPrefs.getTrendWoeid(context);
                // Trends are only fetched after saved searches succeed; the adapter is notified
                // and progress hidden in PlaceTrendTask, whether or not the trends come.
                new PlaceTrendTask().execute(new Integer[]{trendWoeid});
            }
        }

        /**
         * Catches only TwitterException; the exception is kept in error and the method returns
         * null.
         */
        private ResponseList<SavedSearch> fetchSavedSearches() {
            // Connect to Twitter
            Twitter twitter = TwitterHelper.createTwitter();

            ResponseList<SavedSearch> savedSearches = null;

            try {
                savedSearches = twitter.getSavedSearches();
            } catch (TwitterException e) {
                this.error = e;
                Log.e("beeter",
                        "SearchTweetFragment:TwitterSavedSearchTask:"
                                + e.getMessage()
                );
            }

            return savedSearches;
        }
    }

    final class PlaceTrendTask extends AsyncTask<Object, Void, Object> {

        private TwitterException error;

        @Override
        protected final Object doInBackground(Object... objects) {
            // The array given to execute is an Integer[] passed directly as the varargs array, so
            // this cast holds; passing a bare Integer would build an Object[] and fail the cast.
            return fetchPlaceTrends((Integer[]) objects);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void onPostExecute(Object o) {
            Trends trends = (Trends) o;
            // On failure the list keeps the recent and saved entries already added, with no trend
            // header.
            if (trends == null) {
                if (error != null) {
                    Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, error));
                } else if (!Utils.isNetworkConnected(context)) {
                    Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                }
                // The saved searches already added are shown without trends.
                searchAdapter.notifyDataSetChanged();
                setProgressVisible(View.GONE);
            } else {
                final ArrayList<SearchQuery> queryArrayList = new ArrayList<>();

                // Add to the list
                for (int i = 0; i < trends.getTrends().length; i++) {
                    Trend tmpTrend = trends.getTrends()[i];
                    // add trend as search item
                    SearchQuery trendQuery = new SearchQuery();
                    trendQuery.name = tmpTrend.getName();
                    trendQuery.query = tmpTrend.getQuery();
                    trendQuery.url = tmpTrend.getURL();
                    // Type 2 makes a click search by the trend's display name instead of its
                    // query.
                    trendQuery.type = 2;

                    queryArrayList.add(trendQuery);
                }

                // add trends
                addTrends(queryArrayList);

                // save trends
                AppPrefs.getPackageStorage(context).saveString("trend_data", SearchQuery.listToJson(queryArrayList));

                // notify data set changed
                searchAdapter.notifyDataSetChanged();

                // hide progress bar
                setProgressVisible(View.GONE);
            }
        }

        private Trends fetchPlaceTrends(Integer... woeids) {
            // Only the first id is used.
            int woeid = woeids[0];
            // Connect to Twitter
            Twitter twitter = TwitterHelper.createTwitter();

            Trends trends = null;

            try {
                trends = twitter.getPlaceTrends(woeid);
            } catch (TwitterException e) {
                this.error = e;
                Log.e("beeter",
                        "SearchTweetFragment:TwitterPlaceTrendTask:"
                                + e.getMessage()
                );
            }

            return trends;
        }
    }

    /**
     * Deletes one saved search by its id. On success it removes the adapter's currently selected
     * row, so the caller must have selected that row in the adapter before executing this task.
     */
    public class DestroySavedSearchTask extends AsyncTask<Long, Void, SavedSearch> {

        private TwitterException error;

        @Override
        protected SavedSearch doInBackground(Long... params) {
            long searchMemoId = params[0];

            // Connect to Twitter
            Twitter twitter = TwitterHelper.createTwitter();

            SavedSearch savedSearch = null;

            try {
                savedSearch = twitter.destroySavedSearch(searchMemoId);
            } catch (TwitterException e) {
                this.error = e;
                Log.e("beeter",
                        "SearchTweetFragment:"
                                + DestroySavedSearchTask.class.getSimpleName() + ":"
                                + e.getMessage()
                );
            }

            return savedSearch;
        }

        @Override
        protected void onPostExecute(SavedSearch savedSearch) {
            // On failure the adapter is left unchanged and the row stays visible.
            if (savedSearch == null) {
                if (error != null) {
                    Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, error));
                } else if (!Utils.isNetworkConnected(context)) {
                    Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                }
            } else {
                // toast delete message
                Utils.showShortToast(
                        context,
                        context.getString(R.string.deleted_search_memo_msg)
                );
                // remove saved search from adapter
                searchAdapter.removeSelectedQuery();
            }
        }
    }
}
