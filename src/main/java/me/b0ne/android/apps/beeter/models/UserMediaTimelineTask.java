/*
 * Reads one page of a user's timeline and emits, as BTStatus objects, only the user's own statuses
 * that carry a video URL or at least one media entity, then completes. Any exception inside the
 * request is logged and swallowed. A failure therefore still ends with onNext of the list
 * collected so far and onCompleted, not onError.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;

public final class UserMediaTimelineTask implements Observable.OnSubscribe {
    public UserMediaTimelineTask(long maxId, long userId) {
        this.maxId = maxId;
        this.userId = userId;
    }

    final long maxId;
    final long userId;

    @Override
    public void call(Object o) {
        Subscriber observer = (Subscriber) o;
        Twitter twitter = TwitterHelper.createTwitter();
        List<BTStatus> statuses = new ArrayList<>();
        Paging paging = new Paging();
        // Asks for 400 statuses. A maxId above 0 pages back from that id, while 0 or less reads
        // from the newest status.
        paging.setCount(400);
        if (maxId > 0) paging.setMaxId(maxId);
        try {
            ResponseList<Status> userTimeline = twitter.getUserTimeline(userId, paging);
            for (int i = 0; i < userTimeline.size(); i++) {
                Status status = userTimeline.get(i);
                MediaEntity[] medias = status.getMediaEntities();
                // Retweets are skipped. A status counts if either the video URL check or the media
                // entity check passes.
                if (!status.isRetweet()) {
                    BTStatus btStatus = new BTStatus(userTimeline.get(i), 0);
                    if (btStatus.getVideoUrl() != null) {
                        statuses.add(btStatus);
                    } else if (medias.length != 0) {
                        statuses.add(btStatus);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", "BTTwApi.getUserTlMedia Error: " + e.getMessage());
        }
        observer.onNext(statuses);
        observer.onCompleted();
    }
}
