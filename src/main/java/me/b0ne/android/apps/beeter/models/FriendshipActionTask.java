/*
 * Performs one relationship action on a user and emits the returned user as a BTTwitterUser.
 * Follow and unfollow also trigger a background refresh of the stored friend ids.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.util.Log;

import rx.Observable;
import rx.Subscriber;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

final class FriendshipActionTask implements Observable.OnSubscribe {
    FriendshipActionTask(int action, long userId, Context context) {
        this.action = action;
        this.userId = userId;
        this.context = context;
    }

    final int action;
    final long userId;
    final Context context;

    @Override
    public void call(Object o) {
        Subscriber observer = (Subscriber) o;
        Twitter twitter = TwitterHelper.createTwitter();
        try {
            User user = null;
            // Codes are 101 follow, 102 unfollow, 103 mute, 104 unmute, 105 block, 106 unblock and
            // 107 report as spam. Any other code leaves user null and passes null to
            // BTTwitterUser.fromUser.
            if (action == 101) {
                user = twitter.createFriendship(userId);
            } else if (action == 102){
                user = twitter.destroyFriendship(userId);
            } else if (action == 103) {
                user = twitter.createMute(userId);
            } else if (action == 104) {
                user = twitter.destroyMute(userId);
            } else if (action == 105) {
                user = twitter.createBlock(userId);
            } else if (action == 106) {
                user = twitter.destroyBlock(userId);
            } else if (action == 107) {
                user = twitter.reportSpam(userId);
            }
            observer.onNext(BTTwitterUser.fromUser(user));
            observer.onCompleted();

            // Refresh the friend ids after follow / unfollow
            if (action == 101 ||
                    action == 102) {
                // The refresh starts its own subscription after this one has completed.
                // NoopSubscriber discards its result and any error.
                BTTwApi.getFriendsIds(context, new NoopSubscriber());
            }
        } catch (TwitterException e) {
            observer.onError(e);
            Log.e("beeter", "BTTwApi:userAction:" + action + ":" + e.getMessage());
        }
    }
}
