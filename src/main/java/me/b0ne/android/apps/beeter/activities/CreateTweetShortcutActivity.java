/*
 * Returns a launcher shortcut that opens the tweet input screen, labelled with the send-tweet
 * title and tweet icon, then finishes without showing a layout.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.b0ne.android.apps.beeter.R;

public class CreateTweetShortcutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For creating shortcut of TweetInputActivity
        Intent tweetShortCutIntent = new Intent();
        // Unlike the search shortcut, this target intent carries no flags or extras.
        Intent tweetIntent = new Intent(CreateTweetShortcutActivity.this, TweetInputActivity.class);
        Intent.ShortcutIconResource sendTweetIconResource = Intent.ShortcutIconResource.fromContext(
                CreateTweetShortcutActivity.this, R.mipmap.ic_launcher_tweet);
        tweetShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, tweetIntent);
        tweetShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, sendTweetIconResource);
        tweetShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.menu_send_tweet_title));
        // RESULT_OK together with the three shortcut extras is what the requesting launcher reads
        // to create the shortcut.
        setResult(RESULT_OK, tweetShortCutIntent);
        finish();
    }
}
