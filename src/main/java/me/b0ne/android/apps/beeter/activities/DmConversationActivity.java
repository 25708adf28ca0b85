/*
 * Shows a direct message conversation with one user inside a fragment, below a toolbar that has an
 * up button. The launch helpers pass the opponent's screen name and optionally a user JSON string,
 * and the fragment receives both on first creation. The fragment reference survives recreation
 * through the saved state. Dialog callbacks tagged for the message menu and the delete
 * confirmation are forwarded to the fragment's message adapter, which tracks the selected message.
 * The other callbacks do nothing.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.DirectMessageAdapter;
import me.b0ne.android.apps.beeter.fragments.DmConversationFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

public class DmConversationActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener,
        CDialogFragment.CDialogListener {

    private DmConversationFragment dmFragment;

    public static void launch(Context context, String opponentScreenName) {
        Intent intent = new Intent(context, DmConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conversation_opponent_screen_name", opponentScreenName);
        context.startActivity(intent);
    }

    /**
     * Same as launch() but also passes the opponent's user data as JSON. launch() leaves that
     * extra absent, so the fragment gets null for it.
     */
    public static void launchWithUser(Context context, String opponentScreenName, String userJson) {
        Intent intent = new Intent(context, DmConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conversation_opponent_screen_name", opponentScreenName);
        intent.putExtra("dm_user_json_string", userJson);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_layout);
        findViewById(R.id.progress).setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above, so it is not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.direct_message_title));

        // Skipped after recreation, because the fragment manager has already restored the fragment
        // and onRestoreInstanceState reads the reference back.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String opponentScreenName = intent.getStringExtra("conversation_opponent_screen_name");
            String userJson = intent.getStringExtra("dm_user_json_string");
            dmFragment = DmConversationFragment.newConversation(opponentScreenName, userJson);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, dmFragment, "dm_conv_fragment")
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dmFragment != null) {
            getSupportFragmentManager().putFragment(outState, "dm_conv_fragment",
                    dmFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        dmFragment = (DmConversationFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "dm_conv_fragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (dmFragment != null) {
                    // The conversation screen may leave the soft keyboard open, so it is closed
                    // against the fragment's view before finishing.
                    Utils.closeKeyBoard(DmConversationActivity.this, dmFragment.getView());
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onMenuItemClick(String tag, int itemId, String data) {}

    @Override
    public void onPositiveBtnClick(String tag) {
        // Only the delete confirmation is handled. The tag may be null, so it is checked before
        // equals is called.
        if (tag != null) {
            if (tag.equals("tag_delete_dm_confirm_dialog")) {
                if (dmFragment != null) {
                    DirectMessageAdapter messageAdapter = dmFragment.messageAdapter;
                    // The message to delete is the one at the adapter's selectedPosition, so that
                    // position must already be set when the confirmation dialog is shown. Its id
                    // becomes the single argument of the adapter's delete task.
                    long dmId = messageAdapter.messages.get(messageAdapter.selectedPosition).getId();
                    messageAdapter.new DeleteMessageTask().execute(dmId);
                }
            }
        }
    }

    @Override
    public void onNeutralBtnClick(String tag) {}

    @Override
    public void onNegativeBtnClick(String tag) {}

    @Override
    public void onItemsClick(String tag, int position) {
        if (tag != null) {
            if (tag.equals("tag_dm_menu_dialog")) {
                if (dmFragment != null) {
                    // The row position picked in the message menu dialog is passed to the adapter
                    // unchanged.
                    dmFragment.messageAdapter.onMenuItemSelected(0, position);
                }
            }
        }
    }

    @Override
    public void onDialogCancel(String tag) {}

    @Override
    public void onDialogDismiss(String tag) {}
}
