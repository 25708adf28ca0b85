/*
 * Adapts a list of BTStatus items into RecyclerView rows: plain tweets, loading placeholders, a
 * "more" row, a profile header and a status detail row. getItemViewType picks the row kind,
 * onCreateViewHolder inflates a layout for it, and onBindViewHolder fills tweet, detail and
 * profile rows using display preferences cached in static fields by the constructor. Taps reach
 * the adapter's own onClick and onLongClick, or per-view listeners from createClickListener that
 * dispatch on the view id. Status actions (retweet, undo retweet, favorite, unfavorite, delete)
 * run in StatusActionTask and then patch the statuses list and notify the RecyclerView. They pick
 * their target from the shared fields selectedStatus, selectedPosition and fromDetail, so those
 * must be set before an action starts. Follow, mute, block and report go through runUserAction,
 * which then reloads the relationship and broadcasts it for the profile screen.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.DmConversationActivity;
import me.b0ne.android.apps.beeter.activities.EditProfileActivity;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.activities.UserFavoritesActivity;
import me.b0ne.android.apps.beeter.activities.UserListsActivity;
import me.b0ne.android.apps.beeter.activities.UserMediaActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.activities.UsersViewActivity;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.HttpHelper;
import me.b0ne.android.apps.beeter.models.MediaEntity2;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;
import me.b0ne.android.apps.beeter.models.RelationshipApiClient;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.config.AdConfig;
import me.b0ne.android.apps.beeter.models.settings.MediaCache;
import me.b0ne.android.apps.beeter.models.settings.VideoLinkClickListener;
import me.b0ne.android.apps.beeter.models.settings.ThumbnailCallback;
import me.b0ne.android.apps.beeter.models.settings.VideoPageCallback;
import me.b0ne.android.apps.beeter.models.settings.InstagramThumbnailCallback;
import me.b0ne.android.apps.beeter.models.settings.InstagramOembedCallback;
import me.b0ne.android.apps.beeter.models.settings.FlickrThumbnailCallback;
import me.b0ne.android.apps.beeter.models.settings.FlickrPhotoInfoCallback;
import me.b0ne.android.apps.beeter.models.twitter.RelationshipResponse;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * The adapter is itself the click and long-click listener for tweet rows and the click listener
 * for "more" rows. It maps each tap back to a list index through the attached RecyclerView.
 * Callers may read and mutate the public statuses list and flags directly. Adapter positions equal
 * indices in statuses, placeholder items included.
 */
