/*
 * Shows one Twitter user's profile as a collapsing header above a paged list of that user's
 * tweets. The arguments carry the user as JSON and an ads flag, and onActivityCreated parses them
 * and wires the toolbar, scroll and pull-to-refresh listeners. It then reloads any cached tweets
 * from the ActiveAndroid database on an RxJava io thread and attaches the adapter on the main
 * thread. UserTimelineTask fetches the first, newer or older page through twitter4j and moves
 * latestTweetId and oldestTweetId, which later serve as since_id and max_id. It saves each result
 * under a random per-instance timeline type, so a recreated fragment can find the same rows.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.adapters.TimelineAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DividerDecoration;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.twitter.RelationshipResponse;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * Listens to the app bar offset so pull-to-refresh works only while the header is fully expanded;
 * the listener is added in onResume and removed in onPause.
 */
public final class UserProfileFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    private static final String ARG_USER_JSON_STRING = "user_data_json_string";
    private static final String ARG_IS_SHOW_ADS = "is_show_ads";

    /**
     * Set in onActivityCreated; the task, the dialogs and the listeners all read it, so none of
     * them may run before that method.
     */
    public Context appContext;
    /**
     * True from the moment the scroll listener starts an older-page task until that task's
     * onPostExecute, so scrolling cannot queue a second older-page request meanwhile.
     */
    private boolean loading = false;
    /**
     * Holds only the most recently started task, so onDestroyView cancels that one and not any
     * earlier one still running.
     */
    public UserTimelineTask timelineTask;

    /**
     * Number of tweets asked for per request, read from AppPrefs.
     */
    private int pageSize;
    /**
     * Used as max_id for the next older page; 0 means no page has set it yet.
     */
    private long oldestTweetId;
    /**
     * Used as since_id on refresh; while it is 0, refresh only stops the spinner.
     */
    private long latestTweetId;

    RecyclerView recyclerView;
    public TimelineAdapter timelineAdapter;
    public BTTwitterUser user;
    public BTTwitterUser loggedInUser;
    public RelationshipResponse relationship;
    private Toolbar toolbar;
    /**
     * Kept current by the scroll listener; the toolbar tap uses it to choose between a jump and a
     * smooth scroll.
     */
    private int firstVisiblePosition;
    private ImageView backdrop;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Subscription subscription;
    private static final String STATE_HOME_TL_LATEST_TWEET_ID = "home_lastest_tweet_id";
    private static final String STATE_HOME_TL_OLDEST_TWEET_ID = "home_oldest_tweet_id";
    private static final String STATE_SELECTED_POSITION = "selected_position";
    private static final String STATE_UNIQUE_TL_TYPE = "unique_tl_type";
    private static final String STATE_RELATIONSHIP = "profile_relationship";
    /**
     * Same key text as ARG_USER_JSON_STRING, but read from the saved-state bundle rather
     * than the arguments.
     */
    private static final String STATE_USER_JSON_STRING = "user_data_json_string";
    /**
     * The tlType value stamped on cached rows of this fragment; restored from saved state so the
     * cache query after recreation matches the same rows.
     */
    public int uniqueTimelineType = 0;
    /**
     * Becomes false when an older-page response has fewer than two rows, which stops the scroll
     * listener from asking again until fetchTimeline resets it.
     */
    private boolean hasMoreTimeline = true;

    /**
     * The fragment must be created here: onActivityCreated reads both arguments and assumes the
     * bundle exists, and the JSON must be parsable by BTTwitterUser.parseUser.
     */
    public static UserProfileFragment newInstance(String userJsonString, boolean isShowAds) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_JSON_STRING, userJsonString);
        args.putBoolean(ARG_IS_SHOW_ADS, isShowAds);

        UserProfileFragment fragment = new UserProfileFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment; the state then
     * comes from the kept arguments and saved bundle.
     */
    public UserProfileFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.user_profile, container, false);

        appBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        toolbar.setTitle("");
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView == null) return;

                // Posting runs the scroll after any pending layout pass of the list.
                recyclerView.post(new Runnable() {
                    public void run() {
                        // Example: at position 40 the list jumps straight to the top, avoiding a
                        // long animation; at position 10 it scrolls smoothly.
                        if (firstVisiblePosition > 16) {
                            recyclerView.scrollToPosition(0);
                        } else {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    }
                });
            }
        });

        backdrop = (ImageView) v.findViewById(R.id.backdrop);
        collapsingToolbar = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context, not the activity, is kept for use by tasks and callbacks that
        // may finish after the activity is gone.
        appContext = getActivity().getApplicationContext();
        pageSize = AppPrefs.getTimelineCount(appContext);

        // Any theme index above 0 gives toolbar popup menus the light style.
        if(AppPrefs.getThemeIndex(appContext) > 0) {
            toolbar.setPopupTheme(R.style.AppTheme_Light);
        }

        String jsonString = getArguments().getString(ARG_USER_JSON_STRING);
        user = BTTwitterUser.parseUser(jsonString);
        loggedInUser = BTTwitterUser.loadCurrentUser(appContext);
        // The host must be a UserProfileActivity; any other host fails with a ClassCastException
        // here.
        UserProfileActivity activity = (UserProfileActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView.addItemDecoration(new DividerDecoration(appContext));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) UserProfileFragment.this.recyclerView.getLayoutManager();

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                UserProfileFragment.this.firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int visibleThreshold = 4;

                // Example with a threshold of 4: 20 items, first visible 14 and 3 children give 21
                // > 20, so a page loads; first visible 12 gives 19 and nothing happens. The
                // minimum of 3 items keeps the header and loading row alone from triggering it.
                if ((totalItemCount != 0) && ((UserProfileFragment.this.firstVisiblePosition + visibleItemCount + visibleThreshold) > totalItemCount) && !UserProfileFragment.this.loading && hasMoreTimeline && (totalItemCount >= 3)) {
                    // Set here on the main thread, so a scroll event before the task starts sees it.
                    UserProfileFragment.this.loading = true;
                    UserProfileFragment.this.timelineTask = new UserTimelineTask();
                    timelineTask.execute("type_user_home_time_line_next");
                    UserProfileFragment.this.timelineAdapter.showLoadingRow = true;
                }
            }
        });

        // Without a banner the header is tinted with the profile link colour, stored without a
        // leading '#', and a translucent dark status bar scrim is used.
        String bannerUrl = user.profileBannerUrl;
        Picasso picasso = Picasso.with(appContext);
        if (bannerUrl == null) {
            collapsingToolbar.setBackgroundColor(Color.parseColor("#" + user.profileLinkColor));
            collapsingToolbar.setStatusBarScrimColor(Color.parseColor("#50121212"));
        } else {
            // String.replace swaps every "web" in the URL for "1500x500"; the same URL is shown in
            // the backdrop and opened full screen when tapped.
            final String largeBannerUrl = bannerUrl.replace("web", "1500x500");
            picasso.load(largeBannerUrl).into(backdrop);
            backdrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewMediaActivity.startWithImageUrl(appContext, largeBannerUrl);
                }
            });
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Zero means no first page has arrived, so there is no id to pass as since_id.
                if (latestTweetId == 0L) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    UserProfileFragment.this.timelineTask = new UserTimelineTask();
                    timelineTask.execute("type_user_home_time_line_new");
                }
            }
        });

        timelineAdapter = new TimelineAdapter(getActivity(), getFragmentManager());
        timelineAdapter.showAd = getArguments().getBoolean(ARG_IS_SHOW_ADS);
        // Row 0 is an empty BTStatus that stands for the profile header; setRelationship redraws
        // that row.
        timelineAdapter.addStatus(new BTStatus());

        if (savedInstanceState == null) {
            // A viewType 2 row at index 1 is the loading row; the first-page result removes it
            // with removeStatusAt(1).
            BTStatus status = new BTStatus();
            status.viewType = 2;
            timelineAdapter.addStatus(status);
            // nextInt(500) yields 0 to 499, so the type falls between 101 and 600.
            uniqueTimelineType = (new Random()).nextInt(500) + 1 + 100;
        } else {
            uniqueTimelineType = savedInstanceState.getInt(STATE_UNIQUE_TL_TYPE);
            latestTweetId = savedInstanceState.getLong(STATE_HOME_TL_LATEST_TWEET_ID);
            oldestTweetId = savedInstanceState.getLong(STATE_HOME_TL_OLDEST_TWEET_ID);
            timelineAdapter.selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }

        // onNext adds the cached rows, which are empty on first creation; onCompleted decides
        // whether to start the first load and attaches the adapter last, so the list first appears
        // with header, cached rows and loading row together.
        Observer<List<BTStatus>> rxObserver = new Observer<List<BTStatus>>() {
            @Override
            public void onCompleted() {
                // On first creation only the logged-in user's own profile starts a load here.
                if (savedInstanceState == null) {
                    if (loggedInUser.getUserId() == user.getUserId()) {
                        UserProfileFragment.this.timelineTask = new UserTimelineTask();
                        UserProfileFragment.this.timelineTask.execute(new String[]{"type_user_home_time_line"});
                    }
                } else {
                    // The user comes from saved state rather than the arguments, so the version
                    // written by onSaveInstanceState is used.
                    user = BTTwitterUser.parseUser(savedInstanceState.getString(STATE_USER_JSON_STRING));

                    String jsonString = savedInstanceState.getString(STATE_RELATIONSHIP);
                    if (jsonString != null) {
                        relationship = RelationshipResponse.fromJson(jsonString);
                    }
                    timelineAdapter.relationship = relationship;
                    // With nothing cached, the first load had not finished (onDestroyView cancels
                    // it), so the loading row comes back for the own profile, or for another one
                    // whose known relationship allows it (else the activity starts the load).
                    if (timelineAdapter.getItemCount() == 1 && (loggedInUser.getUserId() == user.getUserId()
                            || (relationship != null && !relationship.getSource().blockedBy))) {
                        BTStatus status = new BTStatus();
                        status.viewType = 2;
                        timelineAdapter.addStatus(status);
                    }
                    // Exactly the header plus a loading row means no tweets were cached, so the
                    // first page is fetched again.
                    if (timelineAdapter.getItemCount() == 2 && timelineAdapter.statuses.get(1).viewType == 2) {
                        UserProfileFragment.this.timelineTask = new UserTimelineTask();
                        UserProfileFragment.this.timelineTask.execute(new String[]{"type_user_home_time_line"});
                    }
                }

                timelineAdapter.setProfileUser(user);
                recyclerView.setAdapter(timelineAdapter);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; onCompleted does not run then, so the adapter is never
                // attached.
                Log.e("beeter", "UserProfileFragment");
                if (e != null && e.getMessage() != null) {
                    Log.e("beeter", e.getMessage());
                }
            }

            @Override
            public void onNext(List<BTStatus> status) {
                timelineAdapter.addStatuses(status);
            }
        };

        subscription = Observable.create(new Observable.OnSubscribe<List<BTStatus>>() {
            @Override
            public void call(Subscriber<? super List<BTStatus>> subscriber) {
                // The list is still emitted when empty, so onCompleted runs on first creation too.
                List<BTStatus> statuses = new ArrayList();
                ActiveAndroid.beginTransaction();
                if (savedInstanceState != null) {
                    // Cached rows are picked by this fragment's tlType, newest status id first.
                    statuses = BTStatus.selectQuery().where("tlType = ?", UserProfileFragment.this.uniqueTimelineType).orderBy("statusId DESC").execute();
                }
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();

                for (BTStatus status : statuses) {
                    // Each loaded row gets restoreFields on the io thread before it reaches the
                    // adapter.
                    status.restoreFields();
                }

                subscriber.onNext(statuses);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(Schedulers.io())
        .onBackpressureBuffer()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(rxObserver);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving both ids lets refresh and older-page loading continue after recreation.
        outState.putLong(STATE_HOME_TL_LATEST_TWEET_ID, latestTweetId);
        outState.putLong(STATE_HOME_TL_OLDEST_TWEET_ID, oldestTweetId);
        outState.putInt(STATE_SELECTED_POSITION, timelineAdapter.getSafeSelectedPosition());
        outState.putInt(STATE_UNIQUE_TL_TYPE, uniqueTimelineType);
        // The profile user is stored as JSON and parsed back in the observer's onCompleted.
        outState.putString(STATE_USER_JSON_STRING, user.toJsonString());

        if (relationship != null) {
            // The relationship is stored only when known; without the key it stays null after
            // restore.
            outState.putString(STATE_RELATIONSHIP, relationship.relationship.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Only an offset of 0, the fully expanded header, enables refresh.
        boolean enable = (verticalOffset == 0);
        swipeRefreshLayout.setEnabled(enable);
    }

    /**
     * The tag picks the message text and is also the fragment tag passed to show; an unknown tag
     * shows a yes/no dialog with no message.
     */
    public void showConfirmDialog(String dlgTag) {
        CDialogFragment dialogFragment = CDialogFragment.newInstance();
        Resources res = appContext.getResources();
        dialogFragment.setNegativeBtnText(res.getString(android.R.string.no));
        dialogFragment.setPositiveBtnText(res.getString(android.R.string.yes));

        if (dlgTag.equals("mute_confirm_dialog")) {
            dialogFragment.setMessage(res.getString(R.string.mute_confirm_msg));
        } else if (dlgTag.equals("unmute_confirm_dialog")) {
            dialogFragment.setMessage(res.getString(R.string.unmute_confirm_msg));
        } else if (dlgTag.equals("block_confirm_dialog")) {
            dialogFragment.setMessage(res.getString(R.string.block_confirm_msg));
        } else if (dlgTag.equals("unblock_confirm_dialog")) {
            dialogFragment.setMessage(res.getString(R.string.unblock_confirm_msg));
        } else if (dlgTag.equals("report_confirm_dialog")) {
            dialogFragment.setMessage(res.getString(R.string.report_confirm_msg));
        }

        dialogFragment.show(getFragmentManager(), dlgTag);
    }

    /**
     * Updates the field and the adapter's copy, then redraws only row 0, the header.
     * timelineAdapter must exist, so this needs onActivityCreated to have run.
     */
    public final void setRelationship(RelationshipResponse relationship) {
        this.relationship = relationship;
        timelineAdapter.relationship = relationship;
        timelineAdapter.notifyItemChanged(0);
    }

    public void onDestroy() {
        if (timelineAdapter != null) {
            // Releases the adapter's subscription and then the cache-loading one through
            // BTTwApi.unsubscribe.
            BTTwApi.unsubscribe(timelineAdapter.subscription);
        }
        BTTwApi.unsubscribe(subscription);

        super.onDestroy();
    }

    public void onDestroyView() {
        if (timelineTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result
            // reaches neither the list nor the cache.
            timelineTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * doInBackground runs fetchTimeline on a worker thread and onPostExecute runs on the main
     * thread; both read and write the fragment's fields directly. requestType is set in
     * fetchTimeline and read again in onPostExecute.
     */
    public final class UserTimelineTask extends AsyncTask<String, Void, List<BTStatus>> {

        private String requestType;
        /**
         * Kept so the main thread can show the API error text.
         */
        private TwitterException exception;

        protected List<BTStatus> doInBackground(String[] params) {
            return fetchTimeline(params);
        }

        protected void onPostExecute(List<BTStatus> statuses) {
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
            timelineAdapter.showLoadingRow = false;

            // A null result means either no network before the request or a TwitterException
            // during it; an empty list is a successful but empty answer.
            if (statuses == null) {
                if (exception != null) {
                    Utils.showLongToast(appContext, TwitterHelper.getErrorMessage(appContext, exception));
                } else if (!Utils.isNetworkConnected(appContext)) {
                    Utils.showShortToast(appContext, appContext.getString(R.string.network_disconnect));
                    if (requestType.equals("type_user_home_time_line_next")) {
                        timelineAdapter.showLoadingRow = false;
                    }
                }
            } else {
                final int size = statuses.size();
                // Example: tweets with ids 30, 20, 10 set latestTweetId to 30 and oldestTweetId to
                // 10. An empty answer leaves both at 0, which later disables refresh.
                if (requestType.equals("type_user_home_time_line")) {
                    timelineAdapter.removeStatusAt(1);
                    for (int i=0; i < size; i++) {
                        BTStatus status = statuses.get(i);
                        if (i == 0) {
                            latestTweetId = status.statusId;
                        }
                        if (i == size-1) {
                            oldestTweetId = status.statusId;
                        }
                    }
                    timelineAdapter.addStatuses(statuses);
                    timelineAdapter.notifyDataSetChanged();

                } else if (requestType.equals("type_user_home_time_line_new")) {
                    // No newer tweets: nothing is inserted or cached.
                    if (size == 0) return;

                    for (int i=0; i < size; i++) {
                        BTStatus status = statuses.get(i);
                        if (i == 0) {
                            latestTweetId = status.statusId;
                        }
                        // Inserting at i+1 keeps the header at 0 and the newest-first order; two
                        // new tweets land at positions 1 and 2 above the older ones.
                        timelineAdapter.insertStatus(status, i+1);
                    }

                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(size - 1);
                        }
                    });

                } else if (requestType.equals("type_user_home_time_line_next")) {
                    // Only records the oldest id, from the last row; the row repeated by max_id
                    // was already dropped in fetchTimeline.
                    for (int i=0; i < size; i++) {
                        BTStatus status = statuses.get(i);
                        if (i == size-1) {
                            oldestTweetId = status.statusId;
                        }
                    }
                    timelineAdapter.addStatuses(statuses);
                    timelineAdapter.notifyDataSetChanged();
                }
                // Every result, of any request type, is saved under this fragment's tlType so the
                // cache query after recreation finds it.
                ActiveAndroid.beginTransaction();
                ActiveAndroid.setTransactionSuccessful();
                for (BTStatus status : statuses) {
                    status.tlType = uniqueTimelineType;
                    status.saveStatus();
                }
                ActiveAndroid.endTransaction();
            }
        }

        private List<BTStatus> fetchTimeline(String... params) {
            List<BTStatus> statuses = null;

            requestType = params[0];
            // Without a network no request is made and null is returned; onPostExecute then shows
            // the disconnect toast.
            if (!Utils.isNetworkConnected(appContext)) {
                return statuses;
            }

            Paging paging = new Paging();
            paging.setCount(pageSize);

            if (requestType.equals("type_user_home_time_line_new")) {
                // since_id asks only for tweets newer than the newest one shown.
                paging.setSinceId(latestTweetId);

            } else if (requestType.equals("type_user_home_time_line_next")) {
                if (oldestTweetId <= 0L) {
                    cancel(true);
                }
                // loading was set by the scroll listener and is cleared in onPostExecute.
                // Resets the flag before each page request, so one short response does not block
                // later ones.
                hasMoreTimeline = true;
                // max_id includes the given id, so the first row of the answer is the oldest tweet
                // already shown.
                paging.setMaxId(oldestTweetId);
            }

            try {
                ResponseList<twitter4j.Status> userTimelineList = TwitterHelper.createTwitter().getUserTimeline(user.getUserId(), paging);

                statuses = new ArrayList<>();

                int skipRows = 0;
                int userTimelineListSize = userTimelineList.size();
                if (requestType.equals("type_user_home_time_line_next")) {
                    // Example: with oldest id 10 an answer of 10, 9, 8 keeps 9 and 8; an answer of
                    // only 10, or none, means nothing older exists.
                    skipRows = 1;
                    if (userTimelineListSize < 2) {
                        hasMoreTimeline = false;
                        return statuses;
                    }
                }

                for (int i=skipRows; i < userTimelineListSize; i++) {
                    twitter4j.Status status = userTimelineList.get(i);
                    BTStatus btStatus = new BTStatus(status, 0L);
                    // Rows that isFilteredStatus rejects for the logged-in user are dropped, so a
                    // page may hold fewer than pageSize rows.
                    if (!BTStatus.isFilteredStatus(appContext, loggedInUser.getUserId(), btStatus)) {
                        statuses.add(btStatus);
                    }
                }
            } catch (TwitterException e) {
                // statuses is still null here, so onPostExecute reports this exception instead of
                // using a list.
                this.exception = e;
                Log.e("beeter", "TwitterTimelineTask:" + requestType + ":" + e.getMessage());
            }

            return statuses;
        }
    }
}
