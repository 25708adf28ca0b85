/*
 * Binds Twitter users to a RecyclerView in one of four row kinds: plain user rows, user cards,
 * rows built from searched-status JsonHash maps, and a loading placeholder. Rows come from users,
 * or from statuses when users is empty and statuses has entries; getItemCount and getItemViewType
 * apply the same rule. Row taps go through this adapter's onClick and onLongClick, which need the
 * RecyclerView stored at attach time to turn a view into a position. When followingIds is set,
 * user rows get a follow button that sends a follow or unfollow request, updates followingIds and
 * users on success and redraws the row when the request completes.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;

import twitter4j.TwitterException;

/**
 * User List Adapter
 */
public final class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_LOADING_ROW = 1;
    private static final int VIEW_TYPE_USER_CARD = 2;
    private static final int VIEW_TYPE_SEARCH_STATUS = 3;

    Context context;
    private LayoutInflater inflater;
    /**
     * Set on attach and cleared on detach; the click handlers do nothing while it is null.
     */
    private RecyclerView recyclerView;
    private Picasso picasso;
    /**
     * Read once from preferences at construction; 0 makes onBindViewHolder pick the smaller icon
     * URL.
     */
    private int iconQuality;
    /**
     * Set only by the three-argument constructor, and then every row is drawn as a card.
     */
    private boolean cardMode = false;

    ArrayList<BTTwitterUser> users;
    /**
     * When true, the last entry of users is drawn as a loading row instead of a user.
     */
    public boolean showLoadingRow = false;
    /**
     * Used only while users is empty; bind reads the keys id, profileImgUrl, name and screenName
     * from each map.
     */
    public ArrayList<net.vvakame.util.jsonpullparser.util.JsonHash> statuses;

    public UserClickListener userClickListener;
    public UserLongClickListener userLongClickListener;
    public StatusClickListener statusClickListener;

    // Follow block
    public ArrayList<Long> followingIds;
    /**
     * Holds the subscription of the latest follow or unfollow request; each button tap replaces
     * it.
     */
    public rx.Subscription subscription;


    public UserAdapter(Context context)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.picasso = Picasso.with(context);
        // Starts with an empty list so addUser works without a list being passed in.
        this.users = new ArrayList<BTTwitterUser>();

        // Icon quality
        this.iconQuality = AppPrefs.getUserIconQualityIndex(this.context);
    }


    public UserAdapter(Context context, ArrayList<BTTwitterUser> users)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.picasso = Picasso.with(context);
        this.users = users;

        // Icon quality
        this.iconQuality = AppPrefs.getUserIconQualityIndex(this.context);
    }



    public UserAdapter(Context context, ArrayList<BTTwitterUser> users, byte show_card_mode)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.picasso = Picasso.with(context);
        this.users = users;
        // Every row of this adapter becomes a card row, whatever the byte argument holds.
        this.cardMode = true;

        // Icon quality
        this.iconQuality = AppPrefs.getUserIconQualityIndex(this.context);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);

        this.recyclerView = null;
    }


    public void addUser(BTTwitterUser user)
    {
        // Does not notify the RecyclerView; the caller must call a notify method for the new row
        // to show.
        this.users.add(user);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {

            // Loading ViewHolder
            case VIEW_TYPE_LOADING_ROW:
                // The loading row gets no click listeners; the click handlers also skip it by view
                // type.
                View loadingView = inflater.inflate(R.layout.tweet_loading_row, parent, false);
                viewHolder = new LoadingViewHolder(loadingView);
                break;

            // Card ViewHolder
            case VIEW_TYPE_USER_CARD:
                View view = inflater.inflate(R.layout.account_card, parent, false);
                // The adapter itself is the listener for every row, so the row's position is
                // resolved when it is clicked, not captured when it is bound.
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                viewHolder = new UserCardViewHolder(view);
                break;

            // Usual ViewHolder(for USER or SEARCHED STATUS)
            default:
                // Both user rows and searched-status rows use this layout, so both get
                // UserViewHolder.
                view = inflater.inflate(R.layout.users_row, parent, false);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                viewHolder = new UserViewHolder(view);
                break;
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The holder's own view type decides the branch; loading rows fall through both branches
        // and get no binding.
        int viewType = holder.getItemViewType();

        if (viewType == VIEW_TYPE_USER_CARD) {

            UserCardViewHolder cardViewHolder = (UserCardViewHolder) holder;
            BTTwitterUser user = this.users.get(position);

            if (user != null) {
                picasso.load(user.profileImgUrlHttps).into(cardViewHolder.iconImage);

                // profileBackgroundColor must be a hex colour without '#', since parseColor throws
                // IllegalArgumentException on a string it cannot read.
                cardViewHolder.bannerLayout.setBackgroundColor(Color.parseColor("#" + user.profileBackgroundColor));
                if (user.profileBannerUrl != null) {
                    // Every occurrence of "web" in the banner URL is swapped for the size
                    // "600x200", for example a URL ending in "/web" ends in "/600x200".
                    String url = user.profileBannerUrl.replace("web", "600x200");
                    picasso.load(url).into(cardViewHolder.bannerImage);
                }

                cardViewHolder.username.setText(user.name);
                cardViewHolder.screenName.setText("@" + user.screenName);
            }

        } else if (viewType != VIEW_TYPE_LOADING_ROW) {

            final UserViewHolder userViewHolder = (UserViewHolder) holder;
            // Hidden first because holders are recycled; it is shown again below only when the
            // follow-button conditions hold.
            userViewHolder.followButton.setVisibility(View.GONE);
            final long clickedUserId;

            if (viewType == VIEW_TYPE_SEARCH_STATUS) {

                userViewHolder.description.setVisibility(View.GONE);
                userViewHolder.followButton.setVisibility(View.GONE);

                net.vvakame.util.jsonpullparser.util.JsonHash status = statuses.get(position);
                // The map's id is used as the user id for the follow check and for follow
                // requests.
                clickedUserId = status.getLongOrNull("id");
                picasso.load(status.getStringOrNull("profileImgUrl")).into(userViewHolder.userIcon);
                userViewHolder.username.setText(status.getStringOrNull("name"));
                userViewHolder.screenName.setText("@" + status.getStringOrNull("screenName"));

            } else {

                BTTwitterUser user = users.get(position);
                clickedUserId = user.getUserId();
                // Icon size: API above 21 uses the original URL, otherwise the bigger one.
                // iconQuality 0 drops one step, so API 22+ gets bigger and API 21 or lower gets
                // the default URL.
                String url = !(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? user.biggerProfileImgUrlHttps : user.originalProfileImgUrlHttps;
                // With quality 0, API 22 and up gets the bigger URL and API 21 or lower gets the
                // default one.
                if (iconQuality == 0)
                    url = (!(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? user.profileImgUrlHttps : user.biggerProfileImgUrlHttps);

                picasso.load(url).into(userViewHolder.userIcon);
                userViewHolder.username.setText(user.name);
                userViewHolder.screenName.setText("@" + user.screenName);
                userViewHolder.description.setText(AppUtils.fromHtmlText(user.getFormattedDescription()));
                if (user.isProtected)
                    userViewHolder.protectedIcon.setVisibility(View.VISIBLE);
                else
                    userViewHolder.protectedIcon.setVisibility(View.GONE);
            }

            // Follow button
            if (followingIds != null && followingIds.size() > 0 && clickedUserId != TwitterHelper.getActiveSession().getId()) {

                // Reached only when followingIds has entries and the row's user is not the active
                // session user, so your own row never gets a button.
                userViewHolder.followButton.setVisibility(View.VISIBLE);

                // The icon colour is chosen by theme: any theme index above 0 uses the black
                // icons, index 0 uses the white ones.
                int followingIconRes = AppPrefs.getThemeIndex(context) > 0 ? R.drawable.bt_ic_user_check_black : R.drawable.bt_ic_user_check_white;
                int followIconRes = AppPrefs.getThemeIndex(context) > 0 ? R.drawable.bt_ic_user_plus_black_op50 : R.drawable.bt_ic_user_plus_white_op50;

                // The icon reflects the current followingIds, which the request callback below
                // updates before the row is redrawn.
                if (followingIds.contains(clickedUserId)) {
                    userViewHolder.followButton.setImageResource(followingIconRes);
                } else {
                    userViewHolder.followButton.setImageResource(followIconRes);
                }

                userViewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Get which followButton clicked
                        final int position = recyclerView.getChildAdapterPosition(userViewHolder.itemView);
                        // The position is looked up at tap time because the holder may have been
                        // rebound to another row; a negative value means it is no longer tied to a
                        // row.
                        if (position < 0)
                            return;
                        // 101: follow, 102: unfollow
                        final int action = (followingIds.contains(clickedUserId) ? 102 : 101);

                        // The check happens before any request, so with no network only a toast is
                        // shown and nothing changes.
                        if (!Utils.isNetworkConnected(context)) {
                            Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                            return;
                        }

                        // Captured before the request so the success callback can record the
                        // follow against the user who made it.
                        final long currentUserId = TwitterHelper.getActiveSession().getId();
                        // Only follows are checked against the follow limit; unfollows always go
                        // ahead.
                        if (action == 101 && BTTwitterUser.isFollowLimited(context)) {
                            Utils.showLongToast(context, context.getString(R.string.restricted_common_msg));
                            return;
                        }

                        // Request
                        subscription = BTTwApi.userAction(context, clickedUserId, action, new Observer() {
                            @Override
                            public void onNext(Object o) {
                                // The request emits the updated user, which replaces this row's
                                // data below.
                                BTTwitterUser notificatedUser = (BTTwitterUser) o;

                                if (action == 101) {
                                    BTTwitterUser.recordFollowAction(context, currentUserId);
                                    Utils.showShortToast(context, context.getString(R.string.followed_user_msg));
                                    followingIds.add(notificatedUser.getUserId());
                                } else if (action == 102) {
                                    Utils.showShortToast(context, context.getString(R.string.unfollowed_user_msg));
                                    // Long.valueOf makes this call remove(Object), which removes
                                    // the id; a plain long would pick remove(int) and remove by
                                    // index.
                                    followingIds.remove(Long.valueOf(notificatedUser.getUserId()));
                                }

                                // Toggle (a search-status row has no entry in users)
                                if (viewType != VIEW_TYPE_SEARCH_STATUS)
                                    users.set(position, notificatedUser);
                            }

                            @Override
                            public void onCompleted() {
                                // The row is redrawn from onCompleted, not from the result callback.
                                notifyItemChanged(position);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e != null) {
                                    // The error is cast to TwitterException so TwitterHelper can
                                    // turn it into a message.
                                    String errMsg = TwitterHelper.getErrorMessage(context, (TwitterException) e);
                                    Utils.showLongToast(context, errMsg);
                                }
                            }
                        });
                    }
                });
            }
        }
    }


    @Override
    public int getItemCount()
    {
        // A null users list means zero rows, even when statuses has entries.
        if (users == null) return 0;
        // Statuses are counted only when users is empty, for example 0 users and 5 statuses gives
        // 5 rows; otherwise the count is users.size().
        return (users.size() == 0 && statuses != null && statuses.size() > 0 ? statuses.size() : users.size());
    }


    @Override
    public int getItemViewType(int position)
    {
        // Card mode wins over both other rules, so a card adapter never shows a loading or
        // search-status row.
        if (cardMode) {
            return VIEW_TYPE_USER_CARD;
        } else {
            if (users.size() == 0 && statuses != null && statuses.size() > 0) {
                return VIEW_TYPE_SEARCH_STATUS;
            } else {
                // The loading row takes the last slot of users, for example 20 users with
                // showLoadingRow set gives 19 user rows and a loading row at position 19.
                return (showLoadingRow && position == users.size() - 1 ? VIEW_TYPE_LOADING_ROW : VIEW_TYPE_USER);
            }
        }
    }


    ////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////


    @Override
    public void onClick(View view)
    {
        if (recyclerView == null)
            return;

        int clickedPosition = recyclerView.getChildAdapterPosition(view);

        // A negative value is RecyclerView.NO_POSITION: the view is no longer tied to a row.
        if (clickedPosition < 0 || getItemViewType(clickedPosition) == VIEW_TYPE_LOADING_ROW)
            return;

        // userClickListener has priority; statusClickListener is only called when no user listener
        // is set.
        if (this.userClickListener != null) {
            // User
            BTTwitterUser clickedUser = this.users.get(clickedPosition);
            this.userClickListener.onUserClick(clickedUser);
        } else if (this.statusClickListener != null) {
            // Status
            this.statusClickListener.onStatusClick(this.statuses.get(clickedPosition));
        }
    }


    @Override
    public boolean onLongClick(View view)
    {
        if (recyclerView == null)
            return false;

        int clickedPosition = recyclerView.getChildAdapterPosition(view);

        if (clickedPosition < 0 || getItemViewType(clickedPosition) == VIEW_TYPE_LOADING_ROW)
            return false;

        // Only a set long-click listener can consume the press; otherwise false is returned and
        // the press is not consumed.
        if (this.userLongClickListener != null) {
            BTTwitterUser clickedUser = this.users.get(clickedPosition);
            return this.userLongClickListener.onUserLongClick();
        }

        return false;
    }


    ////////////////////////////////////////////////
    // ViewHolders & Interfaces
    ////////////////////////////////////////////////


    public final class UserViewHolder extends RecyclerView.ViewHolder
    {
        ImageView userIcon;
        ImageButton followButton;
        ImageView protectedIcon;
        TextView username;
        TextView screenName;
        TextView description;

        public UserViewHolder(View itemView)
        {
            super(itemView);
            userIcon = (ImageView) itemView.findViewById(R.id.user_icon_img);
            followButton = (ImageButton) itemView.findViewById(R.id.follow_status_btn);
            protectedIcon = (ImageView) itemView.findViewById(R.id.protected_icon);
            username = (TextView) itemView.findViewById(R.id.tw_username);
            screenName = (TextView) itemView.findViewById(R.id.tw_screen_name);
            description = (TextView) itemView.findViewById(R.id.profile_description);
        }
    }


    /**
     * Views for account_card rows; onBindViewHolder fills the icon, banner, name and screen name.
     */
    public final class UserCardViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout cardLayout;
        LinearLayout bannerLayout;
        ImageView bannerImage;
        ImageView iconImage;
        TextView username;
        TextView screenName;

        public UserCardViewHolder(View itemView)
        {
            super(itemView);
            cardLayout = (LinearLayout) itemView.findViewById(R.id.card_layout);
            bannerLayout = (LinearLayout) itemView.findViewById(R.id.profile_banner_layout);
            bannerImage = (ImageView) itemView.findViewById(R.id.profile_banner);
            iconImage = (ImageView) itemView.findViewById(R.id.profile_icon_img);
            username = (TextView) itemView.findViewById(R.id.tw_username);
            screenName = (TextView) itemView.findViewById(R.id.tw_screen_name);
        }
    }


    // Progress bar for loading more tweet
    public static final class LoadingViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * A placeholder row with no bound data.
         */
        public LoadingViewHolder(View itemView)
        {
            super(itemView);
        }
    }


    public interface UserClickListener
    {
        void onUserClick(BTTwitterUser user);
    }


    public interface StatusClickListener
    {
        void onStatusClick(net.vvakame.util.jsonpullparser.util.JsonHash status);
    }


    public interface UserLongClickListener
    {
        boolean onUserLongClick();
    }
}
