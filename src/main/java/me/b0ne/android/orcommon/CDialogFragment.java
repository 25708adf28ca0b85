/*
 * One DialogFragment class builds every kind of dialog from values kept in its argument Bundle.
 * newInstance creates the empty Bundle, the setters write into it before the fragment is shown,
 * and onCreateDialog reads them back to configure an AlertDialog. The fragment is itself the click
 * listener for buttons and items. onAttach picks up the host activity as the CDialogListener that
 * onClick, onCancel and onDismiss forward to, passing along the fragment's tag.
 */
package me.b0ne.android.orcommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Message, list or loading dialog. The setters keep their values in the arguments, so a dialog
 * recreated with its activity shows the same contents. Buttons, items, cancel and dismiss are
 * reported to the host activity through CDialogListener, with the tag the dialog was shown with.
 */
public class CDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public interface CDialogListener {
        void onPositiveBtnClick(String tag);
        // No setter adds a neutral button, so this is not called.
        void onNeutralBtnClick(String tag);
        void onNegativeBtnClick(String tag);
        void onItemsClick(String tag, int which);
        void onDialogCancel(String tag);
        void onDialogDismiss(String tag);
    }

    // Stays null when the host activity does not implement CDialogListener.
    private CDialogListener listener = null;

    /**
     * Use this instead of the bare constructor: every setter calls getArguments(), which is null
     * until a Bundle has been set.
     */
    public static CDialogFragment newInstance() {
        CDialogFragment fragment = new CDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Setters only take effect when onCreateDialog runs, so they must be called before the dialog
     * is shown; values changed later appear only if the dialog is created again.
     */
    public void setTitle(String title) {
        getArguments().putString("dialog_title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("dialog_message", message);
    }

    public void setPositiveBtnText(String text) {
        getArguments().putString("positive_btn_text", text);
    }

    public void setNegativeBtnText(String text) {
        getArguments().putString("negative_btn_text", text);
    }

    /**
     * A tapped item is reported with its index in items.
     */
    public void setItems(String[] items) {
        getArguments().putStringArray("dialog_items", items);
    }

    /**
     * Layout shown as the dialog's content.
     */
    public void setContentViewId(int layoutId) {
        getArguments().putInt("content_view_id", layoutId);
    }

    /**
     * A loading dialog cannot be cancelled by the user; it stays until the code that showed it
     * dismisses it.
     */
    public void setLoading(boolean isLoading) {
        getArguments().putBoolean("is_loading", isLoading);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This check runs on every attach, so a dialog recreated with its activity is bound to the
        // new activity instance rather than the old one.
        if (getActivity() instanceof CDialogListener) {
            this.listener = (CDialogListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getBoolean yields false when setLoading was never called, so ordinary dialogs stay
        // cancelable by back press and outside touch; only loading dialogs turn both off.
        setCancelable(!args.getBoolean("is_loading"));

        // Unset texts leave the title, message or button out.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("dialog_title"));
        builder.setMessage(args.getString("dialog_message"));
        builder.setPositiveButton(args.getString("positive_btn_text"), this);
        builder.setNegativeButton(args.getString("negative_btn_text"), this);
        // The list is attached only when an array was set. Buttons and list items both report to
        // this fragment's onClick.
        if (args.getStringArray("dialog_items") != null) {
            builder.setItems(args.getStringArray("dialog_items"), this);
        }
        // getInt returns 0 for a missing key, and 0 is never a valid resource id, so 0 means no
        // custom content view.
        if (args.getInt("content_view_id") != 0) {
            // Inflated with a null parent, so layout parameters on the layout's root element are
            // not applied.
            builder.setView(getActivity().getLayoutInflater().inflate(args.getInt("content_view_id"), null));
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a listener, a tap still closes the dialog through AlertDialog's own handling; it
        // is just not reported.
        if (this.listener == null) {
            return;
        }
        switch (which) {
            // which is BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2) for the buttons and the item
            // index for list rows, so the default branch sees only items. For example, tapping the
            // third row reports onItemsClick(tag, 2).
            case DialogInterface.BUTTON_POSITIVE:
                this.listener.onPositiveBtnClick(this.getTag());
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                this.listener.onNegativeBtnClick(this.getTag());
                break;
            default:
                // Items are numbered from 0.
                this.listener.onItemsClick(this.getTag(), which);
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // When the dialog is cancelled it is also dismissed, so the listener gets onDialogCancel
        // first and then onDialogDismiss.
        super.onCancel(dialog);
        if (this.listener != null) {
            this.listener.onDialogCancel(this.getTag());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reported for every way the dialog closes, including button and item taps and a dismiss
        // from code.
        if (this.listener != null) {
            this.listener.onDialogDismiss(this.getTag());
        }
    }
}
