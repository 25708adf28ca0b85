/*
 * Backs a RecyclerView of mute entries with one tab_pref_row per MuteWord. The list and the mode
 * are public fields that are read at bind time. Any change to either reaches only rows bound after
 * it, unless the adapter is notified.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.MuteWord;

public final class MuteWordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<MuteWord> items;
    public int modeId;
    public Context context;
    private LayoutInflater inflater;

    /**
     * The caller's list is stored as given, not copied, so the caller and the adapter share the
     * same list. The constructor's type argument becomes modeId.
     */
    public MuteWordAdapter(Context context, ArrayList<MuteWord> items, int type) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.modeId = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. Passing parent still
        // gives the row the right layout params.
        View inflate = inflater.inflate(R.layout.tab_pref_row, parent, false);
        return new TabRowHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only TabRowHolder is ever created, so this cast matches every holder.
        TabRowHolder tabRowHolder = (TabRowHolder) holder;
        // items is public. Any code that replaces or edits it must notify the adapter, or
        // positions can go out of range.
        MuteWord muteWord = items.get(position);

        String title = muteWord.word;
        // Type 2 rows show the client name instead of the word
        if (modeId == 2) {
            title = muteWord.clientName;
        }

        tabRowHolder.title.setText(title);
        // The subtitle always shows when the entry was created, for every type.
        tabRowHolder.subTitle.setText(AppUtils.formatAbsoluteTime(muteWord.createdAt));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    public final class TabRowHolder extends RecyclerView.ViewHolder {
        TextView subTitle;
        TextView title;

        public TabRowHolder(View itemView) {
            super(itemView);
            // Both ids must exist in tab_pref_row. Otherwise the field is null and setText throws
            // during binding.
            title = (TextView) itemView.findViewById(R.id.title);
            subTitle = (TextView) itemView.findViewById(R.id.sub_title);
        }
    }
}
