/*
 * Loads Twitter lists for one user into a UserListAdapter, in a mode read from the "mode_id"
 * argument. Mode 1 shows getUserLists results. Mode 2 shows the user's list memberships in cursor
 * pages fetched on scroll. Mode 3 shows the account's own lists, marks those already holding
 * another user, and toggles membership on tap. Two AsyncTasks fetch in the background and fill the
 * shared adapter in onPostExecute. In mode 3, OwnedListsTask starts MemberListsTask only after its
 * rows exist. The loading, hasMore and cursor fields carry paging state between the scroll
 * listener and MemberListsTask.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.ListContentActivity;
import me.b0ne.android.apps.beeter.adapters.UserListAdapter;
import me.b0ne.android.apps.beeter.models.BTTwitterUserList;
import me.b0ne.android.apps.beeter.models.DividerDecoration;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.Utils;

import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public final class UserListsFragment extends Fragment {

    private Context context;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Package-private so ListsTabFragment can reach the rows. It is created in onActivityCreated
     * and stays null before that.
     */
    UserListAdapter adapter;
    /**
     * In modes 1 and 2 this is the user whose lists are shown. In mode 3 it is the account whose
     * own lists are kept.
     */
    private long userId;

    private int firstVisiblePosition;
    /**
     * Cursor for the next membership page. It is taken from the last non-mode-3 response and sent
     * back with a type_list_data_next request.
     */
    private long nextCursor;
    /**
     * Saved and restored alongside nextCursor.
     */
    private long previousCursor;

    private boolean loading = false;
    /**
     * Cleared when a first page returns fewer than pageSize lists or a next page returns none.
     * While it is false, scrolling requests no more pages.
     */
    private boolean hasMore = true;
    /**
     * Number of lists asked for per membership request. A first page shorter than this is taken as
     * the last page.
     */
    private int pageSize = 500;

    public static UserListsFragment newInstance(long userId, int mode) {
        UserListsFragment fragment = new UserListsFragment();
        Bundle args = new Bundle();
        args.putInt("mode_id", mode);
        args.putLong("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mode 3: user_id is the account whose lists are shown, and add_user_id is the user whose
     * membership is checked and toggled.
     */
    public static UserListsFragment newInstanceWithAddUser(long accountUserId, long addUserId) {
        UserListsFragment fragment = new UserListsFragment();
        Bundle args = new Bundle();
        args.putInt("mode_id", 3);
        args.putLong("user_id", accountUserId);
        args.putLong("add_user_id", addUserId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview_layout, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        userId = getArguments().getLong("user_id");

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();

                int visibleItemCount = view.getChildCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Only mode 2 pages. Loads the next page once the visible rows come within 4 items
                // of the end. The loading and hasMore flags keep repeated scroll events from
                // starting overlapping requests or going past the last page.
                if ((getMode() == 2) && (totalItemCount != 0) && (firstVisiblePosition + visibleItemCount + 4 > totalItemCount) && !loading && hasMore) {
                    // Set here on the main thread, so a scroll event before the task starts sees it.
                    loading = true;
                    // Worked case: with 20 rows, the first visible at 12 and 5 on screen, 12 + 5 +
                    // 4 = 21 > 20, so a page is requested. With the first visible at 10 the sum is
                    // 19 and nothing is requested.
                    MemberListsTask task = new MemberListsTask();
                    task.execute("type_list_data_next");

                    // Stays true until MemberListsTask.onPostExecute clears it, whether or not the
                    // request succeeds.
                    adapter.hasLoadingRow = true;
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh rebuilds the list from an empty item list. Mode 3 reloads the owned lists,
                // which then start the membership task.
                adapter.items = new ArrayList<>();
                adapter.notifyDataSetChanged();
                showProgress(View.VISIBLE);

                // Mode 2 restarts from cursor -1 because type_list_data is sent here, not the
                // next-page type.
                if (getMode() == 1 || getMode() == 3) {
                    OwnedListsTask task = new OwnedListsTask();
                    task.execute("type_list_data");
                } else if (getMode() == 2) {
                    MemberListsTask task = new MemberListsTask();
                    task.execute("type_list_data");
                }
            }
        });

        // Read once into a final local so the click listener below can capture it.
        final int mode = getMode();
        // The saved lists: none on a first start, and none for a screen turned before its lists
        // arrived, which then loads them as a new one does.
        ArrayList<BTTwitterUserList> items = BTTwitterUserList.parseList(
                savedInstanceState == null ? null : savedInstanceState.getString("lists_data_list"));
        if (items.isEmpty()) {
            showProgress(View.VISIBLE);
            // Starts empty. The tasks add rows through addItem once their responses arrive.
            adapter = new UserListAdapter(context);

            if (mode == 1 || mode == 3) {
                OwnedListsTask task = new OwnedListsTask();
                task.execute("type_list_data");
            } else if (mode == 2) {
                final MemberListsTask task = new MemberListsTask();
                task.execute("type_list_data");
            }
        } else {
            // On recreation with saved lists, no request is made. Items, cursors and selection come
            // from the saved bundle.
            showProgress(View.GONE);
            adapter = new UserListAdapter(context, items);

            nextCursor = savedInstanceState.getLong("users_next_cursor");
            previousCursor = savedInstanceState.getLong("users_prev_cursor");

            adapter.selectedPosition = savedInstanceState.getInt("selected_position");
        }

        long addUserId = getArguments().getLong("add_user_id");
        // Set on both the fresh and the restored adapter, so mode 3 keeps its toggling behaviour
        // after recreation.
        if (mode == 3) {
            adapter.selectionMode = true;
            adapter.memberUserId = addUserId;
        }

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(context));

        adapter.clickListener = new UserListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, BTTwitterUserList item) {
                // Outside mode 3 a tap opens the list's contents, passed as JSON. In mode 3 it
                // calls toggleListMembership on the adapter, whose memberUserId was set to
                // add_user_id above.
                if (mode != 3) {
                    String itemJson = item.toJson();
                    ListContentActivity.start(v.getContext(), itemJson);
                } else {
                    adapter.toggleListMembership(item);
                }
            }
        };
        adapter.longClickListener = new UserListAdapter.ItemLongClickListener() {
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("users_next_cursor", nextCursor);
        outState.putLong("users_prev_cursor", previousCursor);
        outState.putInt("selected_position", adapter.selectedPosition);
        // Read back as "lists_data_list" when the fragment is recreated.
        ArrayList<String> itemsJson = new ArrayList<>();
        for (BTTwitterUserList item : adapter.items) {
            itemsJson.add(item.toJson());
        }
        // Joining each item's JSON with commas inside brackets builds a JSON array. An empty list
        // is saved as "[]".
        outState.putString("lists_data_list", "[" + TextUtils.join(",", itemsJson) + "]");
    }

    /**
     * The progress view and the refresh layout are shown opposite each other. GONE hides the
     * progress and shows the list, and any other value shows the progress and hides the list. The
     * getView checks let this run while no view is attached.
     */
    void showProgress(int visibility) {
        if (getView() != null) {
            View progressView = getView().findViewById(R.id.progress);
            if (progressView != null) {
                progressView.setVisibility(visibility);
            }
        }
        if (visibility == View.GONE) {
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Calls getUserLists for userId on a background thread. The exception field is written there
     * and read in onPostExecute on the main thread.
     */
    class OwnedListsTask extends AsyncTask<String, Integer, ResponseList<UserList>> {

        private TwitterException exception;
        private String requestType;

        @Override
        protected ResponseList<UserList> doInBackground(String... params) {
            return fetchOwnedLists(params);
        }

        @Override
        protected void onPostExecute(ResponseList<UserList> response) {

            // Stops the pull-to-refresh spinner whatever the outcome.
            refreshLayout.setRefreshing(false);

            int size;
            // A null response has two causes. A TwitterException gives an error toast. Otherwise
            // the network check was failing, and a disconnect toast is shown only if it still
            // fails. Either way the list is shown, so the user can pull to retry.
            if (response == null) {
                showProgress(View.GONE);
                if (exception != null) {
                    String errorMessage = TwitterHelper.getErrorMessage(context, exception);
                    Utils.showLongToast(context, errorMessage);
                } else {
                    boolean networkConnected = Utils.isNetworkConnected(context);
                    if (!networkConnected) {
                        Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                    }
                }
            } else {
                size = response.size();
                for (int i = 0; i < size; i++) {
                    BTTwitterUserList item = BTTwitterUserList.fromTwitterUserList(response.get(i));

                    // in add-user mode only the account's own lists are shown
                    if (getMode() == 3) {
                        if (item.user.getUserId() == userId) {
                            adapter.addItem(item);
                        }
                    } else {
                        adapter.addItem(item);
                    }
                }
                // One full rebind after all rows are added, instead of a notify per row.
                adapter.notifyDataSetChanged();
                showProgress(View.GONE);

                // Runs only on success. If the owned lists fail, no membership marks are fetched.
                if (getMode() == 3) {
                    final MemberListsTask task = new MemberListsTask();
                    task.execute("type_list_data");
                }
            }
        }

        private ResponseList<UserList> fetchOwnedLists(String... params) {
            ResponseList<UserList> response = null;
            requestType = params[0];

            // When offline this returns null with exception left unset, which onPostExecute treats
            // as the network case.
            boolean networkConnected = Utils.isNetworkConnected(context);
            if (!networkConnected) {
                return null;
            }

            try {
                Twitter twitter = TwitterHelper.createTwitter();
                response = twitter.getUserLists(userId);
            } catch (TwitterException e) {
                exception = e;

                String msg = e.getMessage();
                Log.e("beeter", this.getClass().getSimpleName() + ":" + requestType + ":" + msg);
            }
            return response;
        }
    }

    /**
     * Calls getUserListMemberships with pageSize and a cursor, for userId or, in mode 3, for
     * add_user_id. requestType decides whether the result starts the list or is appended as a next
     * page.
     */
    class MemberListsTask extends AsyncTask<String, Integer, PagableResponseList<UserList>> {
        private TwitterException exception;
        private String requestType;

        @Override
        protected PagableResponseList<UserList> doInBackground(String... params) {
            return fetchMemberLists(params);
        }

        @Override
        protected void onPostExecute(PagableResponseList<UserList> response) {
            refreshLayout.setRefreshing(false);
            // Both flags are cleared before the result is checked, so after a failed page a later
            // scroll can try again.
            adapter.hasLoadingRow = false;
            loading = false;

            int size;
            if (response == null) {
                showProgress(View.GONE);
                if (exception != null) {
                    String errorMessage = TwitterHelper.getErrorMessage(context, exception);
                    Utils.showLongToast(context, errorMessage);
                } else {
                    boolean networkConnected = Utils.isNetworkConnected(context);
                    if (!networkConnected) {
                        Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                    }
                }
            } else {
                size = response.size();
                // Example: with rows for ids 7 and 9 and a response holding list 9, only the row
                // with id 9 is marked and refreshed. The innermost loop looks that id up again in
                // items and stops at the first row that has it.
                if (getMode() == 3) {
                    // mark the shown lists that already contain the user
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        BTTwitterUserList listItem = adapter.items.get(i);
                        for (int j = 0; j < size; j++) {
                            UserList member = response.get(j);
                            if (listItem.id == member.getId()) {
                                long targetId = listItem.id;
                                if (adapter.items != null && adapter.items.size() != 0) {
                                    for (int k = 0; k < adapter.items.size(); k++) {
                                        BTTwitterUserList target = adapter.items.get(k);
                                        if (target.id == targetId) {
                                            target.isMember = true;
                                            adapter.items.set(k, target);
                                            adapter.notifyItemChanged(k);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached only in mode 2, since no path starts this task in mode 1.
                    nextCursor = response.getNextCursor();
                    previousCursor = response.getPreviousCursor();

                    if (requestType.equals("type_list_data")) {
                        // Example: a first page of 120 lists is below 500, so hasMore goes false
                        // and scrolling fetches nothing more. A page of exactly 500 leaves it
                        // true.
                        if (size < pageSize) {
                            hasMore = false;
                        }

                        for (int i = 0; i < size; i++) {
                            BTTwitterUserList item = BTTwitterUserList.fromTwitterUserList(response.get(i));
                            adapter.addItem(item);
                        }
                        adapter.notifyDataSetChanged();
                        showProgress(View.GONE);
                    } else if (requestType.equals("type_list_data_next")) {
                        // A next page counts as the last one only when it comes back empty.
                        if (size == 0) {
                            hasMore = false;
                        }

                        for (int i = 0; i < size; i++) {
                            BTTwitterUserList item = BTTwitterUserList.fromTwitterUserList(response.get(i));
                            adapter.addItem(item);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        private PagableResponseList<UserList> fetchMemberLists(String... params) {
            PagableResponseList<UserList> response = null;
            requestType = params[0];

            boolean networkConnected = Utils.isNetworkConnected(context);
            if (!networkConnected) {
                return null;
            }

            // -1 asks for the first page. A next-page request sends the cursor saved from the
            // previous response instead.
            long cursor = -1;
            if (requestType.equals("type_list_data_next")) {
                // loading was set by the scroll listener. onPostExecute clears it again.
                hasMore = true;
                cursor = nextCursor;
            }

            Twitter twitter = TwitterHelper.createTwitter();
            try {
                if (getMode() == 3) {
                    response = twitter.getUserListMemberships(getArguments().getLong("add_user_id"), pageSize, cursor);
                } else {
                    response = twitter.getUserListMemberships(userId, pageSize, cursor);
                }
            } catch (TwitterException e) {
                exception = e;

                String msg = e.getMessage();
                Log.e("beeter", this.getClass().getSimpleName() + ":" + requestType + ":" + msg);
                response = null;
            }
            return response;
        }

    }

    /**
     * Read from the arguments on every call. It is 0 when no mode was given, which matches none of
     * the three modes, so no task starts.
     */
    final int getMode() {
        return getArguments().getInt("mode_id");
    }

}
