/*
 * Sets up the toolbar with the draft list title and an up button. On first creation it puts
 * DraftListFragment into content_frame under the tag "draft_list_fragment", so the fragment can be
 * found later by that tag.
 */
package me.b0ne.android.apps.beeter.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.DraftListFragment;

/**
 * Hosts DraftListFragment. Started for a result by the composers; a tapped draft comes back as
 * RESULT_OK with its JSON in the "draft_data" extra (set by the fragment).
 */
public class DraftListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_content_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.draft_list_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_frame, DraftListFragment.newInstance(), "draft_list_fragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without a result set returns RESULT_CANCELED to the composer that started
            // this screen, so leaving by up never loads a draft.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
