/*
 * Drives the app's direct-message screens under Robolectric against per-test accounts on
 * TwitterApiServer. Each test seeds messages through TestEnv.twitter, opens HomeActivity on its DM
 * page or a conversation activity, clicks rows and menu dialogs, and then checks three things: the
 * adapters, the account's Realm file and what the server still returns. The field `home` is set by
 * openDmTab and later used to find the list's menu dialogs. Helpers idle the main looper before
 * reading views or dialogs, because clicks post layout passes and dialog fragment commits there.
 * Background loads are awaited with TestEnv.waitFor, which re-evaluates a condition.
 */
package me.b0ne.android.apps.beeter.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.TestEnv;
import me.b0ne.android.apps.beeter.activities.DmConversationActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.adapters.DirectMessageAdapter;
import me.b0ne.android.apps.beeter.fragments.DmConversationFragment;
import me.b0ne.android.apps.beeter.fragments.DmConversationListFragment;
import me.b0ne.android.apps.beeter.fragments.MainTabFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import me.b0ne.android.orcommon.Utils;
import standin.twitter.TwitterApiServer;
import twitter4j.DirectMessage;
import twitter4j.Twitter;

/** The DM tab, a conversation, sending, and deleting a message or a conversation, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DmJobsTest {
    /**
     * Image bytes uploaded as media for the photo messages in the recycling test; decoded once
     * when the class loads.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Robolectric's application for this test; shadowOf(app) exposes the queue of activities
     * started through it, which the conversation helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every openDmTab call, so it always holds the most recently opened Home, whose
     * fragment manager owns the list's menu dialogs.
     */
    private HomeActivity home;

    /** Signs in, opens Home on its DM tab (default tabs: home, mentions, DMs) and waits for a row with the partner. */
    private DmConversationListFragment openDmTab(TwitterApiServer.User user, final String partner) {
        // TestEnv.login supplies the signed-in Home intent; the Intent overload also lets a test
        // reopen Home on an existing session with a plain intent.
        return openDmTab(TestEnv.login(user), partner);
    }

    private DmConversationListFragment openDmTab(Intent intent, final String partner) {
        // setup() runs the activity through its lifecycle, so the "home_content" fragment exists
        // before it is looked up.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ((MainTabFragment) home.getSupportFragmentManager().findFragmentByTag("home_content")).viewPager.setCurrentItem(2);
        // One-element array because the lambda below can only capture effectively final locals but
        // must hand back the fragment it finds.
        final DmConversationListFragment[] tab = new DmConversationListFragment[1];
        // The list fragment may exist before its adapter is set or its rows are loaded, so the
        // check is retried until the partner's row appears.
        TestEnv.waitFor("a DM row with " + partner, () -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // Skips a list fragment whose adapter is still null; the loop returns at the first
                // bound one, and waitFor retries while the partner's row is absent.
                if (fragment instanceof DmConversationListFragment && ((DmConversationListFragment) fragment).adapter != null) {
                    tab[0] = (DmConversationListFragment) fragment;
                    return row(tab[0].adapter, partner) >= 0;
                }
            }
            return false;
        });
        // Holds the list fragment whose adapter contained the partner's row on the last successful
        // check.
        return tab[0];
    }

    /**
     * Linear scan returning the first index whose sender or recipient is the partner, or -1, so
     * received and sent conversations both match; e.g. with [bob to me, me to carol] the partner
     * carol gives 1.
     */
    private static int row(DirectMessageAdapter adapter, String partner) {
        for (int i = 0; i < adapter.messages.size(); i++) {
            DirectMessage2 message = adapter.messages.get(i);
            if (partner.equals(message.getSenderScreenName()) || partner.equals(message.getRecipientScreenName())) {
                return i;
            }
        }
        return -1;
    }

    private static RecyclerView.ViewHolder holder(Fragment fragment, int position) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
        // Runs pending layout so the holder for the position exists;
        // findViewHolderForAdapterPosition returns null for positions not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private DmConversationFragment openConversation(Intent intent) {
        // Fails with a clear mismatch if the click started some other activity, instead of a cast
        // error later.
        assertEquals(DmConversationActivity.class.getName(), intent.getComponent().getClassName());
        DmConversationActivity activity = Robolectric.buildActivity(DmConversationActivity.class, intent).setup().get();
        return (DmConversationFragment) activity.getSupportFragmentManager().findFragmentByTag("dm_conv_fragment");
    }

    /** Taps the item with the action id in the open menu dialog. */
    private static void choose(FragmentActivity activity, String menuTag, int actionId) {
        shadowOf(Looper.getMainLooper()).idle();
        // Every list item is cast to StatusMenuItem; each item whose actionId matches is clicked,
        // and nothing is clicked when none matches.
        ListView items = ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(menuTag))
                .getDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((StatusMenuItem) items.getItemAtPosition(i)).actionId == actionId) {
                // A fresh item view is passed because the dialog's ListView may not have laid out
                // its children yet.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
    }

    /** Taps the item with the action id in the open menu dialog, then "yes" on the confirmation with the tag. */
    private static void chooseAndConfirm(FragmentActivity activity, String menuTag, int actionId, String confirmTag) {
        choose(activity, menuTag, actionId);
        // Lets the confirmation dialog fragment opened by the menu choice commit before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(confirmTag)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the account's Realm file, named from Utils.md5String of the user id, and decodes it as
     * UTF-8 so tests can search it for message text.
     */
    private static String realmFile(Application app, long userId) throws Exception {
        File file = new File(app.getFilesDir(), "realm_data_" + Utils.md5String(String.valueOf(userId)));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean seenBy(TwitterApiServer.User user, String text) throws Exception {
        // Asks the server for up to 50 of the user's direct messages; true only on an exact text
        // match.
        for (DirectMessage message : TestEnv.twitter(user).getDirectMessages(50)) {
            if (message.getText().equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void receivedMessagesShowOneRowPerPartnerAndOpenTheirConversation() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("dm");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TwitterApiServer.User carol = TestEnv.newUser("carol");
        TestEnv.twitter(bob).sendDirectMessage(me.id, "first from bob");
        TestEnv.twitter(me).sendDirectMessage(carol.id, "to carol");
        // The id of bob's later message, which his list row and the stored latest id must both
        // equal.
        long newest = TestEnv.twitter(bob).sendDirectMessage(me.id, "newest from bob").getId();

        DmConversationListFragment tab = openDmTab(me, bob.screenName);
        // Three messages with two partners collapse into two rows: one for bob, one for carol.
        assertEquals(2, tab.adapter.getItemCount());
        int bobRow = row(tab.adapter, bob.screenName);
        assertEquals(newest, tab.adapter.messages.get(bobRow).getId());
        assertTrue(row(tab.adapter, carol.screenName) >= 0);
        // The newest stored message id for the account equals bob's last message.
        assertEquals(newest, DirectMessage2.getLatestMessageId(app, me.id));

        holder(tab, bobRow).itemView.performClick();
        // Clicking bob's row starts DmConversationActivity; the started intent is taken from the
        // application's queue.
        DmConversationFragment conversation = openConversation(shadowOf(app).getNextStartedActivity());
        DirectMessageAdapter messages = conversation.messageAdapter;
        // Only bob's two messages, oldest first, so the newest is at index 1; the message to carol
        // is not included.
        assertEquals(2, messages.getItemCount());
        assertEquals(newest, messages.messages.get(1).getId());
        // A received message has view type 1, while the user's own sent message has type 0 in the
        // sending test.
        assertEquals(1, messages.getItemViewType(1));
    }

    @Test
    public void theTabListsAFreshCacheWithoutFetchingAndAStaleOneWhenTheFetchFails() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("dm");
        final TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).sendDirectMessage(me.id, "kept here");
        openDmTab(me, bob.screenName);
        // Per-account preference key holding the last DM fetch time in whole seconds.
        String fetched = me.id + "_dm_data_saved_time";
        // Seconds since the epoch, matching the unit stored under the key.
        int now = (int) (System.currentTimeMillis() / 1000);

        // Fetched a minute ago: the tab lists its cache and leaves the fetch time alone.
        AppPrefs.getPackageStorage(app).saveInt(fetched, now - 60);
        // A plain intent reuses the session set by the first open.
        openDmTab(new Intent(app, HomeActivity.class), bob.screenName);
        assertEquals(now - 60, AppPrefs.getPackageStorage(app).getInt(fetched));
        // Stale, and the fetch fails: the tab lists its cache, still stale.
        AppPrefs.getPackageStorage(app).saveInt(fetched, now - 200);
        // openDmTab waits for bob's row, so with the API failing the row must still come from the
        // cache.
        TestEnv.apiDown(() -> openDmTab(new Intent(app, HomeActivity.class), bob.screenName));
        assertEquals(now - 200, AppPrefs.getPackageStorage(app).getInt(fetched));
    }

    @Test
    public void messageSentFromANewConversationReachesTheServerAndItsMenuSearchesItsTagAndDeletesIt() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("dm");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        // Only the session is needed here; Home is never opened.
        TestEnv.login(me);
        // Bob's profile as JSON lets the conversation start with no earlier messages.
        String bobJson = BTTwitterUser.fromUser(TestEnv.twitter(me).showUser(bob.id)).toJsonString();

        DmConversationActivity.launchWithUser(app, bob.screenName, bobJson);
        final DmConversationFragment conversation = openConversation(shadowOf(app).getNextStartedActivity());
        // The action bar subtitle shows the partner as "@" plus the screen name.
        assertEquals("@" + bob.screenName,
                ((DmConversationActivity) conversation.getActivity()).getSupportActionBar().getSubtitle());
        ((EditText) conversation.getView().findViewById(R.id.input_dm)).setText("hello bob #tea");
        conversation.getView().findViewById(R.id.send_btn).performClick();
        // The send completes in the background; one row appears once it is stored.
        TestEnv.waitFor("the sent message", () -> conversation.messageAdapter.getItemCount() == 1);

        assertTrue(seenBy(bob, "hello bob #tea"));
        // The user's own message uses view type 0.
        assertEquals(0, conversation.messageAdapter.getItemViewType(0));
        assertTrue(realmFile(app, me.id).contains("hello bob"));

        // its menu searches its hashtag, and deletes it from the account's Realm
        FragmentActivity activity = conversation.getActivity();
        holder(conversation, 0).itemView.performClick();
        // Action 12 starts SearchActivity with the hashtag from the message as the "search_word"
        // extra.
        choose(activity, "tag_dm_menu_dialog", 12);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("#tea", search.getStringExtra("search_word"));
        // The row is clicked again because the previous choice used up the menu dialog.
        holder(conversation, 0).itemView.performClick();
        chooseAndConfirm(activity, "tag_dm_menu_dialog", 13, "tag_delete_dm_confirm_dialog");
        TestEnv.waitFor("the sent message to leave the conversation", () -> conversation.messageAdapter.getItemCount() == 0);
        // Deleting also removes the text from the Realm file, not just from the adapter.
        assertFalse(realmFile(app, me.id).contains("hello bob"));
    }

    @Test
    public void messageDeletedFromItsMenuLeavesTheConversationTheRealmFileAndTheServer() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("dm");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TestEnv.twitter(bob).sendDirectMessage(me.id, "delete me");
        TestEnv.twitter(bob).sendDirectMessage(me.id, "keep me");
        // Opening the tab stores both received messages in the account's Realm.
        openDmTab(me, bob.screenName);
        assertTrue(realmFile(app, me.id).contains("delete me"));

        // Launched with a screen name only, so the conversation lists what was stored for bob.
        DmConversationActivity.launch(app, bob.screenName);
        final DmConversationFragment conversation = openConversation(shadowOf(app).getNextStartedActivity());
        // Conversations list oldest first, so position 0 is "delete me".
        holder(conversation, 0).itemView.performClick();
        chooseAndConfirm((FragmentActivity) conversation.getActivity(), "tag_dm_menu_dialog", 13, "tag_delete_dm_confirm_dialog");
        TestEnv.waitFor("the message to leave the conversation", () -> conversation.messageAdapter.getItemCount() == 1);

        assertEquals("keep me", DirectMessage2.getText(conversation.messageAdapter.messages.get(0)));
        assertFalse(realmFile(app, me.id).contains("delete me"));
        // The server no longer lists the message for the deleting user, while bob still has it.
        assertFalse(seenBy(me, "delete me"));
        assertTrue(seenBy(bob, "delete me"));
    }

    @Test
    public void conversationDeletedFromTheListMenuLeavesTheListTheRealmFileAndTheServer() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("dm");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        TwitterApiServer.User carol = TestEnv.newUser("carol");
        TestEnv.twitter(bob).sendDirectMessage(me.id, "from bob");
        // Bob's conversation has one message in each direction, and both must go.
        TestEnv.twitter(me).sendDirectMessage(bob.id, "to bob");
        TestEnv.twitter(carol).sendDirectMessage(me.id, "from carol");
        final DmConversationListFragment tab = openDmTab(me, bob.screenName);

        // A long press on a list row opens "dmlist_menu_dialog" in Home's fragment manager, which
        // is why `home` is passed next.
        holder(tab, row(tab.adapter, bob.screenName)).itemView.performLongClick();
        chooseAndConfirm(home, "dmlist_menu_dialog", 13, "tag_delete_dm_confirm_dialog");
        TestEnv.waitFor("the conversation to leave the list", () -> row(tab.adapter, bob.screenName) < 0);

        // Only carol's conversation is left.
        assertEquals(1, tab.adapter.getItemCount());
        String stored = realmFile(app, me.id);
        // Both directions of bob's conversation are gone from the account's Realm file.
        assertFalse(stored.contains("from bob") || stored.contains("to bob"));
        assertTrue(stored.contains("from carol"));
        assertFalse(seenBy(me, "from bob") || seenBy(me, "to bob"));
    }

    @Test
    public void aRecycledRowShowsTheNextMessagesTextPhotosShareOneLoaderAndUnboundRowsIgnoreTaps() throws Exception {
        TwitterApiServer.User me = TestEnv.newUser("dm");
        TwitterApiServer.User bob = TestEnv.newUser("bob");
        Twitter bobs = TestEnv.twitter(bob);
        bobs.sendDirectMessage(me.id, "https://twitter.com/i/stickers/1");
        bobs.sendDirectMessage(me.id, "plain words");
        // Two photo messages, so rebinding can move between different photos.
        for (int i = 0; i < 2; i++) {
            bobs.sendDirectMessage(me.id, "photo", bobs.uploadMedia("p.png", new ByteArrayInputStream(PNG)).getMediaId());
        }
        openDmTab(me, bob.screenName);
        DmConversationActivity.launch(app, bob.screenName);
        DmConversationFragment conversation = openConversation(shadowOf(app).getNextStartedActivity());
        DirectMessageAdapter adapter = conversation.messageAdapter;
        RecyclerView list = (RecyclerView) conversation.getView().findViewById(R.id.recyclerview);
        // Scrolls to the top so position 0, the sticker message, is laid out.
        list.scrollToPosition(0);

        // the sticker's row, bound again (as recycled) to a text message, shows that text
        RecyclerView.ViewHolder row = holder(conversation, 0);
        // The sticker's row hides the text view.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.dm_text).getVisibility());
        // Calling onBindViewHolder directly on an existing holder mimics recycling it for the
        // plain-text message at position 1.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.dm_text).getVisibility());

        // photo rows bound again and again load through the same loader
        adapter.onBindViewHolder(row, 2);
        // Loader count after the first photo bind; binding the other photo and then the first
        // again must not raise it.
        long loaders = TestEnv.picassoLoaders();
        adapter.onBindViewHolder(row, 3);
        adapter.onBindViewHolder(row, 2);
        assertEquals(loaders, TestEnv.picassoLoaders());

        // a row with no adapter position (-1) ignores taps and long presses
        RecyclerView.ViewHolder loose = adapter.createViewHolder(list, 1);
        loose.itemView.performClick();
        // onLongClick returns false, so the press is not consumed.
        assertFalse(adapter.onLongClick(loose.itemView));
        shadowOf(Looper.getMainLooper()).idle();
        // No menu dialog was added by the click or the long press.
        assertNull(conversation.getFragmentManager().findFragmentByTag("tag_dm_menu_dialog"));
    }
}
