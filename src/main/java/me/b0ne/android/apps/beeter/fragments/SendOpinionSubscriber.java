/*
 * Handles the result of the direct message sent from RemoveAdsFragment's opinion form. On
 * completion it records the send time, dismisses the fragment's loading dialog, clears and hides
 * the form, and shows a thank-you dialog and toast. On error it turns the Twitter error into a
 * message and dismisses the dialog. Emitted items are ignored, so only completion or error
 * matters.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;

import twitter4j.TwitterException;

/**
 * Subscriber for Send Opinion Request
 */
final class SendOpinionSubscriber implements Observer {

    final RemoveAdsFragment removeAdsFragment;

    SendOpinionSubscriber(RemoveAdsFragment removeAdsFragment) {
        this.removeAdsFragment = removeAdsFragment;
    }

    @Override
    public void onCompleted() {

        // Stored under sent_opinion_to_remove_ads_time as whole seconds; like the PR tweet time,
        // it must fit in an int.
        int updatedTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));
        AppPrefs.getPackageStorage(this.removeAdsFragment.context).saveInt("sent_opinion_to_remove_ads_time", updatedTime);

        this.removeAdsFragment.loadingDialog.dismiss();

        this.removeAdsFragment.feedbackInput.setText("");
        this.removeAdsFragment.opinionLayout.setVisibility(View.GONE);

        CDialogFragment dialog = CDialogFragment.newInstance();
        dialog.setNegativeBtnText(this.removeAdsFragment.getString(android.R.string.ok));
        dialog.setMessage(this.removeAdsFragment.getString(R.string.feedback_thank_msg));

        // The fragment's manager is read at completion time, so this relies on the fragment still
        // being attached.
        dialog.show(this.removeAdsFragment.getFragmentManager(), null);

        Utils.showShortToast(this.removeAdsFragment.context,
                this.removeAdsFragment.context.getString(R.string.ads_removed_msg));
    }

    @Override
    public void onError(Throwable throwable) {
        // Expects a TwitterException so TwitterHelper can turn it into a readable message.
        TwitterException te = (TwitterException) throwable;
        String errorMsg = TwitterHelper.getErrorMessage(this.removeAdsFragment.context, te);
        Utils.showLongToast(this.removeAdsFragment.context, errorMsg);
        // The loading dialog is dismissed on both outcomes, here after the toast.
        this.removeAdsFragment.loadingDialog.dismiss();
    }

    @Override
    public void onNext(Object obj) {

    }
}
