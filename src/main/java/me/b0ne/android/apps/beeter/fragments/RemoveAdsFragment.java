/*
 * Screen listing the ways to remove ads: opening the paid plan, sending a written opinion, and
 * posting a promotional tweet. The tweet option appears when the ad config's isAdView flag is set
 * and a sent-opinion time above 0 is stored. The opinion goes out as a direct message through
 * BTTwApi, and SendOpinionSubscriber handles the result using the shared loadingDialog,
 * feedbackInput and opinionLayout fields. The tweet is handed to UpdateStatusService. Views are
 * found in onCreateView but wired only in onActivityCreated.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.BeeterSMainActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.config.AdConfig;
import me.b0ne.android.apps.beeter.services.UpdateStatusService;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

/**
 * Fragment offering the options to remove ads
 */
public final class RemoveAdsFragment extends Fragment {

    /**
     * Application context, shared with SendOpinionSubscriber for preferences, strings and toasts.
     */
    Context context;
    private AdConfig adsState;

    // option(1): beeter S plan
    private View goToPlanButton;

    // option(2): feedback
    private Button sendButton;
    /**
     * Package-private so SendOpinionSubscriber can clear it after a successful send.
     */
    EditText feedbackInput;
    /**
     * Hidden by SendOpinionSubscriber after a send, and in onActivityCreated when the PR tweet
     * option is offered.
     */
    View opinionLayout;

    // option(3): view fullscreen ads
    private View fullscreenAdsLayout;
    private Button viewFullscreenAdsButton;

    // option(4): tweet pr message
    private View prTweetLayout;
    private EditText prTweetInput;
    private Button sendPrTweetButton;

    // dialog: progress
    CDialogFragment loadingDialog;
    /**
     * Pending opinion request, cancelled in onDestroy.
     */
    rx.Subscription subscription;

