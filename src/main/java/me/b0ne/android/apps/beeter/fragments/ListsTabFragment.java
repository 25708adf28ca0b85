/*
 * Shows a user's Twitter lists under a toolbar titled with the user's screen name, with a tab
 * strip over a ViewPager whose pages are UserListsFragment instances. The user arrives as JSON in
 * the arguments and is parsed in onActivityCreated before the pager adapter is built, because
 * getItem reads it. The public remove, update and insert methods let the host edit a page's list
 * adapter directly. They reach the page fragment through the pager adapter and call the adapter's
 * notify methods themselves.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.adapters.UserListAdapter;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTTwitterUserList;

public final class ListsTabFragment extends Fragment {

    private Context context;

    private BTTwitterUser user;
    private ArrayList<Fragment> fragments;

    private Toolbar toolbar;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ListsPagerAdapter pagerAdapter;

    public static ListsTabFragment newInstance(String userJson) {
        ListsTabFragment fragment = new ListsTabFragment();

        Bundle args = new Bundle();
        args.putString("user_json_string", userJson);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lists_tab, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        String userJsonString = getArguments().getString("user_json_string");
        user = BTTwitterUser.parseUser(userJsonString);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The fragment's own toolbar becomes the activity's action bar, so the host must be an
        // AppCompatActivity or this cast throws.
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        String titleBarText = "@" + user.screenName;
        actionBar.setTitle(titleBarText);
        actionBar.setSubtitle(R.string.lists_title);

        AppUtils.sendScreenName(context, "lists-tab");

        fragments = new ArrayList<>();
        pagerAdapter = new ListsPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        tabStrip.setViewPager(viewPager);

        // Only a HomeActivity has the drawer. For any other host the cast throws and the exception
        // is swallowed, so the screen still opens without drawer setup. Any exception from
        // setupDrawer or syncState is swallowed the same way.
        try {
            ((HomeActivity) activity).setupDrawer();
            ((HomeActivity) activity).drawerToggle.syncState();
        } catch (Exception ignore) {}
    }

    /**
     * On a FragmentStatePagerAdapter, instantiateItem returns the fragment already held for that
     * position and calls getItem only if none exists. That is how this reaches the page being
     * shown.
     */
    private UserListsFragment getCurrentFragment() {
        return (UserListsFragment) viewPager.getAdapter()
                .instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Removes the row the page's adapter has marked as selected. selectedPosition must be a valid
     * index into items, or remove throws.
     */
    public void removeSelectedItem() {
        UserListsFragment fragment = getCurrentFragment();
        UserListAdapter adapter = fragment.adapter;
        int removePosition = adapter.selectedPosition;
        adapter.items.remove(removePosition);
        adapter.notifyItemRemoved(removePosition);
    }

    /**
     * Always works on page 0, whichever tab is showing. It removes the parsed list through
     * List.remove(Object), which matches by equals. If nothing matches, the items are unchanged
     * but the adapter is still refreshed.
     */
    public void removeList(String listJsonString) {
        UserListsFragment fragment = (UserListsFragment)
                viewPager.getAdapter().instantiateItem(viewPager, 0);

        BTTwitterUserList target = BTTwitterUserList.parse(listJsonString);

        UserListAdapter adapter = fragment.adapter;

        adapter.items.remove(target);
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike removeList and insertList, this targets whichever page is currently showing.
     */
    public void updateList(String listJsonString) {
        UserListsFragment fragment = getCurrentFragment();
        BTTwitterUserList target = BTTwitterUserList.parse(listJsonString);

        fragment.adapter.updateSelectedItem(target);
    }

    public void insertList(String listJsonString) {
        UserListsFragment fragment = (UserListsFragment)
                viewPager.getAdapter().instantiateItem(viewPager, 0);
        BTTwitterUserList target = BTTwitterUserList.parse(listJsonString);

        UserListAdapter adapter = fragment.adapter;
        // New lists go to the top of page 0, and notifyItemInserted(0) updates only that row
        // instead of rebinding the whole list.
        adapter.items.add(0, target);

        adapter.notifyItemInserted(0);
    }

    /**
     * Both the page count and the titles come from the lists_tab_titles string array, so the
     * number of tabs equals that array's length.
     */
    public final class ListsPagerAdapter extends FragmentStatePagerAdapter {
        private final String[] titles;

        public ListsPagerAdapter(FragmentManager fm) {
            super(fm);
            titles = getResources().getStringArray(R.array.lists_tab_titles);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged on this adapter drop and
         * recreate the pages instead of keeping them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Page 0 uses mode 1 and page 1 uses mode 2 for the same user. Any extra title in the
            // array gets an empty plain Fragment.
            switch(position) {
                case 0:
                    fragment = UserListsFragment.newInstance(user.getUserId(), 1);
                    break;
                case 1:
                    fragment = UserListsFragment.newInstance(user.getUserId(), 2);
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }
    }

}
