/*
 * Scrolls DmConversationListFragment's list to its first item when run; the fragment's view must
 * already exist.
 */
package me.b0ne.android.apps.beeter.fragments;

final class ScrollToTopRunnable implements Runnable {
    final DmConversationListFragment fragment;

    ScrollToTopRunnable(DmConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.recyclerView.scrollToPosition(0);
    }
}
