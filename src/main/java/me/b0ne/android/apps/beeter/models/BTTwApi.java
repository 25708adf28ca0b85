package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.s;

import java.io.InputStream;
import java.util.ArrayList;

import me.b0ne.android.orcommon.ImageUtils;
import me.b0ne.android.orcommon.KVStorage;

import rx.c.d;
import rx.d_2;
import rx.e_2;
import rx.j;
import rx.k;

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
     * Null-tolerant, so callers may pass a subscription that was never created.
     */
    public static void unsubscribe(k subscription) {
        if (subscription != null) subscription.g_();
    }

    /**
     * Posts a status that may quote shareStatus, reply to replyStatus, carry images from
     * mediaPaths and a location. A non-null token selects the posting account; otherwise the
     * default Twitter instance and the active session are used. If a TwitterException occurs, the
     * input is saved as a draft under draftId.
     */
    public static k updateStatus(final Context context, final String token,
                                 final String secret, final String text, final ArrayList<String> mediaPaths,
                                 final String replyStatus, final String shareStatus,
                                 final double latitude, final double longitude,
                                 final long draftId, e_2<Status> subscriber) {
        return d_2.a(new d_2.a_2() {
            @Override
            public void a(Object obj) {
                final j observer = (j) obj;

                // This is the account credited with the attempt. It is replaced below only when
                // token matches a known session.
                long userId = TwitterAccounts.getActiveSession2().getId();
                BTStatus replyToStatus = null;
                BTStatus shareStatusForBT = null;

                StatusUpdate status = new StatusUpdate(text);

                // Attached status
                if (shareStatus != null) {
                    // shareStatus and replyStatus hold BTStatus JSON, not plain ids.
                    shareStatusForBT = BTStatus.fromJson(shareStatus);
                    // The quoted status is attached by a web URL built from its author's screen
                    // name and its status id.
                    String attachUrl = "https://twitter.com/" +
                            shareStatusForBT.getUser().screenName +
                            "/status/" +
                            shareStatusForBT.statusId;
                    status.setAttachmentUrl(attachUrl);
                }

                // Replying status
                if (replyStatus != null) {
                    replyToStatus = BTStatus.fromJson(replyStatus);
                    status.setInReplyToStatusId(replyToStatus.statusId);
                }

                // Set geoLocation
                if (latitude > 0) {
                    // Only a latitude above zero attaches a location. Zero or a negative latitude
                    // posts without one, whatever longitude is.
                    status.setLocation(new GeoLocation(latitude, longitude));
                }

                Twitter twitter = TwitterAccounts.createTwitter();
                if (token != null) {
                    // A given token replaces the default Twitter instance. userId follows only if
                    // a session with that token and secret is found.
                    twitter = TwitterAccounts.createTwitterForToken(token, secret);
                    s session = TwitterAccounts.findSessionByToken(token, secret);
                    if (session != null) userId = session.getId();
                }


                KVStorage tempStorage = AppPrefs.getTempStorage(context);
                try {
                    if (mediaPaths != null && mediaPaths.size() > 0)  {

                        int numMedias = mediaPaths.size();
                        long[] mediaIds = new long[numMedias];

                        for (int i = 0; i < numMedias; i++) {
                            String imageUriPath = mediaPaths.get(i);
                            Bitmap resizedImage =
                                    tempStorage.getBitmap(mediaPaths.get(i));
                            // Bitmaps are cached in temp storage, keyed by media path. On a miss,
                            // the source URI stored under "beeter_temp_uri_" plus the path is
                            // optimized and cached, so a retry after a failed send reuses it.
                            if (resizedImage == null) {
                                Uri fileUri = Uri.parse(AppPrefs.getTempStorage(context)
                                        .getString("beeter_temp_uri_" + imageUriPath));
                                resizedImage = ImageUtils.optimizeBitmap(
                                        context.getContentResolver(), fileUri);
                                tempStorage.saveBitmap(imageUriPath, resizedImage);
                            }

                            InputStream is = ImageUtils.optimizeBitmapToInputStream(resizedImage);

                            // The upload name is milliseconds times 1000 as a string, e.g. 1,234
                            // ms gives "1234000".
                            long timestamp = System.currentTimeMillis() * 1000;
                            UploadedMedia media = twitter.uploadMedia(String.valueOf(timestamp), is);
                            // mediaIds keep the order of mediaPaths.
                            mediaIds[i] = media.getMediaId();
                        }
                        status.setMediaIds(mediaIds);
                    }
                    final Status newStatus = twitter.updateStatus(status);
                    // Draft cleanup happens only when a saved draft (draftId above zero) was
                    // posted. The realm is opened for the user id of the returned status.
                    if (newStatus != null && draftId > 0) {
                        io.realm.m realm = AppPrefs.openRealm(
                                context, newStatus.getUser().getId());
                        io.realm.u drafts = realm.a(Draft.class);
                        realm.b();
                        Draft draft = (Draft) drafts.a("id", Long.valueOf(draftId)).c();
                        draft.q();
                        realm.c();
                        realm.close();
                    }

                    // Reload timeline
                    if (AppPrefs.isReloadAfterSend(context) &&
                            !AppPrefs.isCheckUserStream(context)) {
                        // No reload broadcast is sent while user stream checking is on, even if
                        // reload-after-send is enabled.
                        context.sendBroadcast(new Intent("home_reload_timeline_broadcast"));
                    }

                    BTStatus.addHashtags(context, newStatus.getText());
                    BTStatus.recordTweetAttempt(context, userId);

                    observer.a(newStatus);
                    observer.h_();

                    // Temp URIs are cleared only after a successful send. On failure they stay, so
                    // the saved draft can still find its images.
                    if (mediaPaths != null && mediaPaths.size() > 0) {
                        for (String mediaPath : mediaPaths) {
                            MediaUrlUtils.clearTempUri(context, mediaPath);
                        }
                    }

                } catch (TwitterException e) {
                    // Only TwitterException is caught. The text, reply, quote and media are kept
                    // as a draft that reuses draftId.
                    Log.e("beeter", "BTTwApi:updateStatus:" + e.getMessage());
                    Draft.saveDraft(context, userId, text, replyToStatus, shareStatusForBT,
                            mediaPaths, draftId);
                    observer.a(e);
                }
            }
        }).b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a()).a(subscriber);
    }

    /**
     * Shows the profile of the active session's account.
     */
    public static k showMyUser(e_2<BTTwitterUser> subscriber) {
        return showUser(TwitterAccounts.getActiveSession2().getId(), null, subscriber);
    }

    /**
     * A non-null screenName takes precedence over userId.
     */
    public static k showUser(final long userId,
                             final String screenName, e_2<BTTwitterUser> subscriber) {
        return d_2.a(new d_2.a_2() {
            @Override
            public void a(Object obj) {
                j observer = (j) obj;

                Twitter twitter = TwitterAccounts.createTwitter();

                try {
                    User user = null;
                    if (screenName != null) {
                        user = twitter.showUser(screenName);
                    }else {
                        user = twitter.showUser(userId);
                    }
                    BTTwitterUser btTwitterUser = BTTwitterUser.fromUser(user);
                    observer.a(btTwitterUser);
                    observer.h_();
                } catch (TwitterException e) {
                    Log.e("beeter", "BTTwApi:showUser:" + e.getMessage());
                    observer.a(e);
                }
            }
        }).b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a()).a(subscriber);
    }

    /**
     * Reads only the first page (cursor -1) of followed ids with the default instance. The ids are
     * stored under the active session's account.
     */
    public static k getFriendsIds(final Context context,
                                     e_2<IDs> subscriber) {
        d_2 observable = d_2.a(new d_2.a_2() {
            @Override
            public void a(Object obj) {
                j observer = (j) obj;
                Twitter twitter = TwitterAccounts.createTwitter();
                try {
                    IDs ids = twitter.getFriendsIDs(-1);
                    long[] friendsIds = ids.getIDs();
                    long accountId = TwitterAccounts.getActiveSession2().getId();
                    BTTwitterUser.saveFriendIds(context, accountId, friendsIds);
                    observer.a(ids);
                    observer.h_();
                } catch (TwitterException e) {
                    Log.e("beeter", "BTTwApi:getFriendsIds:" + e.getMessage());
                    observer.a(e);
                }
            }
        }).b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a());
        // A null subscriber is allowed. A placeholder that returns null is used instead, so only
        // the local save matters.
        if (subscriber == null) {
            return observable.a(new d() {
                @Override
                public Object a(Object o) {
                    return null;
                }
            }).b();
        }
        return observable.a(subscriber);
    }

    /**
     * Refreshes the stored mute ids of accountId. The caller gets only the subscription; the work
     * matters for its local side effects.
     */
    public static k getMuteIds(final Context context, final long accountId) {
        return d_2.a(new MuteIdsTask(accountId, context))
                .b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a())
                .a(new d() {
                    @Override
                    public Object a(Object o) {
                        return null;
                    }
                }).b();
    }

    /**
     * Same as getMuteIds, but for block ids.
     */
    public static k getBlockIds(Context context, long accountId) {
        return d_2.a(new BlockIdsTask(accountId, context))
                .b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a())
                .a(new d() {
                    @Override
                    public Object a(Object o) {
                        return null;
                    }
                }).b();
    }

    /**
     * Replaces the stored no-retweet ids of userId with the server list and records the save time.
     * A session for userId must exist.
     */
    public static k getNoRetweetIds(final Context context, final long userId) {
        return d_2.a(new d_2.a_2() {
            @Override
            public void a(Object obj) {
                j observer = (j) obj;
                s session = TwitterAccounts.getSessionById(userId);
                Twitter twitter = TwitterAccounts.createTwitterForToken(((TwitterAuthToken) session.getAuthToken()).b,
                        ((TwitterAuthToken) session.getAuthToken()).c);
                try {
                    IDs ids = twitter.getNoRetweetsFriendships();
                    long[] rawIds = ids.getIDs();
                    ActiveAndroid.beginTransaction();
                    BTNoRtIds.deleteByOwner(userId);
                    for (long rawId : ids.getIDs()) {
                        new BTNoRtIds(userId, rawId).save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    // Seconds since the epoch, stored as an int; e.g. 1,500,000,999 ms gives
                    // 1,500,000.
                    int currentTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));
                    AppPrefs.getPackageStorage(context).saveInt(
                            "nort_user_list_saved_time", currentTime);

                    observer.a(ids);
                    observer.h_();
                } catch (TwitterException e) {
                    Log.e("beeter", "BTTwApi:getNoRtIds:" + e.getMessage());
                    observer.a(e);
                }
            }
        }).b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a()).a(
                new d() {
                    @Override
                    public Object a(Object o) {
                        return null;
                    }
                }).b();
    }

    /**
     * action takes the codes handled by FriendshipActionTask, 101 to 107.
     */
    public static k userAction(final Context context,
                                   final long userId, final int action, e_2<BTTwitterUser> subsc) {
        return d_2.a(new FriendshipActionTask(action, userId, context))
                .b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a()).a(subsc);
    }

    /**
     * Sent with the default Twitter instance, not a chosen account.
     */
    public static k sendDirectMessage(final long userId, final String text,
                                      e_2<DirectMessage> subscriber) {
        return  d_2.a(new d_2.a_2() {
            @Override
            public void a(Object o) {
                j observer = (j) o;
                Twitter twitter = TwitterAccounts.createTwitter();
                try {
                    DirectMessage dm = twitter.sendDirectMessage(userId, text);
                    observer.a(dm);
                    observer.h_();
                } catch (TwitterException e) {
                    observer.a(e);
                    Log.e("beeter", "BTTwApi:sendDm:" + e.getMessage());
                }
            }
        }).b(rx.f.a_2.a()).a().a(rx.a.b.a_2.a()).a(subscriber);
    }
}
