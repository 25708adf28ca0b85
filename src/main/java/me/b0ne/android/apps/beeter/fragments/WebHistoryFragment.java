/*
 * Shows recent web browsing history in a list, or an empty-state screen when there is none.
 * onCreateView builds a RecyclerView in code and puts it in the content frame, and
 * onActivityCreated sets up the action bar, then either fills the list or replaces the frame with
 * EmptyStateFragment. A tapped entry opens in an external browser, through a custom-tabs
 * broadcast, or in SimpleWebViewActivity, depending on preferences. The selected position survives
 * recreation, and old entries are trimmed after the list has been read.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.SimpleWebViewActivity;
import me.b0ne.android.apps.beeter.adapters.WebHistoryAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTWebHistory;
import me.b0ne.android.apps.beeter.models.DividerDecoration;
import me.b0ne.android.orcommon.Utils;

public final class WebHistoryFragment extends Fragment {

    /**
     * Application context set in onActivityCreated; the click listener reads it later.
     */
    private Context context;

    private Toolbar toolbar;

    /**
     * Created in code rather than inflated, and added to the content frame.
     */
    public RecyclerView recyclerView;

    public WebHistoryAdapter adapter;

    public static WebHistoryFragment newInstance() {
        WebHistoryFragment fragment = new WebHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_bar_content_layout, container, false);

        // App bar
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // Contents
        recyclerView = new RecyclerView(getActivity().getApplicationContext());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Add recycler views into fragment
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.content_frame);
        frameLayout.addView(recyclerView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Settings
        context = getActivity().getApplicationContext();

        // Toolbar
        ViewCompat.setElevation(toolbar, AppUtils.getDensityScale(context));

        // The host must be an AppCompatActivity or this cast throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        // ActionBar
        ActionBar ab = activity.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.drawer_menu_web_history));

        // Tracker
        AppUtils.sendScreenName(context, "web-browsing-history");

        // Contents
        if (BTWebHistory.countRecent(context) == 0) {
            // No History
            FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.content_frame);
            // Removes the RecyclerView so the empty-state fragment is the frame's only content.
            frameLayout.removeAllViews();

            FragmentManager fragmentManager = getFragmentManager();
            EmptyStateFragment emptyStateFragment = EmptyStateFragment.newInstance();
            // commitAllowingStateLoss does not throw once state is saved, but in that case the
            // replacement can be lost on restore.
            fragmentManager.beginTransaction().replace(R.id.content_frame, emptyStateFragment, null).commitAllowingStateLoss();
        } else {
            // Read before trimOldEntries runs further down, so the list reflects the database as
            // it was on entry.
            List<BTWebHistory> list = BTWebHistory.listRecent(context);

            // Contents
            adapter = new WebHistoryAdapter(context, getFragmentManager(), list);
            // Set adapter to show list view in layout
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new DividerDecoration(context));

            // The external-link preference is checked first and wins over custom tabs; the in-app
            // web view is used only when both are off.
            adapter.clickListener = new WebHistoryAdapter.HistoryClickListener() {
                @Override
                public void onHistoryClick(BTWebHistory history) {
                    String url = history.url;
                    if (AppPrefs.isLinkExternal(context)) {
                        Utils.gotoWeb(context, url);
                    } else {
                        if (AppPrefs.isUseCustomTabs(context)) {
                            // Only the URL travels in the broadcast; opening it is left to the
                            // receiver registered for this action.
                            Intent broadcastIntent = new Intent("home_open_site_custom_tabs_broadcast");
                            broadcastIntent.putExtra("url", url);
                            context.sendBroadcast(broadcastIntent);
                        } else {
                            SimpleWebViewActivity.start(context, url);
                        }
                    }
                }
            };

            // Restores the selection saved in onSaveInstanceState; only reached when history
            // exists.
            if (savedInstanceState != null) {
                adapter.selectedPosition = savedInstanceState.getInt("selected_position");
            }

            // Reload drawer menu
            try {
                ((HomeActivity) activity).reloadDrawerMenu();
                ((HomeActivity) activity).drawerToggle.syncState();
            } catch (Exception ignored) {
            }

            // Database
            BTWebHistory.trimOldEntries(context);
        }
    }

    /**
     * The adapter is null on the empty-state path, so then no selection is saved and none is
     * restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putInt("selected_position", adapter.selectedPosition);
        }
    }
}
