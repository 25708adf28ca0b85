/*
 * Shows BTNotification rows in a RecyclerView. All rows use one layout, and each item's integer
 * type decides whether a status, a direct message or a user fills the row. getItemViewType returns
 * that type, so onBindViewHolder can read it back from the holder and branch on it. Rows with more
 * than one source user show a strip of small avatars instead of a single author. Row clicks and
 * long clicks come to the adapter itself, which maps the view to a position through the attached
 * RecyclerView and stores it in clickedPosition. It then passes the item to a listener, or for
 * long clicks opens a menu dialog when no listener is set.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.TwitterHelper;

public final class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    public Context context;
    /**
     * Set while attached and cleared on detach. The click handlers use it to turn a view into an
     * adapter position, and they do nothing while it is null.
     */
    private RecyclerView recyclerView;

    private LayoutInflater inflater;
    private Picasso picasso;

    public NotificationClickListener clickListener;
    public NotificationLongClickListener longClickListener;

    public List<BTNotification> notifications;

    /**
     * Static, so each constructor call overwrites it from the preference and all instances share
     * the latest value. When true, type 3 rows use the favorites title and star icon instead of
     * the like title and heart icon.
     */
    private static boolean useFavoritesLabel = false;
    private FragmentManager fragmentManager;

    /**
     * Adapter position of the last clicked or long-clicked row. It is written before the listener
     * or menu runs, so they can read it.
     */
    public int clickedPosition;

    public interface NotificationClickListener {
        void onNotificationClick(BTNotification notification);
    }

    public interface NotificationLongClickListener {
        /**
         * Returns whether the long click was consumed; this value becomes onLongClick's result.
         */
        boolean onNotificationLongClick();
    }

    public NotificationAdapter(Context context, FragmentManager fragmentManager,
                               List<BTNotification> notifications) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        picasso = Picasso.with(context);

        this.notifications = notifications;

        // The preference is read here only, so a later change takes effect when the next adapter
        // is constructed.
        useFavoritesLabel = AppPrefs.isShowFavToLike(context);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Every view type gets the same layout. The adapter is the click and long-click listener
        // of each row view, which is why onClick and onLongClick can look up the row position
        // themselves.
        View view = inflater.inflate(R.layout.noti_row, parent, false);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new NotificationViewHolder(view);
    }

    @Override
    public final int getItemViewType(int position) {
        // Returning the model's type keeps a separate holder pool per type and makes the type
        // available again as viewHolder.getItemViewType() at bind time.
        return notifications.get(position).type;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        int type = viewHolder.getItemViewType();

        // The cast holds because onCreateViewHolder only ever builds NotificationViewHolder.
        NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
        BTNotification item = notifications.get(position);

        BTTwitterUser user = null;
        BTStatus status = null;
        String title = "";

        // Holders are reused, and a holder of one type can be bound to rows with one or with
        // several source users. So every section is reset to its single-author default before the
        // branches below change it.
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.userNameLayout.setVisibility(View.VISIBLE);
        holder.typeIconView.setVisibility(View.GONE);
        holder.sourceUsersLayout.setVisibility(View.GONE);
        holder.textView.setVisibility(View.VISIBLE);
        holder.quoteLayout.setVisibility(View.GONE);

        // Types 1 and 5 call restoreFields on a status before reading its user or quoted status.
        // Types 3 and 6 use their status as returned.
        if (type == 1) {
            status = item.getMentionsStatus();
            status.restoreFields();
            user = status.getUser();
            holder.textView.setText(formatText(status, null));
            title = context.getString(R.string.notification_new_mention);

        } else if (type == 2) {
            // Type 2 has no status. The sender is parsed from the message's sender JSON, and the
            // text comes from the direct-message branch of formatText.
            DirectMessage2 dm = item.getDirectMessage();
            user = BTTwitterUser.parseUser(dm.getSenderJson());
            holder.textView.setText(formatText(null, dm));
            title = context.getString(R.string.direct_message_title);

        } else {
            // Types 3 to 6 take the row author from the notification's source user rather than
            // from a status.
            user = item.getSourceUser();
            if (type == 3) {
                title = useFavoritesLabel ?
                        context.getString(R.string.notification_registered_favorites) :
                        context.getString(R.string.notification_liked_tweet);
                status = item.getFavoritedStatus();
                holder.textView.setText(formatText(status, null));

            } else if (type == 5) {
                // Type 5 puts the quoting status in the main text. The status it quotes goes into
                // the quote section, with its author's name and @screen name.
                title = context.getString(R.string.notification_quoted_tweet);
                status = item.getQuotedStatus();
                status.restoreFields();
                BTStatus quotedStatus = status.getQuotedStatus();
                quotedStatus.restoreFields();
                holder.textView.setText(formatText(status, null));
                holder.quoteLayout.setVisibility(View.VISIBLE);
                holder.quoteNameView.setText(quotedStatus.getUser().name);
                holder.quoteScreenNameView.setText("@" + quotedStatus.getUser().screenName);
                holder.quoteTextView.setText(formatText(quotedStatus, null));

            } else if (type == 4) {
                title = context.getString(R.string.notification_new_follower);
                // Follower rows have no status, so status stays null and the text view is hidden.
                holder.textView.setVisibility(View.GONE);

            } else if (type == 6) {
                title = context.getString(R.string.notification_retweeted);
                status = item.getRetweetStatus();
                holder.textView.setText(formatText(status, null));
            }
        }

        holder.titleView.setText(title);

        // Only two or more source users switch to the avatar strip. A list of exactly one user, or
        // a null list, falls through to the single-author branch, which reads user.
        if (item.getSourceUserList() != null && item.getSourceUserList().size() > 1) {
            holder.avatarView.setVisibility(View.GONE);
            holder.userNameLayout.setVisibility(View.GONE);
            holder.typeIconView.setVisibility(View.VISIBLE);
            holder.sourceUsersLayout.setVisibility(View.VISIBLE);

            // Removes the avatars added the last time this holder was bound; without this they
            // would pile up across reuses.
            holder.sourceUsersLayout.removeAllViewsInLayout();
            // Only types 3 and 6 set an icon here. Type 3 picks the star or the heart by the same
            // useFavoritesLabel choice as its title.
            switch (type) {
                case 3:
                    holder.typeIconView.setImageResource(useFavoritesLabel ?
                            R.drawable.ic_star_yellow_op70 : R.drawable.bt_ic_heart_pink_op70);
                    break;
                case 6:
                    holder.typeIconView.setImageResource(R.drawable.bt_ic_retweet_green_op80);
                    break;
            }

            List<BTTwitterUser> users = item.getSourceUserList();
            for (int i = 0; i < users.size(); i++) {
                BTTwitterUser sourceUser = users.get(i);
                // Inflated with a null parent and then added to sourceUsersLayout: one small
                // avatar per source user, loaded asynchronously by Picasso.
                View view = inflater.inflate(R.layout.noti_source_user_layout, null);
                ImageView sourceUserIconView = (ImageView)view.findViewById(R.id.source_icon_img);
                picasso.load(sourceUser.profileImgUrlHttps).into(sourceUserIconView);

                holder.sourceUsersLayout.addView(view);
            }

        } else {
            // Copied into a final local so that the listener below opens the profile of the user
            // bound now, not the one from a later bind of this holder.
            final long userId = user.getUserId();
            picasso.load(user.biggerProfileImgUrlHttps).into(holder.avatarView);
            holder.userNameView.setText(user.name);
            holder.screenNameView.setText("@" + user.screenName);
            if (user.isProtected) {
                holder.protectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.protectedIcon.setVisibility(View.GONE);
            }

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserProfileActivity.startWithUserId(view.getContext(), userId);
                }
            });
            // The relative time is only written when the notification has a date.
            if (item.dateTime != null) {
                holder.timeView.setText(AppUtils.formatRelativeTime(item.dateTime));
            }
        }
    }

    /**
     * A status takes precedence over a message when both are given, and two nulls give an empty
     * string. Underline and line-break tags are removed because the result is set as a plain
     * String, where they would appear as literal text. Line breaks are dropped without a space, so
     * "a<br />b" becomes "ab".
     */
    private String formatText(BTStatus status, DirectMessage2 dm) {
        String text = "";
        if (status != null) {
            text = TwitterHelper.formatStatusText(context, status);
            text = text.replace("<u>", "");
            text = text.replace("</u>", "");
            text = text.replace("<br />", "");
            text = text.replace("<br>", "");
        } else if (dm != null) {
            text = DirectMessage2.getFormattedText(dm);
            text = text.replace("<u>", "");
            text = text.replace("</u>", "");
            text = text.replace("<br />", "");
            text = text.replace("<br>", "");
        }
        return text;
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        return notifications == null ? 0 : notifications.size();
    }

    @Override
    public final void onClick(View view) {
        // Without an attached RecyclerView the view cannot be mapped to a position, so the click
        // is ignored.
        if (recyclerView == null)
            return;

        clickedPosition = recyclerView.getChildAdapterPosition(view);
        // A negative value is RecyclerView.NO_POSITION: the view is no longer tied to a row.
        if (clickedPosition < 0)
            return;
        BTNotification item = notifications.get(clickedPosition);

        if (clickListener != null) {
            clickListener.onNotificationClick(item);
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        if (recyclerView == null)
            return false;

        clickedPosition = recyclerView.getChildAdapterPosition(view);
        if (clickedPosition < 0)
            return false;
        BTNotification item = notifications.get(clickedPosition);

        boolean result = false;
        if (longClickListener != null) {
            result = longClickListener.onNotificationLongClick();
        } else {
            // メニューダイアログ表示
            MenuDialogFragment fragment = MenuDialogFragment.newNotificationMenu(item);
            // commitAllowingStateLoss lets the transaction run even after the activity has saved
            // its state, at the cost of the dialog not being restored. The long click is reported
            // as consumed.
            fragmentManager.beginTransaction().add(fragment, "noti_menu_dialog")
                    .commitAllowingStateLoss();
            result = true;
        }
        return result;
    }

    /**
     * Looks up every child view of the row once, at creation, so binding only has to set values.
     */
    public final class NotificationViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView, typeIconView, protectedIcon;
        TextView titleView, userNameView, screenNameView, timeView, textView;
        TextView quoteNameView, quoteScreenNameView, quoteTextView;
        LinearLayout sourceUsersLayout;
        View userNameLayout, quoteLayout;

        public NotificationViewHolder(View view) {
            super(view);

            avatarView = (ImageView) view.findViewById(R.id.user_icon_img);
            typeIconView = (ImageView) view.findViewById(R.id.type_icon_img);
            titleView = (TextView) view.findViewById(R.id.nt_title);
            userNameLayout = view.findViewById(R.id.user_name_layout);
            userNameView = (TextView) view.findViewById(R.id.tw_username);
            screenNameView = (TextView) view.findViewById(R.id.tw_screen_name);
            protectedIcon = (ImageView) view.findViewById(R.id.protected_icon);
            timeView = (TextView) view.findViewById(R.id.nt_time);
            sourceUsersLayout = (LinearLayout) view.findViewById(R.id.source_user_layout);
            textView = (TextView) view.findViewById(R.id.nt_text);
            quoteLayout = view.findViewById(R.id.quote_layout);
            quoteNameView = (TextView) view.findViewById(R.id.quote_name);
            quoteScreenNameView = (TextView) view.findViewById(R.id.quote_screen_name);
            quoteTextView = (TextView) view.findViewById(R.id.quote_text);
        }
    }

}
