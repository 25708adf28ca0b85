/*
 * Shows the home menu button order from AppPrefs as a list the user reorders by dragging, and
 * saves the new order after every move. onCreateView sets up the RecyclerView and description
 * text; onActivityCreated, which needs them, loads the order, binds it to SortAdapter and attaches
 * an ItemTouchHelper. The helper's onMove swaps entries in the adapter's sortItems array and
 * writes the whole array back to preferences as a string.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.SortAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.DividerDecoration;

public final class SortMenuFragment extends Fragment {

    private RecyclerView recyclerView;
    private SortAdapter adapter;
    private Context context;

    /**
     * Order loaded from AppPrefs; after the first move it refers to the adapter's sortItems.
     */
    private net.vvakame.util.jsonpullparser.util.JsonArray sortOrder;
    private TextView descText;

    public static SortMenuFragment newInstance() {
        SortMenuFragment fragment = new SortMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SortMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_pref, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        // A linear layout manager is used to organize the items.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Changes to the adapter's rows do not change the RecyclerView's own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        descText = (TextView) v.findViewById(R.id.desc_text);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        descText.setText(context.getString(R.string.pref_home_menu_btn_sort_desc));

        sortOrder = AppPrefs.getHomeMenuButtonSort(context);

        adapter = new SortAdapter(context, sortOrder);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerDecoration(context));

        adapter.notifyDataSetChanged();

        // Dragging is allowed up and down. RIGHT is declared as the swipe direction, but
        // getSwipeDirs returns 0 for every row, so no swipe starts and onSwiped is left empty.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.RIGHT) {

                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        return 0;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                        // ItemTouchHelper calls onMove each time the dragged row passes a
                        // neighbor, so swapping two adjacent entries moves it one step at a time:
                        // dragging A from 0 to 2 in [A, B, C] swaps 0 and 1, then 1 and 2, giving
                        // [B, C, A].
                        int fromPosition = source.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();

                        // move item in `fromPosition` to `toPosition` in adapter.
                        Collections.swap(adapter.sortItems, fromPosition, toPosition);
                        // notify changes
                        adapter.notifyItemMoved(fromPosition, toPosition);

                        sortOrder = adapter.sortItems;

                        // The order is saved as the array's string form on each step, so a drag
                        // across three rows writes three times; returning true tells the helper
                        // the move was accepted.
                        AppPrefs.getPreferenceStorage(context).saveString("pref_home_menu_btn_sort", sortOrder.toString());
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    }
                });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Analytics.
        AppUtils.sendScreenName(context, "home-btn-sort-preference");
    }
}
