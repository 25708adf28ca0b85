/*
 * Shows one row per direct-message partner of the current user, built from messages stored in that
 * user's Realm. On first creation it either fetches inbox and sent messages from Twitter with two
 * DmSyncTask AsyncTasks, or, when the cache is not stale, builds the list straight from Realm.
 * loadConversations keeps the newest stored message per partner; tapping a row opens that
 * conversation, and a long press opens a menu and records adapter.selectedPosition, which
 * deleteConversation later reads. Deletion runs DestroyDmsTask on an io scheduler and hands the
 * Realm cleanup to DeleteAllMessagesSubscriber on the main thread, and onDestroy cancels the tasks
 * and that subscription.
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

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.DmConversationActivity;
import me.b0ne.android.apps.beeter.adapters.DirectMessageAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DestroyDmsTask;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.DividerDecoration;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;

public final class DmConversationListFragment extends Fragment {
    /**
     * Application context set in onActivityCreated; DeleteAllMessagesSubscriber also reads it,
     * along with user and adapter.
     */
    public Context context;
    public BTTwitterUser user;
    /**
     * Replaced by a new adapter on every loadConversations call; its selectedPosition is the row
     * that deleteConversation acts on.
     */
    public DirectMessageAdapter adapter;
    /**
     * Subscription of the running conversation delete, ended in onDestroy.
     */
    public rx.Subscription subscription;
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    /**
     * Scrolls recyclerView to its first item when run.
     */
    final Runnable scrollToTop = new ScrollToTopRunnable(this);
    /**
     * The two latest sync tasks are kept so that onDestroy can cancel them.
     */
    private DmSyncTask inboxTask;
    private DmSyncTask sentTask;

    public DmConversationListFragment() {
    }

    public static DmConversationListFragment newInstance() {
        DmConversationListFragment fragment = new DmConversationListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout provides the recyclerview, the refresh_layout and the progress view that
        // setLoadingVisibility toggles.
        View view = inflater.inflate(R.layout.common_recyclerview_layout, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context outlives the activity and is used later from async callbacks for
        // broadcasts and Realm access.
        context = getActivity().getApplicationContext();
        user = BTTwitterUser.loadCurrentUser(context);
        recyclerView.addItemDecoration(new DividerDecoration(context));
        // Hides the home footer when scrolling down and shows it again when scrolling up
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Signed distance scrolled toward a footer change: positive while the footer shows,
            // negative while it is hidden.
            private int scrollDistance = 0;
            private boolean footerVisible = true;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The check runs before dy is added. Example with the footer shown and four events
                // of dy=4: the distance reaches 4, 8 and 12, and on the fourth event 12 > 10 hides
                // the footer and resets the distance.
                if (scrollDistance > 10 && footerVisible) {
                    Intent intent = new Intent("home_toggle_footer_layout_broadcast");
                    intent.putExtra("footer_view_enable", false);
                    context.sendBroadcast(intent);
                    footerVisible = false;
                    scrollDistance = 0;
                } else if (scrollDistance < -10 && !footerVisible) {
                    Intent intent = new Intent("home_toggle_footer_layout_broadcast");
                    intent.putExtra("footer_view_enable", true);
                    context.sendBroadcast(intent);
                    footerVisible = true;
                    scrollDistance = 0;
                }

                // Movement against the pending direction is ignored, not subtracted, so a short
                // reverse scroll does not undo progress toward the threshold.
                if ((footerVisible && dy > 0) || (!footerVisible && dy < 0)) {
                    scrollDistance += dy;
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; refresh() shows the progress view and hides the
                // refresh layout instead.
                refreshLayout.setRefreshing(false);
                refresh();
            }
        });
        // On a fresh start the network is used only when DirectMessage2 reports the cache stale.
        // After recreation the list is rebuilt from Realm and keeps the saved selection.
        if (savedInstanceState == null) {
            if (DirectMessage2.isDataStale(context, user.getUserId())) {
                loadMessages();
            } else {
                loadConversations(null);
            }
        } else {
            loadConversations(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // adapter is null until the first loadConversations, for example while the first fetch is
        // still running, and then nothing is saved.
        if (adapter != null) {
            savedInstanceState.putInt("selected_position", adapter.selectedPosition);
        }
    }

    public void refresh() {
        // VISIBLE shows the progress view and hides the list until loadConversations sets GONE.
        setLoadingVisibility(View.VISIBLE);
        loadMessages();
    }

    final void loadMessages() {
        // The inbox and sent fetches run as separate AsyncTasks. The "" argument is ignored by
        // doInBackground.
        inboxTask = new DmSyncTask();
        inboxTask.taskType = DmSyncTask.ALL_MESSAGES;
        inboxTask.execute("");
        sentTask = new DmSyncTask();
        sentTask.taskType = DmSyncTask.SENT_MESSAGES;
        sentTask.execute("");
    }

    void loadConversations(Bundle savedInstanceState) {
        // Empties the old adapter first so the previous rows disappear before the new adapter is
        // set.
        if (adapter != null) {
            adapter.messages = new ArrayList<>();
            adapter.notifyDataSetChanged();
        }
        // Sorting by id descending makes the first message met for each partner the newest one.
        final io.realm.RealmResults realmResults = AppPrefs.openRealm(context, user.getUserId())
                .where(DirectMessage2.class)
                .findAllSorted("id", io.realm.Sort.DESCENDING);
        final ArrayList<DirectMessage2> messages = new ArrayList<>();
        ArrayList<String> addedNameList = new ArrayList<>();
        String scrName = user.screenName;
        // Keep only the newest message of each conversation partner
        for (int i = 0; i < realmResults.size(); i++) {
            DirectMessage2 message = (DirectMessage2) realmResults.get(i);
            String sName = message.getSenderScreenName();
            String rName = message.getRecipientScreenName();
            // The partner is the recipient when the user sent the message, otherwise the sender.
            // Example for user "me", newest first: me→a, b→me, a→me gives rows for a and b, and
            // the third message is skipped because a is already listed.
            if (sName.equals(scrName)) {
                if (!addedNameList.contains(rName)) {
                    addedNameList.add(rName);
                    message.type = 2;
                    messages.add(message);
                }
            } else {
                if (!addedNameList.contains(sName)) {
                    addedNameList.add(sName);
                    message.type = 2;
                    messages.add(message);
                }
            }
        }

        adapter = new DirectMessageAdapter(context, getFragmentManager(), messages);
        adapter.clickListener = new DirectMessageAdapter.OnMessageClickListener() {
            @Override
            public void onItemClick(DirectMessage2 directMessage) {
                String pairName;
                String recipientName = directMessage.getRecipientScreenName();
                // A message whose recipient is the user belongs to the sender's conversation;
                // otherwise it belongs to the recipient's.
                if (recipientName.equals(user.screenName)) {
                    pairName = directMessage.getSenderScreenName();
                } else {
                    pairName = recipientName;
                }
                DmConversationActivity.launch(context, pairName);
            }
        };
        adapter.longClickListener = new DirectMessageAdapter.OnMessageLongClickListener() {
            @Override
            public boolean onItemLongClick(int position, DirectMessage2 directMessage) {
                MenuDialogFragment menuDialog = MenuDialogFragment.newDmMenu(DirectMessage2.toConversationKey(directMessage), 1);
                menuDialog.show(getFragmentManager(), "dmlist_menu_dialog");
                // The long-pressed row is remembered here because the menu result later calls
                // deleteConversation, which looks it up by this index.
                adapter.selectedPosition= position;
                return true;
            }
        };
        if (savedInstanceState != null) {
            // Restores the row index written in onSaveInstanceState; a missing key reads as 0.
            adapter.selectedPosition = savedInstanceState.getInt("selected_position");
        }
        recyclerView.setAdapter(adapter);
        // GONE hides the progress view and shows the list again.
        setLoadingVisibility(View.GONE);
    }

    /**
     * Deletes the conversation of the row the list menu was opened on (adapter.selectedPosition):
     * each stored message with that partner is deleted on Twitter, then DeleteAllMessagesSubscriber
     * deletes them from the store and rebuilds the list.
     */
    public void deleteConversation() {
        // adapter.selectedPosition must index a row of adapter.messages, as set by the long-press
        // listener or restored state.
        DirectMessage2 message = adapter.messages.get(adapter.selectedPosition);
        String pairName = message.getSenderScreenName().equals(user.screenName)
                ? message.getRecipientScreenName() : message.getSenderScreenName();
        // Messages to oneself are those both sent and received by the user, as in the conversation.
        io.realm.RealmQuery query = AppPrefs.openRealm(context, user.getUserId())
                .where(DirectMessage2.class)
                .equalTo("senderScreenName", pairName);
        if (!pairName.equals(user.screenName)) {
            // Without or() the two equalTo conditions are joined with AND. For partner "a" the
            // query is sender == "a" OR recipient == "a"; for the user's own name it is sender ==
            // name AND recipient == name.
            query = query.or();
        }
        io.realm.RealmResults realmResults = query.equalTo("recipientScreenName", pairName).findAll();
        // Only the numeric ids go to DestroyDmsTask; the RealmResults themselves are handed to the
        // subscriber for the local delete.
        long[] ids = new long[realmResults.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((DirectMessage2) realmResults.get(i)).getId();
        }

        // The loading dialog stays up until DeleteAllMessagesSubscriber dismisses it on completion
        // or on error.
        CDialogFragment loadingDialog = CDialogFragment.newInstance();
        loadingDialog.setLoading(true);
        loadingDialog.setContentViewId(R.layout.loading_dialog);
        loadingDialog.show(getFragmentManager(), "dm_delete_loading_dialog");
        // The Twitter calls run on the io scheduler with emissions buffered, and the subscriber
        // runs on the main thread, where it touches views and Realm.
        subscription = rx.Observable.create(new DestroyDmsTask(ids))
                .subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DeleteAllMessagesSubscriber(this, realmResults, loadingDialog));
    }

    private void setLoadingVisibility(int visibility) {
        // getView() is null before onCreateView or after the view is destroyed, and refreshLayout
        // is null before onCreateView, so both are checked.
        if (getView() != null) {
            View progressBarView = getView().findViewById(R.id.progress);
            if (progressBarView != null) {
                progressBarView.setVisibility(visibility);
            }
        }
        if (refreshLayout != null) {
            // The list and the progress view are shown inversely: VISIBLE shows the progress and
            // hides refreshLayout, and GONE does the reverse.
            if (visibility == View.GONE) {
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                refreshLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no Realm write or
        // list rebuild follows destruction.
        if (inboxTask != null) {
            inboxTask.cancel(true);
        }
        if (sentTask != null) {
            sentTask.cancel(true);
        }
        BTTwApi.unsubscribe(subscription);
        super.onDestroy();
    }

    /**
     * Inner class, so it works directly on the fragment's user, context, refreshLayout and
     * loadConversations. taskType selects the received or the sent endpoint.
     */
    private class DmSyncTask extends AsyncTask {
        static final int ALL_MESSAGES = 0;
        static final int SENT_MESSAGES = 1;
        int taskType;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and returns null when the request failed.
            return fetchMessages();
        }

        @Override
        protected void onPostExecute(Object obj) {
            ResponseList<DirectMessage> messages = (ResponseList<DirectMessage>) obj;
            // The spinner stops when the sent task ends or when either fetch failed.
            if (taskType == SENT_MESSAGES || messages == null) {
                refreshLayout.setRefreshing(false);
            }
            if (messages != null) {
                io.realm.Realm realm = AppPrefs.openRealm(context, user.getUserId());
                realm.beginTransaction();
                // copyToRealmOrUpdate upserts by primary key, so fetching the same messages again
                // updates stored rows instead of duplicating them. A message that fails is logged
                // and skipped, and the others are still committed.
                for (DirectMessage message : messages) {
                    DirectMessage2 dmData = DirectMessage2.fromDirectMessage(message);
                    try {
                        realm.copyToRealmOrUpdate(dmData);
                    } catch (Exception e) {
                        Log.e("beeter", "DmConversationListFragment:"
                                + DmSyncTask.class.getSimpleName()
                                + ":"
                                + e.getMessage()
                        );
                    }
                }
                realm.commitTransaction();
                realm.close();
                // The fetch time is written in seconds under a per-user key, e.g.
                // "12345_dm_data_saved_time", only once the sent messages were fetched, so a list
                // built from the cache does not reset the stale check.
                if (taskType == SENT_MESSAGES) {
                    // Milliseconds divided by 1000 give whole seconds, for example 1700000000123
                    // ms becomes 1700000000, stored as an int.
                    int unixTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
                    String key = String.valueOf(user.getUserId()) + "_dm_data_saved_time";
                    AppPrefs.getPackageStorage(context).saveInt(key, unixTime);
                }
            }
            // Only the sent task rebuilds the list, so the rebuild happens once per refresh; after
            // a failed fetch the list shows the cache.
            if (taskType == SENT_MESSAGES) {
                loadConversations(null);
            }
        }

        private ResponseList<DirectMessage> fetchMessages() {
            ResponseList<DirectMessage> messages = null;
            Paging paging = new Paging();
            // A single page of up to 200 messages is requested; no further pages are fetched.
            paging.setCount(200);
            Twitter twitter = TwitterHelper.createTwitter();
            try {
                if (taskType == SENT_MESSAGES) {
                    messages = twitter.getSentDirectMessages(paging);
                } else {
                    messages = twitter.getDirectMessages(paging);
                }
                DirectMessage2.lookupUsers(messages);
            } catch (Exception e) {
                Log.e("beeter", "DmConversationListFragment:"
                        + DmSyncTask.class.getSimpleName()
                        + ":"
                        + e.getMessage()
                );
            }
            return messages;
        }
    }
}
