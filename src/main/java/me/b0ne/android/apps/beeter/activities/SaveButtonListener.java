/*
 * Handles the save tap on the custom API key screen. It first writes or clears the stored key from
 * the two trimmed inputs. It then resets the accounts and reinitialises the Twitter Kit. Finally
 * it replaces the whole task with InitialActivity, so no screen built under the previous key stays
 * on the back stack.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Intent;
import android.view.View;

import com.activeandroid.query.Delete;

import me.b0ne.android.apps.beeter.App;
import me.b0ne.android.apps.beeter.models.BTTwitterApiKey;

/**
 * Save button of InputCustomTwitterApiKeyActivity. Stores the typed consumer key and secret in the
 * first BTTwitterApiKey row (both fields empty removes the saved key, so the app's own key is used
 * again). The accounts' tokens belong to the previous key, so every account is signed out, the
 * Twitter Kit restarts on the new key, and the app starts over from its entry screen.
 */
final class SaveButtonListener implements View.OnClickListener {
    private final InputCustomTwitterApiKeyActivity activity;

    SaveButtonListener(InputCustomTwitterApiKeyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Trimming makes input of only spaces count as empty, so two blank-looking fields delete
        // the key instead of saving blanks.
        String consumerKey = activity.consumerKeyInput.getText().toString().trim();
        String consumerSecret = activity.consumerSecretInput.getText().toString().trim();
        // The row is deleted only when both fields are empty. If just one is empty, a row with one
        // empty value is still saved.
        if (consumerKey.length() == 0 && consumerSecret.length() == 0) {
            new Delete().from(BTTwitterApiKey.class).execute();
        } else {
            // The first row is reused when one exists, so repeated saves update a single row
            // instead of adding more. The count check keeps first() from being called on an empty
            // table.
            BTTwitterApiKey apiKey = BTTwitterApiKey.count() > 0 ? BTTwitterApiKey.first() : new BTTwitterApiKey();
            apiKey.consumerKey = consumerKey;
            apiKey.consumerSecret = consumerSecret;
            apiKey.save();
        }

        InputCustomTwitterApiKeyActivity.resetAccounts(activity);
        ((App) activity.getApplication()).initTwitterKit();

        Intent intent = new Intent(activity, InitialActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return to a
        // screen that used the old tokens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
