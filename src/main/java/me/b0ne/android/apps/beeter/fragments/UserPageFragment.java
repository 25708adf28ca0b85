/*
 * Shows a user's tweet list under its own toolbar, titled "@" plus the screen name of the user
 * passed as JSON in the arguments, with a favorites or likes subtitle chosen by a preference. On
 * first creation it puts a CommonTweetListFragment into content_frame under the tag
 * "tweets_fragment". After recreation it looks that fragment up again from the saved state instead
 * of adding a new one. The loadTweets overloads and getTimelineType forward to that list fragment.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;

public final class UserPageFragment extends Fragment {
    /**
     * Set in onActivityCreated; the loadTweets overloads need it to be non-null.
     */
    public CommonTweetListFragment tweetsFragment;
    private Context context;
    private Toolbar toolbar;

    public UserPageFragment() {
    }

    public static UserPageFragment newInstance(String userJsonString) {
        UserPageFragment fragment = new UserPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user_json_string", userJsonString);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_bar_content_layout, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        // The arguments must hold "user_json_string", as newInstance sets it.
        BTTwitterUser user = BTTwitterUser.parseUser(getArguments().getString("user_json_string"));

        ViewCompat.setElevation(toolbar, AppUtils.getDensityScale(context));
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("@" + user.screenName);
        // A true preference gives the fav title, otherwise the like title.
        actionBar.setSubtitle(AppPrefs.isShowFavToLike(context)
                ? R.string.fav_title : R.string.like_title);
        AppUtils.sendScreenName(context, "favorites");

        if (savedInstanceState == null) {
            tweetsFragment = CommonTweetListFragment.newInstance(3, user.getUserId(), false);
            FragmentManager fm = getFragmentManager();
            // The list goes through getFragmentManager(), the same manager this fragment belongs
            // to, replacing whatever content_frame holds.
            fm.beginTransaction()
                    .replace(R.id.content_frame, tweetsFragment, "tweets_fragment")
                    .commit();
        } else {
            String fragmentTag = "tweets_fragment";
            // The fragment manager re-creates the list fragment itself; only the reference is
            // looked up, by the key that onSaveInstanceState wrote with putFragment.
            tweetsFragment = (CommonTweetListFragment) getFragmentManager().getFragment(savedInstanceState, fragmentTag);
        }

        // When the host is a HomeActivity, its drawer toggle is set up again for this toolbar and
        // synced to the drawer's state.
        try {
            ((HomeActivity) activity).setupDrawerToggle();
            ((HomeActivity) activity).drawerToggle.syncState();
        } catch (Exception e) {
            // The hosting activity is not a HomeActivity
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is saved when the list fragment was never created.
        if(tweetsFragment != null){
            String fragmentTag = "tweets_fragment";
            getFragmentManager().putFragment(savedInstanceState, fragmentTag, tweetsFragment);
        }
    }

    public void loadTweets(String tag, int buttonIndex) {
        // Hands a dialog button result to the list fragment; the overload below also passes the
        // entered list name.
        tweetsFragment.onDialogResult(tag, buttonIndex);
    }

    public void loadTweets(String tag, int buttonIndex, String listName) {
        tweetsFragment.onDialogInputResult(tag, buttonIndex, listName);
    }

    public int getTimelineType() {
        // 0 is returned until the list fragment exists.
        return tweetsFragment != null ? tweetsFragment.reuseTypeId : 0;
    }
}