public final class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * These preference snapshots are static, so every constructor call overwrites them for all
     * adapters. TweetViewHolder also reads fontSize and iconSizeType when it is built. tapAction 1
     * opens the status detail on tap; any other value shows the status menu.
     */
    private static int tapAction;
    /**
     * Drawable used when a status is favorited. It is a star or a heart depending on favStarMode,
     * and both the fav icon and the detail fav button use it.
     */
    private static int favIconResId;
    /**
     * Theme attribute resolved to the "not favorited" icon. Only its resourceId is used, in the
     * list row's favIcon and the detail row's favBtn.
     */
    private static TypedValue favOffIcon;
    /**
     * Resolved from a theme attribute. On the profile header it replaces the protected icon's
     * image when the user is verified but not protected.
     */
    private static TypedValue verifiedIcon;
    /**
     * Default retweet icon. Binding resets retweetBtn and rtIcon to it unless the current user has
     * retweeted, in which case a green drawable is used instead.
     */
    private static TypedValue retweetIcon;
    /**
     * Greater than zero selects the light-theme mention highlight and darker count text in the
     * detail row.
     */
    private static int themeType;
    /**
     * True switches icons and labels to the star/"fav" wording, false to the heart/"like" wording,
     * including success toasts.
     */
    private static boolean favStarMode;
    /**
     * When true, list rows show no attached or external media and quote thumbnails are hidden. The
     * detail row still shows attached and external media.
     */
    private static boolean hideMedia;
    /**
     * Base text size in sp. The holder constructor shrinks from it for list rows, and the detail
     * bind enlarges from it.
     */
    private static int fontSize;
    /**
     * Any value above zero shrinks the avatar to the small timeline icon dimension when a holder
     * is created.
     */
    private static int iconSizeType;

    /**
     * Friendship data for the profile header, set by the owner. While it is null the header shows
     * the follow button and leaves the DM button and "follows you" label in their layout state.
     */
    public RelationshipResponse relationship;
    /**
     * Holds the subscription from the latest runUserAction call, so the owner can unsubscribe when
     * it goes away.
     */
    public rx.Subscription subscription;
    /**
     * When set, a tap on a tweet row is handed to this listener instead of opening the detail
     * screen or the menu.
     */
    public OnStatusClickListener statusClickListener;
    /**
     * When set, onLongClick returns false without showing the menu, so the long press is not
     * consumed here.
     */
    public OnStatusLongClickListener statusLongClickListener;
    /**
     * Called from onClick for "more" rows without a null check, so it must be set whenever such a
     * row can appear.
     */
    public MoreListener moreListener;
    /**
     * Set while attached and cleared on detach. onClick and onLongClick ignore events while it is
     * null.
     */
    private RecyclerView recyclerView;
    /**
     * Source of every profile header field and of the profile actions. It must be non-null once
     * profileMode is on.
     */
    private BTTwitterUser profileUser;
    /**
     * Status that the next StatusActionTask targets, taking precedence over selectedPosition.
     * Taps, createClickListener and the menu and cancel-retweet entry points overwrite it.
     */
    private BTStatus selectedStatus;
    /**
     * Index into statuses of the last tapped or long-pressed row. StatusActionTask reads
     * statuses.get(selectedPosition) before any override, so it must be a valid index when an
     * action runs.
     */
    public int selectedPosition = 0;
    /**
     * When true, the last item is reported as a footer loading row (type 1) whatever its contents.
     */
    public boolean showLoadingRow = false;
    /**
     * When true, item 0 is treated as a header placeholder (type 2). removePlaceholder removes it
     * and clears the flag.
     */
    public boolean headerLoading = false;
    /**
     * Set only by setProfileUser. It makes item 0 the profile header and changes how
     * cancel-retweet and the media and favorites counters behave.
     */
    private boolean profileMode = false;
    /**
     * Turns the background highlight on tweets that mention the logged-in user on or off.
     */
    public boolean highlightMentions = true;
    /**
     * Set by detail-row buttons so StatusActionTask acts on the detail row (viewType 3). It is
     * cleared only in the success branches of onPostExecute.
     */
    public boolean fromDetail = false;
    /**
     * Controls whether the ad container in the profile header and the detail row is shown and
     * loaded.
     */
    public boolean showAd = false;
    /**
     * Copied from AdConfig. When false, the profile media counter opens an upsell dialog instead
     * of the media screen.
     */
    private boolean beeterS = false;
    private Activity activity;
    Context context;
    private BTTwitterUser loginUser;
    private LayoutInflater inflater;
    private Picasso picasso;
    /**
     * Backing list. Positions here are adapter positions, including loading and "more" placeholder
     * items.
     */
    public List<BTStatus> statuses;
    private FragmentManager fragmentManager;
    /**
     * Avatar quality preference. Zero picks a larger avatar URL in onBindViewHolder.
     */
    private int imageQuality;

    public TimelineAdapter(Activity activity, FragmentManager fragmentManager) {
        this(activity, fragmentManager, new ArrayList<BTStatus>());
    }

    /**
     * Caches preferences and theme-resolved icon resources before any row is built, because
     * holders and binding read them statically. It uses the application context for preferences,
     * theme lookups and Picasso, and keeps the activity only for finish and sharing.
     */
    public TimelineAdapter(Activity activity, FragmentManager fragmentManager, List<BTStatus> statuses) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        this.loginUser = BTTwitterUser.loadCurrentUser(this.context);
        this.inflater = activity.getLayoutInflater();
        this.picasso = Picasso.with(this.context);
        this.statuses = statuses;
        this.fragmentManager = fragmentManager;
        themeType = AppPrefs.getThemeIndex(this.context);
        favStarMode = AppPrefs.isShowFavToLike(this.context);
        hideMedia = AppPrefs.isNotPreviewImage(this.context);
        fontSize = AppPrefs.getTweetTextSize(this.context);
        iconSizeType = AppPrefs.getUserIconSizeIndex(this.context);
        tapAction = AppPrefs.getTweetTapIndex(this.context);

        verifiedIcon = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.BTVerifiedUserOp50, verifiedIcon, true);
        // The favorited icon is a fixed drawable, while the unfavorited icon comes from a theme
        // attribute resolved below.
        favIconResId = favStarMode ? R.drawable.ic_star_yellow_op70 : R.drawable.bt_ic_heart_pink_op70;

        // The heart attribute is resolved first, then overwritten by the star attribute in star
        // mode. resourceId ends up pointing at the matching outline icon.
        favOffIcon = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.BTHeartIconOp50, favOffIcon, true);
        if (favStarMode) {
            this.context.getTheme().resolveAttribute(R.attr.BTStarIconOp50, favOffIcon, true);
        }
        retweetIcon = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.BTRtIconOp50, retweetIcon, true);
        this.imageQuality = AppPrefs.getUserIconQualityIndex(this.context);

        AdConfig adConfig = AdConfig.load(this.context);
        this.beeterS = adConfig.isBeeterS;
        // Prepares MediaCache, whose urlCache is read when external Vine, Instagram and Flickr
        // thumbnails are bound.
        MediaCache.init();
    }

    /**
     * Holder for view types 1, 2 and 5. onBindViewHolder does nothing for these types, so the
     * inflated loading layout is shown as is.
     */
    public static final class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder for the profile header (type 3). It is also reused for the "more" row (type 4), which
     * is never bound, so for that row these fields are not read.
     */
    public static final class ProfileViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        ImageButton replyButton;
        ImageButton dmButton;
        Button followButton;
        ImageButton unfollowButton;
        Button editButton;
        ImageButton optionsButton;
        ImageView protectedIcon;
        TextView nameText;
        TextView screenNameText;
        TextView followingYouText;
        TextView descriptionText;
        View locationLayout;
        TextView locationText;
        View linkLayout;
        TextView urlText;
        View tweetNumLayout;
        TextView tweetNumText;
        View followLayout;
        TextView followNumText;
        View followerLayout;
        TextView followerNumText;
        View favLayout;
        TextView favNumText;
        TextView favLabelText;
        View mediaLayout;
        TextView mediaNumText;
        View listsLayout;
        TextView listsNumText;
        LinearLayout profileMsgLayout;
        TextView profileMsgText;
        View adLayout;

        public ProfileViewHolder(View itemView) {
            super(itemView);

            this.avatar = (ImageView) itemView.findViewById(R.id.profile_icon_img);
            this.replyButton = (ImageButton) itemView.findViewById(R.id.send_reply_btn);
            this.dmButton = (ImageButton) itemView.findViewById(R.id.send_dm_btn);
            this.followButton = (Button) itemView.findViewById(R.id.follow_btn);
            this.unfollowButton = (ImageButton) itemView.findViewById(R.id.un_follow_btn);
            this.editButton = (Button) itemView.findViewById(R.id.edit_btn);
            this.optionsButton = (ImageButton) itemView.findViewById(R.id.options_btn);
            this.protectedIcon = (ImageView) itemView.findViewById(R.id.protected_icon);
            this.nameText = (TextView) itemView.findViewById(R.id.profile_user_name);
            this.screenNameText = (TextView) itemView.findViewById(R.id.profile_screen_name);
            this.followingYouText = (TextView) itemView.findViewById(R.id.profile_following_you);
            this.descriptionText = (TextView) itemView.findViewById(R.id.profile_description);
            this.locationLayout = itemView.findViewById(R.id.location_view_layout);
            this.locationText = (TextView) itemView.findViewById(R.id.profile_location);
            this.linkLayout = itemView.findViewById(R.id.link_view_layout);
            this.urlText = (TextView) itemView.findViewById(R.id.profile_url);
            this.tweetNumLayout = itemView.findViewById(R.id.tweet_num_layout);
            this.tweetNumText = (TextView) itemView.findViewById(R.id.tweet_num);
            this.followLayout = itemView.findViewById(R.id.follow_num_layout);
            this.followNumText = (TextView) itemView.findViewById(R.id.follow_num);
            this.followerLayout = itemView.findViewById(R.id.follower_num_layout);
            this.followerNumText = (TextView) itemView.findViewById(R.id.follower_num);
            this.favLayout = itemView.findViewById(R.id.fav_num_layout);
            this.favNumText = (TextView) itemView.findViewById(R.id.fav_num);
            this.favLabelText = (TextView) itemView.findViewById(R.id.fav_text);
            this.mediaLayout = itemView.findViewById(R.id.media_num_layout);
            this.mediaNumText = (TextView) itemView.findViewById(R.id.media_num);
            this.listsLayout = itemView.findViewById(R.id.lists_num_layout);
            this.listsNumText = (TextView) itemView.findViewById(R.id.lists_num);
            this.profileMsgLayout = (LinearLayout) itemView.findViewById(R.id.profile_msg_layout);
            this.profileMsgText = (TextView) itemView.findViewById(R.id.profile_msg);
            this.adLayout = itemView.findViewById(R.id.ad_layout);
        }
    }

    /**
     * Receives the adapter position of the tapped "more" row.
     */
    public interface MoreListener {
        void onMoreClick(int i);
    }

    /**
     * Has no methods. Only whether a listener is set matters, as checked in onLongClick.
     */
    public interface OnStatusLongClickListener {}

    /**
     * Receives the tapped status in place of the default tap action.
     */
    public interface OnStatusClickListener {
        void onStatusClick(BTStatus status);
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

    /**
     * Does not notify the RecyclerView, so the caller must trigger a refresh. The same applies to
     * addStatuses and insertStatusSilently(bTStatus, i).
     */
    public final void addStatus(BTStatus bTStatus) {
        this.statuses.add(bTStatus);
    }

    public final void addStatuses(List<BTStatus> list) {
        this.statuses.addAll(list);
    }

    /**
     * Indices at or past the end are ignored. For example, with 3 items, i = 3 fails the check 3
     * >= 4 and nothing is removed or notified.
     */
    public final void removeStatusAt(int i) {
        if (this.statuses.size() >= i + 1) {
            this.statuses.remove(i);
            notifyItemRemoved(i);
        }
    }

    /**
     * Inserts at i and notifies. i must be between 0 and the list size, or List.add throws.
     */
    public final void insertStatus(BTStatus bTStatus, int i) {
        this.statuses.add(i, bTStatus);
        notifyItemInserted(i);
    }

    /**
     * Same insertion as insertStatus, but with no notification, for batch edits followed by one
     * refresh.
     */
    public final void insertStatusSilently(BTStatus bTStatus, int i) {
        this.statuses.add(i, bTStatus);
    }

    /**
     * Does nothing unless headerLoading is set. Clearing the flag lets getItemViewType stop
     * treating position 0 as a loading row.
     */
    public final void removePlaceholder() {
        if (this.headerLoading) {
            if (this.statuses.size() > 0) {
                this.statuses.remove(0);
            }
            notifyItemRemoved(0);
            this.headerLoading = false;
        }
    }

    /**
     * Switches the adapter into profile layout for the rest of its life. Nothing is notified, so
     * the caller must refresh the header row.
     */
    public final void setProfileUser(BTTwitterUser bTTwitterUser) {
        this.profileMode = true;
        this.profileUser = bTTwitterUser;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = null;
        switch (i) {
            case 1:
            case 2:
            case 5:
                holder = new LoadingViewHolder(this.inflater.inflate(R.layout.tweet_loading_row, viewGroup, false));
                break;
            case 3:
                holder = new ProfileViewHolder(this.inflater.inflate(R.layout.profile_detail_view, viewGroup, false));
                break;
            case 4:
                holder = new ProfileViewHolder(this.inflater.inflate(R.layout.more_view_tweet_row, viewGroup, false));
                // "More" rows route taps through onClick, which forwards the position to
                // moreListener.
                holder.itemView.setOnClickListener(this);
                break;
            case 6:
                View v = this.inflater.inflate(R.layout.status_detail, viewGroup, false);
                holder = new TweetViewHolder(v);
                break;
            default:
                View v2 = this.inflater.inflate(R.layout.tweet, viewGroup, false);
                // Tweet rows report taps to onClick and long presses to onLongClick. Both resolve
                // the status from the row's adapter position.
                v2.setOnClickListener(this);
                v2.setOnLongClickListener(this);
                holder = new TweetViewHolder(v2);
                break;
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        int itemViewType = holder.getItemViewType();
        if (itemViewType == 3) {
            ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            // Profile headers need profileUser to be set, since it is dereferenced here without a
            // check.
            this.picasso.load(this.profileUser.getBigProfileImageUrl()).into(profileViewHolder.avatar);
            // Profile controls get listeners built with a null status. Their cases in the
            // dispatcher read only profileUser and relationship.
            profileViewHolder.avatar.setOnClickListener(createClickListener(null));
            profileViewHolder.optionsButton.setOnClickListener(createClickListener(null));
            // On the user's own profile, social buttons are hidden and the edit button is shown.
            if (this.loginUser.getUserId() == this.profileUser.getUserId()) {
                profileViewHolder.replyButton.setVisibility(View.GONE);
                profileViewHolder.dmButton.setVisibility(View.GONE);
                profileViewHolder.followButton.setVisibility(View.GONE);
                profileViewHolder.unfollowButton.setVisibility(View.GONE);
                profileViewHolder.editButton.setVisibility(View.VISIBLE);
                profileViewHolder.editButton.setOnClickListener(createClickListener(null));
            } else {
                // Unfollow is shown only when the relationship says the login user follows this
                // user. Without a relationship, follow is offered.
                if (this.relationship != null && this.relationship.getSource().following) {
                    profileViewHolder.unfollowButton.setVisibility(View.VISIBLE);
                    profileViewHolder.followButton.setVisibility(View.GONE);
                } else {
                    profileViewHolder.unfollowButton.setVisibility(View.GONE);
                    profileViewHolder.followButton.setVisibility(View.VISIBLE);
                }
                profileViewHolder.replyButton.setOnClickListener(createClickListener(null));
                profileViewHolder.dmButton.setOnClickListener(createClickListener(null));
                profileViewHolder.followButton.setOnClickListener(createClickListener(null));
                profileViewHolder.unfollowButton.setOnClickListener(createClickListener(null));
                // Applied after the follow/unfollow choice, so a blocked user hides the follow
                // button even though it was just made visible.
                if (this.relationship != null && this.relationship.getSource().blocking) {
                    profileViewHolder.followButton.setVisibility(View.GONE);
                }
            }
            // The protected icon view also serves as the verified badge. Protected wins: a
            // verified user's badge shows only when the account is not protected.
            if (this.profileUser.isProtected) {
                profileViewHolder.protectedIcon.setVisibility(View.VISIBLE);
            } else {
                profileViewHolder.protectedIcon.setVisibility(View.GONE);
                if (this.profileUser.isVerified) {
                    profileViewHolder.protectedIcon.setVisibility(View.VISIBLE);
                    profileViewHolder.protectedIcon.setImageResource(verifiedIcon.resourceId);
                }
            }
            profileViewHolder.nameText.setText(this.profileUser.name);
            String screenNameLabel = "@" + this.profileUser.screenName;
            // The "follows you" label is only ever made visible here. Otherwise it keeps whatever
            // visibility the layout gives it.
            if (this.relationship != null && this.relationship.getSource().followedBy) {
                profileViewHolder.followingYouText.setVisibility(View.VISIBLE);
            }
            // The DM button follows relationship.canDm. A null relationship leaves it unchanged.
            // The own-profile check after this forces it hidden regardless.
            if (this.relationship != null && !this.relationship.getSource().canDm) {
                profileViewHolder.dmButton.setVisibility(View.GONE);
            }
            if (this.relationship != null && this.relationship.getSource().canDm) {
                profileViewHolder.dmButton.setVisibility(View.VISIBLE);
            }
            if (this.loginUser.getUserId() == this.profileUser.getUserId()) {
                profileViewHolder.dmButton.setVisibility(View.GONE);
            }
            profileViewHolder.screenNameText.setText(screenNameLabel);
            // An empty plain bio hides the description. Otherwise the bio is shown with links that
            // respond to taps.
            if (this.profileUser.getPlainDescription().length() > 0) {
                SpannableString description = TwitterHelper.linkifyUserBio(this.context, this.profileUser);
                profileViewHolder.descriptionText.setText(description);
                profileViewHolder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                profileViewHolder.descriptionText.setVisibility(View.GONE);
            }
            // The location row is only made visible when a non-empty location exists. It is never
            // hidden here.
            String location = this.profileUser.location;
            if (location != null && location.length() > 0) {
                profileViewHolder.locationLayout.setVisibility(View.VISIBLE);
                profileViewHolder.locationText.setText(location);
            }
            // urlEntity must be non-null. The display URL is wrapped in <u> tags so fromHtml
            // renders it underlined. The tap opens the entity's "url" field, not the display text.
            String displayUrl = this.profileUser.urlEntity.getStringOrNull("displayUrl");
            if (displayUrl != null && displayUrl.length() > 0) {
                profileViewHolder.linkLayout.setVisibility(View.VISIBLE);
                String underlinedUrl = "<u>" + displayUrl + "</u>";
                profileViewHolder.urlText.setText(AppUtils.fromHtml(underlinedUrl));
                profileViewHolder.urlText.setOnClickListener(createClickListener(null));
            }
            // All five counters pass through AppUtils.formatCount. Their layouts open the matching
            // lists through the shared dispatcher.
            profileViewHolder.tweetNumText.setText(AppUtils.formatCount(this.profileUser.statusesCount));
            profileViewHolder.followNumText.setText(AppUtils.formatCount(this.profileUser.friendsCount));
            profileViewHolder.followerNumText.setText(AppUtils.formatCount(this.profileUser.followersCount));
            profileViewHolder.favNumText.setText(AppUtils.formatCount(this.profileUser.favouritesCount));
            profileViewHolder.listsNumText.setText(AppUtils.formatCount(this.profileUser.listedCount));
            profileViewHolder.followLayout.setOnClickListener(createClickListener(null));
            profileViewHolder.followerLayout.setOnClickListener(createClickListener(null));
            profileViewHolder.favLayout.setOnClickListener(createClickListener(null));
            profileViewHolder.listsLayout.setOnClickListener(createClickListener(null));
            profileViewHolder.mediaLayout.setOnClickListener(createClickListener(null));
            // The favorites counter label follows the fav/like wording chosen by favStarMode.
            profileViewHolder.favLabelText.setText(favStarMode ? R.string.fav_title : R.string.like_title);
            // Ads are loaded each time the header binds while showAd is true.
            if (!this.showAd) {
                profileViewHolder.adLayout.setVisibility(View.GONE);
            } else {
                profileViewHolder.adLayout.setVisibility(View.VISIBLE);
                AppUtils.loadAds(profileViewHolder.adLayout);
            }
        } else if (itemViewType == 0 || itemViewType == 6) {
            // Both tweet rows and detail rows use TweetViewHolder. Fields absent from one of the
            // layouts are null, which is why several steps below check for null.
            TweetViewHolder tweetViewHolder = (TweetViewHolder) holder;
            BTStatus bTStatus = this.statuses.get(i);
            // isRetweet is a Boolean and may be null. For a retweet, the header shows the
            // retweeter's icon and name, then bTStatus is swapped for the original so the rest of
            // the row describes the retweeted tweet.
            if (bTStatus.isRetweet != null && bTStatus.isRetweet) {
                tweetViewHolder.retweetUserLayout.setVisibility(View.VISIBLE);
                this.picasso.load(bTStatus.getUser().miniProfileImageURL).into(tweetViewHolder.retweetUserIcon);
                TextView textView = tweetViewHolder.retweetDesc;
                String retweeterName = bTStatus.getUser().name;
                // The retweet caption depends on the device language. "ja" and "th" get their own
                // wording around the retweeter's name, and every other language gets "<name>
                // retweeted".
                String language = Locale.getDefault().getLanguage();
                String retweetDesc = retweeterName + " retweeted";
                if (language.equals("ja")) {
                    retweetDesc = retweeterName + "\u3055\u3093\u304c\u30ea\u30c4\u30a4\u30fc\u30c8\u3057\u307e\u3057\u305f";
                } else if (language.equals("th")) {
                    retweetDesc = "\u0e04\u0e38\u0e13" + retweeterName + "\u0e23\u0e35\u0e17\u0e27\u0e35\u0e15";
                }
                textView.setText(retweetDesc);
                bTStatus = bTStatus.getRetweetedStatus();
            } else {
                tweetViewHolder.retweetUserLayout.setVisibility(View.GONE);
            }
            // The background is reset first because holders are recycled. Without this, a mention
            // highlight from a previous status would stick.
            if (tweetViewHolder.tweetMainLayout != null) {
                tweetViewHolder.tweetMainLayout.setBackgroundResource(android.R.color.transparent);
            }
            // Highlight tweets that mention the logged-in user
            if (this.loginUser != null && this.highlightMentions && bTStatus.getUserMentionEntities() != null) {
                net.vvakame.util.jsonpullparser.util.JsonArray mentions = bTStatus.getUserMentionEntities();
                // Stops at the first mention whose id equals the login user's id. The light-theme
                // selector is used when themeType is above zero.
                for (int i5 = 0; i5 < mentions.size(); i5++) {
                    if (mentions.getJsonHashOrNull(i5).getLongOrNull("id").longValue() == this.loginUser.getUserId()) {
                        if (themeType > 0) {
                            tweetViewHolder.tweetMainLayout.setBackgroundResource(R.drawable.bt_tweet_mention_selector_light);
                            break;
                        }
                        tweetViewHolder.tweetMainLayout.setBackgroundResource(R.drawable.bt_tweet_mention_selector);
                        break;
                    }
                }
            }
            BTTwitterUser user = bTStatus.getUser();
            final String screenName = user.screenName;
            final long statusId = bTStatus.statusId;
            String iconUrl = user.profileImageURL;
            // Avatar size depends on API level and imageQuality. Above Lollipop the default is the
            // mini image, and quality 0 raises it to the normal image. At Lollipop or below the
            // default is the normal image, and quality 0 raises it to the big image.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                iconUrl = user.miniProfileImageURL;
            }
            if (this.imageQuality == 0) {
                iconUrl = user.getBigProfileImageUrl();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    iconUrl = user.profileImageURL;
                }
            }
            this.picasso.load(iconUrl).into(tweetViewHolder.userIcon);
            tweetViewHolder.userName.setText(user.name);
            tweetViewHolder.screenName.setText("@" + screenName);
            // The user icon's listener captures the unwrapped status, so tapping it opens the
            // original author's profile for a retweet.
            tweetViewHolder.userIcon.setOnClickListener(createClickListener(bTStatus));
            // The status text goes through HTML formatting. An empty result hides the text view so
            // it takes no space.
            String statusHtml = TwitterHelper.formatStatusText(this.context, bTStatus);
            tweetViewHolder.tweetText.setText(AppUtils.fromHtml(statusHtml));
            if (statusHtml.length() == 0) {
                tweetViewHolder.tweetText.setVisibility(View.GONE);
            } else {
                tweetViewHolder.tweetText.setVisibility(View.VISIBLE);
            }
            TextView timeTextView = tweetViewHolder.timeText;
            Context ctx = this.context;
            // Relative time is the default. With absolute time on, a status from today (compared
            // as "yyyy-M-d" strings in the default time zone) shows "HH:mm - <relative>", for
            // example "09:05 - 3h". Older statuses show the absolute form.
            String timeText = AppUtils.formatRelativeTime(bTStatus.createdAt);
            if (AppPrefs.isViewAbsTime(ctx)) {
                Date date = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
                if (format.format(date).equals(format.format(bTStatus.createdAt))) {
                    timeText = new SimpleDateFormat("HH:mm").format(bTStatus.createdAt) + " - " + timeText;
                } else {
                    timeText = AppUtils.formatAbsoluteTime(bTStatus.createdAt);
                }
            }
            timeTextView.setText(timeText);
            int retweetCount = bTStatus.rtCount;
            // A count of zero hides both the number and its tappable layout. Without this, a
            // recycled row would keep showing the previous status's count. The detail row's
            // retweet button starts plain, for the same reason.
            if (tweetViewHolder.retweetBtn != null) {
                tweetViewHolder.retweetBtn.setImageResource(retweetIcon.resourceId);
            }
            // retweetLayout and retweetBtn are checked for null because not every layout has them.
            // With a count above zero, the layout opens the list of retweeters, and retweetBtn
            // turns green if the login user has retweeted.
            if (retweetCount > 0) {
                tweetViewHolder.retweetNumText.setText(AppUtils.formatCount(retweetCount));
                tweetViewHolder.retweetNumText.setVisibility(View.VISIBLE);
                if (tweetViewHolder.retweetLayout != null) {
                    tweetViewHolder.retweetLayout.setVisibility(View.VISIBLE);
                    tweetViewHolder.retweetLayout.setOnClickListener(createClickListener(bTStatus));
                    if (bTStatus.isRetweeted) {
                        tweetViewHolder.retweetBtn.setImageResource(R.drawable.bt_ic_retweet_green_op80);
                    }
                }
            } else {
                tweetViewHolder.retweetNumText.setText("");
                tweetViewHolder.retweetNumText.setVisibility(View.GONE);
                if (tweetViewHolder.retweetLayout != null) {
                    tweetViewHolder.retweetLayout.setVisibility(View.GONE);
                }
            }
            // The compact retweet indicator is hidden at zero. Otherwise it is green when the
            // current user has retweeted and the themed icon when not.
            if (tweetViewHolder.rtIcon != null) {
                if (retweetCount == 0) {
                    tweetViewHolder.rtIcon.setVisibility(View.GONE);
                } else {
                    tweetViewHolder.rtIcon.setVisibility(View.VISIBLE);
                    if (bTStatus.isRetweeted) {
                        tweetViewHolder.rtIcon.setImageResource(R.drawable.bt_ic_retweet_green_op80);
                    } else {
                        tweetViewHolder.rtIcon.setImageResource(retweetIcon.resourceId);
                    }
                }
            }
            // Same pattern for favorites. The favLayout tap opens the status's likes page on
            // mobile.twitter.com, using the screen name and id captured as finals above.
            int favoriteCount = bTStatus.favCount;
            if (favoriteCount > 0) {
                tweetViewHolder.favNumText.setText(AppUtils.formatCount(favoriteCount));
                if (tweetViewHolder.favLayout != null) {
                    tweetViewHolder.favLabelText.setText(favStarMode ? R.string.fav_title : R.string.like_title);
                    tweetViewHolder.favLayout.setVisibility(View.VISIBLE);
                    tweetViewHolder.favLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Utils.gotoWeb(TimelineAdapter.this.context, "https://mobile.twitter.com/" + screenName + "/status/" + statusId + "/likes");
                        }
                    });
                }
            } else {
                tweetViewHolder.favNumText.setText("");
                if (tweetViewHolder.favLayout != null) {
                    tweetViewHolder.favLayout.setVisibility(View.GONE);
                }
            }
            // The compact favorite indicator is hidden at zero. Otherwise it shows favIconResId
            // when favorited and the themed outline icon when not.
            if (tweetViewHolder.favIcon != null) {
                if (favoriteCount == 0) {
                    tweetViewHolder.favIcon.setVisibility(View.GONE);
                } else {
                    tweetViewHolder.favIcon.setVisibility(View.VISIBLE);
                    if (bTStatus.isFavorited) {
                        tweetViewHolder.favIcon.setImageResource(favIconResId);
                    } else {
                        tweetViewHolder.favIcon.setImageResource(favOffIcon.resourceId);
                    }
                }
            }
            TextView sourceTextView = tweetViewHolder.sourceText;
            // source holds HTML. fromHtml(...).toString() strips the markup so only plain text is
            // shown. "ja" and "th" wrap it in their own wording, and other languages use "via
            // <source>".
            String source = bTStatus.source;
            String language2 = Locale.getDefault().getLanguage();
            String sourceDesc = "via " + source;
            if (language2.equals("ja")) {
                sourceDesc = source + "\u304b\u3089";
            } else if (language2.equals("th")) {
                sourceDesc = "\u0e42\u0e14\u0e22 " + source;
            }
            sourceTextView.setText(AppUtils.fromHtml(sourceDesc).toString());
            // Location shows only when both geo and place are present. Place supplies the visible
            // name, and the tap opens a map at geo's latitude and longitude.
            if (bTStatus.getGeo() != null && bTStatus.getPlace() != null) {
                tweetViewHolder.locationIcon.setVisibility(View.VISIBLE);
                if (tweetViewHolder.locationLayout != null) {
                    tweetViewHolder.locationLayout.setVisibility(View.VISIBLE);
                    tweetViewHolder.placeText.setText(bTStatus.getPlace().getStringOrNull("fullName"));
                    tweetViewHolder.locationLayout.setOnClickListener(createClickListener(bTStatus));
                }
            } else {
                tweetViewHolder.locationIcon.setVisibility(View.GONE);
                if (tweetViewHolder.locationLayout != null) {
                    tweetViewHolder.locationLayout.setVisibility(View.GONE);
                }
            }
            if (user.isProtected) {
                tweetViewHolder.protectedIcon.setVisibility(View.VISIBLE);
            } else {
                tweetViewHolder.protectedIcon.setVisibility(View.GONE);
            }
            // A quoted status shows its author when the user object is present, its formatted
            // text, and the first attached media's thumbnail unless hideMedia is set. Tapping
            // opens the quoted status's detail screen.
            if (bTStatus.getQuotedStatus() != null) {
                BTStatus quotedStatus = bTStatus.getQuotedStatus();
                BTTwitterUser quotedUser = quotedStatus.getUser();
                if (quotedUser != null) {
                    tweetViewHolder.quoteName.setText(quotedUser.name);
                    tweetViewHolder.quoteScreenName.setText("@" + quotedUser.screenName);
                }
                String quoteHtml = TwitterHelper.formatStatusText(this.context, quotedStatus);
                tweetViewHolder.quoteText.setText(AppUtils.fromHtml(quoteHtml));
                List<MediaEntity2> quoteMedia = quotedStatus.getMediaEntities();
                if (!hideMedia && quoteMedia.size() > 0) {
                    MediaEntity2 mediaEntity2 = quoteMedia.get(0);
                    tweetViewHolder.quotePhoto.setVisibility(View.VISIBLE);
                    this.picasso.load(mediaEntity2.getThumbnailUrl()).into(tweetViewHolder.quotePhoto);
                } else {
                    tweetViewHolder.quotePhoto.setVisibility(View.GONE);
                }
                tweetViewHolder.quoteLayout.setVisibility(View.VISIBLE);
                tweetViewHolder.quoteLayout.setOnClickListener(createClickListener(quotedStatus));
            } else {
                tweetViewHolder.quoteLayout.setVisibility(View.GONE);
            }
            // externalMedia holds JSON objects with an "imgUrl" key for images linked from other
            // services. They are shown only when the status has no attached media.
            List<MediaEntity2> mediaEntities = bTStatus.getMediaEntities();
            net.vvakame.util.jsonpullparser.util.JsonArray externalMedia = bTStatus.getImgUrlEntities();
            // All four grids are hidden first because holders are recycled. Otherwise a grid made
            // visible for a previous status would show under this one. The single photo is shown
            // again, as an external image may have hidden it.
            tweetViewHolder.photo1Layout.setVisibility(View.GONE);
            tweetViewHolder.photo2Layout.setVisibility(View.GONE);
            tweetViewHolder.photo3Layout.setVisibility(View.GONE);
            tweetViewHolder.photo4Layout.setVisibility(View.GONE);
            tweetViewHolder.photo1.setVisibility(View.VISIBLE);
            // && binds tighter than ||. This branch runs for list rows with hideMedia set, or
            // whenever there is no attached media. For example, a list row with hideMedia and two
            // attached photos enters here, but the inner check fails and no media is shown.
            if (hideMedia && itemViewType != 6 || mediaEntities.size() == 0) {
                // Images linked from external services
                if ((!hideMedia || itemViewType == 6) && mediaEntities.size() == 0 && externalMedia != null && externalMedia.size() != 0) {
                    // Collects every external image URL, so the viewer can page through all of
                    // them starting at the tapped index.
                    ArrayList<String> arrayList = new ArrayList<>();
                    for (int i10 = 0; i10 < externalMedia.size(); i10++) {
                        arrayList.add(((net.vvakame.util.jsonpullparser.util.JsonHash) externalMedia.get(i10)).getStringOrNull("imgUrl"));
                    }
                    int size = externalMedia.size();
                    // Only one or two external images are rendered. Three or more leave all photo
                    // grids hidden.
                    if (size == 1) {
                        net.vvakame.util.jsonpullparser.util.JsonHash media = (net.vvakame.util.jsonpullparser.util.JsonHash) externalMedia.get(0);
                        tweetViewHolder.videoPlayIcon.setVisibility(View.GONE);
                        tweetViewHolder.photo1Layout.setVisibility(View.VISIBLE);
                        String mediaUrl = media.getStringOrNull("imgUrl");
                        // A Vine link shows the play icon and opens through VideoLinkClickListener
                        // instead of the image viewer. A thumbnail URL already in
                        // MediaCache.urlCache is loaded directly. Otherwise
                        // MediaCache.loadThumbnail fetches it through VideoPageCallback. photo1
                        // starts invisible, and the callbacks receive the ImageView.
                        if (MediaUrlUtils.isVineUrl(mediaUrl)) {
                            tweetViewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                            tweetViewHolder.photo1.setVisibility(View.INVISIBLE);
                            Context mediaContext = this.context;
                            ImageView imageView = tweetViewHolder.photo1;
                            imageView.setOnClickListener(new VideoLinkClickListener(mediaContext, mediaUrl));
                            Picasso loader = Picasso.with(mediaContext);
                            String cachedUrl = MediaCache.urlCache.get(mediaUrl);
                            if (cachedUrl != null) {
                                loader.load(cachedUrl).into(imageView, new ThumbnailCallback(imageView));
                            } else {
                                MediaCache.loadThumbnail(mediaUrl, new VideoPageCallback(loader, imageView, mediaUrl));
                            }
                        } else if (MediaUrlUtils.isInstagramUrl(mediaUrl)) {
                            // Instagram follows the same cache-first pattern. A miss asks the
                            // public oEmbed endpoint for the link and hands the response to
                            // InstagramOembedCallback along with the loader and target view.
                            tweetViewHolder.photo1.setVisibility(View.INVISIBLE);
                            Context mediaContext = this.context;
                            ImageView imageView = tweetViewHolder.photo1;
                            Picasso loader = Picasso.with(mediaContext);
                            String cachedUrl = MediaCache.urlCache.get(mediaUrl);
                            if (cachedUrl != null) {
                                loader.load(cachedUrl).into(imageView, new InstagramThumbnailCallback(imageView, cachedUrl));
                            } else {
                                String oembedUrl = "https://instagram.com/publicapi/oembed/?url=" + mediaUrl;
                                HttpHelper.get(oembedUrl, new InstagramOembedCallback(oembedUrl, loader, imageView, mediaUrl));
                            }
                            bindMediaClick(0, tweetViewHolder.photo1, arrayList);
                        } else if (MediaUrlUtils.isFlickrUrl(mediaUrl)) {
                            // On a cache miss for Flickr, the photo id is taken from the link and
                            // sent to the Flickr photos.getInfo REST call. If no id can be
                            // extracted, the photo view is hidden.
                            tweetViewHolder.photo1.setVisibility(View.INVISIBLE);
                            Context mediaContext = this.context;
                            ImageView imageView = tweetViewHolder.photo1;
                            Picasso loader = Picasso.with(mediaContext);
                            String cachedUrl = MediaCache.urlCache.get(mediaUrl);
                            if (cachedUrl != null) {
                                loader.load(cachedUrl).into(imageView, new FlickrThumbnailCallback(imageView));
                            } else {
                                String flickrId = MediaUrlUtils.extractFlickrId(mediaUrl);
                                if (flickrId != null && flickrId.length() != 0) {
                                    HttpHelper.get("https://api.flickr.com/services/rest/?method=flickr.photos.getInfo&api_key=YOUR_FLICKR_API_KEY&secret=YOUR_FLICKR_SECRET&photo_id="
                                            + flickrId + "&format=json&nojsoncallback=1", new FlickrPhotoInfoCallback(imageView, loader, mediaUrl));
                                } else {
                                    imageView.setVisibility(View.GONE);
                                }
                            }
                            bindMediaClick(0, tweetViewHolder.photo1, arrayList);
                        } else {
                            // Any other external URL is treated as a direct image URL and loaded
                            // as is.
                            this.picasso.load(mediaUrl).into(tweetViewHolder.photo1);
                            bindMediaClick(0, tweetViewHolder.photo1, arrayList);
                        }
                    } else if (size == 2) {
                        net.vvakame.util.jsonpullparser.util.JsonHash media1 = (net.vvakame.util.jsonpullparser.util.JsonHash) externalMedia.get(0);
                        net.vvakame.util.jsonpullparser.util.JsonHash media2 = (net.vvakame.util.jsonpullparser.util.JsonHash) externalMedia.get(1);
                        tweetViewHolder.photo2Layout.setVisibility(View.VISIBLE);
                        String url1 = media1.getStringOrNull("imgUrl");
                        String url2 = media2.getStringOrNull("imgUrl");
                        this.picasso.load(url1).into(tweetViewHolder.photo2a);
                        this.picasso.load(url2).into(tweetViewHolder.photo2b);
                        bindMediaClick(0, tweetViewHolder.photo2a, arrayList);
                        bindMediaClick(1, tweetViewHolder.photo2b, arrayList);
                    }
                }
            } else {
                // The viewer list uses larger variants than the thumbnails: the large URL above
                // Lollipop and the medium URL otherwise. The grid thumbnails themselves load
                // mediaUrl.
                ArrayList<String> arrayList2 = new ArrayList<>();
                for (int i11 = 0; i11 < mediaEntities.size(); i11++) {
                    MediaEntity2 mediaEntity = mediaEntities.get(i11);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        arrayList2.add(mediaEntity.largeMediaUrl);
                    } else {
                        arrayList2.add(mediaEntity.mediumMediaUrl);
                    }
                }
                int size2 = mediaEntities.size();
                // A single attachment with a video URL shows the play icon and opens the video
                // player on tap. A still image opens the image viewer at index 0.
                if (size2 == 1) {
                    MediaEntity2 mediaEntity1 = mediaEntities.get(0);
                    tweetViewHolder.photo1Layout.setVisibility(View.VISIBLE);
                    String url1 = mediaEntity1.mediaUrl;
                    this.picasso.load(url1).into(tweetViewHolder.photo1);
                    final String videoUrl = bTStatus.getVideoUrl();
                    if (videoUrl != null) {
                        tweetViewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                        tweetViewHolder.photo1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                ViewMediaActivity.startVideo(TimelineAdapter.this.context, videoUrl);
                            }
                        });
                    } else {
                        tweetViewHolder.videoPlayIcon.setVisibility(View.GONE);
                        bindMediaClick(0, tweetViewHolder.photo1, arrayList2);
                    }
                } else if (size2 == 2) {
                    MediaEntity2 mediaEntity1 = mediaEntities.get(0);
                    MediaEntity2 mediaEntity2 = mediaEntities.get(1);
                    tweetViewHolder.photo2Layout.setVisibility(View.VISIBLE);
                    String url1 = mediaEntity1.mediaUrl;
                    String url2 = mediaEntity2.mediaUrl;
                    this.picasso.load(url1).into(tweetViewHolder.photo2a);
                    this.picasso.load(url2).into(tweetViewHolder.photo2b);
                    bindMediaClick(0, tweetViewHolder.photo2a, arrayList2);
                    bindMediaClick(1, tweetViewHolder.photo2b, arrayList2);
                } else if (size2 == 3) {
                    MediaEntity2 mediaEntity1 = mediaEntities.get(0);
                    MediaEntity2 mediaEntity2 = mediaEntities.get(1);
                    MediaEntity2 mediaEntity3 = mediaEntities.get(2);
                    tweetViewHolder.photo3Layout.setVisibility(View.VISIBLE);
                    String url1 = mediaEntity1.mediaUrl;
                    String url2 = mediaEntity2.mediaUrl;
                    String url3 = mediaEntity3.mediaUrl;
                    this.picasso.load(url1).into(tweetViewHolder.photo3a);
                    this.picasso.load(url2).into(tweetViewHolder.photo3b);
                    this.picasso.load(url3).into(tweetViewHolder.photo3c);
                    bindMediaClick(0, tweetViewHolder.photo3a, arrayList2);
                    bindMediaClick(1, tweetViewHolder.photo3b, arrayList2);
                    bindMediaClick(2, tweetViewHolder.photo3c, arrayList2);
                } else if (size2 == 4) {
                    MediaEntity2 mediaEntity1 = mediaEntities.get(0);
                    MediaEntity2 mediaEntity2 = mediaEntities.get(1);
                    MediaEntity2 mediaEntity3 = mediaEntities.get(2);
                    MediaEntity2 mediaEntity4 = mediaEntities.get(3);
                    tweetViewHolder.photo4Layout.setVisibility(View.VISIBLE);
                    String url1 = mediaEntity1.mediaUrl;
                    String url2 = mediaEntity2.mediaUrl;
                    String url3 = mediaEntity3.mediaUrl;
                    String url4 = mediaEntity4.mediaUrl;
                    this.picasso.load(url2).into(tweetViewHolder.photo4b);
                    this.picasso.load(url1).into(tweetViewHolder.photo4a);
                    this.picasso.load(url3).into(tweetViewHolder.photo4c);
                    this.picasso.load(url4).into(tweetViewHolder.photo4d);
                    bindMediaClick(0, tweetViewHolder.photo4a, arrayList2);
                    bindMediaClick(1, tweetViewHolder.photo4b, arrayList2);
                    bindMediaClick(2, tweetViewHolder.photo4c, arrayList2);
                    bindMediaClick(3, tweetViewHolder.photo4d, arrayList2);
                }
            }
            // The detail row replaces the HTML text set earlier with a linkified span whose links
            // respond to taps, and always shows absolute time.
            if (itemViewType == 6) {
                SpannableString statusText = TwitterHelper.linkifyStatus(this.context, bTStatus);
                tweetViewHolder.tweetText.setText(statusText);
                tweetViewHolder.tweetText.setMovementMethod(LinkMovementMethod.getInstance());
                tweetViewHolder.timeText.setText(AppUtils.formatAbsoluteTime(bTStatus.createdAt));
                // Detail text scales from fontSize. For example, with 14: tweet text 17.08, user
                // name 16.1, screen name and quote text 15.12, quote name 13.02, small text 12.04,
                // source 9.1 (all sp).
                Float baseSize = Float.valueOf(String.valueOf(fontSize));
                Float tweetTextSize = Float.valueOf(baseSize.floatValue() + ((baseSize.floatValue() * 22.0f) / 100.0f));
                Float userNameSize = Float.valueOf(baseSize.floatValue() + ((baseSize.floatValue() * 15.0f) / 100.0f));
                Float screenNameSize = Float.valueOf(baseSize.floatValue() + ((baseSize.floatValue() * 8.0f) / 100.0f));
                Float quoteNameSize = Float.valueOf(baseSize.floatValue() - ((baseSize.floatValue() * 7.0f) / 100.0f));
                Float smallSize = Float.valueOf(baseSize.floatValue() - ((baseSize.floatValue() * 14.0f) / 100.0f));
                Float sourceSize = Float.valueOf(baseSize.floatValue() - ((baseSize.floatValue() * 35.0f) / 100.0f));
                tweetViewHolder.retweetDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallSize.floatValue());
                tweetViewHolder.userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, userNameSize.floatValue());
                tweetViewHolder.screenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenNameSize.floatValue());
                tweetViewHolder.tweetText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tweetTextSize.floatValue());
                tweetViewHolder.quoteName.setTextSize(TypedValue.COMPLEX_UNIT_SP, quoteNameSize.floatValue());
                tweetViewHolder.quoteScreenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallSize.floatValue());
                tweetViewHolder.quoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenNameSize.floatValue());
                tweetViewHolder.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallSize.floatValue());
                tweetViewHolder.placeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallSize.floatValue());
                tweetViewHolder.retweetNumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallSize.floatValue());
                tweetViewHolder.favNumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallSize.floatValue());
                tweetViewHolder.sourceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sourceSize.floatValue());
                // Light themes get darker count text in the detail row.
                if (themeType > 0) {
                    tweetViewHolder.retweetNumText.setTextColor(ContextCompat.getColor(this.context, R.color.gray_333));
                    tweetViewHolder.favNumText.setTextColor(ContextCompat.getColor(this.context, R.color.gray_333));
                }
                // Detail action buttons share the dispatcher. Each listener captures the unwrapped
                // status shown in this row.
                tweetViewHolder.profileLayout.setOnClickListener(createClickListener(bTStatus));
                tweetViewHolder.replyBtn.setOnClickListener(createClickListener(bTStatus));
                tweetViewHolder.retweetBtn.setOnClickListener(createClickListener(bTStatus));
                tweetViewHolder.favBtn.setOnClickListener(createClickListener(bTStatus));
                // The fav button reflects the current favorited state each time the row binds.
                if (bTStatus.isFavorited) {
                    tweetViewHolder.favBtn.setImageResource(favIconResId);
                } else {
                    tweetViewHolder.favBtn.setImageResource(favOffIcon.resourceId);
                }
                tweetViewHolder.shareBtn.setOnClickListener(createClickListener(bTStatus));
                // On the user's own tweet, retweet is hidden and delete is offered.
                if (this.loginUser.getUserId() == bTStatus.getUser().getUserId()) {
                    tweetViewHolder.retweetBtn.setVisibility(View.GONE);
                    tweetViewHolder.deleteBtn.setVisibility(View.VISIBLE);
                    tweetViewHolder.deleteBtn.setOnClickListener(createClickListener(null));
                }
                // adLayout may be null in layouts without an ad slot, hence the check.
                if (tweetViewHolder.adLayout != null) {
                    if (!this.showAd) {
                        tweetViewHolder.adLayout.setVisibility(View.GONE);
                    } else {
                        tweetViewHolder.adLayout.setVisibility(View.VISIBLE);
                        AppUtils.loadAds(tweetViewHolder.adLayout);
                    }
                }
            }
        }
    }

    /**
     * Builds one listener that dispatches on the clicked view's id. The status is captured for
     * tweet controls, and null is passed for profile controls. Each call also overwrites
     * selectedStatus with its argument, including null, so binding rows changes the target of
     * later actions.
     */
    private View.OnClickListener createClickListener(final BTStatus bTStatus) {
        this.selectedStatus = bTStatus;
        return new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                switch (view.getId()) {
                    case R.id.user_icon_img:
                    case R.id.profile_layout:
                        UserProfileActivity.startWithUserId(view.getContext(), bTStatus.getUser().getUserId());
                        return;
                    case R.id.reply_btn:
                        // When the captured status wraps a retweet, the reply goes to the
                        // retweeted original.
                        if (bTStatus.getRetweetedStatus() != null) {
                            TweetInputActivity.startReply(TimelineAdapter.this.context, bTStatus.getRetweetedStatus().toJson());
                            return;
                        } else {
                            TweetInputActivity.startReply(TimelineAdapter.this.context, bTStatus.toJson());
                            return;
                        }
                    case R.id.retweet_btn:
                        // Undoing a retweet runs at once, without confirmation, and marks the
                        // action as from the detail row. A new retweet first goes through
                        // showRetweetDialog.
                        if (bTStatus.isRetweeted) {
                            TimelineAdapter.this.fromDetail = true;
                            TimelineAdapter.this.cancelRetweetStatus(bTStatus);
                            return;
                        } else {
                            TimelineAdapter.this.showRetweetDialog();
                            return;
                        }
                    case R.id.fav_btn:
                        // fromDetail is set before either branch, so the task updates the detail
                        // row.
                        TimelineAdapter.this.fromDetail = true;
                        if (bTStatus.isFavorited) {
                            TimelineAdapter.this.unfavoriteStatus();
                            return;
                        } else {
                            TimelineAdapter.this.favoriteStatus();
                            return;
                        }
                    case R.id.share_btn:
                        if (bTStatus.isRetweet != null && bTStatus.isRetweet) {
                            AppUtils.shareStatus(TimelineAdapter.this.activity, bTStatus.getRetweetedStatus());
                            return;
                        } else {
                            AppUtils.shareStatus(TimelineAdapter.this.activity, bTStatus);
                            return;
                        }
                    case R.id.send_reply_btn:
                        TweetInputActivity.startWithSharedText(TimelineAdapter.this.context, "@" + TimelineAdapter.this.profileUser.screenName + " ");
                        return;
                    case R.id.send_dm_btn:
                        DmConversationActivity.launchWithUser(view.getContext(), TimelineAdapter.this.profileUser.screenName, TimelineAdapter.this.profileUser.toJsonString());
                        return;
                    // runUserAction treats 101 as follow and 102 as unfollow. Follow alone is
                    // subject to the follow limit check.
                    case R.id.follow_btn:
                        TimelineAdapter.this.runUserAction(101);
                        return;
                    case R.id.un_follow_btn:
                        TimelineAdapter.this.runUserAction(102);
                        return;
                    case R.id.follow_num_layout:
                        // Both counters open the users list with the profile user's JSON and a
                        // mode code: 2 for following, 1 for followers.
                        UsersViewActivity.startUsersView(view.getContext(), 2, TimelineAdapter.this.profileUser.toJsonString());
                        return;
                    case R.id.follower_num_layout:
                        UsersViewActivity.startUsersView(view.getContext(), 1, TimelineAdapter.this.profileUser.toJsonString());
                        return;
                    // Favorites and media open only in profile mode. Elsewhere the tap does
                    // nothing.
                    case R.id.fav_num_layout:
                        if (TimelineAdapter.this.profileMode) {
                            UserFavoritesActivity.openFavorites(view.getContext(), TimelineAdapter.this.profileUser.toJsonString());
                            return;
                        }
                        return;
                    case R.id.media_num_layout:
                        if (TimelineAdapter.this.profileMode) {
                            // Without beeterS, an analytics event is logged and an upsell dialog
                            // is shown instead of the media screen.
                            if (!TimelineAdapter.this.beeterS) {
                                AppUtils.sendEvent(TimelineAdapter.this.context, "ShowConfirmBeeterS", "Selected", "Profile_Media_ShowBeeterSOnlyDialog");
                                Resources resources = TimelineAdapter.this.context.getResources();
                                CDialogFragment fragment = CDialogFragment.newInstance();
                                fragment.setTitle(resources.getString(R.string.beeter_s_only));
                                fragment.setMessage(resources.getString(R.string.beeter_s_only_message));
                                fragment.setNegativeBtnText(resources.getString(R.string.close_button_text));
                                fragment.setPositiveBtnText(resources.getString(R.string.see_beeter_s));
                                fragment.show(TimelineAdapter.this.fragmentManager, "beeter_s_only_confirm_dialog");
                                return;
                            }
                            UserMediaActivity.openMedia(view.getContext(), TimelineAdapter.this.profileUser.getUserId(), TimelineAdapter.this.profileUser.screenName);
                            return;
                        }
                        return;
                    case R.id.lists_num_layout:
                        // The lists screen opens only when the user is listed at least once.
                        if (TimelineAdapter.this.profileUser.listedCount != 0) {
                            UserListsActivity.openLists(view.getContext(), TimelineAdapter.this.profileUser.toJsonString());
                            return;
                        }
                        return;
                    case R.id.tw_quote_layout:
                        StatusDetailActivity.start(view.getContext(), bTStatus.statusId);
                        return;
                    // Latitude and longitude come from the status's geo object and are unboxed
                    // here, so both keys must be present.
                    case R.id.location_layout:
                        net.vvakame.util.jsonpullparser.util.JsonHash location = bTStatus.getGeo();
                        AppUtils.openMap(TimelineAdapter.this.context, location.getDoubleOrNull("latitude").doubleValue(), location.getDoubleOrNull("longitude").doubleValue());
                        return;
                    // Opens the list of retweeters for the status, passed as JSON with mode 8.
                    case R.id.retweet_num_layout:
                        UsersViewActivity.startUsersView(TimelineAdapter.this.context, 8, bTStatus.toJson());
                        return;
                    case R.id.delete_btn:
                        TimelineAdapter.this.showDeleteDialog();
                        return;
                    case R.id.profile_icon_img:
                        ViewMediaActivity.startWithImageUrl(TimelineAdapter.this.context, TimelineAdapter.this.profileUser.originalProfileImageURL);
                        return;
                    // Opens the entity's full "url" in a viewer activity. FLAG_ACTIVITY_NEW_TASK
                    // is added to the ACTION_VIEW intent before it is started from the view's
                    // context.
                    case R.id.profile_url:
                        Uri parse = Uri.parse(TimelineAdapter.this.profileUser.urlEntity.getStringOrNull("url"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, parse);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                        return;
                    case R.id.edit_btn:
                        EditProfileActivity.launch(view.getContext());
                        return;
                    case R.id.options_btn:
                        // The user menu gets the current relationship and profile user.
                        // commitAllowingStateLoss avoids an exception if the activity state has
                        // already been saved.
                        MenuDialogFragment newUserMenu = MenuDialogFragment.newUserMenu(TimelineAdapter.this.relationship, TimelineAdapter.this.profileUser);
                        TimelineAdapter.this.fragmentManager.beginTransaction().add(newUserMenu, "tag_profile_menu_dialog").commitAllowingStateLoss();
                        return;
                    default:
                        return;
                }
            }
        };
    }

    /**
     * Tapping any thumbnail opens the viewer over the full URL list, starting at index i.
     */
    private void bindMediaClick(final int i, final ImageView imageView, final ArrayList<String> arrayList) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ViewMediaActivity.startWithImageList(view.getContext(), arrayList, i);
            }
        });
    }

    /**
     * The status is passed to the menu as JSON. onStatusMenuSelected(int, String) accepts the same
     * JSON form back.
     */
    private void showStatusMenu(final BTStatus bTStatus) {
        MenuDialogFragment newStatusMenu = MenuDialogFragment.newStatusMenu(bTStatus.toJson());
        this.fragmentManager.beginTransaction().add(newStatusMenu, "tag_tweet_menu_dialog").commitAllowingStateLoss();
    }

    /**
     * A confirmation dialog is shown unless the retweet limit is reached, in which case a
     * restriction toast is shown instead. Nothing here starts the retweet; retweetStatus runs it.
     */
    private void showRetweetDialog() {
        if (!BTStatus.isRetweetLimited(this.context)) {
            Resources resources = this.context.getResources();
            CDialogFragment fragment = CDialogFragment.newInstance();
            fragment.setTitle(resources.getString(R.string.retweet_title));
            fragment.setMessage(resources.getString(R.string.retweet_confirm_msg));
            fragment.setNegativeBtnText(resources.getString(android.R.string.no));
            fragment.setPositiveBtnText(resources.getString(android.R.string.yes));
            fragment.show(this.fragmentManager, "tag_retweet_confirm_dialog");
            return;
        }
        Utils.showLongToast(this.context, this.context.getString(R.string.restricted_common_msg));
    }

    /**
     * Only asks for confirmation. deleteStatus performs the deletion.
     */
    private void showDeleteDialog() {
        Resources resources = this.context.getResources();
        CDialogFragment fragment = CDialogFragment.newInstance();
        fragment.setTitle(resources.getString(R.string.tweet_menu_delete));
        fragment.setMessage(resources.getString(R.string.delete_status_confirm_msg));
        fragment.setNegativeBtnText(resources.getString(android.R.string.no));
        fragment.setPositiveBtnText(resources.getString(android.R.string.yes));
        fragment.show(this.fragmentManager, "tag_delete_status_confirm_dialog");
    }

    /**
     * Resolves the chosen menu index against the status at selectedPosition. Action ids 2, 3, 5, 6
     * and 13 map to retweet, cancel retweet, favorite, unfavorite and delete; anything else is
     * ignored.
     */
    public final void onStatusMenuSelected(int i) {
        BTStatus bTStatus = this.statuses.get(this.selectedPosition);
        StatusMenuItem statusItem = StatusMenuItem.getStatusItem(this.context, bTStatus, i);
        if (statusItem != null) {
            switch (statusItem.actionId) {
                case 2:
                    showRetweetDialog();
                    return;
                case 3:
                    // Unlike cancelRetweetStatus, this does not set selectedStatus, so the task
                    // targets any status left there before falling back to selectedPosition.
                    new StatusActionTask().execute("type_cancel_retweet_status");
                    return;
                case 5:
                    favoriteStatus();
                    return;
                case 6:
                    unfavoriteStatus();
                    return;
                case 13:
                    showDeleteDialog();
                    return;
                default:
                    return;
            }
        }
    }

    public final void onStatusMenuSelected(int i, String str) {
        // Decodes the status from JSON and makes it the action target, so the task works on this
        // decoded copy rather than the list item.
        BTStatus bTStatus = BTStatus.fromJson(str);
        this.selectedStatus = bTStatus;
        StatusMenuItem statusItem = StatusMenuItem.getStatusItem(this.context, bTStatus, i);
        if (statusItem != null) {
            switch (statusItem.actionId) {
                case 2:
                    showRetweetDialog();
                    return;
                case 3:
                    cancelRetweetStatus(bTStatus);
                    return;
                case 5:
                    favoriteStatus();
                    return;
                case 6:
                    unfavoriteStatus();
                    return;
                case 13:
                    showDeleteDialog();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Starts the retweet for the current target. It is exposed so the retweet confirmation can be
     * completed from outside the adapter.
     */
    public final void retweetStatus() {
        new StatusActionTask().execute("type_retweet_status");
    }

    public final void cancelRetweetStatus(BTStatus bTStatus) {
        this.selectedStatus = bTStatus;
        new StatusActionTask().execute("type_cancel_retweet_status");
    }

    /**
     * Favoriting is gated by a rate limit and shows a restriction toast when the limit is reached.
     * Unfavoriting has no such check.
     */
    public final void favoriteStatus() {
        if (BTStatus.isFavoriteLimited(this.context)) {
            Utils.showLongToast(this.context, this.context.getString(R.string.restricted_common_msg));
        } else {
            new StatusActionTask().execute("type_favorite_status");
        }
    }

    public final void unfavoriteStatus() {
        new StatusActionTask().execute("type_unfavorite_status");
    }

    public final void deleteStatus() {
        new StatusActionTask().execute("type_delete_status");
    }

    /**
     * Clamps negative positions to 0. For example, -1 gives 0, and any non-negative value is
     * returned unchanged.
     */
    public final int getSafeSelectedPosition() {
        return this.selectedPosition < 0 ? 0 : this.selectedPosition;
    }

    /**
     * Each instance runs one action, named by the first execute argument. The network call runs on
     * a worker thread, and onPostExecute updates statuses and the RecyclerView on the main thread.
     */
    private final class StatusActionTask extends AsyncTask<String, Void, twitter4j.Status> {
        private String actionType;
        /**
         * Set only when the Twitter call throws. onPostExecute uses it to tell an API failure from
         * going offline.
         */
        private TwitterException error;

        private StatusActionTask() {
        }

        @Override
        protected final twitter4j.Status doInBackground(String... strArr) {
            return performAction(strArr);
        }

        /**
         * Returns null when offline, on a TwitterException, or when no call was made. The target
         * starts as statuses.get(selectedPosition), is replaced by selectedStatus if set, and with
         * fromDetail is replaced by the first item whose viewType is 3, the detail row.
         */
        private twitter4j.Status performAction(String... strArr) {
            twitter4j.Status status = null;
            this.actionType = strArr[0];
            if (Utils.isNetworkConnected(TimelineAdapter.this.context)) {
                Twitter createTwitter = TwitterHelper.createTwitter();
                BTStatus bTStatus = TimelineAdapter.this.statuses.get(TimelineAdapter.this.selectedPosition);
                if (TimelineAdapter.this.selectedStatus != null) {
                    bTStatus = TimelineAdapter.this.selectedStatus;
                }
                try {
                    // Actions from the detail screen target the detail row
                    if (TimelineAdapter.this.fromDetail) {
                        int i = 0;
                        while (true) {
                            if (i >= TimelineAdapter.this.statuses.size()) {
                                break;
                            }
                            BTStatus bTStatus2 = TimelineAdapter.this.statuses.get(i);
                            if (bTStatus2.viewType == 3) {
                                bTStatus = bTStatus2;
                                break;
                            }
                            i++;
                        }
                    }
                    if (this.actionType.equals("type_retweet_status")) {
                        status = createTwitter.retweetStatus(bTStatus.statusId);
                    } else if (this.actionType.equals("type_cancel_retweet_status")) {
                        // Outside profile mode, undoing a retweet of someone else's tweet deletes
                        // the login user's retweet by currentUserRetweetId, and skips the call
                        // when that id is 0 or less. Otherwise the target's own id is deleted.
                        if (bTStatus.getUser().getUserId() != TimelineAdapter.this.loginUser.getUserId() && !TimelineAdapter.this.profileMode) {
                            long myRetweetId = bTStatus.currentUserRetweetId;
                            if (myRetweetId > 0) {
                                status = createTwitter.destroyStatus(myRetweetId);
                            }
                        } else {
                            status = createTwitter.destroyStatus(bTStatus.statusId);
                        }
                    } else if (this.actionType.equals("type_favorite_status")) {
                        status = createTwitter.createFavorite(bTStatus.statusId);
                    } else if (this.actionType.equals("type_unfavorite_status")) {
                        status = createTwitter.destroyFavorite(bTStatus.statusId);
                    } else if (this.actionType.equals("type_delete_status")) {
                        status = createTwitter.destroyStatus(bTStatus.statusId);
                    }
                } catch (TwitterException e) {
                    this.error = e;
                    Log.e("beeter", "StatusActionTask : " + this.actionType + ":" + e.getMessage());
                }
                return status;
            }
            return null;
        }

        @Override
        protected final void onPostExecute(twitter4j.Status status) {
            // A null result shows the API error if there was one, or an offline toast if the
            // network is gone. If neither applies, no message is shown.
            if (status == null) {
                if (this.error != null) {
                    Utils.showLongToast(TimelineAdapter.this.context, TwitterHelper.getErrorMessage(TimelineAdapter.this.context, this.error));
                } else if (!Utils.isNetworkConnected(TimelineAdapter.this.context)) {
                    Utils.showShortToast(TimelineAdapter.this.context, TimelineAdapter.this.context.getString(R.string.network_disconnect));
                }
                return;
            }
            // Wraps the twitter4j result, so the steps below compare ids and counts against it.
            BTStatus newStatus = new BTStatus(status, 0L);
            Resources resources = TimelineAdapter.this.context.getResources();
            if (this.actionType.equals("type_retweet_status")) {
                // Successful retweets are recorded for the retweet limit check.
                BTStatus.recordRetweet(TimelineAdapter.this.context);
                Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.retweet_success_msg));
                // Detail row: marks it retweeted, stores the new retweet's id so it can be undone
                // later, and adds one to the count.
                if (TimelineAdapter.this.fromDetail) {
                    TimelineAdapter.this.fromDetail = false;
                    for (int i2 = 0; i2 < TimelineAdapter.this.statuses.size(); i2++) {
                        BTStatus bTStatus = TimelineAdapter.this.statuses.get(i2);
                        if (bTStatus.viewType == 3) {
                            bTStatus.isRetweeted = true;
                            bTStatus.currentUserRetweetId = newStatus.statusId;
                            bTStatus.rtCount++;
                            TimelineAdapter.this.statuses.set(i2, bTStatus);
                            TimelineAdapter.this.notifyItemChanged(i2);
                            return;
                        }
                    }
                    return;
                }
                // Timeline: the first row whose id matches the retweeted original is replaced by
                // the returned retweet wrapper.
                for (int i3 = 0; i3 < TimelineAdapter.this.statuses.size(); i3++) {
                    BTStatus bTStatus2 = TimelineAdapter.this.statuses.get(i3);
                    if (newStatus.getRetweetedStatus().statusId == bTStatus2.statusId) {
                        TimelineAdapter.this.statuses.set(i3, newStatus);
                        TimelineAdapter.this.notifyItemChanged(i3);
                        return;
                    }
                }
                return;
            }
            if (this.actionType.equals("type_cancel_retweet_status")) {
                Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.retweet_cancel_success_msg));
                if (TimelineAdapter.this.fromDetail) {
                    TimelineAdapter.this.fromDetail = false;
                    for (int i4 = 0; i4 < TimelineAdapter.this.statuses.size(); i4++) {
                        BTStatus bTStatus3 = TimelineAdapter.this.statuses.get(i4);
                        if (bTStatus3.viewType == 3) {
                            bTStatus3.isRetweeted = false;
                            // The detail count becomes the returned count minus one. For example,
                            // a returned count of 5 is shown as 4.
                            bTStatus3.rtCount = newStatus.rtCount - 1;
                            TimelineAdapter.this.statuses.set(i4, bTStatus3);
                            TimelineAdapter.this.notifyItemChanged(i4);
                            return;
                        }
                    }
                    return;
                }
                BTStatus selected = TimelineAdapter.this.statuses.get(TimelineAdapter.this.selectedPosition);
                BTStatus bTStatus4 = TimelineAdapter.this.selectedStatus != null ? TimelineAdapter.this.selectedStatus : selected;
                // On another user's profile, the row whose id equals the deleted status is
                // replaced by the original tweet, marked not retweeted, with its count one lower
                // than the target's.
                if (TimelineAdapter.this.profileMode) {
                    if (TimelineAdapter.this.loginUser.getUserId() != TimelineAdapter.this.profileUser.getUserId()) {
                        for (int i5 = 0; i5 < TimelineAdapter.this.statuses.size(); i5++) {
                            BTStatus bTStatus5 = TimelineAdapter.this.statuses.get(i5);
                            if (newStatus.statusId == bTStatus5.statusId) {
                                BTStatus retweeted = newStatus.getRetweetedStatus();
                                retweeted.isRetweeted = false;
                                retweeted.rtCount = bTStatus4.rtCount - 1;
                                TimelineAdapter.this.statuses.set(i5, retweeted);
                                TimelineAdapter.this.notifyItemChanged(i5);
                                return;
                            }
                        }
                        return;
                    }
                    // On the user's own profile, the row at selectedPosition is removed and stored
                    // rows with the deleted id are deleted.
                    TimelineAdapter.this.statuses.remove(TimelineAdapter.this.selectedPosition);
                    BTStatus.newDelete().where("statusId = ?", Long.valueOf(newStatus.statusId)).execute();
                    TimelineAdapter.this.notifyItemRemoved(TimelineAdapter.this.selectedPosition);
                } else {
                    // In timelines, every row with the target's id is replaced by the target with
                    // the flag cleared and the count lowered. When the target wraps a retweet, its
                    // inner original is stored instead, with the same changes.
                    BTStatus target = newStatus.getRetweetedStatus();
                    if (TimelineAdapter.this.selectedStatus != null) {
                        target = TimelineAdapter.this.selectedStatus;
                    }
                    target.isRetweeted = false;
                    target.rtCount--;
                    for (int i6 = 0; i6 < TimelineAdapter.this.statuses.size(); i6++) {
                        if (TimelineAdapter.this.statuses.get(i6).statusId == target.statusId) {
                            TimelineAdapter.this.statuses.set(i6, target);
                            if (target.getRetweetedStatus() != null) {
                                BTStatus retweeted = target.getRetweetedStatus();
                                retweeted.rtCount--;
                                retweeted.isRetweeted = false;
                                TimelineAdapter.this.statuses.set(i6, retweeted);
                            }
                            TimelineAdapter.this.notifyItemChanged(i6);
                        }
                    }
                }
            } else if (this.actionType.equals("type_favorite_status")) {
                BTStatus.recordFavorite(TimelineAdapter.this.context);
                // The returned status replaces the detail row with viewType set to 3, so it keeps
                // rendering as the detail row.
                if (TimelineAdapter.this.fromDetail) {
                    TimelineAdapter.this.fromDetail = false;
                    for (int i8 = 0; i8 < TimelineAdapter.this.statuses.size(); i8++) {
                        if (TimelineAdapter.this.statuses.get(i8).viewType == 3) {
                            newStatus.viewType = 3;
                            TimelineAdapter.this.statuses.set(i8, newStatus);
                            TimelineAdapter.this.notifyItemChanged(i8);
                            break;
                        }
                    }
                } else {
                    // Outside detail, every row with the same id is replaced by the returned
                    // status, not just the first.
                    for (int i9 = 0; i9 < TimelineAdapter.this.statuses.size(); i9++) {
                        if (TimelineAdapter.this.statuses.get(i9).statusId == newStatus.statusId) {
                            TimelineAdapter.this.statuses.set(i9, newStatus);
                            TimelineAdapter.this.notifyItemChanged(i9);
                        }
                    }
                }
                String string = TimelineAdapter.favStarMode ? resources.getString(R.string.favorite_success_msg) : resources.getString(R.string.like_success_msg);
                Utils.showShortToast(TimelineAdapter.this.context, string);
            } else if (this.actionType.equals("type_unfavorite_status")) {
                if (TimelineAdapter.this.fromDetail) {
                    TimelineAdapter.this.fromDetail = false;
                    for (int i10 = 0; i10 < TimelineAdapter.this.statuses.size(); i10++) {
                        if (TimelineAdapter.this.statuses.get(i10).viewType == 3) {
                            newStatus.viewType = 3;
                            TimelineAdapter.this.statuses.set(i10, newStatus);
                            TimelineAdapter.this.notifyItemChanged(i10);
                            break;
                        }
                    }
                } else {
                    // Outside detail, stored rows of timeline type 3 owned by the login user are
                    // deleted. The first such in-memory row is removed, and any remaining rows
                    // with the same id are refreshed with the returned status.
                    long statusId = newStatus.statusId;
                    BTStatus.newDelete().where("tlType = ? and tlUserId = ? and statusId = ?", Integer.valueOf(3), Long.valueOf(TimelineAdapter.this.loginUser.getUserId()), Long.valueOf(statusId)).execute();
                    for (int i11 = 0; i11 < TimelineAdapter.this.statuses.size(); i11++) {
                        BTStatus bTStatus6 = TimelineAdapter.this.statuses.get(i11);
                        if (bTStatus6.statusId == statusId && bTStatus6.tlUserId == TimelineAdapter.this.loginUser.getUserId() && bTStatus6.tlType == 3) {
                            TimelineAdapter.this.statuses.remove(i11);
                            TimelineAdapter.this.notifyItemRemoved(i11);
                            break;
                        }
                    }
                    for (int i12 = 0; i12 < TimelineAdapter.this.statuses.size(); i12++) {
                        if (TimelineAdapter.this.statuses.get(i12).statusId == newStatus.statusId) {
                            TimelineAdapter.this.statuses.set(i12, newStatus);
                            TimelineAdapter.this.notifyItemChanged(i12);
                        }
                    }
                }
                String string2 = TimelineAdapter.favStarMode ? resources.getString(R.string.unfavorite_success_msg) : resources.getString(R.string.unlike_success_msg);
                Utils.showShortToast(TimelineAdapter.this.context, string2);
            } else if (this.actionType.equals("type_delete_status")) {
                // Deleting from the detail row closes the activity. Otherwise the first matching
                // row is removed. Stored rows with the id are deleted in both cases.
                if (TimelineAdapter.this.fromDetail) {
                    TimelineAdapter.this.fromDetail = false;
                    TimelineAdapter.this.activity.finish();
                } else {
                    for (int i13 = 0; i13 < TimelineAdapter.this.statuses.size(); i13++) {
                        if (TimelineAdapter.this.statuses.get(i13).statusId == newStatus.statusId) {
                            TimelineAdapter.this.statuses.remove(i13);
                            TimelineAdapter.this.notifyItemRemoved(i13);
                            break;
                        }
                    }
                }
                BTStatus.newDelete().where("statusId = ?", Long.valueOf(newStatus.statusId)).execute();
                Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.deleted_success_msg));
            }
        }
    }

    @Override
    public final void onClick(View v) {
        int childAdapterPosition;
        if (this.recyclerView != null && (childAdapterPosition = this.recyclerView.getChildAdapterPosition(v)) >= 0 && getItemViewType(childAdapterPosition) != 1 && getItemViewType(childAdapterPosition) != 2 && getItemViewType(childAdapterPosition) != 5) {
            this.selectedPosition = childAdapterPosition;
            BTStatus bTStatus = this.statuses.get(childAdapterPosition);
            this.selectedStatus = bTStatus;
            if (getItemViewType(childAdapterPosition) == 4) {
                this.moreListener.onMoreClick(childAdapterPosition);
            } else if (this.statusClickListener == null) {
                if (tapAction == 1) {
                    StatusDetailActivity.start(this.context, bTStatus.statusId);
                } else {
                    BTStatus bTStatus2 = this.selectedPosition == childAdapterPosition ? bTStatus : this.statuses.get(this.selectedPosition);
                    showStatusMenu(bTStatus2);
                }
            } else {
                this.statusClickListener.onStatusClick(bTStatus);
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        if (this.recyclerView == null) {
            return false;
        }
        int childAdapterPosition = this.recyclerView.getChildAdapterPosition(v);
        if (childAdapterPosition >= 0 && getItemViewType(childAdapterPosition) != 1 && getItemViewType(childAdapterPosition) != 2 && getItemViewType(childAdapterPosition) != 3) {
            this.selectedPosition = childAdapterPosition;
            BTStatus bTStatus = this.statuses.get(childAdapterPosition);
            this.selectedStatus = bTStatus;
            if (this.statusLongClickListener != null) {
                // Returning false lets the long press fall through to other handlers when a
                // long-click listener is registered.
                return false;
            }
            showStatusMenu(bTStatus);
            return true;
        }
        return false;
    }

    /**
     * Codes 101 to 107 each end in their own toast: follow, unfollow, mute, unmute, block, unblock
     * and report. Offline calls stop with a toast. 101 is also subject to the follow limit check.
     * Mute, unmute, block and unblock clear cached data and refresh the mute or block id lists.
     */
    public final void runUserAction(final int action) {
        if (!Utils.isNetworkConnected(this.context)) {
            Utils.showShortToast(this.context, this.context.getString(R.string.network_disconnect));
            return;
        }
        final long profileUserId = this.profileUser.getUserId();
        final long loginUserId = this.loginUser.getUserId();
        if (action == 101 && BTTwitterUser.isFollowLimited(this.context)) {
            Utils.showLongToast(this.context, this.context.getString(R.string.restricted_common_msg));
        } else {
            this.subscription = BTTwApi.userAction(this.context, profileUserId, action, new Observer() {
                @Override
                public final void onNext(Object obj) {
                    BTTwitterUser user = (BTTwitterUser) obj;
                    // setProfileUser also sets profileMode, so the returned user object becomes
                    // the header's data source.
                    TimelineAdapter.this.profileUser = user;
                    TimelineAdapter.this.setProfileUser(user);
                    Resources resources = TimelineAdapter.this.context.getResources();
                    if (action == 101) {
                        BTTwitterUser.recordFollowAction(TimelineAdapter.this.context, loginUserId);
                        Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.followed_user_msg));
                    } else if (action == 102) {
                        Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.unfollowed_user_msg));
                    } else if (action == 103) {
                        AppUtils.clearCacheAndData(TimelineAdapter.this.context);
                        Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.muted_user_msg));
                        BTTwApi.getMuteIds(TimelineAdapter.this.context, loginUserId);
                        // Mute changes broadcast a main-tab change so the home screen can react to
                        // the cleared cache.
                        TimelineAdapter.this.context.sendBroadcast(new Intent("home_change_main_tab_broadcast"));
                    } else if (action == 104) {
                        AppUtils.clearCacheAndData(TimelineAdapter.this.context);
                        Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.unmuted_user_msg));
                        BTTwApi.getMuteIds(TimelineAdapter.this.context, loginUserId);
                        TimelineAdapter.this.context.sendBroadcast(new Intent("home_change_main_tab_broadcast"));
                    } else if (action == 105) {
                        AppUtils.clearCacheAndData(TimelineAdapter.this.context);
                        Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.blocked_user_msg));
                        BTTwApi.getBlockIds(TimelineAdapter.this.context, loginUserId);
                    } else if (action == 106) {
                        AppUtils.clearCacheAndData(TimelineAdapter.this.context);
                        Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.unblocked_user_msg));
                        BTTwApi.getBlockIds(TimelineAdapter.this.context, loginUserId);
                    } else if (action == 107) {
                        Utils.showShortToast(TimelineAdapter.this.context, resources.getString(R.string.sent_report_user_msg));
                    }
                }

                @Override
                public final void onCompleted() {
                    // Every action except report reloads the friendship between login and profile
                    // user. The result is broadcast as "profile_refresh_broadcast" with the
                    // relationship text in the "profile_relation_ship" extra.
                    if (action != 107) {
                        // Reload the relationship so the profile screen can refresh
                        if (!Utils.isNetworkConnected(TimelineAdapter.this.context)) {
                            Utils.showShortToast(TimelineAdapter.this.context, TimelineAdapter.this.context.getString(R.string.network_disconnect));
                        } else {
                            new RelationshipApiClient(TwitterHelper.getActiveSession()).getRelationshipService().showFriendship(TimelineAdapter.this.loginUser.getUserId(), TimelineAdapter.this.profileUser.getUserId()).enqueue(new com.twitter.sdk.android.core.Callback<RelationshipResponse>() {
                                @Override
                                public final void success(com.twitter.sdk.android.core.Result<RelationshipResponse> result) {
                                    Intent intent = new Intent("profile_refresh_broadcast");
                                    intent.putExtra("profile_relation_ship", result.data.relationship.toString());
                                    TimelineAdapter.this.context.sendBroadcast(intent);
                                }

                                @Override
                                public final void failure(com.twitter.sdk.android.core.TwitterException exception) {
                                    Log.e("beeter", "Profile:getRelationship:" + exception.getMessage());
                                }
                            });
                        }
                    }
                }

                @Override
                public final void onError(Throwable th) {
                    // The throwable is cast to twitter4j's TwitterException to build the message.
                    if (th != null) {
                        Utils.showLongToast(TimelineAdapter.this.context, TwitterHelper.getErrorMessage(TimelineAdapter.this.context, (TwitterException) th));
                    }
                }
            });
        }
    }

    @Override
    public final int getItemCount() {
        return this.statuses == null ? 0 : this.statuses.size();
    }

    // 0: tweet, 1: footer loading, 2: header loading, 3: profile, 4: more, 5: loading row, 6: detail
    @Override
    public final int getItemViewType(int i) {
        // For an empty list bTStatus stays null, and the checks below that test for null fall
        // through to type 0.
        BTStatus bTStatus = null;
        if (this.statuses.size() != 0) {
            bTStatus = this.statuses.get(i);
        }
        // Precedence matters here. The footer check runs before the header check, so in a one-item
        // list with both showLoadingRow and headerLoading set, position 0 reports 1, not 2. Both
        // loading checks also run before the profile check, so a loading row at 0 displaces the
        // profile header.
        if (this.showLoadingRow && i == this.statuses.size() - 1) {
            return 1;
        }
        if (this.headerLoading && i == 0 || bTStatus.viewType == 4) {
            return 2;
        }
        if (this.profileMode && i == 0) {
            return 3;
        }
        // BTStatus.viewType codes map to row types as follows: 1 to "more" (4), 2 to the loading
        // row (5), 3 to the detail row (6), and 4 to a header loading row (2) through the check
        // above.
        if (bTStatus != null && bTStatus.viewType == 1) {
            return 4;
        }
        if (bTStatus != null && bTStatus.viewType == 2) {
            return 5;
        }
        // Any other status, or none, is a plain tweet row.
        if (bTStatus == null || bTStatus.viewType != 3) {
            return 0;
        }
        return 6;
    }

    /**
     * An inner class because it reads the adapter's context for the small icon size. Text sizes
     * are fixed at creation from the static fontSize, so a changed size affects only holders
     * created afterwards. Views resized here without null checks must exist in both the tweet and
     * status_detail layouts.
     */
    public final class TweetViewHolder extends RecyclerView.ViewHolder {

        View tweetMainLayout;
        View profileLayout;
        ImageView userIcon;
        ImageView protectedIcon;
        TextView userName;
        TextView screenName;
        TextView tweetText;
        View locationLayout;
        TextView placeText;
        TextView timeText;
        TextView retweetNumText;
        View retweetLayout;
        TextView favNumText;
        TextView favLabelText;
        View favLayout;
        TextView sourceText;

        ImageView rtIcon;
        ImageView favIcon;
        ImageView locationIcon;
        LinearLayout quoteLayout;
        ImageView quotePhoto;
        TextView quoteName;
        TextView quoteScreenName;
        TextView quoteText;
        ImageView videoPlayIcon;
        LinearLayout photo1Layout;

        ImageView photo1;
        LinearLayout photo2Layout;
        ImageView photo2a;
        ImageView photo2b;
        LinearLayout photo3Layout;
        ImageView photo3a;
        ImageView photo3b;
        ImageView photo3c;
        LinearLayout photo4Layout;
        ImageView photo4a;
        ImageView photo4b;
        ImageView photo4c;
        ImageView photo4d;
        LinearLayout retweetUserLayout;
        ImageView retweetUserIcon;
        TextView retweetDesc;
        ImageButton replyBtn;
        ImageButton retweetBtn;
        ImageButton deleteBtn;
        ImageButton favBtn;
        ImageButton shareBtn;
        View adLayout;

        public TweetViewHolder(View itemView) {
            super(itemView);

            this.tweetMainLayout = itemView.findViewById(R.id.tweet_main_layout);

            // With fontSize 15: quote name 12.9, user name and quote screen name 12, small text
            // 11.1, tiny text 9.75 (sp). The detail bind later overrides these for its row.
            Float baseText = Float.valueOf(String.valueOf(TimelineAdapter.fontSize));
            Float quoteName = Float.valueOf(baseText.floatValue() - ((baseText.floatValue() * 14.0f) / 100.0f));
            Float userName = Float.valueOf(baseText.floatValue() - ((baseText.floatValue() * 20.0f) / 100.0f));
            Float smallText = Float.valueOf(baseText.floatValue() - ((baseText.floatValue() * 26.0f) / 100.0f));
            Float tinyText = Float.valueOf(baseText.floatValue() - ((baseText.floatValue() * 35.0f) / 100.0f));
            this.profileLayout = itemView.findViewById(R.id.profile_layout);
            this.userIcon = (ImageView) itemView.findViewById(R.id.user_icon_img);
            this.protectedIcon = (ImageView) itemView.findViewById(R.id.protected_icon);
            // Any icon size type above zero shrinks the avatar's layout params to the small
            // timeline dimension, cast to whole pixels.
            if (TimelineAdapter.iconSizeType > 0) {
                float iconSize = TimelineAdapter.this.context.getResources().getDimension(R.dimen.bt_timeline_user_icon_size_small);
                this.userIcon.getLayoutParams().height = (int) iconSize;
                this.userIcon.getLayoutParams().width = (int) iconSize;
            }
            this.userName = (TextView) itemView.findViewById(R.id.tw_username);
            this.userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, userName.floatValue());
            this.screenName = (TextView) itemView.findViewById(R.id.tw_screen_name);
            this.screenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText.floatValue());
            this.tweetText = (TextView) itemView.findViewById(R.id.tw_text);
            this.tweetText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseText.floatValue());
            this.locationLayout = itemView.findViewById(R.id.location_layout);
            this.placeText = (TextView) itemView.findViewById(R.id.tw_place);
            this.timeText = (TextView) itemView.findViewById(R.id.tw_time);
            this.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tinyText.floatValue());
            this.retweetNumText = (TextView) itemView.findViewById(R.id.retweet_num);
            this.retweetNumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText.floatValue());
            this.retweetLayout = itemView.findViewById(R.id.retweet_num_layout);
            this.favNumText = (TextView) itemView.findViewById(R.id.fav_num);
            this.favNumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText.floatValue());
            this.favLabelText = (TextView) itemView.findViewById(R.id.fav_text);
            // The fav label exists in only some layouts, so its size is set only when it is found.
            if (this.favLabelText != null) {
                this.favLabelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText.floatValue());
            }
            this.favLayout = itemView.findViewById(R.id.fav_num_layout);
            this.sourceText = (TextView) itemView.findViewById(R.id.tw_source);
            this.sourceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, tinyText.floatValue());
            this.rtIcon = (ImageView) itemView.findViewById(R.id.rt_icon_img);
            this.favIcon = (ImageView) itemView.findViewById(R.id.fav_icon_img);
            this.locationIcon = (ImageView) itemView.findViewById(R.id.location_icon_img);
            this.quoteLayout = (LinearLayout) itemView.findViewById(R.id.tw_quote_layout);
            this.quotePhoto = (ImageView) itemView.findViewById(R.id.tw_quote_photo);
            this.quoteName = (TextView) itemView.findViewById(R.id.tw_quote_name);
            this.quoteName.setTextSize(TypedValue.COMPLEX_UNIT_SP, quoteName.floatValue());
            this.quoteScreenName = (TextView) itemView.findViewById(R.id.tw_quote_screen_name);
            this.quoteScreenName.setTextSize(TypedValue.COMPLEX_UNIT_SP, userName.floatValue());
            this.quoteText = (TextView) itemView.findViewById(R.id.tw_quote_text);
            this.quoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseText.floatValue());
            this.videoPlayIcon = (ImageView) itemView.findViewById(R.id.video_play_img);
            this.photo1Layout = (LinearLayout) itemView.findViewById(R.id.tw_photo1_layout);

            this.photo1 = (ImageView) itemView.findViewById(R.id.tw_photo1_1);
            this.photo2Layout = (LinearLayout) itemView.findViewById(R.id.tw_photo2_layout);
            this.photo2a = (ImageView) itemView.findViewById(R.id.tw_photo2_1);
            this.photo2b = (ImageView) itemView.findViewById(R.id.tw_photo2_2);
            this.photo3Layout = (LinearLayout) itemView.findViewById(R.id.tw_photo3_layout);
            this.photo3a = (ImageView) itemView.findViewById(R.id.tw_photo3_1);
            this.photo3b = (ImageView) itemView.findViewById(R.id.tw_photo3_2);
            this.photo3c = (ImageView) itemView.findViewById(R.id.tw_photo3_3);
            this.photo4Layout = (LinearLayout) itemView.findViewById(R.id.tw_photo4_layout);
            this.photo4a = (ImageView) itemView.findViewById(R.id.tw_photo4_1);
            this.photo4b = (ImageView) itemView.findViewById(R.id.tw_photo4_2);
            this.photo4c = (ImageView) itemView.findViewById(R.id.tw_photo4_3);
            this.photo4d = (ImageView) itemView.findViewById(R.id.tw_photo4_4);
            this.retweetUserLayout = (LinearLayout) itemView.findViewById(R.id.retweet_user_layout);
            this.retweetUserIcon = (ImageView) itemView.findViewById(R.id.retweet_user_img);
            this.retweetDesc = (TextView) itemView.findViewById(R.id.retweet_desc);
            this.retweetDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText.floatValue());
            this.replyBtn = (ImageButton) itemView.findViewById(R.id.reply_btn);
            this.retweetBtn = (ImageButton) itemView.findViewById(R.id.retweet_btn);
            this.deleteBtn = (ImageButton) itemView.findViewById(R.id.delete_btn);
            this.favBtn = (ImageButton) itemView.findViewById(R.id.fav_btn);
            this.shareBtn = (ImageButton) itemView.findViewById(R.id.share_btn);
            this.adLayout = itemView.findViewById(R.id.ad_layout);
        }
    }
}
