/*
 * Shows a direct-message conversation, or a list of conversations, in a RecyclerView. Each message
 * gets one of three row layouts, and Picasso loads its avatar, attached photo and sticker image.
 * Clicks and long clicks on rows go to the registered listeners. When no listener is set, they
 * record selectedPosition and open the message menu dialog; handleMenuAction and DeleteMessageTask
 * later act on the message at that position, so the menu has to be shown before either runs. When
 * a held Realm message is no longer valid, the list is rebuilt from the database for
 * partnerScreenName.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.realm.RealmObject;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.activities.SimpleWebViewActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.settings.MediaCache;
import me.b0ne.android.apps.beeter.models.settings.DmImageTarget;
import me.b0ne.android.apps.beeter.models.settings.AuthorizationInterceptor;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class DirectMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Used for preferences, resources, toasts and starting activities, including from
     * DeleteMessageTask after the background work ends.
     */
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Held only between attach and detach, so that click handlers can map a clicked view back to
     * its adapter position.
     */
    private RecyclerView recyclerView;
    private Picasso picasso;
    /**
     * Static, so one instance is shared by every adapter. It is created lazily on the first bound
     * row with media and holds the application context, not this adapter's context.
     */
    private static Picasso mediaPicasso;
    private LayoutInflater inflater;
    /**
     * Read once in the constructor; 0 selects the larger avatar sizes in onBindViewHolder. A
     * changed preference only reaches adapters built after the change.
     */
    private int iconQuality;

    private BTTwitterUser currentUser;
    /**
     * Adapter positions index this list. loadMessages replaces it with a new list object, so any
     * reference taken earlier keeps the old contents.
     */
    public ArrayList<DirectMessage2> messages;
    /**
     * Has to be set for loadMessages to reload anything; while it is null, an invalid message is
     * left in the list.
     */
    public String partnerScreenName;
    /**
     * Written by showMenu and read later by handleMenuAction and by
     * DeleteMessageTask.onPostExecute.
     */
    public int selectedPosition;
    /**
     * When null, a row click opens the message menu instead.
     */
    public OnMessageClickListener clickListener;
    /**
     * When null, a long click opens the message menu and is reported as handled.
     */
    public OnMessageLongClickListener longClickListener;

    public DirectMessageAdapter(Context context, FragmentManager fragmentManager,
            ArrayList<DirectMessage2> messages) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.inflater = LayoutInflater.from(context);
        this.picasso = Picasso.with(context);
        this.messages = messages;
        this.currentUser = BTTwitterUser.loadCurrentUser(context);
        this.iconQuality = AppPrefs.getUserIconQualityIndex(this.context);
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so that onClick and onLongClick can call getChildAdapterPosition; it is cleared
        // on detach, so clicks arriving while detached do nothing.
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder vh;

        // The view type comes from getItemViewType: 1 is a received message, 2 is a
        // conversation-list entry, and 0 or any other value is a sent message. Every row's root
        // view sends its clicks and long clicks to this adapter.
        switch (viewType) {
            case 1:
                View receivedView =
                    this.inflater.inflate(R.layout.dm_received, parent, false);
                receivedView.setOnClickListener(this);
                receivedView.setOnLongClickListener(this);
                vh = new MessageViewHolder(receivedView);
                break;
            case 2:
                View conversationView =
                    this.inflater.inflate(R.layout.dm_conversation_list, parent, false);
                conversationView.setOnClickListener(this);
                conversationView.setOnLongClickListener(this);
                vh = new MessageViewHolder(conversationView);
                break;
            case 0:
            default:
                View sentView = this.inflater.inflate(R.layout.dm_sent, parent, false);
                sentView.setOnClickListener(this);
                sentView.setOnLongClickListener(this);
                vh = new MessageViewHolder(sentView);
                break;
        }

        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        DirectMessage2 message = this.messages.get(position);

        // Starts as the sender; for conversation-list rows it may be swapped for the recipient
        // just below. This user supplies the avatar, the profile link and the name fields.
        BTTwitterUser sender =
            DirectMessage2.getSenderUser(message);

        // In the conversation list, show the other party rather than ourselves
        if (sender.screenName.equals(this.currentUser.screenName)
                && viewType == 2) {
            sender = DirectMessage2.getRecipientUser(message);
        }

        final MessageViewHolder vh = (MessageViewHolder) holder;

        String imageUrl = sender.biggerProfileImgUrlHttps;

        // Avatar choice: by default the "bigger" URL on API 21 and below, and the plain profile
        // URL above 21. When iconQuality is 0 both step up: getBigProfileImageUrl on API 21 and
        // below, "bigger" above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            imageUrl = sender.profileImgUrlHttps;
        }

        // Worked example: on API 23 with iconQuality 1 the URL stays profileImgUrlHttps; with
        // iconQuality 0 it becomes biggerProfileImgUrlHttps. On API 21 with iconQuality 0 it is
        // getBigProfileImageUrl().
        if (this.iconQuality == 0) {
            imageUrl = sender.getBigProfileImageUrl();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                imageUrl = sender.biggerProfileImgUrlHttps;
            }
        }

        this.picasso.load(imageUrl).into(vh.avatarView);
        // Captured as a final local so the click handler opens this bind's user. Each bind
        // replaces the avatar listener, so a recycled holder never opens the previous row's
        // profile.
        final long userId = sender.getUserId();

        vh.avatarView.setClickable(true);
        vh.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                UserProfileActivity.startWithUserId(view.getContext(), userId);
            }
        });

        String text = DirectMessage2.getText(message);

        if (viewType == 2) {
            vh.nameView.setText(sender.name);
            vh.screenNameView.setText("@" + sender.screenName);
            // Conversation-list rows show the name and @handle, and line-break tags are dropped
            // rather than turned into newlines, so "hi<br>there" shows as "hithere".
            text = text.replace("<br />", "").replace("<br>", "");
        }

        vh.textView.setText(AppUtils.fromHtmlText(text));
        vh.timeView.setText(AppUtils.formatAbsoluteTime(message.getCreatedAt()));

        // Only sent and received rows show media and stickers; conversation-list rows skip this
        // whole block.
        if (viewType != 2) {
            net.vvakame.util.jsonpullparser.util.JsonArray mediaEntities = DirectMessage2.getMediaEntities(message);
            // Both start hidden, and the text shown, because holders are recycled. Without this, a
            // row with no media would still show the previous row's image or sticker state.
            vh.photoView.setVisibility(View.GONE);
            vh.stickerView.setVisibility(View.GONE);
            vh.textView.setVisibility(View.VISIBLE);

            if (mediaEntities.size() > 0) {
                // Only the first media entity is used, and from it the smallMediaUrlHttps value.
                final String mediaUrl = mediaEntities.getJsonHashOrNull(0).getStringOrNull("smallMediaUrlHttps");
                final Context ctx = this.context;
                ImageView photoView = vh.photoView;
                // The media image uses its own OkHttp client, whose interceptor is built from each
                // request URL's Authorization header. It is loaded through a separate Picasso instance, not
                // the shared one, built once for all rows.
                if (mediaPicasso == null) {
                    OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            String authorization = MediaCache.getAuthorization(chain.request().url().toString());
                            return new AuthorizationInterceptor(authorization).intercept(chain);
                        }
                    }).build();
                    OkHttp3Downloader downloader = new OkHttp3Downloader(client);
                    Picasso.Builder builder = new Picasso.Builder(ctx.getApplicationContext());
                    mediaPicasso = builder.downloader(downloader).build();
                }
                // DmImageTarget receives the loaded image for photoView. The view is made visible
                // right away rather than when the image arrives.
                mediaPicasso.load(mediaUrl).into(new DmImageTarget(photoView));
                vh.photoView.setVisibility(View.VISIBLE);
                vh.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        String url = mediaUrl.replace(":small", "");
                        ViewMediaActivity.startForDm(DirectMessageAdapter.this.context, url);
                    }
                });
            }

            net.vvakame.util.jsonpullparser.util.JsonArray urlEntities = DirectMessage2.getUrlEntities(message);

            // Sticker links replace the text and photo with the sticker image
            for (int i = 0; i < urlEntities.size(); i++) {
                String expandedUrl = urlEntities.getJsonHashOrNull(i).getStringOrNull("expandedUrl");
                Pattern stickerPattern = Pattern.compile("https?://twitter\\.com/i/stickers");
                // find() matches anywhere in the expanded URL, so both the http and https forms
                // qualify, with any path after "/i/stickers".
                Matcher matcher = stickerPattern.matcher(expandedUrl);

                if (matcher.find()) {
                    vh.photoView.setVisibility(View.GONE);
                    vh.textView.setVisibility(View.GONE);
                    this.picasso.load(expandedUrl).into(vh.stickerView);
                    vh.stickerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public final class MessageViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView screenNameView;
        TextView textView;
        TextView timeView;
        ImageView photoView;
        ImageView stickerView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            // Sizes come from the tweet-text-size preference: the name is 7% smaller than the
            // message text, the screen name 14% and the time 26%. At 15sp that gives 13.95, 12.9
            // and 11.1sp.
            Float textSize =
                Float.valueOf(String.valueOf(AppPrefs.getTweetTextSize(context)));
            Float nameSize = textSize - (textSize * 7f / 100f);
            Float screenNameSize = textSize - (textSize * 14f / 100f);
            Float timeSize = textSize - (textSize * 26f / 100f);
            this.avatarView = (ImageView) itemView.findViewById(R.id.profile_icon_img);
            this.nameView = (TextView) itemView.findViewById(R.id.tw_username);

            // The name and screen-name views may be missing from a layout, so they are
            // null-checked; the text and time views are used without a check and must exist in
            // every row layout.
            if (this.nameView != null) {
                this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameSize);
            }

            this.screenNameView = (TextView) itemView.findViewById(R.id.tw_screen_name);

            if (this.screenNameView != null) {
                this.screenNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenNameSize);
            }

            this.textView = (TextView) itemView.findViewById(R.id.dm_text);
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            this.timeView = (TextView) itemView.findViewById(R.id.dm_time);
            this.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeSize);
            this.photoView = (ImageView) itemView.findViewById(R.id.dm_photo);
            this.stickerView = (ImageView) itemView.findViewById(R.id.dm_sticker_img);
        }
    }

    /**
     * The position is stored before the dialog opens, because the dialog's result comes back later
     * through handleMenuAction, which has only selectedPosition to find the message.
     */
    private void showMenu(DirectMessage2 message, int position) {
        this.selectedPosition = position;
        // The dialog is built from the message id, with 0 as its second argument.
        MenuDialogFragment menuDialog = MenuDialogFragment.newDmMenu(DirectMessage2.getMessageId(message), 0);
        menuDialog.show(this.fragmentManager, "tag_dm_menu_dialog");
    }

    /**
     * menuId indexes the list that getDmItems builds for menuType. It has to line up with the
     * items the dialog showed, or menus.get throws. Actions: 1 compose to the partner, 8 open a
     * link, 12 search the hashtag, 13 only shows the delete confirmation, 11 open a profile, 17 copy
     * the text.
     */
    public final void handleMenuAction(int menuType, int menuId) {
        // The menu list is rebuilt here from the same message and menuType, so that menuId points
        // at the item the dialog displayed.
        DirectMessage2 message = this.messages.get(this.selectedPosition);
        List<StatusMenuItem> menus =
            StatusMenuItem.getDmItems(this.context, message, menuType);
        StatusMenuItem menuItem = menus.get(menuId);
        Resources res = this.context.getResources();
        String url;

        switch (menuItem.actionId) {
            case 1:
                // Opens the compose screen prefilled with "@partner " followed by a space, ready
                // for the reply text.
                String screenName = message.getPartnerScreenName();

                TweetInputActivity.startWithSharedText(this.context, "@" + screenName + " ");
                break;
            case 8:
                url = menuItem.url;

                // The external-link preference wins when both preferences are set. Otherwise
                // custom tabs are requested by broadcast, and the in-app web view is the fallback.
                if (AppPrefs.isLinkExternal(this.context)) {
                    Utils.gotoWeb(this.context, url);
                } else if (AppPrefs.isUseCustomTabs(this.context)) {
                    Intent intent = new Intent("home_open_site_custom_tabs_broadcast");
                    intent.putExtra("url", url);
                    this.context.sendBroadcast(intent);
                } else {
                    SimpleWebViewActivity.start(this.context, url);
                }

                break;
            case 13:
                CDialogFragment confirmDialog = CDialogFragment.newInstance();
                confirmDialog.setTitle(res.getString(R.string.tweet_menu_delete));
                confirmDialog.setMessage(res.getString(R.string.delete_dm_confirm_msg));
                confirmDialog.setNegativeBtnText(res.getString(android.R.string.no));
                confirmDialog.setPositiveBtnText(res.getString(android.R.string.yes));
                confirmDialog.show(this.fragmentManager, "tag_delete_dm_confirm_dialog");
                break;
            case 12:
                SearchActivity.start(this.context, menuItem.label);
                break;
            case 11:
                long userId = menuItem.userId;
                UserProfileActivity.startWithUserId(this.context, userId);
                break;
            case 17:
                String messageText = DirectMessage2.getText(message);
                // Copied text keeps its line breaks and drops underline tags: "a<br />b<u>c</u>"
                // becomes "a", a newline, then "bc".
                messageText = messageText.replace("<br />", "\n");
                messageText = messageText.replace("<br>", "\n");
                messageText = messageText.replace("<u>", "");
                messageText = messageText.replace("</u>", "");
                AppUtils.copyToClipboard(this.context, messageText);
                break;
            default:
                break;
        }
    }

    /**
     * The menu dialog's pick as its hosts hand it on: 0 the conversation's message menu, 1 the
     * conversation list's menu.
     */
    public final void onMenuItemSelected(int menuType, int menuId) {
        handleMenuAction(menuType, menuId);
    }

    // Reloads the conversation with the partner from the database, sorted by id
    private void loadMessages() {
        if (partnerScreenName != null) {
            long userId = currentUser.getUserId();
            // Matches messages where the partner is either the sender or the recipient, in the
            // Realm of the current user's id, ordered by ascending id.
            RealmResults messagesResult = AppPrefs.openRealm(this.context, userId)
                        .where(DirectMessage2.class)
                        .equalTo("senderScreenName", partnerScreenName).or()
                        .equalTo("recipientScreenName", partnerScreenName)
                        .findAllSorted("id");
            messages = new ArrayList<>();
            int len = messagesResult.size();

            // The results are copied into a plain ArrayList so that positions and later removals
            // work on a list the adapter owns.
            for (int i = 0; i < len; i++) {
                DirectMessage2 message = (DirectMessage2) messagesResult.get(i);
                messages.add(message);
            }
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty instead of throwing.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public final int getItemViewType(final int position) {
        DirectMessage2 message = messages.get(position);

        // The Realm object has gone invalid, so the list is reloaded and the row re-read. If the
        // reload leaves the list empty, the sent layout (0) is returned.
        if (!RealmObject.isValid(message)) {
            loadMessages();

            if (this.messages.size() == 0) {
                return 0;
            }

            message = this.messages.get(position);
        }

        // Type 2 is checked first, so a conversation-list entry gets view type 2 whoever sent it.
        // After that, any sender other than the current user means received (1).
        if (message.type == 2) {
            return 2;
        } else if (!this.currentUser.screenName.equals(message.getSenderScreenName())) {
            return 1;
        }

        return 0;
    }

    @Override
    public final void onClick(View v) {
        if (this.recyclerView != null) {
            // Maps the clicked row view back to its adapter position in the current list.
            final int position = this.recyclerView.getChildAdapterPosition(v);
            // A negative value is RecyclerView.NO_POSITION: the view is no longer tied to a row.
            if (position < 0)
                return;
            DirectMessage2 message = this.messages.get(position);

            // Same reload as in getItemViewType, so that the listener or menu gets a live Realm
            // object.
            if (!RealmObject.isValid(message)) {
                loadMessages();
                message = this.messages.get(position);
            }

            if (this.clickListener == null) {
                showMenu(message, position);
            } else {
                this.clickListener.onItemClick(message);
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        boolean isLongClickHandled = false;

        if (this.recyclerView != null) {
            final int position = this.recyclerView.getChildAdapterPosition(v);
            if (position < 0)
                return false;
            DirectMessage2 message = this.messages.get(position);

            if (!RealmObject.isValid(message)) {
                loadMessages();
                message = this.messages.get(position);
            }

            // Without a listener the long click returns true as consumed, so Android fires no
            // ordinary click after it.
            if (this.longClickListener == null) {
                isLongClickHandled = true;
                showMenu(message, position);
            } else {
                // A registered listener decides whether the long click is consumed.
                isLongClickHandled =
                    this.longClickListener.onItemLongClick(position, message);
            }
        }

        return isLongClickHandled;
    }

    public interface OnMessageClickListener {
        public void onItemClick(DirectMessage2 item);
    }

    public interface OnMessageLongClickListener {
        public boolean onItemLongClick(int position, DirectMessage2 item);
    }

    /**
     * Deletes the message whose id is passed first. A null result means failure. On success the
     * row at selectedPosition is removed from the list and the message is handed to deleteFromRealm.
     */
    public class DeleteMessageTask extends AsyncTask<Long, String, DirectMessage> {
        /**
         * Set only when the API call threw. This lets onPostExecute tell an API error apart from
         * having no network.
         */
        private TwitterException error;
        private long messageId;

        @Override
        protected DirectMessage doInBackground(Long... messageIds) {
            return deleteMessage(messageIds);
        }

        @Override
        protected void onPostExecute(DirectMessage result) {
            // A null result without a stored error and with the network up shows no message.
            if (result == null) {
                if (this.error != null) {
                    String message = TwitterHelper.getErrorMessage(context, this.error);
                    Utils.showLongToast(context, message);
                } else if (!Utils.isNetworkConnected(context)) {
                    Utils.showShortToast(context,
                        context.getString(R.string.network_disconnect));
                }
            } else {
                // The message is read before it is removed from the list, because deleteFromRealm
                // needs it afterwards.
                DirectMessage2 message = messages.get(selectedPosition);
                notifyItemRemoved(selectedPosition);
                // The row is both announced as removed and taken out of messages at
                // selectedPosition, so that position must still point at the deleted message.
                messages.remove(selectedPosition);
                AppPrefs.deleteFromRealm(context, currentUser.getUserId(), message);
                Resources res = context.getResources();
                Utils.showShortToast(context, res.getString(R.string.delete_dm_success_msg));
            }
        }

        private DirectMessage deleteMessage(Long... messageIds) {
            // Only the first id passed to execute is used.
            messageId = messageIds[0];
            DirectMessage result = null;

            // When offline, no call is made: the result stays null and error stays unset.
            if (Utils.isNetworkConnected(DirectMessageAdapter.this.context)) {
                Twitter twitter = TwitterHelper.createTwitter();

                try {
                    // Runs on the background thread through doInBackground; the returned message
                    // marks success.
                    result = twitter.destroyDirectMessage(messageId);
                } catch (TwitterException e) {
                    this.error = e;
                    Log.e("beeter",
                        DeleteMessageTask.class.getSimpleName() + ":" + e.getMessage());
                }
            }

            return result;
        }
    }
}
