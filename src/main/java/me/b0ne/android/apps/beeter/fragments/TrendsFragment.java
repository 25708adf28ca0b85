/*
 * Shows a single-choice list of the trend places passed in at creation. Names and woeids travel as
 * parallel arrays in the arguments, so one list position indexes both. A tap saves that place's
 * woeid and closes the activity.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import me.b0ne.android.apps.beeter.models.AppPrefs;

import twitter4j.Location;
import twitter4j.ResponseList;

/**
 * Trend places fragment: lists the places that have trends, and the tapped place becomes the
 * trends location of the search screen
 */
public final class TrendsFragment extends ListFragment {

    // Place woeids, in the order of the list
    private int[] woeids;

    /**
     * Create instance of this fragment
     *
     * @param locations Available trend places
     * @return New instance of this fragment
     */
    public static TrendsFragment newInstance(ResponseList<Location> locations) {
        // The two arrays are filled at the same index from the same Location, so they always have
        // equal length and stay aligned.
        String[] names = new String[locations.size()];
        int[] woeids = new int[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            names[i] = locations.get(i).getName();
            woeids[i] = locations.get(i).getWoeid();
        }

        Bundle args = new Bundle();
        args.putStringArray("place_names", names);
        args.putIntArray("place_woeids", woeids);

        TrendsFragment fragment = new TrendsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] names = getArguments().getStringArray("place_names");
        // Kept in a field because onListItemClick maps a tapped position back to its woeid.
        woeids = getArguments().getIntArray("place_woeids");

        // List of places, the current one checked
        setListAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, names));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int currentWoeid = AppPrefs.getTrendWoeid(getActivity());
        // If the saved woeid is not in the list, no row is checked. In single-choice mode,
        // checking a row unchecks the others, so at most one row stays checked.
        for (int i = 0; i < woeids.length; i++) {
            if (woeids[i] == currentWoeid) {
                getListView().setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A new place drops the time of the cached saved searches and trends, so the search
        // screen loads that place's trends
        if (woeids[position] != AppPrefs.getTrendWoeid(getActivity())) {
            AppPrefs.getPackageStorage(getActivity()).remove("_search_memo_data_saved_time");
        }
        // Save the place and go back to the settings
        AppPrefs.setTrendWoeid(getActivity(), woeids[position]);
        // Finishing the activity returns to the screen that opened the list, for the new place and
        // for the same place alike.
        getActivity().finish();
    }
}
