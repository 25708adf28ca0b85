/*
 * Shows the main-tab list in a RecyclerView. Each row gets a title and an optional subtitle. Rows
 * come from the public tabs list, so callers can change that list directly and must then notify
 * the adapter. onCreateViewHolder inflates a row and looks up its two text views once, and
 * onBindViewHolder fills them for a position.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.BTMainTab;

public final class TabPrefAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context context;
    private LayoutInflater inflater;
    public List<BTMainTab> tabs;


    public TabPrefAdapter(Context context, List<BTMainTab> tabs)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.tabs = tabs;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        /** inflate an item view and its view holder */

        View view = inflater.inflate(R.layout.tab_pref_row, parent, false);
        // The holder caches the title and subtitle views so binding does not search the view tree
        // again.
        RecyclerView.ViewHolder viewHolder = new TabViewHolder(view);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        TabViewHolder tabViewHolder = (TabViewHolder) holder;
        // position must be below getItemCount(), and tabs must not be null while any rows are
        // bound.
        BTMainTab mainTab = tabs.get(position);
        String typeName = mainTab.getTypeName(context);

        tabViewHolder.titleView.setText(mainTab.name);
        // An empty type name hides the subtitle with GONE so the row shrinks to its title.
        // Recycled holders may arrive hidden, so the non-empty case must set VISIBLE again.
        if (typeName.length() > 0) {
            tabViewHolder.subTitleView.setVisibility(View.VISIBLE);
            tabViewHolder.subTitleView.setText(mainTab.getTypeName(context));
        } else {
            tabViewHolder.subTitleView.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows instead of throwing.
        return (tabs == null ? 0 : tabs.size());
    }


    ////////////////////////////////////////////////
    // ViewHolder
    ////////////////////////////////////////////////


    public final class TabViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        TextView subTitleView;


        public TabViewHolder(View itemView)
        {
            super(itemView);
            // Both ids must exist in tab_pref_row, or the fields stay null and binding fails.
            titleView = (TextView) itemView.findViewById(R.id.title);
            subTitleView = (TextView) itemView.findViewById(R.id.sub_title);
        }
    }
}
