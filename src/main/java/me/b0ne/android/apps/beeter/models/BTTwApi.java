/*
 * Exposes Twitter4J calls as RxJava subscriptions. Each public method builds an Observable whose
 * body runs the blocking call on the io scheduler, buffers backpressure, and delivers onNext,
 * onCompleted or onError on the Android main thread. Work starts as soon as the method returns its
 * Subscription, which callers cancel through unsubscribe. Several methods also write what they
 * fetch to local storage, such as friend, mute, block and no-retweet id lists, drafts and
 * hashtags. The mute, block and no-retweet fetches discard their emitted value, so that
 * persistence is their only effect.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.InputStream;
import java.util.ArrayList;

import me.b0ne.android.orcommon.ImageUtils;
import me.b0ne.android.orcommon.KVStorage;

import rx.functions.Func1;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.IDs;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;
import twitter4j.User;

/**
 * Twitter4J to RxJava
 */
public final class BTTwApi {
    /**
     * Null-tolerant, so callers can pass a subscription field that was never assigned.
     */
    public static void unsubscribe(Subscription subscription) {
        if (subscription != null) subscription.unsubscribe();
    }

    /**
     * Posts text with optional media, reply target, quoted status and location. When token is
     * non-null it posts as the account owning token and secret, otherwise as the default client.
     * On success the matching draft is deleted if draftId > 0 and the temp media entries are
     * cleared. On a TwitterException the post is saved as a draft and the error is forwarded.
     * replyStatus and shareStatus are JSON strings parsed by BTStatus.fromJson.
     */
    public static Subscription updateStatus(final Context context, final String token,
                                 final String secret, final String text, final ArrayList<String> mediaPaths,
                                 final String replyStatus, final String shareStatus,
                                 final double latitude, final double longitude,
                                 final long draftId, Observer<Status> subscriber) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                final Subscriber observer = (Subscriber) obj;

                // Starts as the active session's id and is replaced below when a token is given
                // and its session is found. This id is the owner used for tweet-attempt recording
                // and for saving the draft on failure.
                long userId = TwitterHelper.getActiveSession().getId();
                BTStatus replyToStatus = null;
                BTStatus shareStatusForBT = null;

                StatusUpdate status = new StatusUpdate(text);

                // Attached status
                if (shareStatus != null) {
                    // The quoted status is turned into its public permalink, built from the
                    // author's screen name and the status id, and set as the update's attachment
                    // URL.
                    shareStatusForBT = BTStatus.fromJson(shareStatus);
                    String attachUrl = "https://twitter.com/" +
                            shareStatusForBT.getUser().screenName +
                            "/status/" +
                            shareStatusForBT.statusId;
                    status.setAttachmentUrl(attachUrl);
                }

                // Replying status
                if (replyStatus != null) {
                    // Only the parsed status id is used for threading; the parsed object is kept
                    // so that a failed post can store it in the draft.
                    replyToStatus = BTStatus.fromJson(replyStatus);
                    status.setInReplyToStatusId(replyToStatus.statusId);
                }

                // Set geoLocation
                if (latitude != 0 || longitude != 0) {
                    // 0,0 means no location; any other fix is attached.
                    status.setLocation(new GeoLocation(latitude, longitude));
                }

                Twitter twitter = TwitterHelper.createTwitter();
                // A non-null token switches to a client for that account. If no stored session
                // matches the token pair, userId stays at the active session's id even though the
                // post is made with the token.
                if (token != null) {
                    twitter = TwitterHelper.createTwitterForToken(token, secret);
                    TwitterSession session = TwitterHelper.findSessionByToken(token, secret);
                    if (session != null) userId = session.getId();
                }


