package me.b0ne.android.apps.beeter.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.twitter.sdk.android.Twitter;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.BTTwitterApiKey;

public class InputCustomTwitterApiKeyActivity extends BaseActivity {
    EditText consumerKeyInput;
    EditText consumerSecretInput;
    private Button saveButton;

  // Removes every stored account and signs out of the Twitter SDK.
  static void resetAccounts(InputCustomTwitterApiKeyActivity activity) {
    // Each listed account is deleted one by one before the reset runs, so every id is taken from
    // the list as it stood before the reset.
    for (BTTwitterUser account : TwitterHelper.getDisplayUsers(activity)) {
      AppUtils.logout(activity.getApplicationContext(), account.getUserId());
    }
    AppUtils.clearCacheAndData(activity);
    Twitter.logOut();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_input_custom_api_key);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Must come after setSupportActionBar, which makes the toolbar the action bar returned here.
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(getString(R.string.pref_custom_twitter_api_key));

    consumerKeyInput = (EditText) findViewById(R.id.input_consumer_key);
    consumerSecretInput = (EditText) findViewById(R.id.input_consumer_secret);
    saveButton = (Button) findViewById(R.id.save_btn);

    // Only the first stored key is shown, so with several stored keys the rest are not shown; with
    // none, both fields stay empty.
    if (BTTwitterApiKey.count() > 0) {
      BTTwitterApiKey apiKey = BTTwitterApiKey.first();
      consumerKeyInput.setText(apiKey.consumerKey);
      consumerSecretInput.setText(apiKey.consumerSecret);
    }

    saveButton.setOnClickListener(
        new SaveButtonListener(this));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Respond to the action bar's Up/Home button
        finish();
        break;
    }
    // Home finishes the activity but still returns the superclass result rather than true.
    return super.onOptionsItemSelected(item);
  }

}
