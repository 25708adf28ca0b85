/*
 * Fetches a single status by id with the default client, wraps it in a BTStatus and emits it, then
 * completes. On a TwitterException onError is called first, and the message is logged afterwards.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.Observable;
import rx.Subscriber;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class ShowStatusTask implements Observable.OnSubscribe {
    public ShowStatusTask(long statusId) {
        this.statusId = statusId;
    }

    final long statusId;

    @Override
    public void call(Object obj) {
        Subscriber observer = (Subscriber) obj;
        Twitter twitter = TwitterHelper.createTwitter();

        try {
            Status status = twitter.showStatus(statusId);
            BTStatus stat = new BTStatus(status, 0);
            observer.onNext(stat);
            observer.onCompleted();
        } catch (TwitterException e) {
            observer.onError(e);
            Log.e("beeter", "BTTwApi:showStatus:" + e.getMessage());
        }
    }
}
