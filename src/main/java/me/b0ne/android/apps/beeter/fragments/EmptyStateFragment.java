/*
 * Shows a placeholder screen with a message and, when AppUtils.isViewAdLevel2 returns true, a
 * banner ad. onCreateView only inflates the layout and keeps the message and ad-area views.
 * onActivityCreated then fills those views, so it depends on onCreateView having run first.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppUtils;

public final class EmptyStateFragment extends Fragment {

    private Context context;

    private TextView messageView;
    private View adLayout;

    /**
     * Puts no "view_message" into the arguments, so a fragment built here keeps the layout's own
     * text unless a caller adds that key before the fragment is attached.
     */
    public static EmptyStateFragment newInstance() {
        EmptyStateFragment fragment = new EmptyStateFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_any_data, container, false);
        messageView = (TextView) view.findViewById(R.id.view_tv);
        adLayout = view.findViewById(R.id.ad_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        String viewMessage = getArguments().getString("view_message");
        if (viewMessage != null) {
            messageView.setText(viewMessage);
        }

        boolean isViewAd = AppUtils.isViewAdLevel2(context);
        // The ad is requested for each new view, also after recreation.
        if (isViewAd) {
            // The outer ad area and the AdView itself are both made visible before the request.
            // When the check is false neither is touched, so both keep the visibility the layout
            // gives them.
            adLayout.setVisibility(View.VISIBLE);

            AdView adView = (AdView) getView().findViewById(R.id.ad0);
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = AppUtils.buildAdRequest();
            adView.loadAd(adRequest);
        }
    }

}
