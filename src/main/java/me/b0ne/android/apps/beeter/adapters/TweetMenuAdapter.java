/*
 * Fills a ListView with tweet action rows, or, when built with the three-argument constructor,
 * with direct-message user rows. getView inflates one of two layouts on first use and stores the
 * matching holder as the view's tag. It reuses that holder when the view is recycled, then binds
 * the item at the position. A row whose actionId is 100 is made clickable and handles its own
 * clicks.
 */
package me.b0ne.android.apps.beeter.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;

public final class TweetMenuAdapter extends ArrayAdapter<StatusMenuItem> {
    private LayoutInflater inflater;
    /**
     * Fixed at construction, so every view this adapter makes uses the same layout and holder
     * type.
     */
    private boolean isDm = false;

    public TweetMenuAdapter(Context context, List<StatusMenuItem> objects) {
        super(context, 0, objects);
        this.inflater = LayoutInflater.from(context);
    }

    // The byte parameter only selects the DM user row layout
    public TweetMenuAdapter(Context context, List<StatusMenuItem> objects, byte dm) {
        // The value of dm is ignored; only choosing this overload switches to DM rows.
        super(context, 0, objects);
        this.inflater = LayoutInflater.from(context);
        this.isDm = true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Both holders are created on each call, but only the one matching isDm is filled and
        // used.
        MenuItemHolder menuItemHolder = new MenuItemHolder();
        UserDmHolder userDmHolder = new UserDmHolder();

        if (convertView == null) {
            if (isDm) {
                convertView = inflater.inflate(R.layout.user_dm_row, parent, false);
                userDmHolder.profileIcon = (ImageView) convertView.findViewById(R.id.profile_icon_img);
                userDmHolder.username = (TextView) convertView.findViewById(R.id.tw_username);
                userDmHolder.screenName = (TextView) convertView.findViewById(R.id.tw_screen_name);
                convertView.setTag(userDmHolder);

            } else {
                convertView = inflater.inflate(R.layout.tweet_menu_item, parent, false);
                menuItemHolder.icon = (ImageView) convertView.findViewById(R.id.icon_img);
                menuItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(menuItemHolder);
            }
        } else {
            if (isDm) {
                // The cast relies on the recycled view being tagged by this same adapter, so its
                // holder type matches isDm.
                userDmHolder = (UserDmHolder) convertView.getTag();
            } else {
                menuItemHolder = (MenuItemHolder) convertView.getTag();
            }
        }

        final StatusMenuItem item = getItem(position);

        if (isDm) {
            // Picasso loads the profile image asynchronously into the icon.
            Picasso.with(getContext()).load(item.imageUrl).into(userDmHolder.profileIcon);
            userDmHolder.username.setText(item.userName);
            // For example, screenName "alice" is shown as "@alice".
            userDmHolder.screenName.setText("@" + item.screenName);

        } else {
            menuItemHolder.icon.setImageResource(item.iconRes);
            menuItemHolder.title.setText(item.label);
        }

        // Clickable is reset on every bind because a recycled view may previously have shown the
        // ad row.
        convertView.setClickable(false);
        // Action 100 is the ad entry, which shows an interstitial ad
        if (item.actionId == 100) {
            // A clickable row takes the click itself, so the list's own item-click handling does
            // not get it for this row.
            convertView.setClickable(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records an analytics event whose label includes the item's label, for
                    // example "TweetMenu: " followed by that label.
                    AppUtils.sendEvent(getContext(),
                            "AdIcon", "Selected",
                            "TweetMenu: " + item.label);
                    // Sends a broadcast with action "home_show_interstitial_ad_broadcast" through
                    // the adapter's context.
                    getContext().sendBroadcast(new Intent("home_show_interstitial_ad_broadcast"));
                }
            });
        }

        return convertView;
    }

    /**
     * Caches the icon and title views of a tweet menu row.
     */
    final static class MenuItemHolder {
        ImageView icon;
        TextView title;
    }

    /**
     * Caches the profile image, user name and screen name views of a DM user row.
     */
    final static class UserDmHolder {
        ImageView profileIcon;
        TextView username;
        TextView screenName;
    }
}
