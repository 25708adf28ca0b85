/*
 * Finishes a conversation delete started by DmConversationListFragment.deleteConversation. On
 * completion it deletes the stored messages inside a Realm write transaction, rebuilds the
 * fragment's conversation list and dismisses the loading dialog. On error it only dismisses the
 * dialog, and emitted items are ignored.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;

import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.orcommon.CDialogFragment;

import rx.Observer;

public final class DeleteAllMessagesSubscriber implements Observer {
    final DmConversationListFragment fragment;
    final io.realm.RealmResults realmResults;
    final CDialogFragment dialog;

    public DeleteAllMessagesSubscriber(DmConversationListFragment fragment, io.realm.RealmResults realmResults, CDialogFragment dialog) {
        this.fragment = fragment;
        this.realmResults = realmResults;
        this.dialog = dialog;
    }

    @Override
    public void onNext(Object o) {
    }

    @Override
    public void onCompleted() {
        Context context = fragment.context;
        long userId = fragment.user.getUserId();
        // deleteAllFromRealm needs an open write transaction, so the user's Realm is opened,
        // written and committed before being closed.
        io.realm.Realm realm = AppPrefs.openRealm(context, userId);
        realm.beginTransaction();
        realmResults.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();

        fragment.loadConversations(null);
        fragment.adapter.notifyDataSetChanged();
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onError(Throwable throwable) {
        // After a failure the stored messages and the shown list stay as they were.
        dialog.dismissAllowingStateLoss();
    }
}