                // Temp storage caches resized bitmaps keyed by the media path, and holds each
                // path's source URI under "beeter_temp_uri_" plus the path.
                KVStorage tempStorage = AppPrefs.getTempStorage(context);
                try {
                    // Media are uploaded one by one before the status. Any upload failure throws a
                    // TwitterException, and the post is then never attempted.
                    if (mediaPaths != null && mediaPaths.size() > 0)  {

                        int numMedias = mediaPaths.size();
                        long[] mediaIds = new long[numMedias];

                        for (int i = 0; i < numMedias; i++) {
                            String imageUriPath = mediaPaths.get(i);
                            Bitmap resizedImage =
                                    tempStorage.getBitmap(mediaPaths.get(i));
                            // On a cache miss, the source URI is read back from temp storage and
                            // the image is optimized through the content resolver. The result is
                            // cached, so a later call with the same path reuses it until the
                            // entries are cleared.
                            if (resizedImage == null) {
                                Uri fileUri = Uri.parse(AppPrefs.getTempStorage(context)
                                        .getString("beeter_temp_uri_" + imageUriPath));
                                resizedImage = ImageUtils.optimizeBitmap(
                                        context.getContentResolver(), fileUri);
                                tempStorage.saveBitmap(imageUriPath, resizedImage);
                            }

                            InputStream is = ImageUtils.optimizeBitmapToInputStream(resizedImage);

                            // The current time in milliseconds, multiplied by 1000, is passed as
                            // the upload's file name; only its string form is used.
                            long timestamp = System.currentTimeMillis() * 1000;
                            UploadedMedia media = twitter.uploadMedia(String.valueOf(timestamp), is);
                            mediaIds[i] = media.getMediaId();
                        }
                        // Media ids keep the order of mediaPaths, and that order becomes the
                        // attachment order in the post.
                        status.setMediaIds(mediaIds);
                    }
                    final Status newStatus = twitter.updateStatus(status);
                    // A null result, or a draftId of 0 or below, skips draft cleanup. Otherwise
                    // the draft is looked up in the realm of the user who posted, deleted inside a
                    // write transaction, and the realm is closed afterwards.
                    if (newStatus != null && draftId > 0) {
                        io.realm.Realm realm = AppPrefs.openRealm(
                                context, newStatus.getUser().getId());
                        io.realm.RealmQuery drafts = realm.where(Draft.class);
                        realm.beginTransaction();
                        Draft draft = (Draft) drafts.equalTo("id", Long.valueOf(draftId)).findFirst();
                        draft.deleteFromRealm();
                        realm.commitTransaction();
                        realm.close();
                    }

                    // Reload timeline
                    if (AppPrefs.isReloadAfterSend(context) &&
                            !AppPrefs.isCheckUserStream(context)) {
                        // The home timeline is asked to reload only when reload-after-send is
                        // enabled and the user-stream setting is off.
                        context.sendBroadcast(new Intent("home_reload_timeline_broadcast"));
                    }

                    // Hashtags from the posted text are recorded, and the attempt is counted
                    // against userId, before the subscriber is told.
                    BTStatus.addHashtags(context, newStatus.getText());
                    BTStatus.recordTweetAttempt(context, userId);

                    observer.onNext(newStatus);
                    observer.onCompleted();

                    // Temp URI entries are cleared only after a successful post and after the
                    // subscriber has completed. On failure they are left in place, where the draft
                    // saved below still refers to the same paths.
                    if (mediaPaths != null && mediaPaths.size() > 0) {
                        for (String mediaPath : mediaPaths) {
                            MediaUrlUtils.clearTempUri(context, mediaPath);
                        }
                    }

                } catch (TwitterException e) {
                    Log.e("beeter", "BTTwApi:updateStatus:" + e.getMessage());
                    // The failed post is saved as a draft, and the error is then forwarded. The
                    // draft gets the original text, the parsed reply and quoted statuses, the
                    // media paths and the incoming draftId.
                    Draft.saveDraft(context, userId, text, replyToStatus, shareStatusForBT,
                            mediaPaths, draftId);
                    observer.onError(e);
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Shortcut for showUser with the active session's id and no screen name.
     */
    public static Subscription showMyUser(Observer<BTTwitterUser> subscriber) {
        return showUser(TwitterHelper.getActiveSession().getId(), null, subscriber);
    }

    /**
     * Looks up one user by screen name when screenName is non-null, otherwise by userId, and emits
     * it converted with BTTwitterUser.fromUser.
     */
    public static Subscription showUser(final long userId,
                             final String screenName, Observer<BTTwitterUser> subscriber) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                Subscriber observer = (Subscriber) obj;

                Twitter twitter = TwitterHelper.createTwitter();

                try {
                    User user = null;
                    if (screenName != null) {
                        user = twitter.showUser(screenName);
                    }else {
                        user = twitter.showUser(userId);
                    }
                    BTTwitterUser btTwitterUser = BTTwitterUser.fromUser(user);
                    observer.onNext(btTwitterUser);
                    observer.onCompleted();
                } catch (TwitterException e) {
                    Log.e("beeter", "BTTwApi:showUser:" + e.getMessage());
                    observer.onError(e);
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Fetches the ids the active account follows and saves them locally for that account before
     * emitting the IDs object.
     */
    public static Subscription getFriendsIds(final Context context,
                                     Observer<IDs> subscriber) {
        Observable observable = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                Subscriber observer = (Subscriber) obj;
                Twitter twitter = TwitterHelper.createTwitter();
                try {
                    // A cursor of -1 requests only the first page, so later pages of followed ids
                    // are not fetched.
                    IDs ids = twitter.getFriendsIDs(-1);
                    long[] friendsIds = ids.getIDs();
                    long accountId = TwitterHelper.getActiveSession().getId();
                    BTTwitterUser.saveFriendIds(context, accountId, friendsIds);
                    observer.onNext(ids);
                    observer.onCompleted();
                } catch (TwitterException e) {
                    Log.e("beeter", "BTTwApi:getFriendsIds:" + e.getMessage());
                    observer.onError(e);
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        // With no subscriber, the emitted IDs are mapped to null and subscribed without an
        // observer, so the fetch and the local save still run. FriendshipActionTask instead passes
        // a NoopSubscriber.
        if (subscriber == null) {
            return observable.map(new Func1() {
                @Override
                public Object call(Object o) {
                    return null;
                }
            }).subscribe();
        }
        return observable.subscribe(subscriber);
    }

    /**
     * Fire-and-forget refresh of the account's mute list. MuteIdsTask stores the ids and the save
     * time, and the emitted value is mapped to null and ignored.
     */
    public static Subscription getMuteIds(final Context context, final long accountId) {
        return Observable.create(new MuteIdsTask(accountId, context))
                .subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return null;
                    }
                }).subscribe();
    }

