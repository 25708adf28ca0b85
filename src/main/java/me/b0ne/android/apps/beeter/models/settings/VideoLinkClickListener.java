/*
 * Click listener bound to one context and media URL when it is created. Every click starts
 * ViewMediaActivity through its startVineVideo helper with that same URL, so one listener instance
 * serves repeated taps.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.content.Context;
import android.view.View;

import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;

/**
 * Opens a video link of the timeline in the player.
 */
public final class VideoLinkClickListener implements View.OnClickListener {
    private final Context context;
    private final String mediaUrl;

    public VideoLinkClickListener(Context context, String mediaUrl) {
        this.context = context;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public void onClick(View view) {
        ViewMediaActivity.startVineVideo(context, mediaUrl);
    }
}
