package me.b0ne.android.apps.beeter.fragments;

import rx.d_2;

/**
 * Emitter for video progress(Integer)
 */
final class ProgressEmitter implements d_2.a_2 {

    final PlayVideoFragment fragment;

    ProgressEmitter(PlayVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(Object subscriber) {
        rx.j subscriber2 = (rx.j) subscriber;

        // wait a moment before emitting the current position
        synchronized (this) {
            try {
                wait(100);
            } catch (Exception ex) {

            }
        }
        // Reports once and then finishes. Repeating is left to ProgressSubscriber.
        subscriber2.a(Integer.valueOf(fragment.videoView.getCurrentPosition()));
        subscriber2.h_();
    }
}
