/*
 * Lets the user type feedback and sends it as a direct message to AppUtils.ownerUserId through
 * BTTwApi, showing a loading dialog while it is sent and then a thank-you dialog or an error
 * toast. Views are found in onCreateView and wired in onActivityCreated, which must run first
 * because the send listener, text watcher and filter all read the context, settings and views set
 * there. The text watcher and the length filter share remainingChars: the watcher recomputes it on
 * each change, and both the filter and the send button read it. The pending send is kept in
 * subscription so onDestroy can release it.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.TwitterConfiguration;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;

import twitter4j.TwitterException;

/**
 * Fragment that sends feedback.
 * <p/>
 * If feedback send success, it shows thanks dialog.
 * If feedback send failure, it shows twitter error messages.
 */
public final class FeedbackFragment extends Fragment {
    private Toolbar toolbar;
    private TextView countdownText;
    private Button sendButton;
    public EditText feedbackInput;

    public Context context;
    private TwitterConfiguration settings;

    CDialogFragment loadingDialog;

    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FeedbackFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.feedback, container, false);

        toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        countdownText = (TextView) layout.findViewById(R.id.text_countdown);
        sendButton = (Button) layout.findViewById(R.id.send_btn);
        feedbackInput = (EditText) layout.findViewById(R.id.input_fb);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();
        // settings feeds the remaining-character count that the text watcher computes.
        settings = TwitterConfiguration.loadConfiguration(context);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Setup toolbar.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.drawer_menu_feedback);

        // Setup loading dialog.
        loadingDialog = CDialogFragment.newInstance();
        loadingDialog.setLoading(true);
        loadingDialog.setContentViewId(R.layout.loading_dialog);

        // Setup send button.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative count means the text is over the limit, so the click does nothing: no
                // keyboard change, no dialog, no send.
                if (remainingChars < 0) return;

                // Close keyboard if needed.
                Utils.closeKeyBoard(context, feedbackInput);

                // Show loading dialog.
                loadingDialog.show(getFragmentManager(), null);

                String feedback = feedbackInput.getText().toString();

                // The returned subscription is kept so onDestroy can pass it to
                // BTTwApi.unsubscribe.
                subscription = BTTwApi.sendDirectMessage(AppUtils.ownerUserId, feedback,
                        new Observer() {
                            @Override
                            public void onCompleted() {
                                loadingDialog.dismiss();
                                // The input is cleared only on success, so after a failed send the
                                // text stays for another try.
                                feedbackInput.setText("");
                                CDialogFragment thankDialog = CDialogFragment.newInstance();
                                thankDialog.setMessage(getString(R.string.feedback_thank_msg));
                                thankDialog.show(getFragmentManager(), null);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The toast text comes from TwitterHelper.getErrorMessage for the
                                // failure, and the typed feedback is left in place.
                                Utils.showLongToast(context,
                                        TwitterHelper.getErrorMessage(context, (TwitterException) e));
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onNext(Object o) {
                            }
                        });
            }
        });

        feedbackInput.addTextChangedListener(textWatcher);
        // setFilters replaces any filters the layout put on the field with this single length
        // filter.
        feedbackInput.setFilters(new InputFilter[]{lengthFilter});
        feedbackInput.requestFocus();

        // Analytics
        AppUtils.sendScreenName(context, "feedback");

        // Drawer setup needs a HomeActivity; any exception thrown here, such as a failed cast
        // under another host, is ignored.
        try {
            ((HomeActivity) activity).setupDrawerToggle();
            ((HomeActivity) activity).drawerToggle.syncState();
        } catch (Exception e) {
        }
    }

    /**
     * Shared by the watcher, the filter and the send button. Until the first text change this
     * starting value stays positive, so the filter accepts input and sending is allowed.
     */
    int remainingChars = 10000;
    private final TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recomputed from the whole text on every change, so pasting or deleting updates it
            // the same way as typing.
            remainingChars = TwitterHelper.getRemainingCharacters(settings, s.toString(), true);
            countdownText.setText(String.valueOf(remainingChars));
            // Zero still counts as within the limit and is shown gray; only negative values turn
            // red.
            if (remainingChars >= 0)
                countdownText.setTextColor(ContextCompat.getColor(context, R.color.gray_777));
            else
                countdownText.setTextColor(Color.RED);
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private InputFilter lengthFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
            // The count read here is from before this edit, since filters run before the text
            // changes. With 1 left, a one-character insert is accepted and brings it to 0, after
            // which every insert is replaced by empty text; a paste made at 1 left is accepted
            // whole and can push the count negative, which the red color and the send guard then
            // handle.
            if (remainingChars <= 0)
                return "";
            return src;
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Close keyboard if needed.
        Utils.closeKeyBoard(context, feedbackInput);
    }

    rx.Subscription subscription;

    @Override
    public void onDestroy() {
        // subscription is still null if nothing was sent; it is passed to BTTwApi.unsubscribe
        // either way.
        Utils.closeKeyBoard(context, feedbackInput);
        BTTwApi.unsubscribe(subscription);
        super.onDestroy();
    }
}
