/*
 * One round of the progress loop: it waits about 100 ms, then emits the video's current position
 * once and completes.
 */
package me.b0ne.android.apps.beeter.fragments;

import rx.Observable;

/**
 * Emitter for video progress(Integer)
 */
final class ProgressEmitter implements Observable.OnSubscribe {

    final PlayVideoFragment fragment;

    ProgressEmitter(PlayVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(Object o) {
        rx.Subscriber subscriber = (rx.Subscriber) o;

        // wait a moment before emitting the current position
        synchronized (this) {
            try {
                // wait needs the monitor held, hence the synchronized block. An interruption just
                // ends the wait early.
                wait(100);
            } catch (Exception ex) {

            }
        }
        // Read on the io thread that the chain subscribes on.
        subscriber.onNext(Integer.valueOf(fragment.videoView.getCurrentPosition()));
        subscriber.onCompleted();
    }
}
