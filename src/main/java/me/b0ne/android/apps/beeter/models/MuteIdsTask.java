/*
 * Replaces the locally stored mute list of one account with the first page of muted ids, read with
 * that account's own session, and emits the IDs. The cursor is always -1, the first page. On a
 * TwitterException the error is logged and forwarded, and the stored list is left as it was.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.twitter.sdk.android.core.TwitterSession;

import rx.Observable;
import rx.Subscriber;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

final class MuteIdsTask implements Observable.OnSubscribe {
    MuteIdsTask(long accountId, Context context) {
        this.userId = accountId;
        this.cursor = -1;
        this.context = context;
    }

    final long userId;
    final long cursor;
    final Context context;

    @Override
    public void call(Object o) {
        Subscriber observer = (Subscriber) o;
        TwitterSession session = TwitterHelper.getSessionById(userId);
        Twitter twitter = TwitterHelper.createTwitterForToken(session.getAuthToken().token,
                session.getAuthToken().secret);

        try {
            IDs ids = twitter.getMutesIDs(cursor);
            // Old rows for the owner are removed and the new ids saved in a single transaction.
            ActiveAndroid.beginTransaction();
            BTMuteIds.deleteByOwner(userId);
            for (long id : ids.getIDs()) {
                new BTMuteIds(userId, id).save();
            }
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();

            // Records the save time as seconds since the epoch, stored as an int.
            int currentTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));
            AppPrefs.getPackageStorage(context).saveInt(
                    "muted_user_list_saved_time", currentTime);

            observer.onNext(ids);
            observer.onCompleted();
        } catch (TwitterException e) {
            Log.e("beeter", "BTTwApi:getMuteIds:" + e.getMessage());
            observer.onError(e);
        }
    }
}
