/*
 * Receives one position from ProgressEmitter on the main thread and shows it on the seek bar and
 * as m:ss text. It then starts the next round while the video plays.
 */
package me.b0ne.android.apps.beeter.fragments;

import rx.Observable;
import rx.Observer;

/**
 * Subscriber for video progress(Integer)
 */
final class ProgressSubscriber implements Observer {

    final PlayVideoFragment fragment;

    ProgressSubscriber(PlayVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted() {
        int duration = fragment.videoView.getDuration();
        fragment.seekBar.setProgress(fragment.position);

        // 65000 ms gives 65 s, shown as 1:05.
        int progress = fragment.position / 1000;
        int min = progress / 60;
        int sec = progress % 60;

        String secStr = (sec < 10) ? ":0" + sec : ":" + sec;
        fragment.playingTimeText.setText(min + secStr);

        // The loop ends once playback stops or the position reaches the duration; the play button
        // and seek bar start it again.
        if (fragment.playing && fragment.position < duration) {
            Observer subscriber = new ProgressSubscriber(fragment);
            fragment.subscription = Observable.create(new ProgressEmitter(fragment))
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .onBackpressureBuffer()
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
    }

    /**
     * Errors are ignored, and no next round is started from here.
     */
    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onNext(Object progress) {
        // Stores the emitted position for onCompleted to display.
        fragment.position = (Integer) progress;
    }
}
