/*
 * Displays a user's lists in a RecyclerView, with an optional loading row at the end. In an
 * optional selection mode, each row shows a checkbox for whether memberUserId belongs to that
 * list. Tapping a checkbox stores the row in selectedPosition and starts an AsyncTask, which adds
 * or removes the member through twitter4j on a background thread. Back on the main thread, the
 * result replaces that row through updateSelectedItem and a toast reports the outcome. Row clicks
 * come to the adapter, which maps views to positions with the attached RecyclerView and hands the
 * list item to clickListener.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTTwitterUserList;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public final class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    private Context context;

    /**
     * Held only while attached; the click handlers use it to map views to adapter positions.
     */
    private RecyclerView recyclerView;

    private LayoutInflater inflater;
    private Picasso picasso;

    public ArrayList<BTTwitterUserList> items;

    /**
     * Index that updateSelectedItem overwrites. Row clicks, long clicks and membership checkbox
     * taps set it; a membership task keeps the value it had when created and sets it back to that
     * row when it finishes.
     */
    public int selectedPosition = 0;

    public ItemClickListener clickListener;
    public ItemLongClickListener longClickListener;

    /**
     * When true, the last element of items is shown as the loading row. That element is never
     * bound, and clicks on it are ignored.
     */
    public boolean hasLoadingRow = false;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOADING = 1;

    /**
     * When true, rows show the membership checkbox in place of the avatar.
     */
    public boolean selectionMode = false;
    /**
     * The user that the membership checkboxes add to or remove from a list. Sent as the first
     * element of the membership task's parameters.
     */
    public long memberUserId;

    public interface ItemClickListener {
        void onItemClick(View view, BTTwitterUserList userList);
    }

    public interface ItemLongClickListener {
    }

    public UserListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        picasso = Picasso.with(context);

        // Starts empty, so getItemCount is 0 until lists are added.
        items = new ArrayList<>();
    }

    public UserListAdapter(Context context, ArrayList<BTTwitterUserList> userLists) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        picasso = Picasso.with(context);

        this.items = userLists;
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

    public final void addItem(BTTwitterUserList userList) {
        // Does not notify the RecyclerView; callers must notify after adding.
        items.add(userList);
    }

    public final void updateSelectedItem(BTTwitterUserList userList) {
        // selectedPosition must be a valid index into items. The change notification makes the
        // RecyclerView rebind only that row.
        items.set(selectedPosition, userList);
        notifyItemChanged(selectedPosition);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = null;
        RecyclerView.ViewHolder holder = null;
        switch (type) {
            // Loading rows get no listeners, so their clicks never reach the adapter. Every other
            // type uses the list row layout.
            case TYPE_LOADING:
                view = inflater.inflate(R.layout.tweet_loading_row, viewGroup, false);
                holder = new LoadingViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.lists_row, viewGroup, false);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                holder = new UserListViewHolder(view);
                break;
        }

        return holder;
    }

    public final class UserListViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView nameView, createdTitleView, createdView, descView, memberNumView;
        CheckBox checkBox;

        public UserListViewHolder(View view) {
            super(view);
            // Sizes are worked out once per holder from the tweet text size preference, which is
            // turned into a string and parsed as a float. For 14 this gives 16.1 for the name
            // (+15%), 15.12 for the description (+8%) and 13.02 for the creator and member count
            // (-7%). setTextSize(float) takes scaled pixels.
            Float textSize = Float.valueOf(String.valueOf(AppPrefs.getTweetTextSize(context)));
            Float largeTextSize = textSize + (textSize * 15 / 100);
            Float midTextSize = textSize + (textSize * 8 / 100);
            Float smallTextSize = textSize - (textSize * 7 / 100);

            avatarView = (ImageView) view.findViewById(R.id.user_icon_img);
            nameView = (TextView) view.findViewById(R.id.name);
            nameView.setTextSize(largeTextSize);
            createdTitleView = (TextView) view.findViewById(R.id.created_user_title);
            createdTitleView.setTextSize(smallTextSize);
            createdView = (TextView) view.findViewById(R.id.created_user);
            createdView.setTextSize(smallTextSize);
            descView = (TextView) view.findViewById(R.id.desc);
            descView.setTextSize(midTextSize);
            memberNumView = (TextView) view.findViewById(R.id.member_num);
            memberNumView.setTextSize(smallTextSize);
            checkBox = (CheckBox) view.findViewById(R.id.chk_is_member);
        }
    }

    public static final class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = viewHolder.getItemViewType();
        // The loading row has nothing to bind.
        if (type == TYPE_LOADING)
            return;

        UserListViewHolder holder = (UserListViewHolder) viewHolder;

        BTTwitterUserList item = items.get(position);
        BTTwitterUser user = item.user;

        picasso.load(user.biggerProfileImgUrlHttps).into(holder.avatarView);
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the position at tap time, because the position seen at bind time can be
                // stale after items move. A negative position means the row is no longer in the
                // adapter.
                int position = recyclerView.getChildAdapterPosition(holder.itemView);
                if (position < 0)
                    return;
                BTTwitterUserList item = items.get(position);
                long userId = item.user.getUserId();
                UserProfileActivity.startWithUserId(view.getContext(), userId);
            }
        });
        holder.nameView.setText(item.name);
        holder.createdView.setText(user.name);
        holder.descView.setText(item.description);
        holder.memberNumView.setText(String.valueOf(item.memberCount));

        if (selectionMode) {
            holder.avatarView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is set from isMember on every bind. After a successful task has
            // replaced the item, the rebind therefore shows the new membership.
            if (item.isMember) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = recyclerView.getChildAdapterPosition(holder.itemView);
                    if (position < 0)
                        return;
                    // Must be set before toggleListMembership, because the task copies
                    // selectedPosition when it is constructed.
                    selectedPosition = position;
                    BTTwitterUserList item = items.get(position);
                    toggleListMembership(item);
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    public final void toggleListMembership(BTTwitterUserList item) {
        UserListMemberTask task = new UserListMemberTask();
        // A current member is removed and a non-member is added, judged by the item's state at tap
        // time.
        if (item.isMember) {
            task.action = UserListMemberTask.ACTION_REMOVE_MEMBER;
        } else {
            task.action = UserListMemberTask.ACTION_ADD_MEMBER;
        }
        // Element order matters: updateMembership reads memberUserId from index 0 and item.id from
        // index 1.
        task.execute(new Long[]{memberUserId, item.id});
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and onPostExecute on the main thread,
     * where the adapter and toasts may be touched.
     */
    class UserListMemberTask extends AsyncTask {

        static final int ACTION_ADD_MEMBER = 1;
        static final int ACTION_REMOVE_MEMBER = 2;

        /**
         * Set by toggleListMembership before execute. Only the two constants above make a call;
         * any other value leaves the result null.
         */
        int action;
        // The row tapped for this task, kept from selectedPosition when it is created.
        int position = selectedPosition;
        private TwitterException error;

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a Long[] as its varargs array, so this Object[] is that same Long[]
            // and the cast succeeds.
            return updateMembership((Long[])params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Null means the call threw or the action matched neither constant.
            UserList userList = (UserList)obj;
            if (userList != null) {
                BTTwitterUserList btUserList = BTTwitterUserList.fromTwitterUserList(userList);

                if (action == ACTION_ADD_MEMBER) {
                    // isMember is set from the requested action, not read from the response.
                    btUserList.isMember = true;
                    Utils.showShortToast(context, context.getString(R.string.added_to_list_msg));
                } else if (action == ACTION_REMOVE_MEMBER) {
                    btUserList.isMember = false;
                    Utils.showShortToast(context, context.getString(R.string.removed_to_list_msg));
                }

                // Replaces the row this task was created for, not the most recently tapped one.
                selectedPosition = position;
                updateSelectedItem(btUserList);
            } else {
                // An API error shows its message. Otherwise a disconnected network is reported; if
                // neither applies, nothing is shown.
                if (error != null) {
                    String errorMsg = TwitterHelper.getErrorMessage(context, error);
                    Utils.showLongToast(context, errorMsg);

                } else if (!Utils.isNetworkConnected(context)) {
                    Utils.showShortToast(context, context.getString(R.string.network_disconnect));
                }
            }
        }

        private UserList updateMembership(Long... params) {
            UserList userList = null;
            // Index 0 goes into userId and index 1 into listId. So the calls below receive item.id
            // as the list argument and the adapter's memberUserId as the user argument.
            long userId = params[0];
            long listId = params[1];

            // A new client is created for each task.
            Twitter twitter = TwitterHelper.createTwitter();
            try {
                if (action == ACTION_ADD_MEMBER) {
                    userList = twitter.createUserListMember(listId, userId);
                } else if (action == ACTION_REMOVE_MEMBER) {
                    userList = twitter.destroyUserListMember(listId, userId);
                }

            } catch (TwitterException e) {
                // Stored for onPostExecute; AsyncTask makes writes done in doInBackground visible
                // there.
                error = e;
                Log.e("beeter", UserListMemberTask.class.getSimpleName() + ":" + e.getMessage());
            }
            return userList;
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // With hasLoadingRow true and 5 items, positions 0 to 3 are list rows and position 4 is
        // the loading row. With hasLoadingRow false, every position is a list row.
        return hasLoadingRow && (position == items.size() - 1) ? TYPE_LOADING : TYPE_ITEM;
    }

    @Override
    public final void onClick(View view) {
        if (recyclerView != null) {
            int itemPosition = recyclerView.getChildAdapterPosition(view);
            if (itemPosition >= 0) {
                // LoadingViewのクリックは無視する
                int type = getItemViewType(itemPosition);
                // Loading rows never get this listener, but the check also guards the last
                // position while hasLoadingRow is true.
                if (type == TYPE_LOADING)
                    return;

                if (clickListener != null) {
                    selectedPosition = itemPosition;
                    BTTwitterUserList item = items.get(itemPosition);
                    clickListener.onItemClick(view, item);
                }
            }
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        // Becomes true only when a long-click listener is set. The listener interface declares no
        // method, so nothing is called on it.
        boolean ret = false;
        if (recyclerView != null) {
            int itemPosition = recyclerView.getChildAdapterPosition(view);
            // LoadingViewのロングクリックは無視する
            int type = getItemViewType(itemPosition);
            // Calling getItemViewType before the negative check does not throw, since it only
            // compares the position with the last index.
            if (itemPosition < 0 || type == TYPE_LOADING)
                return ret;

            if (longClickListener != null) {
                selectedPosition = itemPosition;
                BTTwitterUserList item = items.get(itemPosition);
                ret = true;
            }
        }
        return ret;
    }
}
