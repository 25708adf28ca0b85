/*
 * Lists the current user's drafts from Realm, newest first, with no loading step or swipe refresh.
 * Tapping a draft puts its JSON in the activity's OK result under "draft_data" and finishes the
 * activity. The Realm opened in onActivityCreated stays open while the adapter shows its results
 * and is closed in onDestroy.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.DraftAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.Draft;

public final class DraftListFragment extends Fragment {
    private Context context;
    private BTTwitterUser user;
    private DraftAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    // Kept open while the adapter shows its live results; closed in onDestroy.
    private io.realm.Realm realm;

    public DraftListFragment() {
    }

    public static DraftListFragment newInstance() {
        DraftListFragment fragment = new DraftListFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.common_recyclerview_layout, container, false);

        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // Drafts come from local storage, so the progress view is hidden and the list shown at
        // once.
        layout.findViewById(R.id.progress).setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_layout);
        refreshLayout.setVisibility(View.VISIBLE);
        // Swipe-to-refresh is turned off because there is nothing to refresh from.
        refreshLayout.setEnabled(false);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        user = BTTwitterUser.loadCurrentUser(context);

        realm = AppPrefs.openRealm(context, user.getUserId());
        // The adapter gets the RealmResults themselves, sorted by createdAt with the newest first.
        io.realm.RealmResults realmResults = realm
                .where(Draft.class)
                .findAll()
                .sort("createdAt", io.realm.Sort.DESCENDING);
        adapter = new DraftAdapter(context, realmResults);
        adapter.clickListener = new DraftAdapter.OnDraftClickListener() {
            @Override
            public void onItemClick(Draft draft) {
                // The caller reads the chosen draft back from "draft_data" as the JSON produced by
                // Draft.toJson.
                Intent intent = new Intent();
                intent.putExtra("draft_data", Draft.toJson(draft));
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // realm is still null if the fragment is destroyed before onActivityCreated has run.
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }
}
