/*
 * Fetches the retweets of one status and emits the list of users who made them, then completes.
 * There is one BTTwitterUser per retweet, in the order the service returned them. A
 * TwitterException is logged and sent to onError.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class RetweetersTask implements Observable.OnSubscribe {
    public RetweetersTask(long statusId) {
        this.statusId = statusId;
    }

    final long statusId;

    @Override
    public void call(Object obj) {
        Subscriber observer = (Subscriber) obj;
        Twitter twitter = TwitterHelper.createTwitter();

        try {
            List<BTTwitterUser> retweeters = new ArrayList<BTTwitterUser>();
            // Each element is a retweet status, so its author is the retweeter.
            ResponseList<Status> retweets = twitter.getRetweets(statusId);
            for (int i = 0; i < retweets.size(); i++) {
                BTTwitterUser btUser = BTTwitterUser.fromUser(retweets.get(i).getUser());
                retweeters.add(btUser);
            }
            observer.onNext(retweeters);
            observer.onCompleted();
        } catch (TwitterException e) {
            Log.e("beeter", "BTTwApi:getRetweeters:" + e.getMessage());
            observer.onError(e);
        }
    }
}
