package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.d_2;
import rx.j;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Fetches one status by id with the default Twitter instance and wraps it in a BTStatus. On a
 * TwitterException, the exception is passed to the observer and logged.
 */
public final class ShowStatusTask implements d_2.a_2 {
    public ShowStatusTask(long statusId) {
        this.statusId = statusId;
    }

    final long statusId;

    @Override
    public void a(Object obj) {
        j observer = (j) obj;
        Twitter twitter = TwitterAccounts.createTwitter();

        try {
            Status status = twitter.showStatus(statusId);
            BTStatus stat = new BTStatus(status, 0);
            observer.a(stat);
            observer.h_();
        } catch (TwitterException e) {
            observer.a(e);
            Log.e("beeter", "BTTwApi:showStatus:" + e.getMessage());
        }
    }
}
