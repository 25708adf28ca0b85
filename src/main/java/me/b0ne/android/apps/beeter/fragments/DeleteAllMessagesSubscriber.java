package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;

import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.orcommon.CDialogFragment;

import rx.e_2;

public final class DeleteAllMessagesSubscriber implements e_2 {
    final DmConversationListFragment fragment;
    final io.realm.v realmResults;
    final CDialogFragment dialog;

    public DeleteAllMessagesSubscriber(DmConversationListFragment fragment, io.realm.v realmResults, CDialogFragment dialog) {
        this.fragment = fragment;
        this.realmResults = realmResults;
        this.dialog = dialog;
    }

    @Override
    public void a(Object o) {
    }

    /**
     * Works on the given results inside the user's store. Then it rebuilds the conversation list
     * and closes the dialog. On a Throwable, only the dialog is closed.
     */
    @Override
    public void h_() {
        Context context = fragment.context;
        long userId = fragment.user.getUserId();
        final io.realm.v results = realmResults;
        io.realm.m realm = AppPrefs.openRealm(context, userId);
        realm.b();
        results.b();
        realm.c();
        realm.close();

        fragment.loadConversations(null);
        fragment.adapter.notifyDataSetChanged();
        // Allowing state loss lets the dialog close even after the activity has saved its state.
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void a(Throwable throwable) {
        dialog.dismissAllowingStateLoss();
    }
}
