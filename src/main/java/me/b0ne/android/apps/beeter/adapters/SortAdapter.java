/*
 * Fills the home button sort list from a JsonArray whose elements are menu ids written as text.
 * Ids 1, 2 and 3 each select an icon and title (send tweet, photo, camera), using black icons
 * instead of white when the theme index is above 0. The rows have no click handling here.
 * sortItems is public and read on each bind, so changes to it show once the adapter is notified.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppPrefs;

public final class SortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read once in the constructor; any value above 0 selects the black icon set.
     */
    private int themeMode;

    /**
     * Each element's string form has to parse as an integer menu id.
     */
    public net.vvakame.util.jsonpullparser.util.JsonArray sortItems;

    public SortAdapter(Context context, net.vvakame.util.jsonpullparser.util.JsonArray sortItems) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.sortItems = sortItems;
        this.themeMode = AppPrefs.getThemeIndex(context);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.home_btn_sort_row, parent, false);
        SortViewHolder vh = new SortViewHolder(view);

        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SortViewHolder vh = (SortViewHolder) holder;
        // Each element is parsed from its toString form; for example, an element "2" gives the
        // photo row. A value that is not numeric throws NumberFormatException.
        Integer menuId = Integer.valueOf(this.sortItems.get(position).toString());

        switch (menuId) {
            case 1:
                int sendIconRes = R.drawable.bt_ic_tweet_white_op68;

                if (this.themeMode > 0) {
                    sendIconRes = R.drawable.bt_ic_tweet_black_op68;
                }

                vh.iconView.setImageResource(sendIconRes);
                vh.titleView.setText(this.context.getString(R.string.menu_send_tweet_title));
                break;
            case 2:
                int photoIconRes = R.drawable.ic_photo_white_op68;

                if (this.themeMode > 0) {
                    photoIconRes = R.drawable.ic_photo_black_op68;
                }

                vh.iconView.setImageResource(photoIconRes);
                vh.titleView.setText(this.context.getString(R.string.menu_photo_title));
                break;
            case 3:
                int cameraIconRes = R.drawable.ic_camera_white_op68;

                if (this.themeMode > 0) {
                    cameraIconRes = R.drawable.ic_camera_black_op68;
                }

                vh.iconView.setImageResource(cameraIconRes);
                vh.titleView.setText(this.context.getString(R.string.menu_camera_title));
                break;
            // Ids other than 1 to 3 leave the row's icon and title as they already are.
            default:
                break;
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        return this.sortItems == null ? 0 : this.sortItems.size();
    }

    public final class SortViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        public SortViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon_img);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
