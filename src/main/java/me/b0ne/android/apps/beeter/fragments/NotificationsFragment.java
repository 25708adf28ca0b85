/*
 * Shows the current user's stored notifications in a list and opens the matching screen when one
 * is tapped. Pull-to-refresh is turned off and the progress view is hidden, because
 * onActivityCreated reads the data with a direct call instead of fetching it. The adapter's
 * clicked position is saved and restored across recreation. After the list is built, the stored
 * notifications are trimmed.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.DmConversationActivity;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.adapters.NotificationAdapter;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DividerDecoration;

public final class NotificationsFragment extends Fragment {

    private Context context;
    private BTTwitterUser user;

    private Toolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    public NotificationAdapter adapter;

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview_layout, container, false);

        // There is no loading phase, because getNotifications returns the list directly, so the
        // progress view is hidden from the start.
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        // Pull-to-refresh is disabled. The layout stays only as the container that
        // onActivityCreated makes visible.
        refreshLayout.setEnabled(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        user = BTTwitterUser.loadCurrentUser(context);

        List<BTNotification> notifications = BTNotification.getNotifications(context, user.getUserId());
        adapter = new NotificationAdapter(context, getFragmentManager(), notifications);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(context));

        refreshLayout.setVisibility(View.VISIBLE);

        adapter.clickListener = new NotificationAdapter.NotificationClickListener() {
            @Override
            public void onNotificationClick(BTNotification item) {
                // The type code picks what a tap opens. Codes 1, 3, 5 and 6 open the status detail
                // for the mentioned, favorited, quoted or retweeted status. Code 2 opens the
                // conversation with the message sender, and code 4 opens the source user's
                // profile. Any other code does nothing.
                switch(item.type) {
                    case 1:
                        StatusDetailActivity.start(context, item.getMentionsStatus().statusId);
                        break;
                    case 2:
                        DmConversationActivity.launch(context, item.getDirectMessage().getSenderScreenName());
                        break;
                    case 3:
                        StatusDetailActivity.start(context, item.getFavoritedStatus().statusId);
                        break;
                    case 4:
                        UserProfileActivity.startWithUserId(context, item.getSourceUser().getUserId());
                        break;
                    case 5:
                        StatusDetailActivity.start(context, item.getQuotedStatus().statusId);
                        break;
                    case 6:
                        StatusDetailActivity.start(context, item.getRetweetStatus().statusId);
                        break;
                    default:
                        break;
                }
            }
        };

        // Restores the position saved by onSaveInstanceState. On a first start the adapter keeps
        // its own initial value.
        if (savedInstanceState != null) {
            adapter.clickedPosition = savedInstanceState.getInt("selected_position");
        }

        // Runs only after getNotifications has been read into the adapter, so this screen shows
        // the stored set as it was before trimming.
        BTNotification.trimNotifications(context, user.getUserId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same key that onActivityCreated reads back, using the adapter built
        // there.
        outState.putInt("selected_position", adapter.clickedPosition);
    }

}
