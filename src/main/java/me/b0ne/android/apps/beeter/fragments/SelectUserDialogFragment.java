/*
 * Holds only an interface that adds nothing to MentionsDialogFragment.DialogListener, so a host
 * implementing either one provides the same methods.
 */
package me.b0ne.android.apps.beeter.fragments;

/**
 * The user picker of the composer is MentionsDialogFragment (tag "get_mentions_dialog"); this
 * holds the listener name its host implements. Being a MentionsDialogFragment.DialogListener, a
 * host of this listener is also accepted when MentionsDialogFragment attaches to it.
 */
public final class SelectUserDialogFragment {
    public interface SelectUserDialogListener extends MentionsDialogFragment.DialogListener {
    }
}
