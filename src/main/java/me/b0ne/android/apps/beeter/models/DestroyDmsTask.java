/*
 * Deletes the given direct messages one at a time, emitting each deleted message in order and
 * completing after the last. The first TwitterException stops the loop, so later ids are not
 * attempted, and the error arrives after any onNext calls already made. An empty array just
 * completes.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.Observable;
import rx.Subscriber;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class DestroyDmsTask implements Observable.OnSubscribe {
    public DestroyDmsTask(long[] ids) {
        this.ids = ids;
    }

    final long[] ids;

    @Override
    public void call(Object obj) {
        Subscriber observer = (Subscriber) obj;
        Twitter twitter = TwitterHelper.createTwitter();

        try {
            for (long id : ids) {
                DirectMessage dm = twitter.destroyDirectMessage(id);
                observer.onNext(dm);
            }
            observer.onCompleted();
        } catch (TwitterException e) {
            observer.onError(e);
            Log.e("beeter", "BTTwApi:deleteDms:" + e.getMessage());
        }
    }
}
