/*
 * Checks that the app's model objects survive their own JSON form and the account Realm. The cases
 * are a tweet that twitter4j builds from a canned payload, a user with app-side fields, a direct
 * message sent through the local API server and carried inside a notification, and a draft saved
 * and then overwritten. Each test builds a model from twitter4j data, writes it out with the
 * model's own toJson or save method, reads it back with the matching parser and compares fields.
 * Before every test the server is touched, so twitter4j's one-time settings point at it before any
 * test uses twitter4j.
 */
package me.b0ne.android.apps.beeter.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.b0ne.android.apps.beeter.TestEnv;
import standin.twitter.TwitterApiServer;

import twitter4j.TwitterObjectFactory;

@RunWith(RobolectricTestRunner.class)
public class ModelsDataTest {
    /**
     * A twitter4j-shaped user payload. Its profile image name ends in _normal and its banner has
     * no suffix, so the tests can check the image and banner addresses the model derives from
     * them.
     */
    private static final String USER = "{\"id\":7,\"id_str\":\"7\",\"screen_name\":\"alice\",\"name\":\"Alice\","
            + "\"description\":\"Hi @bob\",\"url\":null,\"verified\":true,\"protected\":false,"
            + "\"created_at\":\"Mon Jan 01 00:00:00 +0000 2018\",\"followers_count\":5,\"friends_count\":6,"
            + "\"profile_image_url_https\":\"https://img.example/a_normal.png\","
            + "\"profile_banner_url\":\"https://img.example/banner\"}";
    /**
     * The status embeds USER as its author and carries one hashtag, one mention, one URL entity
     * and one video media entry with two mp4 variants of different bitrates. Each entity's indices
     * mark its span in the text.
     */
    private static final String STATUS = "{\"id\":101,\"id_str\":\"101\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2018\","
            + "\"text\":\"Hi @bob #tag https://t.co/a https://t.co/m\",\"source\":\"<a href=\\\"http://c.example\\\">Client X</a>\","
            + "\"retweet_count\":2,\"favorite_count\":3,\"user\":" + USER + ",\"entities\":{"
            + "\"hashtags\":[{\"text\":\"tag\",\"indices\":[8,12]}],"
            + "\"user_mentions\":[{\"id\":8,\"id_str\":\"8\",\"screen_name\":\"bob\",\"name\":\"Bob\",\"indices\":[3,7]}],"
            + "\"urls\":[{\"url\":\"https://t.co/a\",\"expanded_url\":\"https://example.com/a\",\"display_url\":\"example.com/a\",\"indices\":[13,27]}]},"
            + "\"extended_entities\":{\"media\":[{\"id\":9,\"id_str\":\"9\",\"media_url\":\"http://m.example/v.jpg\","
            + "\"media_url_https\":\"https://m.example/v.jpg\",\"url\":\"https://t.co/m\",\"display_url\":\"pic.example/m\","
            + "\"expanded_url\":\"https://example.com/m\",\"type\":\"video\",\"indices\":[28,42],"
            + "\"sizes\":{\"large\":{\"w\":800,\"h\":600,\"resize\":\"fit\"}},\"video_info\":{\"aspect_ratio\":[4,3],\"variants\":["
            + "{\"bitrate\":320000,\"content_type\":\"video/mp4\",\"url\":\"https://v.example/320.mp4\"},"
            + "{\"bitrate\":832000,\"content_type\":\"video/mp4\",\"url\":\"https://v.example/832.mp4\"}]}}]}}";

    /**
     * The Robolectric application, used to open the account Realm and to save drafts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** twitter4j reads its settings once per test JVM: point it at the stand-in server before it is first used. */
    @Before
    public void standInServer() {
        TestEnv.server();
    }

    @Test
    public void statusJsonRoundTripKeepsUserEntitiesAndMedia() throws Exception {
        // The status is owned by account 7, written with toJson and parsed back, so every
        // assertion below checks the round trip rather than the twitter4j object.
        BTStatus back = BTStatus.fromJson(new BTStatus(TwitterObjectFactory.createStatus(STATUS), 7).toJson());

        assertEquals(101, back.statusId);
        assertEquals(7, back.ownerId);
        assertEquals("Hi @bob #tag https://t.co/a https://t.co/m", back.text);
        assertEquals(2, back.rtCount);
        assertEquals("alice", back.getUser().screenName);
        // Entities come back as JsonHash lists keyed by camelCase names such as displayUrl and
        // screenName, not by the payload's snake_case keys.
        assertEquals("example.com/a", back.getUrlEntities().getJsonHashOrNull(0).getStringOrNull("displayUrl"));
        assertEquals("bob", back.getUserMentionEntities().getJsonHashOrNull(0).getStringOrNull("screenName"));
        assertEquals("tag", back.getHashtagEntities().getJsonHashOrNull(0).getStringOrNull("text"));
        MediaEntity2 media = back.getMediaEntities().get(0);
        assertEquals("https://t.co/m", media.url);
        // The large media address is the https media address with ":large" appended.
        assertEquals("https://m.example/v.jpg:large", media.largeMediaUrl);
        // Of the two mp4 variants, the one with bitrate 832000 is returned rather than the one
        // with 320000.
        assertEquals("https://v.example/832.mp4", back.getVideoUrl());
    }

