/*
 * Scrolls the fragment's user list back to the top, jumping straight there when the first visible
 * row is past 16 and animating the scroll when it is closer.
 */
package me.b0ne.android.apps.beeter.fragments;

public final class ScrollToTopTask implements Runnable {
    final UsersViewFragment fragment;

    public ScrollToTopTask(final UsersViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final int THRESHOLD = 16;

        if (fragment.firstVisiblePosition > THRESHOLD) {
            fragment.recyclerView.scrollToPosition(0);
        } else {
            fragment.recyclerView.smoothScrollToPosition(0);
        }
    }
}