    /**
     * Same pattern as getMuteIds, with BlockIdsTask replacing the stored block ids.
     */
    public static Subscription getBlockIds(Context context, long accountId) {
        return Observable.create(new BlockIdsTask(accountId, context))
                .subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return null;
                    }
                }).subscribe();
    }

    /**
     * Refreshes the stored no-retweet friendship ids for userId using that account's own session,
     * then records the time of the save; the emitted IDs are discarded.
     */
    public static Subscription getNoRetweetIds(final Context context, final long userId) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                Subscriber observer = (Subscriber) obj;
                TwitterSession session = TwitterHelper.getSessionById(userId);
                Twitter twitter = TwitterHelper.createTwitterForToken(session.getAuthToken().token,
                        session.getAuthToken().secret);
                try {
                    IDs ids = twitter.getNoRetweetsFriendships();
                    // Old rows for this owner are deleted and the new ids inserted in one
                    // transaction, so the stored list is replaced together.
                    ActiveAndroid.beginTransaction();
                    BTNoRtIds.deleteByOwner(userId);
                    for (long rawId : ids.getIDs()) {
                        new BTNoRtIds(userId, rawId).save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    // Seconds since the epoch, stored as an int under the no-retweet timestamp
                    // key.
                    int currentTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));
                    AppPrefs.getPackageStorage(context).saveInt(
                            "nort_user_list_saved_time", currentTime);

                    observer.onNext(ids);
                    observer.onCompleted();
                } catch (TwitterException e) {
                    Log.e("beeter", "BTTwApi:getNoRtIds:" + e.getMessage());
                    observer.onError(e);
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).map(
                new Func1() {
                    @Override
                    public Object call(Object o) {
                        return null;
                    }
                }).subscribe();
    }

    /**
     * Runs FriendshipActionTask for the given action code and user, emitting the updated user.
     */
    public static Subscription userAction(final Context context,
                                   final long userId, final int action, Observer<BTTwitterUser> subsc) {
        return Observable.create(new FriendshipActionTask(action, userId, context))
                .subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subsc);
    }

    /**
     * Sends one direct message to userId as the default client and emits the created message.
     */
    public static Subscription sendDirectMessage(final long userId, final String text,
                                      Observer<DirectMessage> subscriber) {
        return  Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber observer = (Subscriber) o;
                Twitter twitter = TwitterHelper.createTwitter();
                try {
                    DirectMessage dm = twitter.sendDirectMessage(userId, text);
                    observer.onNext(dm);
                    observer.onCompleted();
                } catch (TwitterException e) {
                    observer.onError(e);
                    Log.e("beeter", "BTTwApi:sendDm:" + e.getMessage());
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(subscriber);
    }
}
