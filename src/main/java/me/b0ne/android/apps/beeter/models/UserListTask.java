/*
 * Loads one page of users of a chosen kind and emits the Twitter4J PagableResponseList, whose
 * cursors let the caller request the next page. kind 1 and 2 give the followers and friends of
 * user targetId. kind 3 and 4 give the members and subscribers of list targetId. kind 5 and 6 give
 * the mutes and blocks of account targetId. Any other kind emits null. Errors are logged with the
 * kind and forwarded.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import com.twitter.sdk.android.core.TwitterSession;

import rx.Observable;
import rx.Subscriber;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public final class UserListTask implements Observable.OnSubscribe {
    public UserListTask(int kind, long targetId, long cursor, int count) {
        this.kind = kind;
        this.targetId = targetId;
        this.cursor = cursor;
        this.count = count;
    }

    final int kind;
    final long targetId;
    final long cursor;
    final int count;

    @Override
    public void call(Object o) {
        Subscriber observer = (Subscriber) o;
        Twitter twitter = TwitterHelper.createTwitter();
        // Mutes (5) and blocks (6) are read with the session of the account targetId
        if (kind == 5 || kind == 6) {
            // The session manager is asked for targetId's session. The mute and block calls then
            // take no user id and act for that account.
            TwitterSession session = com.twitter.sdk.android.Twitter.getSessionManager()
                    .getSession(targetId);
            twitter = TwitterHelper.createTwitterForToken(session.getAuthToken().token,
                    session.getAuthToken().secret);
        }

        PagableResponseList<User> users = null;
        try {
            if (kind == 2) {
                users = twitter.getFriendsList(targetId, cursor, count);
            } else if (kind == 1){
                users = twitter.getFollowersList(targetId, cursor, count);
            } else if (kind == 3) {
                // List calls take count before cursor, the reverse of the friend and follower
                // calls.
                users = twitter.getUserListMembers(targetId, count, cursor);
            } else if (kind == 4) {
                users = twitter.getUserListSubscribers(targetId, count, cursor);
            } else if (kind == 5) {
                users = twitter.getMutesList(cursor);
            } else if (kind == 6) {
                users = twitter.getBlocksList(cursor);
            }
            observer.onNext(users);
            observer.onCompleted();
        } catch (TwitterException e) {
            Log.e("beeter", "BTTwApi:executeUser:" + kind + ":" + e.getMessage());
            observer.onError(e);
        }
    }
}
