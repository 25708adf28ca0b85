/*
 * Shows the S plan screen and keeps its state line current. onCreate builds a BillingManager and
 * hands it a callback that writes the subscription state into plan_state_text. From then on that
 * callback is the only place the text changes. Each onResume asks the manager's helper to refresh,
 * and the result comes back through the same callback, so the line always reflects the latest
 * answer.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.settings.BillingManager;

/**
 * The S plan: what it adds, and whether the billing service reports a subscription for
 * this user. The state is asked again each time the screen comes back to the front.
 */
public class BeeterSMainActivity extends BaseActivity {

    /**
     * Created in onCreate; onResume uses it without a null check, which works because onCreate
     * always runs before onResume.
     */
    private BillingManager planManager;
    private TextView planStateText;

    /**
     * NEW_TASK lets callers start this from the application context.
     */
    public static void start(final Context context) {
        Intent intent = new Intent(context, BeeterSMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beeter_s_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.beeter_s_plan_title);

        planStateText = (TextView) findViewById(R.id.plan_state_text);

        // The callback may run more than once. Each run rewrites the text from the manager's
        // current state, so repeated calls are harmless.
        planManager = BillingManager.create(this, new Runnable() {
            @Override
            public void run() {
                showPlanState();
            }
        });

        // The screen name is reported once per creation, not on each resume.
        AppUtils.sendScreenName(this, "beeter-s");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the listener above, which shows the answer.
        planManager.billingHelper.refresh();
    }

    private void showPlanState() {
        if (planManager.hasActiveSubscription()) {
            // The expiry text from the manager fills the placeholder in the active-state string.
            planStateText.setText(getString(R.string.beeter_s_state_active, planManager.getExpiryText()));
        } else {
            planStateText.setText(R.string.beeter_s_state_free);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
