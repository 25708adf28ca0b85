/*
 * Collects the replies that thread under one status and emits them as a list of Twitter4J statuses
 * in ascending id order. It searches for recent replies addressed to and sent by the root author
 * that are newer than the root, reading up to two result pages for each search. It then fetches
 * any parent statuses the searches missed. Finally it walks all candidates by id, keeping only
 * those whose parent is the root or an already kept reply. A TwitterException from any search or
 * lookup is logged and sent to onError.
 */
package me.b0ne.android.apps.beeter.models;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class ConversationReplyTask implements Observable.OnSubscribe {
    public ConversationReplyTask(BTStatus status) {
        this.status = status;
    }

    final BTStatus status;

    @Override
    public void call(Object obj) {
        Subscriber observer = (Subscriber) obj;
        Twitter twitter = TwitterHelper.createTwitter();
        List<Status> convReplies = new ArrayList<>();
        String conversationId = status.getUser().screenName;
        long tweetId = status.statusId;
        try {
            List<Status> statuses = new ArrayList<>();
            Query replyToQuery = new Query("to:" + conversationId + " AND filter:replies");
            replyToQuery.setCount(200);
            // Only statuses newer than the root can reply to it, so both searches start after its
            // id.
            replyToQuery.setSinceId(tweetId);
            replyToQuery.setResultType(Query.ResultType.recent);
            QueryResult replyToResult = twitter.search(replyToQuery);
            List<Status> replyToSearchResult = replyToResult.getTweets();
            // At most one extra page is read per search.
            if (replyToResult.hasNext()) {
                QueryResult replyToResult2 = twitter.search(replyToResult.nextQuery());
                replyToSearchResult.addAll(replyToResult2.getTweets());
            }
            statuses.addAll(replyToSearchResult);

            Query replyMyQuery = new Query("from:" + conversationId + " AND filter:replies");
            replyMyQuery.setCount(200);
            replyMyQuery.setSinceId(tweetId);
            replyMyQuery.setResultType(Query.ResultType.recent);
            QueryResult replyMyResult = twitter.search(replyMyQuery);

            List<Status> replyMySearchResult = replyMyResult.getTweets();
            statuses.addAll(replyMySearchResult);
            if (replyMyResult.hasNext()) {
                QueryResult replyMyResult2 = twitter.search(replyMyResult.nextQuery());
                statuses.addAll(replyMyResult2.getTweets());
            }
            // Set of ids already present, used so that no status is looked up twice.
            LongSparseArray<Boolean> statusIdMap = new LongSparseArray<>();
            for (Status s : statuses) {
                long sId = s.getId();
                if (!statusIdMap.get(sId, false)) statusIdMap.put(sId, true);
            }
            // Fetching miss-found status in search api
            List<Status> remainedStatuses = new ArrayList<>();
            List<Long> missedIds = new ArrayList<>();
            // Every parent id not yet seen is queued once, because it is marked seen immediately.
            // The queue is flushed to lookup in batches of 100, and any remainder is fetched after
            // the loop.
            for (Status s : statuses) {
                long itlsId = s.getInReplyToStatusId();
                if (itlsId > 0 && !statusIdMap.get(itlsId, false)) {
                    missedIds.add(itlsId);
                    statusIdMap.put(itlsId, true);
                    if (missedIds.size() == 100) {
                        List<Status> missedStatuses = twitter.lookup(Longs.toArray(missedIds));
                        remainedStatuses.addAll(missedStatuses);
                        missedIds.clear();
                    }
                }
            }
            if (missedIds.size() > 0) {
                List<Status> missedStatuses = twitter.lookup(Longs.toArray(missedIds));
                remainedStatuses.addAll(missedStatuses);
            }
            statuses.addAll(remainedStatuses);

            // Create threaded conversation

            Collections.sort(statuses, new StatusIdComparator());
            // Sorting by id first means a reply is reached only after any lower-id parent, so one
            // pass builds the thread. Example: root 10 and candidates 15 (reply to 12), 13 (reply
            // to 99) and 12 (reply to 10) sort to 12, 13, 15. Then 12 joins, 13 is dropped and 15
            // joins, giving [12, 15].
            LongSparseArray<Boolean> statusIdMap2 = new LongSparseArray<>();
            statusIdMap2.put(tweetId, true);
            for (Status tw : statuses) {
                long twId = tw.getId();
                // The second check drops duplicates that overlapping searches produced.
                if (statusIdMap2.get(tw.getInReplyToStatusId(), false) &&
                        !statusIdMap2.get(twId, false)) {
                    convReplies.add(tw);
                    statusIdMap2.put(twId, true);
                }
            }

            observer.onNext(convReplies);
            observer.onCompleted();
        } catch (twitter4j.TwitterException e) {
            Log.e("beeter", "BTTwApi:searchStatusConvReply:" + e.getMessage());
            observer.onError(e);
        }
    }
}