    /**
     * Attaches an empty argument Bundle; nothing in this class reads it.
     */
    public static RemoveAdsFragment newInstance() {
        RemoveAdsFragment fragment = new RemoveAdsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {

        // Only finds views; the listeners need the context and config that are loaded in
        // onActivityCreated.
        View v = inflater.inflate(R.layout.remove_ads_options, container, false);

        // option(1): beeter S plan
        goToPlanButton = v.findViewById(R.id.btn_goto_s_plan_blue);

        // option(2): feedback
        sendButton = (Button) v.findViewById(R.id.send_btn);
        feedbackInput = (EditText) v.findViewById(R.id.input_fb);
        opinionLayout = v.findViewById(R.id.opinion_to_remove_ads_layout);

        // option(3): view fullscreen ads
        fullscreenAdsLayout = v.findViewById(R.id.fullscreen_ads_remove_ads_layout);
        viewFullscreenAdsButton = (Button) v.findViewById(R.id.view_fullscreen_ads_btn);

        // option(4): tweet pr message
        prTweetLayout = v.findViewById(R.id.pr_tweet_remove_ads_layout);
        prTweetInput = (EditText) v.findViewById(R.id.input_pr_tweet);
        sendPrTweetButton = (Button) v.findViewById(R.id.send_pr_tweet_btn);

        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();
        // Ad config loaded once per creation and read only for the isAdView check below.
        adsState = AdConfig.load(context);

        // Built once and reused: it is shown when an opinion is sent and dismissed by
        // SendOpinionSubscriber on either outcome.
        loadingDialog = CDialogFragment.newInstance();
        loadingDialog.setLoading(true);
        loadingDialog.setContentViewId(R.layout.loading_dialog);

        // option(2)
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyBoard(context, feedbackInput);
                String opinion = feedbackInput.getText().toString();
                // Opinions under 20 characters are refused with a dialog: 19 characters fail and
                // 20 are sent.
                if (opinion.length() < 20) {
                    CDialogFragment dialog = CDialogFragment.newInstance();
                    dialog.setMessage(getString(R.string.please_add_opinion_more20));
                    dialog.setNegativeBtnText(getString(android.R.string.ok));
                    dialog.show(getFragmentManager(), null);
                } else {
                    // Sends the opinion as a direct message to AppUtils.ownerUserId. The
                    // subscription is kept so onDestroy can cancel the request.
                    AppUtils.sendEvent(context, "SendOpinionToRemoveAds",
                            "Selected", "RemoveAds");

                    loadingDialog.show(getFragmentManager(), null);

                    subscription = BTTwApi.sendDirectMessage(
                            AppUtils.ownerUserId.longValue(), opinion,
                            new SendOpinionSubscriber(RemoveAdsFragment.this));
                }
            }
        });

        // option(1)
        goToPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the plan screen and closes the current activity.
                BeeterSMainActivity.start(context);
                getActivity().finish();
            }
        });

        // The opinion form is replaced only when isAdView is set and a sent-opinion time above 0
        // is stored. Otherwise the layouts keep their XML visibilities and the tweet button gets
        // no listener.
        boolean shouldShowRemoveAdsView = (adsState.isAdView &&
                AppPrefs.getSentOpinionToRemoveAdsTime(context) > 0);

        if (shouldShowRemoveAdsView) {
            opinionLayout.setVisibility(View.GONE);

            boolean isAdsRemoved = AppUtils.isAdsRemoved(context);
            // When AppUtils reports ads removed, the tweet option is neither made visible nor
            // wired.
            if (!isAdsRemoved) {
                prTweetLayout.setVisibility(View.VISIBLE);

                // option(4)
                sendPrTweetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.closeKeyBoard(context, prTweetInput);

                        boolean isNetworkOk = Utils.isNetworkConnected(context);
                        // Without a connection only a toast is shown, and nothing is posted or
                        // stored.
                        if (!isNetworkOk) {
                            Utils.showLongToast(context, context.getString(R.string.network_disconnect));
                        } else {
                            AppUtils.sendEvent(context, "SendPrTweetToRemoveAds",
                                    "Tweet", "RemoveAds");
                            String existPrFree = prTweetInput.getText().toString();

                            String message;
                            // An empty input posts only the hashtag and store link. Otherwise the
                            // user's text comes first, then a newline and the same hashtag line.
                            if (existPrFree.length() == 0) {
                                message = "#beeter https://play.google.com/store/apps/details?id=me.b0ne.android.apps.beeter&referrer=utm_source%3Dpr_tweet%26utm_medium%3Dtwitter%26utm_campaign%3Dstart_beeter_s";
                            } else {
                                message = existPrFree + "\n#beeter https://play.google.com/store/apps/details?id=me.b0ne.android.apps.beeter&referrer=utm_source%3Dpr_tweet%26utm_medium%3Dtwitter%26utm_campaign%3Dstart_beeter_s";
                            }

                            // Hands the text to the background posting service with an empty list
                            // and the remaining arguments null or zero.
                            UpdateStatusService.startUpdate(
                                    getActivity(), message, new ArrayList<String>(), null, null, 0D, 0D, 0L);

                            // Clears and hides the option as soon as the post is handed off; the
                            // service's outcome is not awaited here.
                            prTweetInput.setText("");
                            prTweetLayout.setVisibility(View.GONE);

                            // Time in whole seconds, stored as an int. The value must stay within
                            // int range for Integer.valueOf to parse it.
                            int nowTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));
                            AppPrefs.getPackageStorage(context).saveInt("pr_tweet_ads_remove_ads_time", nowTime);

                            CDialogFragment dialog = CDialogFragment.newInstance();
                            dialog.setNegativeBtnText(getString(android.R.string.ok));
                            dialog.setMessage(getString(R.string.tweet_pr_thank_msg));

                            dialog.show(getFragmentManager(), null);
                        }
                    }
                });
            }
        }

        // Reports the screen view after all setup.
        AppUtils.sendScreenName(context, "remove-ads");
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {

        // リクエストをキャンセルするため、サブスクライバを解除
        BTTwApi.unsubscribe(subscription);
        super.onDestroy();
    }
}
