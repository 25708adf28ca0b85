package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTWebHistory;

/**
 * Web history list adapter for using RecyclerView
 */
public final class WebHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener
{
    private static final int VIEW_TYPE_HISTORY = 0;
    /**
     * Fragment tag for the menu dialog added in onLongClick.
     */
    private static final String WEBHISTORY_MENU_DIALOG_TAG = "webhistory_menu_dialog";

    public Context context;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;

    public List<BTWebHistory> histories;
    /**
     * Set by both tap handlers before the position is checked, so it can hold a negative value
     * after a tap on a detached row.
     */
    public int selectedPosition = 0;

    public HistoryClickListener clickListener;
    public HistoryLongClickListener longClickListener;

    /**
     * Used only when no long-click listener is set.
     */
    private FragmentManager fragmentManager; // for Menu dialog


    public WebHistoryAdapter(Context context, FragmentManager fragmentManager, List<BTWebHistory> histories)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.histories = histories;
        this.fragmentManager = fragmentManager;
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


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        /** inflate an item view and its view holder */

        View view = inflater.inflate(R.layout.web_history_row, parent, false);
        // The adapter itself handles every row tap, so the position is looked up when a row is
        // tapped.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        RecyclerView.ViewHolder viewHolder = new HistoryViewHolder(view);
        return viewHolder;
    }


    @Override
    public int getItemViewType(int position)
    {
        // Only one row kind exists; the type checks in the bind and tap handlers always match it.
        return VIEW_TYPE_HISTORY;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int viewType = holder.getItemViewType();

        if (viewType == VIEW_TYPE_HISTORY) {

            HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
            BTWebHistory history = histories.get(position);

            // URL
            String formattedUrl = history.url;
            formattedUrl = Uri.parse(formattedUrl).getScheme() + "://";
            formattedUrl = history.url.replace(formattedUrl, "");
            if (formattedUrl.startsWith("www.")) formattedUrl = formattedUrl.substring("www.".length());
            historyViewHolder.urlView.setText(formattedUrl);

            // Tweet text
            BTStatus status = history.getStatus();
            // For a retweet the original tweet's author and text are shown, not the retweeter's.
            boolean isRetweet = status.isRetweet;
            if (isRetweet)
                status = status.getRetweetedStatus();
            String statusText = "@" + status.getUser().screenName + " " + status.text;
            historyViewHolder.statusView.setText(statusText);

            // Created at
            String dateTime = "";
            // Without a saved time the date text stays empty.
            if (history.createdAt != null) {
                dateTime = AppUtils.formatRelativeTime(history.createdAt);

                // Today ?
                Date dateToday = new Date();
                // This pattern is used only to compare calendar days in the default time zone; a
                // save time earlier today gives equal strings.
                SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-M-d");
                String todayDate = todayFormat.format(dateToday);
                String taggedDate = todayFormat.format(history.createdAt);

                // For today the row shows clock time and relative time, for example "14:05 - "
                // followed by the relative text; older entries show only the absolute time.
                if (todayDate.equals(taggedDate)) {
                    todayFormat = new SimpleDateFormat("HH:mm");
                    taggedDate = todayFormat.format(history.createdAt);
                    dateTime = taggedDate + " - " + dateTime;
                } else {
                    dateTime = AppUtils.formatAbsoluteTime(history.createdAt);
                }
            }
            historyViewHolder.dateView.setText(dateTime);
        }
    }


    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows.
        return (histories == null ? 0 : histories.size());
    }


    ////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////


    @Override
    public void onClick(View view)
    {
        if (recyclerView == null)
            return;

        // The position is stored before it is checked, so selectedPosition reflects the last tap
        // even when that tap is ignored.
        int clickedPosition = selectedPosition = recyclerView.getChildAdapterPosition(view);

        // A negative value is RecyclerView.NO_POSITION: the view is no longer tied to a row.
        if (clickedPosition >= 0 && getItemViewType(clickedPosition) == VIEW_TYPE_HISTORY) {

            BTWebHistory history = histories.get(clickedPosition);
            if (clickListener != null)
                clickListener.onHistoryClick(history);
        }
    }


    @Override
    public boolean onLongClick(View view)
    {
        if (recyclerView == null)
            return false;

        int clickedPosition = selectedPosition = recyclerView.getChildAdapterPosition(view);

        if (clickedPosition >= 0 && getItemViewType(clickedPosition) == VIEW_TYPE_HISTORY) {

            BTWebHistory history = histories.get(clickedPosition);

            // With no listener set, the adapter shows its own menu and consumes the press.
            if (this.longClickListener == null) {

                // Context Menu
                MenuDialogFragment dialogFragment = MenuDialogFragment.newWebHistoryMenu(history);
                // commitAllowingStateLoss lets the dialog be added even after the activity's state
                // has been saved, where commit would throw.
                fragmentManager.beginTransaction().add(dialogFragment, WEBHISTORY_MENU_DIALOG_TAG).commitAllowingStateLoss();

                return true;
            }

            // With a listener set, its return value decides whether the press is consumed.
            return this.longClickListener.onHistoryLongClick();
        }

        return false;
    }


    ////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////


    public interface HistoryClickListener
    {
        void onHistoryClick(BTWebHistory history);
    }


    public interface HistoryLongClickListener
    {
        boolean onHistoryLongClick();
    }


    /**
     * Web history row layout
     */
    public final class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        TextView statusView;
        TextView urlView;
        TextView dateView;


        public HistoryViewHolder(View itemView)
        {
            super(itemView);

            urlView = (TextView) itemView.findViewById(R.id.view_url);
            statusView = (TextView) itemView.findViewById(R.id.status_text);
            dateView = (TextView) itemView.findViewById(R.id.created_at);
        }
    }
}
