/*
 * Hosts the settings screen inside a toolbar layout. It makes the toolbar the activity's action
 * bar, with an up button and the settings title, then places an AppPreferenceFragment into
 * R.id.content_frame. That preference fragment is a platform fragment, so it goes through
 * getActivity().getFragmentManager() rather than this support fragment's manager. Its reference is
 * saved and restored under "pref_fragment".
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.models.AppUtils;

public final class SettingsHostFragment extends Fragment {

    public AppPreferenceFragment settingsFragment;
    private Context context;
    private Toolbar toolbar;

    public static SettingsHostFragment newInstance() {
        SettingsHostFragment fragment = new SettingsHostFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_toolbar_layout, container, false);
        // The layout's progress view is hidden on this screen.
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        // Toolbar elevation is set to the density scale that AppUtils returns for this context.
        ViewCompat.setElevation(toolbar, AppUtils.getDensityScale(context));

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.drawer_menu_setting);

        AppUtils.sendScreenName(context, "app-setting");

        // Only a fresh start creates and commits a new preference fragment. On restore, the saved
        // one is looked up again, so no second copy is added.
        if (savedInstanceState == null) {
            settingsFragment = AppPreferenceFragment.newInstance();
            getActivity().getFragmentManager().beginTransaction().replace(R.id.content_frame, settingsFragment, "pref_fragment").commit();
        } else {
            settingsFragment = (AppPreferenceFragment) getActivity().getFragmentManager().getFragment(savedInstanceState, "pref_fragment");
        }

        // The drawer calls need the host to be a HomeActivity; a failed cast or any other
        // exception from these calls is ignored.
        try {
            ((HomeActivity) activity).setupDrawer();
            ((HomeActivity) activity).drawerToggle.syncState();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The reference is saved only when one exists, matching the lookup done on restore.
        if (settingsFragment != null) {
            getActivity().getFragmentManager().putFragment(outState, "pref_fragment", settingsFragment);
        }
    }
}
