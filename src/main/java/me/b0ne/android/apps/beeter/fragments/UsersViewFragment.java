/*
 * Shows a list of Twitter users in a RecyclerView, picked by a mode id in the fragment arguments,
 * and saves fetched rows to the local database tagged with a per-fragment listType. On activity
 * creation a background read returns those rows when restoring. The main thread then builds the
 * adapter and starts the mode's loader: cursor paging, a single search, a status's retweeters, or
 * favoriters scraped from an HTML popup. Scrolling near the end requests the next page, guarded by
 * the loading and hasMore flags. onSaveInstanceState keeps the cursors and listType so a recreated
 * fragment reads its rows back.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.adapters.UserAdapter;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTTwitterUserList;
import me.b0ne.android.apps.beeter.models.HttpHelper;
import me.b0ne.android.apps.beeter.models.RetweetersTask;
import me.b0ne.android.apps.beeter.models.SearchUsersTask;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.UserListTask;
import me.b0ne.android.orcommon.Utils;

import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Observer;

import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Must be created through newInstance or newSearchInstance, because every loader reads mode_id and
 * its data from getArguments.
 */
public final class UsersViewFragment extends Fragment {
    public UserAdapter adapter;
    /**
     * Key written into every saved user row and used to read those rows back on restore. A fresh
     * start sets it to modeId plus a random 201 to 500; for example, mode 3 with nextInt returning
     * 40 gives 3 + 200 + 41 = 244. It is carried across recreation through the saved state.
     */
    public int listType = 0;
    public RecyclerView recyclerView;
    Context context;
    /**
     * Updated on each scroll except in modes 8 and 9, and read by ScrollToTopTask to choose
     * between a jump and a smooth scroll.
     */
    int firstVisiblePosition;
    /**
     * Cleared when a page comes back short or a search ends; once it is false, scrolling asks for
     * no more pages.
     */
    boolean hasMore = true;
    /**
     * True while a next page, retweeters or favoriters request is out, which keeps the scroll
     * listener from starting another page.
     */
    boolean loading = false;
    /**
     * Number of users asked for per request; a first page shorter than this ends paging.
     */
    int pageSize = 200;
    SwipeRefreshLayout refreshLayout;
    /**
     * Cursor from the last page response, handed to UserListTask for the next page. The first page
     * uses -1 instead.
     */
    long nextCursor;
    long prevCursor;
    private rx.Subscription initSubscription;
    private rx.Subscription subscription;

    /**
     * dataJson holds the JSON that getUser, getStatus or BTTwitterUserList.parse read back,
     * depending on modeId.
     */
    public static UsersViewFragment newInstance(final int modeId, final String dataJson) {
        final UsersViewFragment fragment = new UsersViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode_id", modeId);
        bundle.putString("data_json_string", dataJson);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Mode 7 makes the init listener run loadSearchUsers with this word instead of parsing
     * data_json_string.
     */
    public static UsersViewFragment newSearchInstance(final String word) {
        final UsersViewFragment fragment = new UsersViewFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("mode_id", 7);
        bundle.putString("search_word", word);
        fragment.setArguments(bundle);

        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.common_recyclerview_layout, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // できるだけ、サイズ変わらないようにする
        recyclerView.setHasFixedSize(true);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();
        final int modeId = getModeId();

        // Pull-to-refresh stays off; the loaders still call setRefreshing(false) when a request
        // ends.
        refreshLayout.setEnabled(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView view, final int dx, final int dy) {
                super.onScrolled(view, dx, dy);

                // Modes 8 and 9 load everything in one request, so they never page and never
                // update firstVisiblePosition.
                int modeId = getModeId();

                if (modeId == 8 ||
                        modeId == 9
                        ) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int visibleCount = view.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // Asks for the next page once the view gets within four rows of the end. For
                // example, a first visible position of 190 with 8 children gives 202, which is
                // beyond a total of 200, so page two is requested.
                int lastPosition = firstVisiblePosition + visibleCount + 4;

                // A total of 0 means the first page is not in yet, so nothing is fetched ahead of
                // it. loading keeps a fast scroll from sending the same next-page request
                // twice.
                if (totalItemCount != 0 && lastPosition > totalItemCount) {
                    if (!loading && hasMore) {
                        loadUsers("type_list_data_next");

                        // Flagged after loadUsers returns, so the loading row shows while the
                        // request runs; the page's onNext or onError clears it again.
                        adapter.showLoadingRow = true;
                    }
                }
            }
        });

