package me.b0ne.android.apps.beeter.fragments;

import rx.d_2;
import rx.e_2;

/**
 * Subscriber for video progress(Integer)
 */
final class ProgressSubscriber implements e_2 {

    final PlayVideoFragment fragment;

    ProgressSubscriber(PlayVideoFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Shows position on the seek bar and as m:ss, for example 65000 ms as "1:05". Schedules
     * another pass only while playing and before the duration is reached.
     */
    @Override
    public void h_() {
        int duration = fragment.videoView.getDuration();
        fragment.seekBar.setProgress(fragment.position);

        int progress = fragment.position / 1000;
        int min = progress / 60;
        int sec = progress % 60;

        String secStr = (sec < 10) ? ":0" + sec : ":" + sec;
        fragment.playingTimeText.setText(min + secStr);

        if (fragment.playing && fragment.position < duration) {
            e_2 subscriber = new ProgressSubscriber(fragment);
            fragment.subscription = d_2.a(new ProgressEmitter(fragment))
                    .b(rx.f.a_2.a())
                    .a()
                    .a(rx.a.b.a_2.a())
                    .a(subscriber);
        }
    }

    @Override
    public void a(Throwable throwable) {

    }

    @Override
    public void a(Object progress) {
        // Stores the emitted position for h_ to display.
        fragment.position = (Integer) progress;
    }
}