    @Test
    public void userJsonRoundTripKeepsEveryField() throws Exception {
        BTTwitterUser user = BTTwitterUser.fromUser(TwitterObjectFactory.createUser(USER));
        // listType and legacyId are not in the API payload; setting them checks that toJsonString
        // and parseUser carry app-side fields as well.
        user.listType = 3;
        user.legacyId = 70;
        user.relationship = new UserRelationship();
        user.relationship.targetUserScreenName = "bob";
        user.relationship.canSourceDm = true;

        BTTwitterUser back = BTTwitterUser.parseUser(user.toJsonString());

        // getUserId returns 70, the legacyId, not the payload id 7.
        assertEquals(70, back.getUserId());
        assertEquals(3, back.listType);
        assertEquals("alice", back.screenName);
        assertTrue(back.isVerified);
        assertEquals("https://img.example/a_normal.png", back.profileImgUrlHttps);
        // The big image address swaps the _normal suffix for _200x200.
        assertEquals("https://img.example/a_200x200.png", back.getBigProfileImageUrl());
        // The banner address comes back with "/web" appended to the payload's banner.
        assertEquals("https://img.example/banner/web", back.profileBannerUrl);
        assertEquals("Hi @bob", back.getPlainDescription());
        assertEquals("bob", back.relationship.targetUserScreenName);
        assertTrue(back.relationship.canSourceDm);
        // isSourceBlockingTarget was never set, so it parses back as false.
        assertFalse(back.relationship.isSourceBlockingTarget);
    }

    @Test
    public void sentDirectMessageKeepsItsUsersAndEntitiesInANotification() throws Exception {
        TwitterApiServer.User alice = TestEnv.newUser("alice");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        // A token issued for alice becomes the active Twitter kit session, so
        // TwitterHelper.createTwitter sends as her.
        TwitterApiServer.Token token = TestEnv.server().issueToken(alice.id);
        Twitter.getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken(token.token, token.secret), alice.id, alice.screenName));

        // as DmConversationFragment's SendDmTask makes a sent message
        twitter4j.DirectMessage sent = TwitterHelper.createTwitter()
                .sendDirectMessage(bob.id, "hi @" + bob.screenName + " #tag\nsee https://example.com/a");
        // lookupUsers fills in the sender and recipient users before fromDirectMessage converts
        // the message; the partner name below is read from them.
        DirectMessage2.lookupUsers(Arrays.asList(sent));
        DirectMessage2 dm = DirectMessage2.fromDirectMessage(sent);
        // Alice sent the message, so the partner is the recipient, bob.
        assertEquals(bob.screenName, dm.getPartnerScreenName());

        // A notification for alice's account with type 2. The message travels as JSON in
        // directMessageJson, and getDirectMessage parses it back.
        BTNotification notification = new BTNotification(alice.id, 2);
        notification.directMessageJson = DirectMessage2.toJson(dm);
        DirectMessage2 back = notification.getDirectMessage();
        assertEquals(dm.getId(), back.getId());
        assertEquals(dm.getCreatedAt(), back.getCreatedAt());
        assertEquals(alice.screenName, DirectMessage2.getSenderUser(back).screenName);
        assertEquals(bob.screenName, DirectMessage2.getRecipientUser(back).screenName);
        assertEquals("https://example.com/a",
                DirectMessage2.getUrlEntities(back).getJsonHashOrNull(0).getStringOrNull("expandedUrl"));
        // getText underlines mentions, hashtags and URLs, turns the newline into <br /> and shows
        // the URL in its display form, not as typed.
        assertEquals("hi <u>@" + bob.screenName + "</u> <u>#tag</u><br />see <u>example.com/a</u>", DirectMessage2.getText(back));
        // The notification's own JSON nests the message under "direct_message", and its id
        // survives as a long.
        assertEquals((long) dm.getId(), (long) net.vvakame.util.jsonpullparser.util.JsonHash
                .fromString(notification.toJson()).getJsonHashOrNull("direct_message").getLongOrNull("id"));
    }

    @Test
    public void draftIsSavedIntoTheAccountRealmAndReplacedById() throws Exception {
        BTStatus reply = new BTStatus(TwitterObjectFactory.createStatus(STATUS), 7);
        // Saves a reply draft for account 7 with two media names and no quote. With id 0 a new
        // draft is created.
        Draft.saveDraft(context, 7, "first", reply, null, new ArrayList<>(Arrays.asList("img_1", "img_2")), 0);

        // openRealm for account 7 opens the same Realm that saveDraft wrote to.
        io.realm.Realm realm = AppPrefs.openRealm(context, 7);
        List<Draft> drafts = realm.where(Draft.class).findAll();
        assertEquals(1, drafts.size());
        // The stored draft is copied through toJson and fromJson, so the checks cover the draft's
        // JSON form too.
        Draft draft = Draft.fromJson(Draft.toJson(drafts.get(0)));
        assertEquals("first", draft.getText());
        assertEquals(101, BTStatus.fromJson(draft.getReplyStatusJson()).statusId);
        assertNull(draft.getQuoteStatusJson());
        assertEquals(Arrays.asList("img_1", "img_2"), Draft.getMediaNames(draft));

        // Saving with the first draft's id replaces that draft. The count stays one, the text
        // changes, and null media leave no temp URIs.
        Draft.saveDraft(context, 7, "second", null, null, null, draft.getId());
        drafts = realm.where(Draft.class).findAll();
        assertEquals(1, drafts.size());
        assertEquals("second", drafts.get(0).getText());
        assertEquals(0, Draft.getTempUris(drafts.get(0)).size());
    }
}
