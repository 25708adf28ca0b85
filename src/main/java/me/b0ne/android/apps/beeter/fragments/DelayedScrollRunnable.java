/*
 * Smoothly scrolls the given fragment's list to the top 150 ms after run is called, by posting on
 * a new Handler, which needs a thread with a Looper.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.os.Handler;

public final class DelayedScrollRunnable implements Runnable {

    final CommonTweetListFragment fragment;

    public DelayedScrollRunnable(CommonTweetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.recyclerView.smoothScrollToPosition(0);
            }
        }, 150);
    }
}
