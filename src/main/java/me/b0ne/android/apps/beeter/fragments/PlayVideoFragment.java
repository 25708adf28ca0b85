/*
 * Full-screen video player with its own overlay toolbar, seek bar and play/pause button. The URL
 * argument is either played directly or, for Vine links, first resolved to an mp4 address by
 * Mp4UrlCallback. Once the video is prepared, a polling loop keeps the seek bar and time text
 * current. ProgressEmitter reads the position on an io thread after a 100 ms wait, and
 * ProgressSubscriber shows it on the main thread and starts the next round while playing. The
 * non-private fields are shared with those helpers, and subscription holds the most recently
 * started round so it can be cancelled.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;
import me.b0ne.android.apps.beeter.models.HttpHelper;

import rx.Observable;
import rx.Observer;

/**
 * Fragment to play a video with its own controls
 */
public final class PlayVideoFragment extends Fragment {

    private Context context;

    private Toolbar toolbar;
    private LinearLayout controlLayout;
    private TextView durationText;
    private ImageButton playButton;
    private View loadingLayout;
    private ActionBar actionBar;

    /**
     * Latest progress round; it is reassigned each time a round starts and cancelled in onDestroy.
     */
    rx.Subscription subscription;
    VideoView videoView;
    SeekBar seekBar;
    TextView playingTimeText;
    /**
     * Starts true because playback begins as soon as a URI is set. The button, completion
     * listener, seek listener and polling loop all read it.
     */
    boolean playing = true;
    /**
     * Last known playback position in milliseconds. It is written by the polling loop and by user
     * seeks, and read back by onResume.
     */
    int position = 0;

