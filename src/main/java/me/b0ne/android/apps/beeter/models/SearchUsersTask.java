package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.d_2;
import rx.j;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Requests only the first page of matching users.
 */
public final class SearchUsersTask implements d_2.a_2 {
    public SearchUsersTask(String query) {
        this.query = query;
    }

    final String query;

    @Override
    public void a(Object obj) {
        j observer = (j) obj;
        Twitter twitter = TwitterAccounts.createTwitter();

        try {
            ResponseList<User> result = twitter.searchUsers(query, 1);
            observer.a(result);
            observer.h_();
        } catch (TwitterException e) {
            Log.e("beeter", "BTTwApi:searchUser:" + e.getMessage());
            observer.a(e);
        }
    }
}
