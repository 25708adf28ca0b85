package me.b0ne.android.apps.beeter.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CustomTabsReceiver extends BroadcastReceiver {

    /**
     * Accepts any broadcast and does nothing with it, so no intent content is ever read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
