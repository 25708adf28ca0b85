/*
 * Answers a launcher's shortcut-creation request without showing any layout: it builds the
 * shortcut description, hands it back as the activity result and finishes at once. The shortcut
 * opens the home screen in a new task, carries a flag marking the launch as coming from the search
 * shortcut, and uses the search icon and the search menu title.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Intent;
import android.os.Bundle;

import me.b0ne.android.apps.beeter.R;

/**
 * Returns a shortcut that launches {@link HomeActivity} with the
 * "is_search_from_shortcut" extra set.
 */
public class CreateSearchShortcutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For creating shortcut of HomeActivity with is_search_from_shortcut enabled
        Intent homeShortCutIntent = new Intent();
        Intent homeIntent = new Intent(CreateSearchShortcutActivity.this, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.putExtra("is_search_from_shortcut", true);

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.
                fromContext(CreateSearchShortcutActivity.this, R.mipmap.ic_launcher_search);
        homeShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, homeIntent);
        homeShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        homeShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.menu_search_title));
        homeShortCutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The result intent carries the shortcut target, icon and label. setResult must run before
        // finish for the caller to receive them.
        setResult(RESULT_OK, homeShortCutIntent);
        finish();
    }

}
