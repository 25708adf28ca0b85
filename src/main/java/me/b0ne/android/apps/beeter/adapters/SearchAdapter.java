/*
 * Lists search entries in a RecyclerView, where each SearchQuery's type picks one of three row
 * layouts: a title row for type 0, a trend row for type 2, and a query row for types 1, 3, 4 and
 * 10 to 13. The adapter handles clicks on the clickable rows itself and forwards the item to the
 * registered listeners, skipping title rows. Tapping a query row's delete icon stores that row's
 * query in selectedQuery and opens a yes/no dialog. removeSelectedQuery later takes that entry out
 * of the list and notifies the RecyclerView.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.SearchQuery;
import me.b0ne.android.orcommon.CDialogFragment;

public final class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    /**
     * Held only while attached; the click handlers need it to map views to adapter positions.
     */
    private RecyclerView recyclerView;
    private FragmentManager fragmentManager;

    private LayoutInflater inflater;

    public ArrayList<SearchQuery> queries;

    private int selectedPosition = 0;
    /**
     * The entry whose delete icon was tapped last. removeSelectedQuery reads it and requires it to
     * be set.
     */
    public SearchQuery selectedQuery;

    public SearchClickListener clickListener;
    public SearchLongClickListener longClickListener;

    public interface SearchClickListener {
        public void onSearchClick(SearchQuery query);
    }

    public interface SearchLongClickListener {
        public boolean onSearchLongClick();
    }

    public SearchAdapter(FragmentManager fragmentManager, Context context) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        inflater = LayoutInflater.from(context);

        // Starts with an empty list, so getItemCount is 0 until queries are added.
        queries = new ArrayList<SearchQuery>();
    }

    public SearchAdapter(FragmentManager fragmentManager, Context context,
                         ArrayList<SearchQuery> queries) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        inflater = LayoutInflater.from(context);

        this.queries = queries;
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

    public final void addQuery(SearchQuery query) {
        // Does not notify the RecyclerView; callers must call a notify method after adding.
        queries.add(query);
    }

    public final void clear() {
        // Replaces the list instead of emptying it, so a list given to the constructor keeps its
        // elements.
        queries = new ArrayList<>();
        this.notifyDataSetChanged();
    }

    public final void removeSelectedQuery() {
        // Matches by JSON, so an entry with the same content is found even if it is a different
        // object. Only the first match is reported, and selectedQuery must not be null.
        for (int i = 0; i < queries.size(); i++) {
            SearchQuery item = queries.get(i);
            if (item.toJson().equals(selectedQuery.toJson())) {
                notifyItemRemoved(i);
                break;
            }
        }
        // List.remove(Object) removes the first element equal to selectedQuery by equals, which is
        // a different test from the JSON match above. If no element is equal, the list is left
        // unchanged.
        queries.remove(selectedQuery);
    }

    @Override
    public final int getItemViewType(int position) {
        // The query's own type doubles as the view type, so onCreateViewHolder, onBindViewHolder
        // and the click handlers all switch on the same numbers.
        return queries.get(position).type;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = null;
        RecyclerView.ViewHolder holder = null;
        // Type 0 title rows get no click listeners, so their clicks never reach onClick. Any type
        // not listed leaves holder null.
        switch (type) {
            case 1:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
                view = inflater.inflate(R.layout.search_query_row, parent, false);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                holder = new QueryViewHolder(view);
                break;
            case 0:
                view = inflater.inflate(R.layout.search_title_row, parent, false);
                holder = new TitleViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.trend_row, parent, false);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                holder = new TrendViewHolder(view);
                break;
        }
        return holder;
    }

    public final class QueryViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView, deleteView;
        TextView queryView;

        public QueryViewHolder(View view) {
            super(view);

            iconView = (ImageView) view.findViewById(R.id.search_icon);
            queryView = (TextView) view.findViewById(R.id.query);
            deleteView = (ImageView) view.findViewById(R.id.delete_img);
        }
    }

    public final class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
        }
    }

    public final class TrendViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public TrendViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = viewHolder.getItemViewType();

        SearchQuery query = queries.get(position);
        if (type == 0) {
            TitleViewHolder holder = (TitleViewHolder) viewHolder;
            holder.titleView.setText(query.getDisplayName());

        } else if (type == 1 || type == 3
                || type == 4 || type == 11
                || type == 10 || type == 12
                || type == 13) {
            QueryViewHolder holder = (QueryViewHolder) viewHolder;
            holder.queryView.setText(query.query);
            // A new listener is set on every bind. It looks up the position when tapped, because
            // the position seen at bind time can be stale after items move or are removed.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = recyclerView.getChildAdapterPosition(holder.itemView);
                    if (position < 0)
                        return;

                    selectedQuery = queries.get(position);
                    Resources res = context.getResources();
                    CDialogFragment dialogFragment = CDialogFragment.newInstance();
                    dialogFragment.setNegativeBtnText(res.getString(android.R.string.no));
                    dialogFragment.setPositiveBtnText(res.getString(android.R.string.yes));
                    String tag = null;
                    // Only types 1 and 3 open the dialog, each with its own message and tag. The
                    // other query types have their delete icon hidden below.
                    if (type == 1) {
                        dialogFragment.setMessage(res.getString(R.string.delete_saved_search_confirm_msg));
                        tag = "tag_delete_saved_confirm_dialog";
                        dialogFragment.show(fragmentManager, tag);
                    } else if (type == 3) {
                        dialogFragment.setMessage(res.getString(R.string.delete_history_search_confirm_msg));
                        tag = "tag_delete_history_confirm_dialog";
                        dialogFragment.show(fragmentManager, tag);
                    }
                }
            });
            // Type 4 hides the search icon with INVISIBLE, so its space is kept, but removes the
            // delete icon entirely with GONE.
            if (type == 4) {
                holder.queryView.setText(query.getDisplayName());
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.deleteView.setVisibility(View.GONE);

            } else if (type == 10 || type == 11 ||
                    type == 12 || type == 13) {
                holder.deleteView.setVisibility(View.GONE);
                holder.queryView.setText(query.getDisplayName());
                // 14 is in scaled pixels, so it follows the user's font size setting.
                holder.queryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            } else {
                // Types 1 and 3 show both icons and keep query.query as their text. The other
                // query types overwrite the text with the display name.
                holder.iconView.setVisibility(View.VISIBLE);
                holder.deleteView.setVisibility(View.VISIBLE);

            }

        } else if (type == 2) {
            TrendViewHolder holder = (TrendViewHolder) viewHolder;
            holder.titleView.setText(query.getDisplayName());
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        return queries == null ? 0 : queries.size();
    }

    @Override
    public final void onClick(View view) {
        if (recyclerView != null) {
            int itemPosition = recyclerView.getChildAdapterPosition(view);
            if (itemPosition >= 0) {
                int type = getItemViewType(itemPosition);
                // Title rows are headers and are ignored. getItemViewType returns the same query
                // type that was used when the row was created.
                if (type == 0)
                    return;

                if (clickListener != null) {
                    // selectedPosition is only updated when a listener is set to receive the
                    // click.
                    selectedPosition = itemPosition;
                    SearchQuery item = queries.get(itemPosition);
                    clickListener.onSearchClick(item);
                }
            }
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        // Stays false, leaving the event unconsumed, for title rows, unattached adapters, stale
        // views and when no long-click listener is set.
        boolean result = false;
        if (recyclerView != null) {
            int itemPosition = recyclerView.getChildAdapterPosition(view);
            if (itemPosition >= 0) {
                int type = getItemViewType(itemPosition);
                if (type == 0)
                    return result;

                if (longClickListener != null) {
                    selectedPosition = itemPosition;
                    SearchQuery item = queries.get(itemPosition);
                    result = longClickListener.onSearchLongClick();
                }
            }
        }
        return result;
    }
}
