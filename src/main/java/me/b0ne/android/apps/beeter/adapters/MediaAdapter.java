/*
 * Shows media thumbnails loaded with Picasso, one row per MediaItem, where each item holds an
 * image URL, an optional video URL, a media index and the status it came from. getView binds the
 * thumbnail, shows a play icon for video items and sets new click handlers on every bind. A tap
 * opens the video viewer when the item has a video URL. Otherwise it gathers every media URL of
 * the item's status and opens the picture viewer at the item's index. A long press opens the
 * status detail screen.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.StatusDetailActivity;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.MediaEntity2;

/**
 * Media List Adapter
 */
public final class MediaAdapter extends ArrayAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private Picasso picasso;
    /**
     * getCount and getItemAt read this field directly, so the rows shown always follow whatever
     * list it points to.
     */
    public List<MediaItem> items;


    public MediaAdapter(Context context, List<MediaItem> items)
    {
        super(context, 0, items);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.picasso = Picasso.with(context);
        this.items = items;
    }


    @Override
    public int getCount()
    {
        // A null list counts as zero rows, so the list view asks for no views.
        return (items == null ? 0 : items.size());
    }


    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }


    private MediaItem getItemAt(int position)
    {
        // A null or empty list yields null instead of indexing into it.
        return (items == null || items.size() == 0 ? null : items.get(position));
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        /** inflate an item view */

        View view = (convertView == null ? inflater.inflate(R.layout.user_media_item, parent, false) : convertView);
        // Declared final so the listeners below can capture it; because the listeners are set
        // again on every bind, a recycled view always acts on the item it currently shows.
        final MediaItem item = getItemAt(position);
        String imageUrl = item.imageUrl;

        // Thumbnail image
        ImageView imageView = (ImageView) view.findViewById(R.id.img_view);
        picasso.load(imageUrl).into(imageView);

        // Video play icon
        View videoPlayImg = view.findViewById(R.id.video_play_img);
        // Hidden first because convertView may be a recycled view that still shows the icon from a
        // video item.
        videoPlayImg.setVisibility(View.GONE);
        if (item.videoUrl != null) videoPlayImg.setVisibility(View.VISIBLE);

        // Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.videoUrl != null) {
                    // Start video viewer
                    ViewMediaActivity.startVideo(context, item.videoUrl);
                } else {
                    // Start picture viewer
                    List<MediaEntity2> mediaEntities = item.status.getMediaEntities();
                    ArrayList<String> mediaList = new ArrayList<String>();
                    // The viewer gets all media of the status, not just this thumbnail, so it can
                    // page through them; mediaIndex picks the entry it opens on.
                    for (MediaEntity2 entity : mediaEntities) {
                        // Above API 19 the HTTPS URL is used, and on API 19 or lower the mediaUrl
                        // field is used.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                            mediaList.add(entity.mediaUrlHttps);
                        else
                            mediaList.add(entity.mediaUrl);
                    }

                    ViewMediaActivity.startWithImageList(v.getContext(), mediaList, item.mediaIndex);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Items without a status return false, so the long press is not consumed and
                // nothing opens.
                if (item.status == null)
                    return false;

                // Start status detail
                StatusDetailActivity.start(v.getContext(), item.status.statusId);
                return true;
            }
        });

        return view;
    }


    ////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////


    public static final class MediaItem
    {
        public String imageUrl;
        public int mediaIndex;
        /**
         * A non-null value marks the item as a video; null means a picture.
         */
        public String videoUrl;
        public BTStatus status;
    }
}
