/*
 * Lists drafts by text and creation time, reading them from the RealmResults passed to the
 * constructor. Row clicks and long clicks go to optional listeners; with no listener set, a click
 * does nothing and a long click reports unhandled. A row's delete button starts one background
 * thread per temporary media URI of that draft, then removes the draft from the current user's
 * Realm and notifies the removal.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.Draft;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;

/**
 * Lists drafts from a RealmResults<Draft>. Each row's delete button removes that draft and starts clearing
 * its temporary media files.
 */
public final class DraftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private RealmResults<Draft> drafts;
    /**
     * Its user id selects the Realm that deleteFromRealm works on.
     */
    private BTTwitterUser currentUser;
    /**
     * Gets the clicked draft; when null, row clicks are ignored.
     */
    public OnDraftClickListener clickListener;
    /**
     * Asked only whether a long click is handled; it is not told which draft was pressed.
     */
    public OnDraftLongClickListener longClickListener;

    public DraftAdapter(Context ctx, RealmResults<Draft> data) {
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.drafts = data;
        this.currentUser = BTTwitterUser.loadCurrentUser(ctx);
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Needed to turn a clicked view into a position, both for row clicks and for the delete
        // button.
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.draft_row, parent, false);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        DraftViewHolder vh = new DraftViewHolder(view);
        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Draft draft = drafts.get(position);
        final DraftViewHolder vh = (DraftViewHolder) holder;
        vh.textView.setText(draft.getText());
        vh.createdAtView.setText(AppUtils.formatAbsoluteTime(draft.getCreatedAt()));

        // The listener is set again on every bind, and the position is looked up when the button
        // is clicked, not at bind time, because rows shift after deletions.
        vh.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                int position = recyclerView.getChildAdapterPosition(vh.itemView);
                int count = drafts.size();

                // Guards the position range. With 3 drafts, positions 0 to 2 go ahead, while 3
                // (since the decremented count 2 is less than 3) or -1 returns. Zero drafts always
                // returns.
                if (count <= 0 || --count < position || position < 0) {
                    return;
                }

                final Draft data = drafts.get(position);
                // The temp URIs are read before the draft is handed to deleteFromRealm.
                final List<String> tempUris = Draft.getTempUris(data);

                // Remove the draft's temporary media files in the background
                for (final String tempUri : tempUris) {
                    // One thread per URI, started and not waited for, so the Realm deletion below
                    // goes ahead while the files are still being cleared.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            MediaUrlUtils.clearTempUri(context, tempUri);
                        }
                    }).start();
                }

                AppPrefs.deleteFromRealm(context, currentUser.getUserId(), data);
                // Only the removal is notified; the adapter keeps reading the same drafts results
                // it was given.
                notifyItemRemoved(position);
            }
        });
    }

    @Override
    public final int getItemCount() {
        return drafts == null ? 0 : drafts.size();
    }

    @Override
    public final void onClick(View v) {
        if (recyclerView == null) {
            return;
        }

        final int position = recyclerView.getChildAdapterPosition(v);

        // A negative position means the view is no longer tied to a row, and the click is dropped.
        if (position >= 0) {
            Draft draft = drafts.get(position);

            if (clickListener != null) {
                clickListener.onItemClick(draft);
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        if (recyclerView == null) {
            return false;
        }

        boolean handled = false;
        final int position = recyclerView.getChildAdapterPosition(v);

        if (position >= 0) {
            // The draft is looked up but not used or passed to the listener.
            drafts.get(position);

            if (longClickListener != null) {
                handled = longClickListener.isLongClickHandled();
            }
        }

        return handled;
    }

    public interface OnDraftClickListener {
        public void onItemClick(Draft draft);
    }

    public interface OnDraftLongClickListener {
        public boolean isLongClickHandled();
    }

    final class DraftViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView createdAtView;
        ImageButton deleteButton;

        public DraftViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.text);
            this.createdAtView = (TextView) itemView.findViewById(R.id.created_at);
            this.deleteButton = (ImageButton) itemView.findViewById(R.id.delete_btn);
        }
    }
}
