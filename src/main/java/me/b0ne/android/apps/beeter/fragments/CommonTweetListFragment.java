/*
 * Shows one tweet timeline in a RecyclerView, picked by the mode number in the fragment arguments:
 * home, mentions, favorites, a list, a user timeline or a search. On activity creation it reads
 * the cached statuses for that mode from the ActiveAndroid database on an Rx io thread, builds a
 * TimelineAdapter from them on the main thread, and starts a full network load when the cache is
 * empty. Later loads go through loadTimeline, which starts SearchTask in search mode and
 * TimelineTask otherwise, with one of four type strings: full, new (above the top id), next
 * (older, by scrolling) and more (filling a gap row). Each task merges its result into the adapter
 * on the main thread and writes it back to the cache. The flags loading, hasMore, timelineLoading
 * and viewMorePosition are shared by the scroll and refresh listeners and both tasks.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.Intent;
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

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.TimelineAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.DividerDecoration;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.Utils;

import rx.Observable;
import rx.Observer;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * ツイートのリストを扱うFragment
 */
public final class CommonTweetListFragment extends Fragment {

    //------------------------------------------------
    // フィールド
    //------------------------------------------------
    public Context context;
    /**
     * Replaced by a new instance when the cached statuses arrive in the observer's onNext, so any
     * reference taken before that points at the first adapter.
     */
    public TimelineAdapter adapter;
    public RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Timeline kind from the arguments: 1 home, 2 mentions, 3 favorites, 4 list by id, 5 list by
     * owner and slug, 6 user timeline, 100 search; it picks both the API call in fetchTimeline and
     * the cache query.
     */
    public int modeId;
    long accountId;
    /**
     * User id or list id, depending on the mode; it is 0 when the factory did not put one in the
     * arguments.
     */
    long valueId;
    private TimelineTask timelineTask;
    private SearchTask searchTask;
    /**
     * Held so that onDestroy can unsubscribe from the cache read.
     */
    private rx.Subscription subscription;
    // ページあたりのステータス数を保持
    private int pageSize;
    /**
     * Modes 3, 5, 6 and 100 read from and write to their own cache rows only when this is true;
     * otherwise rows are keyed by reuseTypeId.
     */
    boolean isOnTab;
    public int firstVisiblePosition = 0;
    // タイムライン種別のユニークキー
    public int reuseTypeId = 0;
    /**
     * Set by the scroll listener and scrollToTop and cleared by the tasks; while true no further
     * "next" load starts from scrolling.
     */
    private boolean loading = false;
    /**
     * Cleared when a "next" load reaches the end (and by TimelineTask when a "next" load fails),
     * which stops scroll-triggered paging.
     */
    private boolean hasMore = true;
    private boolean loadNewEnabled = true;
    /**
     * Gates the one-time load of new statuses in refreshTimelineOnce and the home load-new row;
     * restored from the saved state.
     */
    private boolean loadNewPending = true;
    /**
     * Guards "type_timeline" so only one full load runs at a time; the tasks clear it when that
     * load ends.
     */
    private boolean timelineLoading = false;
    /**
     * Adapter index of the gap row last tapped; the tasks read it to pick max and since ids and to
     * replace that row.
     */
    int viewMorePosition;

    //------------------------------------------------
    // ファクトリメソッド
    //------------------------------------------------
    public static CommonTweetListFragment newInstance(int modeId) {
        // Only the mode is set, so valueId reads as 0 and is_on_tab as false.
        CommonTweetListFragment fragment = new CommonTweetListFragment();
        Bundle args = new Bundle();
        args.putInt("mode_id", modeId);
        fragment.setArguments(args);
        return fragment;
    }

    public static CommonTweetListFragment newUserListInstance(long listId) {
        // Mode 4 loads a list by its id and is never on a tab, so its cache rows use reuseTypeId.
        return CommonTweetListFragment.newInstance(4, listId, false);
    }

    public static CommonTweetListFragment newInstance(
            int modeId, long valueId, boolean onTab) {
        CommonTweetListFragment fragment = new CommonTweetListFragment();
        Bundle args = new Bundle();
        args.putInt("mode_id", modeId);
        args.putLong("value_id", valueId);
        args.putBoolean("is_on_tab", onTab);
        fragment.setArguments(args);
        return fragment;
    }

    public static CommonTweetListFragment newUserListSlugInstance(
            long listId, String slug) {
        // Mode 5 is always on a tab, and the slug is part of its cache key as well as its API
        // call.
        CommonTweetListFragment fragment = new CommonTweetListFragment();
        Bundle args = new Bundle();
        args.putInt("mode_id", 5);
        args.putLong("value_id", listId);
        args.putString("list_slug", slug);
        args.putBoolean("is_on_tab", true);
        fragment.setArguments(args);
        return fragment;
    }

    public static CommonTweetListFragment newSearchInstance(String searchWord) {
        // Off a tab, search results are cached under reuseTypeId instead of the search word.
        return CommonTweetListFragment.newSearchInstance(searchWord, false);
    }

