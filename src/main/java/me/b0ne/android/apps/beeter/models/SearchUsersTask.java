/*
 * Searches users matching the query and emits the first result page as the raw Twitter4J
 * ResponseList, then completes. A TwitterException is logged and forwarded to onError.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.Observable;
import rx.Subscriber;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class SearchUsersTask implements Observable.OnSubscribe {
    public SearchUsersTask(String query) {
        this.query = query;
    }

    final String query;

    @Override
    public void call(Object obj) {
        Subscriber observer = (Subscriber) obj;
        Twitter twitter = TwitterHelper.createTwitter();

        try {
            // Page 1 is fixed, so later pages are never requested here.
            ResponseList<User> result = twitter.searchUsers(query, 1);
            observer.onNext(result);
            observer.onCompleted();
        } catch (TwitterException e) {
            Log.e("beeter", "BTTwApi:searchUser:" + e.getMessage());
            observer.onError(e);
        }
    }
}
