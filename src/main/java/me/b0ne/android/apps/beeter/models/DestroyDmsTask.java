package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.d_2;
import rx.j;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Deletes messages one at a time, passing each deleted one to the observer. A failure stops the
 * loop, and earlier deletions stay done. An empty array deletes nothing.
 */
public final class DestroyDmsTask implements d_2.a_2 {
    public DestroyDmsTask(long[] ids) {
        this.ids = ids;
    }

    final long[] ids;

    @Override
    public void a(Object obj) {
        j observer = (j) obj;
        Twitter twitter = TwitterAccounts.createTwitter();

        try {
            for (long id : ids) {
                DirectMessage dm = twitter.destroyDirectMessage(id);
                observer.a(DirectMessage2.fromDirectMessage(dm));
            }
            observer.h_();
        } catch (TwitterException e) {
            observer.a(e);
            Log.e("beeter", "BTTwApi:deleteDms:" + e.getMessage());
        }
    }
}