    public static CommonTweetListFragment newSearchInstance(String searchWord, boolean onTab) {
        CommonTweetListFragment fragment = new CommonTweetListFragment();
        Bundle args = new Bundle();
        // Mode 100 routes every load to SearchTask instead of TimelineTask.
        args.putInt("mode_id", 100);
        args.putString("search_word", searchWord);
        args.putBoolean("is_on_tab", onTab);
        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------------------------
    // ライフサイクルメソッド
    //--------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and finds views; listeners and the adapter are set in onActivityCreated,
        // which needs the context and the arguments.
        View view = inflater.inflate(R.layout.common_recyclerview_layout, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // RecyclerView.LayoutManagerを設定
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // このFragmentにコンテキストセット
        context = getActivity().getApplicationContext();
        // アカウントID
        accountId = TwitterHelper.getActiveSession().getId();

        // setArgumentで渡した値を取得
        final Bundle arguments = getArguments();
        isOnTab = arguments.getBoolean("is_on_tab");
        modeId = arguments.getInt("mode_id");
        // Mode and page size must be set before the listeners below, which read them on each
        // event.
        pageSize = AppPrefs.getTimelineCount(context);
        valueId = arguments.getLong("value_id");
        // RecyclerViewで区切り線を表示
        recyclerView.addItemDecoration(new DividerDecoration(context));
        // 自動読み込み用にスクロールリスナーを設定
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // スクロール量
            private int scrolledDistance = 0;
            // フッター表示中かどうか
            private boolean showFooter = true;

            // Runs on each scroll step: stops a running refresh spinner, starts the next-page load
            // near the end, and hides or shows the footer after more than 10 pixels in one
            // direction.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                refreshLayout.setEnabled(true);
                LinearLayoutManager layoutManager = (LinearLayoutManager)
                        CommonTweetListFragment.this.recyclerView.getLayoutManager();
                // 表示されている項目数
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // Stored in the field so scrollToTop and the tasks can choose between jumping and
                // smooth scrolling.
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // 数件先読み
                int lookAheadCount = 4;

                // Example: 5 children visible, first visible at 16, 24 items: 16 + 5 + 4 = 25 >
                // 24, so the next page loads; with 26 items it does not. An empty list never
                // triggers paging here.
                if (totalItemCount != 0
                        && (firstVisiblePosition + visibleItemCount + lookAheadCount
                        > totalItemCount)) {
                    if (!loading && hasMore) {
                        // Set before the task starts so later scroll events do not start another
                        // "next" load until a task clears the flag.
                        loading = true;
                        loadTimeline("type_timeline_next");
                        adapter.showLoadingRow = true;
                    }
                }
                // スクロール方向に応じてフッターの表示を切り替える
                if (scrolledDistance > 10 && showFooter) {
                    // Broadcast with footer_view_enable false once more than 10 pixels of downward
                    // scroll have built up; the counter then resets for the opposite direction.
                    Intent intent = new Intent("home_toggle_footer_layout_broadcast");
                    intent.putExtra("footer_view_enable", false);
                    context.sendBroadcast(intent);
                    showFooter = false;
                    scrolledDistance = 0;
                } else if (scrolledDistance < -10 && !showFooter) {
                    Intent intent = new Intent("home_toggle_footer_layout_broadcast");
                    intent.putExtra("footer_view_enable", true);
                    context.sendBroadcast(intent);
                    showFooter = true;
                    scrolledDistance = 0;
                }
                // Only movement that would flip the footer is added: with the footer shown only
                // positive dy counts. Example: dy 6 then 6 gives 12, and the next event hides the
                // footer because the check runs before the sum.
                if (showFooter && dy > 0 || (!showFooter && dy < 0)) {
                    scrolledDistance += dy;
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An empty list, or one with no real status id at the top, gets a full load;
                // otherwise only statuses newer than the top one are requested.
                if (adapter.getItemCount() == 0 || (getLatestStatusId() == 0)) {
                    loadNewEnabled = true;
                    // 空の場合は通常ロード
                    loadTimeline("type_timeline");
                } else {
                    loadTimeline("type_timeline_new");
                    adapter.notifyDataSetChanged();
                }
            }
        });
        if (savedInstanceState == null) {
            // A random id only for a fresh fragment; a recreated one keeps the saved id so its
            // cache rows still match.
            reuseTypeId = modeId + 100 + (new Random().nextInt(500) + 1);
        } else {
            reuseTypeId = savedInstanceState.getInt("unique_tl_type");
            // Always restored as false, since onSaveInstanceState stores false.
            timelineLoading = savedInstanceState.getBoolean("is_timeline_loading");
        }
        // A first adapter so the list has one while the cache is read; onNext replaces it.
        adapter = new TimelineAdapter(getActivity(), getFragmentManager());
        recyclerView.setAdapter(adapter);
        Observer observer = new Observer() {
            @Override
            public void onNext(Object o) {
                // The cached list becomes the new adapter's data; mode 2 turns off mention
                // highlighting.
                List<BTStatus> storedStatuses = (List<BTStatus>) o;
                adapter = new TimelineAdapter(getActivity(), getFragmentManager(), storedStatuses);
                // メンションタイムラインではメンションをハイライトしない
                if (modeId == 2) {
                    adapter.highlightMentions = false;
                }
            }

            @Override
            public void onCompleted() {
                // A saved selection below 0 is clamped to 0 before it reaches the adapter.
                if (savedInstanceState != null) {
                    int selectedPosition = savedInstanceState.getInt("selected_position");
                    selectedPosition = selectedPosition < 0 ? 0 : selectedPosition;
                    adapter.selectedPosition = selectedPosition;
                    loadNewPending = savedInstanceState.getBoolean("is_tl_load_new");
                    viewMorePosition = savedInstanceState.getInt("view_more_position");
                }
                // Tapping a gap row records its index, deletes that gap from the cache and starts
                // filling it.
                adapter.moreListener = new TimelineAdapter.MoreListener() {
                    @Override
                    public void onMoreClick(int position) {
                        viewMorePosition = position;
                        final long statusId = adapter.statuses.get(position).statusId;
                        // 不要なデータなので削除
                        BTStatus.deleteQuery().where("statusId = ?", statusId).execute();
                        // A gap at the top is dropped and handled as a load of new statuses, which
                        // only runs while loadNewPending is still true.
                        if (position == 0) {
                            adapter.removeStatusAt(position);
                            refreshTimelineOnce();
                        } else {
                            // The gap row is swapped for a loading row (viewType 2). The insert
                            // happens before the remove so the row count never drops and the rows
                            // below do not shift. The task later removes this row at
                            // viewMorePosition, or turns it back into the gap (its id kept here)
                            // when the load fails.
                            final BTStatus moreStatus = new BTStatus();
                            moreStatus.viewType = 2;
                            moreStatus.statusId = statusId;
                            adapter.insertStatus(moreStatus, position);
                            adapter.removeStatusAt(position + 1);
                            loadTimeline("type_timeline_more");
                        }
                    }
                };
                // The loaded adapter takes over from the first one.
                recyclerView.setAdapter(adapter);
                if (adapter.getItemCount() > 0) {
                    // Only the home timeline gets the stale check, the load-new row and the user
                    // stream broadcast.
                    if (modeId == 1) {
                        // When the home cache is stale and no load-new has run yet, a load-new row
                        // (viewType 4) is put at index 0, pull-to-refresh is turned off, and
                        // restoreScrollPosition with loadNew true starts the new load after
                        // scrolling.
                        if (AppUtils.isHomeTimelineStale(context)
                                && loadNewPending) {
                            loadNewPending = false;
                            // 新着読み込みボタン配置
                            BTStatus loadStatus = new BTStatus();
                            loadStatus.viewType = 4;
                            adapter.statuses.add(0, loadStatus);
                            adapter.headerLoading = true;
                            refreshLayout.setEnabled(false);
                            refreshLayout.setRefreshing(false);
                            restoreScrollPosition(savedInstanceState, true);
                        } else {
                            restoreScrollPosition(savedInstanceState, false);
                            // A fresh home list restores the scroll position and asks, by
                            // broadcast, to toggle the user stream.
                            Intent intent = new Intent("home_toggle_user_stream_broadcast");
                            context.sendBroadcast(intent);
                        }
                    }
                    // With cached rows, the progress view is hidden and the list shown.
                    View progressView = (getView() != null)
                            ? getView().findViewById(R.id.progress) : null;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    // An empty cache shows the progress view, hides the list and starts a full
                    // load; the task hides the progress view again.
                    View progressView = (getView() != null)
                            ? getView().findViewById(R.id.progress) : null;
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    refreshLayout.setVisibility(View.GONE);
                    loadTimeline("type_timeline");
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only logs; the list stays as it is.
                Log.e("beeter", "CommonTweetListFragment:" + modeId);
                if (e != null && e.getMessage() != null) {
                    Log.e("beeter", e.getMessage());
                }
            }
        };
        // 保存済みのステータスをDBから読み込む
        Observable observable = Observable.create(new Observable.OnSubscribe() {
            // Runs on the io thread inside one transaction; a fresh fragment trims the mode's
            // cache first. Modes 1 and 2 always use their own rows, 3, 5, 6 and 100 only on a tab,
            // and all others read rows of reuseTypeId.
            @Override
            public void call(Object o) {
                rx.Subscriber subscriber = (rx.Subscriber) o;
                List<BTStatus> storedStatuses;
                ActiveAndroid.beginTransaction();
                if (modeId == 1) {
                    if (savedInstanceState == null) {
                        BTStatus.trimHomeTimeline();
                    }
                    storedStatuses = BTStatus.getHomeTimeline();
                } else if (modeId == 2) {
                    if (savedInstanceState == null) {
                        BTStatus.trimMentionsTimeline(accountId);
                    }
                    storedStatuses = BTStatus.getMentionsTimeline(accountId);
                } else if (modeId == 5 && isOnTab) {
                    if (savedInstanceState == null) {
                        BTStatus.trimListTimeline(valueId, arguments.getString("list_slug"));
                    }
                    storedStatuses = new Select().from(BTStatus.class)
                            .where("tlType = ? and tlListOwnerId = ? and tlListSlug = ?",
                                    5, valueId, arguments.getString("list_slug"))
                            .orderBy("statusId DESC")
                            .execute();
                } else if (modeId == 6 && isOnTab) {
                    if (savedInstanceState == null) {
                        BTStatus.trimUserTimeline(valueId);
                    }
                    storedStatuses = new Select().from(BTStatus.class)
                            .where("tlType = ? and tlUserId = ?", 6, valueId)
                            .orderBy("statusId DESC")
                            .execute();
                } else if (modeId == 3 && isOnTab) {
                    if (savedInstanceState == null) {
                        BTStatus.trimFavoritesTimeline(valueId);
                    }
                    storedStatuses = new Select().from(BTStatus.class)
                            .where("tlType = ? and tlUserId = ?", 3, valueId)
                            .orderBy("statusId DESC")
                            .execute();
                } else if (modeId == 100 && isOnTab) {
                    String searchWord = arguments.getString("search_word");
                    if (savedInstanceState == null) {
                        BTStatus.trimSearchTimeline(searchWord);
                    }
                    storedStatuses = new Select().from(BTStatus.class)
                            .where("tlType = ? and tlSearchType = ? and tlSearchWord = ? ",
                                    7, 10,
                                    searchWord)
                            .orderBy("statusId DESC")
                            .execute();
                } else {
                    storedStatuses = BTStatus.selectQuery()
                            .where("tlType = ?", reuseTypeId)
                            .orderBy("statusId DESC")
                            .execute();
                }
                // Committed before restoreFields runs on each row, so that step is outside the
                // transaction.
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
                for (BTStatus s : storedStatuses) {
                    s.restoreFields();
                }
                // One onNext with the whole list, then onCompleted, which builds the UI on the
                // main thread.
                subscriber.onNext(storedStatuses);
                subscriber.onCompleted();
            }
        });
        // Reads on the io scheduler and delivers onNext and onCompleted on the Android main
        // thread.
        subscription = observable.subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(observer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here is read back in onActivityCreated or in the observer's onCompleted.
        outState.putInt("selected_position", adapter.getSafeSelectedPosition());
        outState.putBoolean("is_tl_load_new", loadNewPending);
        // onDestroyView cancels a running load, so the restored fragment has none in flight.
        outState.putBoolean("is_timeline_loading", false);
        outState.putInt("view_more_position", viewMorePosition);
        outState.putInt("unique_tl_type", reuseTypeId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops the cache read and cancels both tasks, whose onCancelled handlers then reset the
        // flags.
        BTTwApi.unsubscribe(subscription);
        if (timelineTask != null) {
            timelineTask.cancel(true);
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here runs the tasks' onCancelled handlers, which clear loading and the
        // loading rows.
        if (timelineTask != null) {
            timelineTask.cancel(true);
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroyView();
    }

    //--------------------------------------------------
    // メソッド
    //--------------------------------------------------
    private void loadTimeline(String type) {
        // Only the full load is guarded; "new", "next" and "more" may overlap, and the task field
        // keeps the latest task, which onDestroy and onDestroyView cancel. A new task is made each
        // time because an AsyncTask runs once.
        if (type.equals("type_timeline")) {
            if (timelineLoading) {
                return;
            }
            timelineLoading = true;
        }
        if (modeId == 100) {
            searchTask = new SearchTask();
            searchTask.execute(type);
        } else {
            timelineTask = new TimelineTask();
            timelineTask.execute(type);
        }
    }

    //--------------------------------------------------
    // ダイアログ
    //--------------------------------------------------
    // ツイートコンテキストメニュー表示時に選択した項目を受け取る
    public void onDialogResult(String tag, int selectedItem) {
        // Forwards the chosen menu item or the retweet confirmation to the adapter.
        if (tag.equals("tag_tweet_menu_dialog")) {
            adapter.onStatusMenuSelected(selectedItem);
        } else if (tag.equals("tag_retweet_confirm_dialog")) {
            adapter.retweetStatus();
        }
    }

    // ダイアログからテキストの入力結果を受け取るメソッド
    public void onDialogInputResult(String tag, int selectedItem, String result) {
        // Same routing as onDialogResult, with the entered text passed to the adapter.
        if (tag.equals("tag_tweet_menu_dialog")) {
            adapter.onStatusMenuSelected(selectedItem, result);
        } else if (tag.equals("tag_retweet_confirm_dialog")) {
            adapter.retweetStatus();
        }
    }

    // 前回表示していたステータスの位置までスクロールする
    public void restoreScrollPosition(final Bundle savedInstanceState, final boolean loadNew) {
        // Looks up the last visible status id, stored through BTStatus, in the adapter, using
        // index 0 when it is not found, and scrolls to index + offset (3 with the load-new row,
        // else 2). Example: found at 10 without the row gives 12, done only with 14 items or more
        // and no saved state.
        if (recyclerView != null) {
            int lastVisiblePosition = BTStatus.getLastVisiblePosition(context);
            final long lastVisibleStatusId = BTStatus.getLastVisibleStatusId(context);
            if (lastVisiblePosition >= 0 && lastVisibleStatusId >= 0L) {
                // Posted so the scroll runs after the new adapter has been laid out.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        int offset = loadNew ? 3 : 2;
                        int index = 0;
                        if (adapter.statuses != null) {
                            for (int i = 0; i < adapter.statuses.size(); i++) {
                                if (adapter.statuses.get(i).statusId == lastVisibleStatusId) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        int targetPosition = index + offset;
                        if (adapter.getItemCount() - 1 > targetPosition && savedInstanceState == null) {
                            recyclerView.scrollToPosition(targetPosition);
                        }
                        // The new load starts whether or not the scroll happened.
                        if (loadNew) {
                            loadNewStatuses();
                        }
                    }
                });
            }
        }
    }

    // 先頭までスクロールし、必要なら新着を読み込む
    public void scrollToTop() {
        // Jumps when more than 16 rows down, smooth-scrolls otherwise, then loads new statuses
        // unless the list has no status id or home has the user stream preference on.
        if (recyclerView != null && (!refreshLayout.isRefreshing() || !loading)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (firstVisiblePosition > 16) {
                        recyclerView.scrollToPosition(0);
                    } else {
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            });
            adapter.notifyDataSetChanged();
            if (getLatestStatusId() != 0L && (modeId != 1 || !AppPrefs.isCheckUserStream(context))) {
                refreshLayout.setRefreshing(true);
                loading = true;
                loadTimeline("type_timeline_new");
            }
        }
    }

    /**
     * Context is null before onActivityCreated, so nothing loads then.
     */
    public void loadNewStatuses() {
        if (context != null) {
            loadNewEnabled = false;
            loadTimeline("type_timeline_new");
        }
    }

    public void refreshTimelineOnce() {
        // Runs at most once until loadNewPending is set again, and only when the list has rows.
        if (adapter.getItemCount() != 0 && loadNewPending) {
            loadNewPending = false;
            refreshLayout.setRefreshing(true);
            adapter.notifyDataSetChanged();
            loadTimeline("type_timeline_new");
        }
    }

    // 先頭のステータスID（新着読み込みボタンは除く）
    private long getLatestStatusId() {
        // Returns 0 for an empty list; when the first row is the load-new row (viewType 4), the
        // second row's id is used.
        if (adapter.getItemCount() == 0) {
            return 0L;
        }
        BTStatus status = adapter.statuses.get(0);
        return (status.viewType == 4 ? adapter.statuses.get(1) : status).statusId;
    }

    //--------------------------------------------------
    // inner class
    //--------------------------------------------------
    final class SearchTask extends AsyncTask<String, Void, List<BTStatus>> {
        private TwitterException ex;
        private String timelineType;

        @Override
        protected List<BTStatus> doInBackground(String... params) {
            return search(params);
        }

        @Override
        protected void onCancelled(List<BTStatus> statuses) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            onCancelled();
        }

        @Override
        protected void onPostExecute(List<BTStatus> statuses) {
            // A null result means no network or an API error; the toast names the error when one
            // was caught.
            refreshLayout.setRefreshing(false);
            loading = false;
            if (statuses == null) {
                if (ex != null) {
                    Utils.showLongToast(context,
                            TwitterHelper.getErrorMessage(context, ex));
                } else {
                    if (!Utils.isNetworkConnected(context)) {
                        Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                    }
                }
                // A failed "next" only hides the loading row; hasMore stays true, so scrolling can
                // try again.
                if (timelineType.equals("type_timeline_next")) {
                    adapter.showLoadingRow = false;
                } else if (timelineType.equals("type_timeline")) {
                    // The empty list is shown, so pulling it down starts the full load again.
                    timelineLoading = false;
                    View progressView = (getView() != null)
                            ? getView().findViewById(R.id.progress) : null;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    refreshLayout.setVisibility(View.VISIBLE);
                } else if (timelineType.equals("type_timeline_more")) {
                    // The loading row turns back into the gap, so it can be tapped again.
                    BTStatus gap = BTStatus.createWithId(adapter.statuses.get(viewMorePosition).statusId);
                    adapter.statuses.set(viewMorePosition, gap);
                    adapter.notifyItemChanged(viewMorePosition);
                    gap.tlType = isOnTab ? 7 : reuseTypeId;
                    gap.tlSearchType = 10;
                    gap.tlSearchWord = getArguments().getString("search_word");
                    gap.saveStatus();
                }
            } else {
                // 取得したステータスの数
                final int resp = statuses.size();
                BTStatus gapStatus = null;
                if (timelineType.equals("type_timeline")) {
                    timelineLoading = false;
                    adapter.addStatuses(statuses);
                    adapter.notifyDataSetChanged();
                    View progressView = (getView() != null)
                            ? getView().findViewById(R.id.progress) : null;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    refreshLayout.setVisibility(View.VISIBLE);
                } else if (timelineType.equals("type_timeline_new")) {
                    // Nothing new is inserted and nothing is saved.
                    if (resp == 0) {
                        return;
                    }
                    // 取得件数が多い場合はギャップを挿入
                    if (resp >= pageSize - 3) {
                        gapStatus = BTStatus.createWithId(adapter.statuses.get(0).statusId + 1);
                        adapter.insertStatus(gapStatus, 0);
                    }
                    // Inserting at index i keeps the response order above the gap.
                    for (int i = 0; i < resp; i++) {
                        BTStatus s = statuses.get(i);
                        adapter.insertStatus(s, i);
                    }
                    if (AppPrefs.isMoveTopAfterLoaded(context)) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (firstVisiblePosition > 16) {
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            }
                        });

                    } else {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolls to resp - 1, the lowest of the new rows.
                                recyclerView.smoothScrollToPosition(resp - 1);
                            }
                        });
                    }
                    if (gapStatus != null) {
                        // ギャップもキャッシュに格納する
                        statuses.add(0, gapStatus);
                    }
                } else if (timelineType.equals("type_timeline_next")) {
                    adapter.showLoadingRow = false;
                    // Older statuses go at the end of the list.
                    adapter.addStatuses(statuses);
                    adapter.notifyDataSetChanged();
                } else if (timelineType.equals("type_timeline_more")) {
                    // The loading row is removed, a gap with the id of the row below + 1 is
                    // inserted, then the results are inserted above it. Example: position 20, 48
                    // results, pageSize 50: results at 20..67, gap at 68, scroll to 69.
                    adapter.removeStatusAt(viewMorePosition);
                    if (resp >= pageSize - 3) {
                        gapStatus = BTStatus.createWithId(
                                adapter.statuses.get(viewMorePosition).statusId + 1);
                        // Silent inserts, followed by one notifyDataSetChanged for the whole
                        // block.
                        adapter.insertStatusSilently(gapStatus, viewMorePosition);
                    }
                    for (int i = 0; i < resp; i++) {
                        BTStatus status = statuses.get(i);
                        adapter.insertStatusSilently(status, viewMorePosition + i);
                    }
                    adapter.notifyDataSetChanged();
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(viewMorePosition + resp + 1);
                        }
                    });
                    if (gapStatus != null) {
                        statuses.add(0, gapStatus);
                    }
                }
                // Every new row, gap included, is saved in one transaction, keyed by the search
                // word on a tab and by reuseTypeId otherwise.
                ActiveAndroid.beginTransaction();
                for (BTStatus s : statuses) {
                    if (isOnTab) {
                        s.tlType = 7;
                        s.tlSearchType = 10;
                        s.tlSearchWord = getArguments().getString("search_word");
                    } else {
                        s.tlType = reuseTypeId;
                    }
                    s.saveStatus();
                }
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();
            }
        }

        private List<BTStatus> search(String... params) {
            // Set on the background thread and read by onPostExecute after it.
            timelineType = params[0];
            // 返却ステータス
            List<BTStatus> tmpSts;
            if (!Utils.isNetworkConnected(context)) {
                tmpSts = null;
            } else {
                String query = getArguments().getString("search_word");
                if (AppPrefs.isSearchExcludeRetweet(context)) {
                    // The exclude:retweets search operator is added when the preference is on.
                    query = query + " exclude:retweets";
                }
                BTStatus.addHashtags(context, query);
                final Query searchTweet = new Query(query);
                // 1ページあたりに取得するツイート数を設定
                searchTweet.setCount(pageSize);
                // Results are ordered most recent first.
                searchTweet.setResultType(Query.ResultType.recent);
                // 取得する位置を決定する
                if (timelineType.equals("type_timeline_new")) {
                    long latestStatusId = getLatestStatusId();
                    // Only statuses newer than the top row are requested.
                    searchTweet.setSinceId(latestStatusId);
                } else if (timelineType.equals("type_timeline_next")) {
                    loading = true;
                    hasMore = true;
                    // max_id is the last row's id, or 0 for an empty list.
                    long maxId = (adapter.getItemCount() == 0) ? 0
                            : adapter.statuses.get(adapter.getItemCount() - 1).statusId;
                    searchTweet.setMaxId(maxId);
                } else if (timelineType.equals("type_timeline_more")) {
                    // For a gap, max_id is the row above and since_id the row below when there is
                    // one. Example: row 9 id 900, gap 10, row 11 id 500 asks for 900 down to above
                    // 500.
                    long dangleMaxId = adapter.statuses.get(viewMorePosition - 1).statusId;
                    searchTweet.setMaxId(dangleMaxId);
                    if (viewMorePosition + 1 <= adapter.getItemCount() - 1) {
                        long dangleSinceId = adapter.statuses.get(viewMorePosition + 1).statusId;
                        searchTweet.setSinceId(dangleSinceId);
                    }
                }
                tmpSts = null;
                try {
                    final Twitter twitter = TwitterHelper.createTwitter();
                    List<twitter4j.Status> twStatuses = twitter.search(searchTweet).getTweets();
                    tmpSts = new ArrayList<>();
                    int resp = twStatuses.size();
                    // 続きの読み込みでは先頭が重複するので添字1から処理する
                    int st = 0;
                    // max_id is inclusive, so a "next" or "more" response starts with the row
                    // already shown. If the response holds one status or none, there is nothing
                    // new; after a "next" request paging stops, after a "more" one the gap is empty.
                    if (timelineType.equals("type_timeline_next")
                            || timelineType.equals("type_timeline_more")) {
                        if (resp <= 1) {
                            // For "next" this sets hasMore to false; for "more" it leaves it as it
                            // was.
                            hasMore = hasMore && timelineType.equals("type_timeline_more");
                            return tmpSts;
                        }
                        st = 1;
                    }
                    for (int i = st; i < resp; i++) {
                        twitter4j.Status twStatus = twStatuses.get(i);
                        BTStatus status = new BTStatus(twStatus, 0L);
                        // Filtered statuses are dropped, so fewer rows than the response may come
                        // back.
                        if (!BTStatus.isFilteredStatus(context, accountId, status)) {
                            tmpSts.add(status);
                        }
                    }
                } catch (final TwitterException ex) {
                    // Kept for the error toast; the result stays null.
                    this.ex = ex;
                    Log.e("beeter", "CommonTweetListFragment:TwitterSearchTask:"
                            + timelineType + ":" + ex.getMessage());
                }
            }
            return tmpSts;
        }
    }

    /**
     * Loads a page of the mode's timeline in the background and merges it into the adapter by load
     * type, then saves it with saveStatuses.
     */
    final class TimelineTask extends AsyncTask<String, Void, List<BTStatus>> {
        // タイムラインを取得するためのAsyncTask
        private TwitterException ex;
        private String timelineType;

        @Override
        protected List<BTStatus> doInBackground(String... params) {
            return fetchTimeline(params);
        }

        @Override
        protected void onPostExecute(List<BTStatus> statuses) {
            // Loading flags, the spinner and the loading and placeholder rows are reset before
            // branching, so success and failure both clear them.
            loading = false;
            if (refreshLayout != null) {
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(false);
            }
            if (adapter != null) {
                adapter.showLoadingRow = false;
                adapter.removePlaceholder();
            }
            if (statuses == null) {
                if (ex != null) {
                    Utils.showLongToast(context,
                            TwitterHelper.getErrorMessage(context, ex));
                } else {
                    if (!Utils.isNetworkConnected(context)) {
                        Utils.showShortToast(context,
                                context.getString(R.string.network_disconnect));
                    }
                }
                if (timelineType.equals("type_timeline_next")) {
                    // After a failed "next", scroll-triggered paging stops.
                    hasMore = false;
                } else if (timelineType.equals("type_timeline")) {
                    // The empty list is shown, so pulling it down starts the full load again.
                    timelineLoading = false;
                    View progressView = (getView() != null)
                            ? getView().findViewById(R.id.progress) : null;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    refreshLayout.setVisibility(View.VISIBLE);
                } else if (timelineType.equals("type_timeline_more")) {
                    // The loading row turns back into the gap, so it can be tapped again.
                    BTStatus gap = BTStatus.createWithId(adapter.statuses.get(viewMorePosition).statusId);
                    adapter.statuses.set(viewMorePosition, gap);
                    adapter.notifyItemChanged(viewMorePosition);
                    saveStatuses(Collections.singletonList(gap));
                }
            } else {
                // 取得したステータスの数
                final int resp = statuses.size();
                BTStatus gapStatus = null;
                if (timelineType.equals("type_timeline")) {
                    timelineLoading = false;
                    if (modeId == 1) {
                        // A full home load clears the home cache before the new rows are added and
                        // saved.
                        BTStatus.deleteHomeTimeline();
                    }
                    adapter.addStatuses(statuses);
                    if (modeId == 1) {
                        Intent intent = new Intent("home_toggle_user_stream_broadcast");
                        context.sendBroadcast(intent);
                    }
                    adapter.notifyDataSetChanged();
                    View progressView = (getView() != null)
                            ? getView().findViewById(R.id.progress) : null;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    refreshLayout.setVisibility(View.VISIBLE);
                } else if (timelineType.equals("type_timeline_new")) {
                    if (modeId == 1) {
                        // The load-new row is removed when the header is marked loading.
                        if (adapter.headerLoading) {
                            adapter.removePlaceholder();
                        }
                    }
                    if (resp == 0) {
                        if (modeId == 1) {
                            // Home records the load time even when nothing was new.
                            AppPrefs.saveHomeTimelineSavedTime(context);
                        }
                        return;
                    }
                    // 取得件数が多い場合はギャップを挿入
                    if (resp >= pageSize - 3) {
                        // Same gap rule as SearchTask: with pageSize 50, 47 or more results add a
                        // gap with the old top id + 1.
                        gapStatus = BTStatus.createWithId(adapter.statuses.get(0).statusId + 1);
                        adapter.insertStatus(gapStatus, 0);
                    }
                    for (int i = 0; i < resp; i++) {
                        BTStatus s = statuses.get(i);
                        adapter.insertStatus(s, i);
                    }
                    if (modeId == 1) {
                        Intent intent = new Intent("home_toggle_user_stream_broadcast");
                        context.sendBroadcast(intent);
                    }
                    if (AppPrefs.isMoveTopAfterLoaded(context)) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (firstVisiblePosition > 16) {
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            }
                        });

                    } else {
                        // Without move-to-top, scrolling happens only when the first visible row
                        // is at or above 0, that is, at the top.
                        if (firstVisiblePosition <= 0) {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.smoothScrollToPosition(resp - 1);
                                }
                            });
                        }
                    }

                    if (gapStatus != null) {
                        // ギャップもキャッシュに格納する
                        statuses.add(0, gapStatus);
                    }
                } else if (timelineType.equals("type_timeline_next")) {
                    adapter.addStatuses(statuses);
                    adapter.notifyDataSetChanged();
                } else if (timelineType.equals("type_timeline_more")) {
                    // Same gap filling as SearchTask: remove the loading row, insert a gap from
                    // the row below, insert the results above it, then scroll past them.
                    adapter.removeStatusAt(viewMorePosition);
                    if (resp >= pageSize - 3) {
                        gapStatus = BTStatus.createWithId(
                                adapter.statuses.get(viewMorePosition).statusId + 1);
                        adapter.insertStatusSilently(gapStatus, viewMorePosition);
                    }
                    for (int i = 0; i < resp; i++) {
                        BTStatus status = statuses.get(i);
                        adapter.insertStatusSilently(status, viewMorePosition + i);
                    }
                    adapter.notifyDataSetChanged();
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(viewMorePosition + resp + 1);
                        }
                    });
                    if (gapStatus != null) {
                        statuses.add(0, gapStatus);
                    }
                }
                // Gap rows are in the list too, so they are cached with the statuses.
                saveStatuses(statuses);
            }
        }

        @Override
        protected void onCancelled(List<BTStatus> statuses) {
            loading = false;
            if (adapter != null) {
                if (refreshLayout != null) {
                    refreshLayout.setEnabled(true);
                    refreshLayout.setRefreshing(false);
                }
                if (adapter != null) {
                    adapter.showLoadingRow = false;
                    adapter.removePlaceholder();
                }
                if (timelineType != null
                        && timelineType.equals("type_timeline_more")) {
                    adapter.removeStatusAt(viewMorePosition);
                }
            }
            onCancelled();
        }

        private List<BTStatus> fetchTimeline(String... params) {
            timelineType = params[0];
            // A null result sends onPostExecute down the failure path with the network toast
            // check.
            if (context == null) {
                return null;
            } else if (!Utils.isNetworkConnected(context)) {
                return null;
            }
            Paging paging = new Paging();
            // ページサイズを設定
            paging.setCount(pageSize);
            // 取得する位置を決定する
            if (timelineType.equals("type_timeline_new")) {
                long latestStatusId = getLatestStatusId();
                if (latestStatusId == 0) {
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
                    cancel(true);
                    return null;
                }
                paging.setSinceId(latestStatusId);
            } else if (timelineType.equals("type_timeline_next")) {
                loading = true;
                hasMore = true;
                long maxId = (adapter.getItemCount() == 0) ? 0
                        : adapter.statuses.get(adapter.getItemCount() - 1).statusId;
                paging.setMaxId(maxId);
            } else if (timelineType.equals("type_timeline_more")) {
                long dangleMaxId = adapter.statuses.get(viewMorePosition - 1).statusId;
                paging.setMaxId(dangleMaxId);
                if (viewMorePosition + 1 <= adapter.getItemCount() - 1) {
                    long dangleSinceId = adapter.statuses.get(viewMorePosition + 1).statusId;
                    // A row below the gap with id 0 gives no usable since_id, so the load is
                    // cancelled.
                    if (dangleSinceId == 0) {
                        // 0のままだとAPIエラーになる
                        cancel(true);
                        return null;
                    }
                    paging.setSinceId(dangleSinceId);
                }
            }
            List<twitter4j.Status> twStatuses;
            ArrayList<BTStatus> tmpSts;
            try {
                final Twitter twitter = TwitterHelper.createTwitter();
                // The mode picks the endpoint; any other mode returns null.
                if (modeId == 1) {
                    twStatuses = twitter.getHomeTimeline(paging);
                } else if (modeId == 2) {
                    twStatuses = twitter.getMentionsTimeline(paging);
                } else if (modeId == 3) {
                    twStatuses = twitter.getFavorites(valueId, paging);
                } else if (modeId == 4) {
                    twStatuses = twitter.getUserListStatuses(valueId, paging);
                } else if (modeId == 5) {
                    twStatuses = twitter.getUserListStatuses(valueId,
                            getArguments().getString("list_slug"), paging);
                } else if (modeId == 6) {
                    twStatuses = twitter.getUserTimeline(valueId, paging);
                } else {
                    return null;
                }
                int resp = twStatuses.size();
                tmpSts = new ArrayList<>();
                // 続きの読み込みでは先頭が重複するので添字1から処理する
                int st = 0;
                // max_id is inclusive, so index 0 repeats the last status already shown and is
                // skipped. One status or none means the end has been reached ("next") or the gap
                // is empty ("more"); only the end stops paging.
                if (timelineType.equals("type_timeline_next")
                        || timelineType.equals("type_timeline_more")) {
                    if (resp <= 1) {
                        // One status or none ends paging for "next" and leaves hasMore alone for
                        // "more".
                        hasMore = hasMore && timelineType.equals("type_timeline_more");
                        return tmpSts;
                    }
                    st = 1;
                }
                for (int i = st; i < resp; i++) {
                    twitter4j.Status twStatus = twStatuses.get(i);
                    BTStatus status = new BTStatus(twStatus, 0L);
                    // Home also drops statuses whose id is already in the home cache.
                    if (!BTStatus.isFilteredStatus(context, accountId, status)) {
                        // ホームでは既に保存済みのステータスを除外
                        if ((modeId != 1)
                                || !BTStatus.existsInHomeTimeline(twStatus.getId())) {
                            tmpSts.add(status);
                        }
                    }
                }
            } catch (final TwitterException ex) {
                // Kept for the error toast in onPostExecute.
                this.ex = ex;
                Log.e("beeter", "CommonTweetListFragment:TwitterTimelineTask:"
                        + timelineType + ":" + modeId + ":" + ex.getMessage());
                return null;
            }
            return tmpSts;
        }

        private void saveStatuses(List<BTStatus> statuses) {
            // タブ外のユーザータイムラインはキャッシュしない
            if (modeId == 6 && !isOnTab) return;
            ActiveAndroid.beginTransaction();
            for (BTStatus s : statuses) {
                if (modeId == 1
                        && s.viewType == 0
                        && s.createdAt != null
                        && s.getUser() != null) {
                    s.ownerId = accountId;
                    s.tlType = 1;
                } else if (modeId == 1
                        && s.viewType == 1) {
                    s.ownerId = accountId;
                    s.tlType = 1;
                } else if (modeId == 2) {
                    s.ownerId = accountId;
                    s.tlType = 2;
                } else if (modeId == 5) {
                    s.tlType = 5;
                    s.tlListOwnerId = valueId;
                    s.tlListSlug = getArguments().getString("list_slug");
                } else if (modeId == 6) {
                    s.tlType = 6;
                    s.tlUserId = valueId;
                } else if (modeId == 3 && isOnTab) {
                    s.tlType = 3;
                    s.tlUserId = valueId;
                } else {
                    s.tlType = reuseTypeId;
                }
                s.saveStatus();
            }
            // All rows are committed together.
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();
        }
    }
}