        // Placeholder so the scroll listener has an adapter to touch; the init listener's onNext
        // replaces it before anything is attached.
        adapter = new UserAdapter(context);

        if (savedInstanceState == null) {
            listType = modeId + 200 + (new Random().nextInt(300) + 1);

            setProgressVisibility(View.VISIBLE);
        } else {
            // Restoring reuses the saved listType so the cache query below finds this fragment's
            // rows, and brings back the cursors and paging flags with it.
            listType = savedInstanceState.getInt("unique_list_type");

            nextCursor = savedInstanceState.getLong("users_next_cursor");
            prevCursor = savedInstanceState.getLong("users_prev_cursor");

            loading = savedInstanceState.getBoolean("is_prev_loading");
            hasMore = savedInstanceState.getBoolean("has_prev_page");
        }

        // Runs on the main thread after the cache read. onNext builds the adapter, then
        // onCompleted starts the loader, adds following ids and attaches that same adapter, so
        // onNext has to come first.
        Observer listener = new Observer() {
            @Override
            public void onNext(final Object value) {
                // The cached rows become the adapter's contents; on a fresh start this list is
                // empty.
                ArrayList<BTTwitterUser> users = (ArrayList<BTTwitterUser>) value;
                adapter = new UserAdapter(context, users);
            }

            @Override
            public void onCompleted() {
                // A fresh start picks the loader by mode. A restore already has the cached rows,
                // so it only hides the progress view; favoriters (9) are not cached and load again.
                if (savedInstanceState == null || modeId == 9) {
                    if (modeId == 7) {
                        loadSearchUsers();
                    } else if (modeId == 8) {
                        loadRetweeters();
                    } else if (modeId == 9) {
                        loadFavoriters();
                    } else {
                        loadUsers("type_list_data");
                    }
                } else {
                    setProgressVisibility(View.GONE);
                }

                // Modes 1 to 4 and 7 get the active session's friend ids so the adapter can tell
                // which listed users are followed.
                if (modeId == 2 ||
                        modeId == 1 ||
                        modeId == 3 ||
                        modeId == 4 ||
                        modeId == 7
                        ){
                    ArrayList<Long> followingIds = BTTwitterUser.loadFriendIds(context, TwitterHelper.getActiveSession().getId());
                    adapter.followingIds = followingIds;
                }

                recyclerView.setAdapter(adapter);

                // Mode 9's rows are later replaced by showUsers, which opens profiles through
                // statusClickListener instead.
                if (modeId != 9) {
                    adapter.userClickListener = userClickListener;
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed cache read is only logged: no loader starts and the progress view stays
                // as it was.
                Log.e("beeter", "UsersViewFragment");
                if (e!=null&&e.getMessage()!=null) {
                    Log.e("beeter", e.getMessage());
                }
            }
        };

        // Reads the cache on an io thread and delivers the result to the main thread, where the
        // listener works with views.
        initSubscription = Observable.create( new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                List<BTTwitterUser> cacheUsers = new ArrayList<>();
                rx.Subscriber subscriber = (rx.Subscriber) o;

                ActiveAndroid.beginTransaction();
                // Cached rows are read only when restoring, in the order they were saved (the order
                // shown). A fresh start hands an empty list on and the mode's loader fills it.
                if (savedInstanceState != null) {
                    cacheUsers =
                            BTTwitterUser.selectAll()
                                    .where("listType = ?", listType)
                                    .orderBy("id ASC")
                                    .execute();
                }

                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();

                ArrayList<BTTwitterUser> resultUsers = new ArrayList<>();
                resultUsers.addAll(cacheUsers);

                // Emits exactly one list, even an empty one, and then completes, which is what
                // lets the listener start the loader on a fresh start.
                subscriber.onNext(resultUsers);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(listener);
    }

    @Override
    public void onDestroy() {
        // Hands the page, cache-read and adapter subscriptions to BTTwApi.unsubscribe as the
        // fragment goes away. The adapter is null if the fragment is destroyed before
        // onActivityCreated ran.
        BTTwApi.unsubscribe(subscription);
        BTTwApi.unsubscribe(initSubscription);

        if (adapter != null) {
            BTTwApi.unsubscribe(adapter.subscription);
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cursors, hasMore and listType are read back in onActivityCreated whenever
        // savedInstanceState is non-null.
        outState.putLong("users_next_cursor", nextCursor);
        outState.putLong("users_prev_cursor", prevCursor);
        // onDestroy cancels a running page request, so the restored fragment has none in flight.
        outState.putBoolean("is_prev_loading", false);
        outState.putBoolean("has_prev_page", hasMore);
        outState.putInt("unique_list_type", listType);
    }

    /**
     * Fetches one page of users for the current mode through UserListTask. type_list_data starts
     * from cursor -1 and hides the progress view when done. type_list_data_next resumes from
     * nextCursor and keeps loading set until a reply comes.
     */
    private void loadUsers(final String type) {
        // Returns with loading unchanged, so a later scroll can try again.
        if (!Utils.isNetworkConnected(context)) {
            Utils.showShortToast(context, context.getString(R.string.network_disconnect));

            return;
        }

        long nextCursor = -1; // 次ページ読み込みでなければ -1

        if (type.equals("type_list_data_next")) {
            loading = true;
            nextCursor = this.nextCursor;
        }

        final int modeId = getModeId();
        long targetId = -1;

        // Modes 1, 2, 5 and 6 target the user in data_json_string and modes 3 and 4 the list
        // there; every other mode sends -1.
        if (modeId == 2 ||
                modeId == 1 ||
                modeId == 5 ||
                modeId == 6
                ) {
            BTTwitterUser user = getUser();
            targetId = user.getUserId();
        } else if (modeId == 3 ||
                modeId == 4
                ) {
            BTTwitterUserList userList = BTTwitterUserList.parse(getArguments().getString("data_json_string"));
            targetId = userList.id;
        }

        final UserListTask task = new UserListTask(modeId, targetId, nextCursor, pageSize);

        subscription = Observable.create(task)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onNext(final Object value) {
                        PagableResponseList<User> pages = (PagableResponseList<User>) value;

                        // Clears the request state before handling rows, then stores the new
                        // cursors for the next scroll-triggered call.
                        refreshLayout.setRefreshing(false);
                        adapter.showLoadingRow = false;
                        loading = false;

                        UsersViewFragment.this.nextCursor = pages.getNextCursor();
                        prevCursor = pages.getPreviousCursor();

                        ActiveAndroid.beginTransaction();
                        ActiveAndroid.setTransactionSuccessful();
                        int size = pages.size();

                        BTTwitterUser user;

                        // Both branches append to the adapter and save each row under listType, so
                        // a restore reads them back in this order by id.
                        if (type.equals("type_list_data")) {
                            // A first page with fewer rows than pageSize, for example 150 of 200,
                            // means there is no second page.
                            if (size < pageSize)
                                hasMore = false;

                            for (int i = 0; i < size; i++) {
                                user = BTTwitterUser.fromUser(pages.get(i));

                                adapter.addUser(user);
                                user.listType = listType;
                                user.save();
                            }

                            // For modes 5 and 6, after the first page the user from the arguments
                            // is also passed to BTTwApi.getMuteIds or getBlockIds.
                            if (modeId == 5) {
                                user = getUser();
                                BTTwApi.getMuteIds(context, user.getUserId());
                            }

                            if (modeId == 6) {
                                user = getUser();
                                BTTwApi.getBlockIds(context, user.getUserId());
                            }
                        } else if (type.equals("type_list_data_next")) {
                            // A later page stops paging only when it returns fewer than two rows.
                            if (size < 2)
                                hasMore = false;

                            for (int i = 0; i < size; i++) {
                                user = BTTwitterUser.fromUser(pages.get(i));

                                adapter.addUser(user);
                                user.listType = listType;
                                user.save();
                            }
                        }

                        ActiveAndroid.endTransaction();
                    }

                    @Override
                    public void onCompleted() {
                        // Only the first page hides the progress view; later pages show progress
                        // through the adapter's loading row.
                        if (type.equals("type_list_data")) {
                            setProgressVisibility(View.GONE);
                        }

                        // Redraws the whole list once, after all the rows were added in onNext.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Resets the flags so a later scroll can retry the page; the progress view
                        // is left as it is.
                        refreshLayout.setRefreshing(false);
                        adapter.showLoadingRow = false;
                        loading = false;

                        if (e != null) {
                            Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, (TwitterException) e));
                        }
                    }
                });
    }

    /**
     * Replaces the adapter with one built from the scraped favoriter entries, keyed by whatever
     * loadFavoriters put in them. A tap opens the profile for the entry's id.
     */
    private void showUsers(ArrayList users) {
        adapter = new UserAdapter(context);
        adapter.statuses = users;

        // フォロー中判定のため、IDを入れる
        ArrayList<Long> followingIds = BTTwitterUser.loadFriendIds(context, TwitterHelper.getActiveSession().getId());
        adapter.followingIds = followingIds;

        // User taps are turned off here; clicks arrive through statusClickListener with the raw
        // entry.
        adapter.userClickListener = null;
        adapter.statusClickListener = new UserAdapter.StatusClickListener() {
            @Override
            public void onStatusClick(final net.vvakame.util.jsonpullparser.util.JsonHash status) {
                UserProfileActivity.startWithUserId(getActivity(), status.getLongOrNull("id").longValue());
            }
        };

        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs one user search for the stored word. The result is a single page, so hasMore is cleared
     * and the scroll listener never pages.
     */
    private void loadSearchUsers() {
        final String word = getArguments().getString("search_word");

        subscription = Observable.create(new SearchUsersTask(word))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onNext(final Object value) {
                        ResponseList<User> pages = (ResponseList<User>) value;

                        refreshLayout.setRefreshing(false);
                        adapter.showLoadingRow = false;
                        loading = false;
                        hasMore = false;

                        int size = pages.size();
                        BTTwitterUser user;

                        ActiveAndroid.beginTransaction();
                        ActiveAndroid.setTransactionSuccessful();
                        for (int i = 0; i < size; i++) {
                            user = BTTwitterUser.fromUser(pages.get(i));

                            adapter.addUser(user);
                            user.listType = listType;
                            user.save();
                        }
                        ActiveAndroid.endTransaction();
                    }

                    @Override
                    public void onCompleted() {
                        // The adapter filled here is the one the init listener attached, so only a
                        // redraw and hiding the progress view are left to do.
                        adapter.notifyDataSetChanged();
                        setProgressVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        refreshLayout.setRefreshing(false);
                        adapter.showLoadingRow = false;
                        loading = false;
                        hasMore = false;

                        if (e != null) {
                            Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, (TwitterException) e));
                        }
                    }
                });
    }

    /**
     * Loads all retweeters of the status in data_json_string in one request and builds a fresh
     * adapter for them.
     */
    private void loadRetweeters() {
        long statusId = getStatus().statusId;
        loading = true;

        subscription = Observable.create(new RetweetersTask(statusId))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onNext(final Object users) {
                        ArrayList<BTTwitterUser> dataUsers = (ArrayList<BTTwitterUser>) users;

                        loading = false;
                        // The new adapter replaces the one the init listener attached, which is
                        // why onCompleted attaches it again.
                        adapter = new UserAdapter(context, dataUsers);
                        adapter.userClickListener = userClickListener;

                        // フォロー中判定のため、IDを入れる
                        ArrayList<Long> followingIds = BTTwitterUser.loadFriendIds(context, TwitterHelper.getActiveSession().getId());
                        adapter.followingIds = followingIds;

                        int size = dataUsers.size();

                        // Rows are saved under listType so a restore shows them from the cache
                        // instead of asking again.
                        ActiveAndroid.beginTransaction();
                        ActiveAndroid.setTransactionSuccessful();
                        for (int i = 0; i < size; i++) {
                            BTTwitterUser user = dataUsers.get(i);
                            user.listType = listType;
                            user.save();
                        }
                        ActiveAndroid.endTransaction();
                    }

                    @Override
                    public void onCompleted() {
                        setProgressVisibility(View.GONE);

                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading = false;
                        // On failure the progress view is hidden and the list keeps the empty
                        // adapter from start-up.
                        setProgressVisibility(View.GONE);

                        if (e != null) {
                            Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, (TwitterException) e));
                        }
                    }
                });
    }

    /**
     * Gets the users who favorited the status by fetching an HTML popup with a desktop browser
     * User-Agent and pulling users out of its markup with regular expressions.
     */
    private void loadFavoriters() {
        BTStatus status = getStatus();
        long statusId = status.statusId;
        loading = true;

        String url = "https://twitter.com/i/activity/favorited_popup?id=" + statusId;
        Request request = new Request.Builder()
                .addHeader("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_3) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/57.0.2987.110 Safari/537.36")
                .url(url)
                .get()
                .build();

        // HttpHelper.send calls either onFailure or onSuccess; both clear loading and hide the
        // progress view first.
        HttpHelper.send(request, new HttpHelper.ResponseCallback(){
            @Override
            public void onFailure(final Response response, final Throwable e) {
                loading = false;
                setProgressVisibility(View.GONE);
                Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, null));
            }

            @Override
            public void onSuccess(final String body) {
                loading = false;
                setProgressVisibility(View.GONE);

                // The reply is JSON whose htmlUsers string holds the markup that the patterns
                // below scan.
                String html = new com.google.gson.JsonParser().parse(body).getAsJsonObject().get("htmlUsers").getAsString();

                ArrayList<net.vvakame.util.jsonpullparser.util.JsonHash> statuses = new ArrayList<>();

                // Each numeric id found starts one entry, and the
                // later patterns fill those entries in the same order.
                Pattern pattern = Pattern.compile("stream-item-user-([0-9]+)", Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(html);

                while (matcher.find()){
                    long id = Long.valueOf(matcher.group(1));
                    net.vvakame.util.jsonpullparser.util.JsonHash userItem = new net.vvakame.util.jsonpullparser.util.JsonHash();
                    userItem.put("id", id);

                    statuses.add(userItem);
                }

                // When no id is found the method stops here, leaving whatever adapter is attached
                // and showing no message.
                if (statuses.size() == 0) {
                    return;
                }

                // The non-greedy group stops at the first closing tag, so each match yields one
                // screen name. The i-th match is stored in the i-th id entry.
                pattern = Pattern.compile("<span class=\"username js-action-profile-name\">@(.+?)</span>", Pattern.MULTILINE);
                matcher = pattern.matcher(html);

                int i = 0;

                while (matcher.find()) {
                    net.vvakame.util.jsonpullparser.util.JsonHash userItem = statuses.get(i);

                    String screenName = matcher.group(1);
                    userItem.put("screenName", screenName);
                    i++;
                }

                pattern = Pattern.compile("<strong class=\"fullname js-action-profile-name\">(.+?)</strong>", Pattern.MULTILINE);
                matcher = pattern.matcher(html);

                i = 0;

                while(matcher.find()){
                    net.vvakame.util.jsonpullparser.util.JsonHash userItem = statuses.get(i);

                    String name = matcher.group(1);

                    userItem.put("name", name);

                    i++;
                }

                // Avatars use the same index pairing; each src value has _normal. swapped for
                // _bigger. before it is stored.
                pattern = Pattern.compile("class=\"avatar js-action-profile-avatar  \" src=\"(.+?)\"", Pattern.MULTILINE);
                matcher = pattern.matcher(html);

                i = 0;

                while(matcher.find()){
                    net.vvakame.util.jsonpullparser.util.JsonHash userItem = statuses.get(i);

                    String imgUrl = matcher.group(1);
                    imgUrl = imgUrl.replace("_normal.", "_bigger.");

                    userItem.put("profileImgUrl", imgUrl);

                    i++;
                }

                // Hands the filled entries to showUsers, which builds a new adapter and attaches
                // it.
                showUsers(statuses);
            }
        });
    }

    /**
     * Throws if the fragment was not created through a factory method, because getArguments is
     * then null.
     */
    private int getModeId() {
        return getArguments().getInt("mode_id");
    }

    /**
     * Parses data_json_string again on each call, so it only makes sense in modes whose JSON is a
     * user.
     */
    final BTTwitterUser getUser() {
        return BTTwitterUser.parseUser(getArguments().getString("data_json_string"));
    }

    /**
     * Parses data_json_string as a status; only the retweeters and favoriters loaders call it.
     */
    private BTStatus getStatus() {
        return BTStatus.fromJson(getArguments().getString("data_json_string"));
    }

    /**
     * Switches between the progress view and the list: VISIBLE shows progress and hides the
     * refresh layout, and GONE does the reverse. The progress lookup is skipped while the fragment
     * has no view.
     */
    private void setProgressVisibility(final int visibility) {
        if (getView() != null) {
            View progress = getView().findViewById(R.id.progress);
            if (progress != null)
                progress.setVisibility(visibility);
        }

        if (visibility == View.GONE) {
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the tapped user's profile. The init listener attaches it for every mode but 9, and
     * loadRetweeters attaches it to its own adapter.
     */
    UserAdapter.UserClickListener userClickListener = new UserAdapter.UserClickListener() {
        @Override
        public void onUserClick(final BTTwitterUser user) {
            UserProfileActivity.startWithUserId(UsersViewFragment.this.getActivity(), user.getUserId());
        }
    };
}
