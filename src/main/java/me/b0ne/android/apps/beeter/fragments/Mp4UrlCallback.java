/*
 * Receives the page fetched for a Vine link, pulls the video address out of its contentUrl field
 * and plays it in the owning PlayVideoFragment's video view; failures are only logged.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.net.Uri;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import me.b0ne.android.apps.beeter.models.HttpHelper;

/**
 * Plays the mp4 url found in the fetched page
 */
final class Mp4UrlCallback implements HttpHelper.ResponseCallback {

    final PlayVideoFragment fragment;

    Mp4UrlCallback(PlayVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Response response, Throwable throwable) {
        if (throwable != null) {
            Log.e("beeter", "PlayVideoFragment:getMp4Url:" + throwable.getMessage());
        }
    }

    @Override
    public void onSuccess(String body) {
        // The dot does not cross line breaks, and the greedy group runs to the last quote-comma on
        // that line: a line "contentUrl" : "abc.mp4", yields abc.mp4.
        Pattern pattern = Pattern.compile("\"contentUrl\" : \"(.*)\",", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(body);

        if (matcher.find()) {
            Uri mediaUri = Uri.parse(matcher.group(1));
            fragment.videoView.setVideoURI(mediaUri);
            fragment.videoView.requestFocus();
            fragment.videoView.start();
        }
    }
}