    public static PlayVideoFragment newInstance(String videoUrl) {
        PlayVideoFragment fragment = new PlayVideoFragment();

        Bundle args = new Bundle();
        args.putString("video_url", videoUrl);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.play_video, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Alpha 200 of 255 leaves the toolbar partly see-through over the video.
        toolbar.getBackground().setAlpha(200);

        videoView = (VideoView) view.findViewById(R.id.videoView);
        // Keeps the video surface below the window, so the toolbar and controls drawn over it stay
        // visible.
        videoView.setZOrderOnTop(false);
        loadingLayout = view.findViewById(R.id.loading_layout);

        controlLayout = (LinearLayout) view.findViewById(R.id.control_layout);
        controlLayout.getBackground().setAlpha(200);

        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        playButton = (ImageButton) view.findViewById(R.id.btn_playstop);
        playingTimeText = (TextView) view.findViewById(R.id.playing_time_text);
        durationText = (TextView) view.findViewById(R.id.duration_text);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.context = getActivity().getApplicationContext();
        // The instance is retained, so position and playing survive a configuration change and
        // onResume can seek back to them.
        setRetainInstance(true);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        // At the end, the state is rewound to the start and the button shows play, so the next
        // press plays again from zero. The polling loop stops because playing is now false.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playing = false;
                position = 0;

                seekBar.setProgress(0);
                videoView.seekTo(0);
                playButton.setImageResource(R.drawable.ic_play_circle_outline_white);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                loadingLayout.setVisibility(View.GONE);
                // The seek bar range is the duration in milliseconds, the same unit as position
                // and seekTo.
                seekBar.setMax(videoView.getDuration());
                Observer subscriber = new ProgressSubscriber(PlayVideoFragment.this);

                // Any earlier round is cancelled before this one starts, so two loops never update
                // the bar at once from here.
                BTTwApi.unsubscribe(subscription);
                // The emitter runs on an io thread and the subscriber on the main thread. The
                // subscriber's onCompleted starts the following round, so this one subscription
                // begins the whole loop.
                subscription = Observable.create(new ProgressEmitter(PlayVideoFragment.this))
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .onBackpressureBuffer()
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(subscriber);

                // Converts milliseconds to m:ss: 125000 ms gives 125 s, which is 2 min and 5 s,
                // shown as 2:05.
                int duration = videoView.getDuration();
                duration = duration / 1000;
                int min = duration / 60;
                int sec = duration % 60;

                String secStr = (sec < 10) ? ":0" + sec : ":" + sec;
                durationText.setText(min + secStr);

                // Hides the controls three seconds after the video is ready.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateControls(false);
                    }
                }, 3000);
            }
        });

        videoView.setClickable(true);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A toolbar translation of 0 means the controls are visible, so each press toggles
                // them (its release is left alone). Returning false lets the touch continue to the
                // view.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                if (toolbar.getTranslationY() == 0F) {
                    animateControls(false);
                } else {
                    animateControls(true);
                }
                return false;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing only clears playing; the running round sees it in onCompleted and starts
                // no further round.
                if (playing) {
                    videoView.pause();

                    playing = false;
                    playButton.setImageResource(R.drawable.ic_play_circle_outline_white);
                } else {
                    videoView.start();

                    playing = true;
                    playButton.setImageResource(R.drawable.ic_pause_circle_outline_white);

                    // A new round is started here because the loop ended when playing turned
                    // false.
                    Observer subscriber = new ProgressSubscriber(PlayVideoFragment.this);
                    subscription = Observable.create(new ProgressEmitter(PlayVideoFragment.this))
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .onBackpressureBuffer()
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(subscriber);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from the polling loop also reach this listener, with fromUser
                // false, so only drags seek the video.
                if (fromUser) {
                    videoView.seekTo(progress);
                    if (playing) {
                        // seekTo leaves a paused player paused, so playback restarts only when the
                        // state says it was playing.
                        videoView.start();
                    }
                    PlayVideoFragment.this.seekBar.setProgress(progress);
                    PlayVideoFragment.this.position = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                 // After a drag, a fresh round replaces the old one so the bar continues from the
                 // new position. While paused, no round is started.
                 if (playing) {
                     BTTwApi.unsubscribe(subscription);

                     Observer subscriber = new ProgressSubscriber(PlayVideoFragment.this);
                     subscription = Observable.create(new ProgressEmitter(PlayVideoFragment.this))
                             .subscribeOn(rx.schedulers.Schedulers.io())
                             .onBackpressureBuffer()
                             .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                             .subscribe(subscriber);
                }
            }
        });

        Bundle data = getArguments();
        String videoUrl = data.getString("video_url");

        // Vine URLs are fetched as a page, and Mp4UrlCallback starts playback from the address
        // found in it. Any other URL is handed to the video view as is.
        if (MediaUrlUtils.isVineUrl(videoUrl)) {
            HttpHelper.get(videoUrl, new Mp4UrlCallback(this));
        } else {
            Uri mediaUri = Uri.parse(videoUrl);
            videoView.setVideoURI(mediaUri);
            videoView.requestFocus();
            videoView.start();
        }
    }

    /**
     * Shows the controls by moving both bars back to translation 0. Hides them by moving the
     * toolbar up by its bottom edge and the control bar down by its own height. The touch handler
     * treats a toolbar translation of 0 as shown.
     */
    public final void animateControls(boolean isShow) {
        if (isShow) {
            toolbar.animate().translationY(0F)
                    .setInterpolator(new DecelerateInterpolator(2F))
                    .start();
            controlLayout.animate().translationY(0F)
                    .setInterpolator(new DecelerateInterpolator(2F))
                    .start();
        } else {
            toolbar.animate().translationY(-toolbar.getBottom())
                    .setInterpolator(new AccelerateInterpolator(2F))
                    .start();
            controlLayout.animate().translationY(controlLayout.getHeight())
                    .setInterpolator(new DecelerateInterpolator(2F))
                    .start();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing here leaves playing true, so onResume knows to restart.
        videoView.pause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Continues one second before the last known position: 4500 becomes 3500, and any value up
        // to 1000 becomes 0. Nothing happens if the user paused or the position is still 0.
        if (position > 0 && playing) {
            position = (position > 1000) ? position - 1000 : 0;

            seekBar.setProgress(position);
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    public final void onDestroy() {
        // Cancels the pending round so no emitter or subscriber keeps polling the video view after
        // destruction.
        BTTwApi.unsubscribe(subscription);
        super.onDestroy();
    }
}
