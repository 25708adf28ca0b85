/*
 * Builds a list dialog of the saved hashtags with a cancel button. Each row shows a "#" that the
 * stored tag does not have. It also carries PickerItem, a status id paired with the Context it was
 * picked in, which TweetAttemptRecorder reads.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.orcommon.CDialogFragment;

/**
 * Lists the hashtag history (BTStatus.getHashtags, newest first). The host gets the tapped index
 * through CDialogListener.onItemsClick with this dialog's tag and looks the tag up in the same
 * list.
 */
public final class HashtagPickerDialog extends CDialogFragment {
    public static HashtagPickerDialog newInstance() {
        HashtagPickerDialog fragment = new HashtagPickerDialog();
        // An empty bundle is set so getArguments() returns a bundle rather than null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The history is read every time the dialog is built. A returned index therefore matches
        // only if the host reads the same list when it handles the tap.
        ArrayList<String> hashtags = BTStatus.getHashtags(getActivity());
        String[] items = new String[hashtags.size()];
        for (int i = 0; i < hashtags.size(); i++) {
            items[i] = "#" + hashtags.get(i);
        }
        setItems(items);
        setNegativeBtnText(getString(android.R.string.cancel));
        // The items and the button text are set before super.onCreateDialog, the call that builds
        // the dialog.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * A status a pick was made for, with the context it was made in.
     */
    public static final class PickerItem {
        private final Context context;
        public final long statusId;

        public PickerItem(Context context, long statusId) {
            this.context = context;
            this.statusId = statusId;
        }

        public Context getContext() {
            return context;
        }
    }
}
