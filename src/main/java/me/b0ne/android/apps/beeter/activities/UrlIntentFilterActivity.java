/*
 * Routes an incoming view link to a screen of the app and then finishes itself. Without a stored
 * current user it opens the login screen instead. A "/i/redirect" link is first replaced by the
 * link in its "url" parameter. The path is then tried in order: a status id opens HomeActivity on
 * that status, a tweet or share path opens the composer or the replied-to status, "/search" opens
 * a search, any other non-empty path opens a user profile, and an empty path opens HomeActivity.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;

public class UrlIntentFilterActivity extends AppCompatActivity{

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        final Intent intent = getIntent();
        // The login check comes before any routing, so no screen opens for a signed-out user.
        if (BTTwitterUser.loadCurrentUser(this) == null) {
            LoginActivity.start(this);
            finish();
            return;
        }
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String path = uri.getPath();
                // Unwraps a redirect: "/i/redirect?url=X" goes on as if X had been opened, so
                // every later branch tests X's path and query.
                if (path.startsWith("/i/redirect")
                        && uri.getQueryParameter("url") != null
                        && uri.getQueryParameter("url").length() > 0) {
                    uri = Uri.parse(uri.getQueryParameter("url"));
                    // A target without a path, such as "mailto:...", is taken as an empty path.
                    path = uri.getPath() != null ? uri.getPath() : "";
                }
                // The value -1 marks "no status found"; the check below needs a positive id, so
                // "/status/0" falls through to the other branches.
                long statusId = -1;
                // For example, "/bob/status/123" gives 123. Digits past the long range open
                // nothing.
                Matcher matcher = Pattern.compile("/statuse?s?/([0-9]+)").matcher(path);
                if (matcher.find()) {
                    try {
                        statusId = Long.valueOf(matcher.group(1));
                    } catch (NumberFormatException e) {
                        finish();
                        return;
                    }
                }
                if (statusId > 0) {
                    openStatusDetail(statusId);
                } else if (path.startsWith("/intent/tweet") || path.startsWith("/share")) {
                    String text = uri.getQueryParameter("text");
                    String url = uri.getQueryParameter("url");
                    String hashTags = uri.getQueryParameter("hashtags");
                    String hashTagsParam;
                    // A missing or empty "hashtags" adds nothing; "foo" adds " #foo". The value
                    // gets one "#" as given, so "a,b" becomes " #a,b".
                    if (hashTags == null || hashTags.length() <= 0) {
                        hashTagsParam = "";
                    } else {
                        hashTagsParam = " #" + hashTags;
                    }
                    String inReplyTo = uri.getQueryParameter("in_reply_to");
                    // A reply link opens the status being replied to rather than a composer. A
                    // value that is not a status id opens nothing.
                    if (inReplyTo != null && inReplyTo.length() > 0) {
                        try {
                            openStatusDetail(Long.valueOf(inReplyTo));
                        } catch (NumberFormatException e) {
                            // Nothing is opened; this activity finishes below.
                        }
                    } else {
                        String openText = " " + (text != null ? text : "") + " " + ((url != null && url.length() != 0) ? url : "") + hashTagsParam;
                        TweetInputActivity.startWithSharedText(this, openText);
                    }
                } else if (path.startsWith("/search")) {
                    SearchActivity.start(this, uri.getQueryParameter("q"));
                } else if (path.length() > 0){
                    // All slashes are removed, so "/bob" and "/bob/" both open the profile of
                    // "bob".
                    UserProfileActivity.startWithScreenName(this, path.replace("/", ""));
                } else {
                    startActivity(new Intent(this, HomeActivity.class));
                }
            }
        }

        // Finishing in every case keeps this routing screen off the back stack.
        finish();
    }

    /**
     * Passes the id to HomeActivity under the extra "open_status_detail_id".
     */
    private void openStatusDetail(final long statusId) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("open_status_detail_id", statusId);
        startActivity(intent);
    }
}
