package me.b0ne.android.apps.beeter.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.b0ne.android.apps.beeter.activities.TweetInputActivity;

public class CustomTabsReceiver extends BroadcastReceiver {

    /**
     * Target of the Custom Tabs menu item: the tab hands over the page it shows as the intent's
     * data, which is opened in the tweet screen to be shared with a comment.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        TweetInputActivity.startWithSharedText(context, " " + intent.getDataString());
    }
}
