/*
 * Stand-in for Twitter Kit 2.x's OAuthActivity: the sign-in screen (built in code: a screen name field and a button).
 * It runs OAuth 1.0a with twitter4j against the configured Twitter API (request_token, authorize as that screen
 * name, as a browser sign-in would, then access_token) on a background thread and finishes with the real access
 * token, secret, user id and screen name, or with an error.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class OAuthActivity extends Activity {
    static final String EXTRA_CONSUMER_KEY = "consumer_key";
    static final String EXTRA_CONSUMER_SECRET = "consumer_secret";
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_TOKEN_SECRET = "ts";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_SCREEN_NAME = "screen_name";
    static final String EXTRA_AUTH_ERROR = "auth_error";
    private static final String CALLBACK_URL = "twittersdk://callback";

    private TextView message;
    private EditText screenName;
    private Button authorize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        message = new TextView(this);
        message.setText("Sign in to Twitter to authorize the app.");
        screenName = new EditText(this);
        screenName.setHint("Screen name");
        screenName.setSingleLine(true);
        authorize = new Button(this);
        authorize.setText("Authorize app");
        authorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = screenName.getText().toString().trim();
                authorize.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        signIn(name);
                    }
                }).start();
            }
        });
        layout.addView(message);
        layout.addView(screenName);
        layout.addView(authorize);
        setContentView(layout);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_AUTH_ERROR, "Authorization failed, request was canceled."));
    }

    private void signIn(final String name) {
        try {
            OAuthAuthorization oauth = new OAuthAuthorization(new ConfigurationBuilder().build());
            oauth.setOAuthConsumer(getIntent().getStringExtra(EXTRA_CONSUMER_KEY), getIntent().getStringExtra(EXTRA_CONSUMER_SECRET));
            RequestToken requestToken = oauth.getOAuthRequestToken(CALLBACK_URL);
            // The authorize page is fetched with no login and only its redirect is read, so the
            // screen name alone stands for the user; the kit instead loads that page in a WebView,
            // where the user signs in with a password, and catches the callback URL there.
            HttpURLConnection connection = (HttpURLConnection) new URL(requestToken.getAuthorizationURL()
                    + "&screen_name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // Anything but a redirect to the callback URL counts as an unknown account and lets
            // the user try again; the kit has no such step.
            if (location == null || !location.startsWith(CALLBACK_URL)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message.setText("No account @" + name + ".");
                        authorize.setEnabled(true);
                    }
                });
                return;
            }
            AccessToken accessToken = oauth.getOAuthAccessToken(requestToken, Uri.parse(location).getQueryParameter("oauth_verifier"));
            finishWith(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, accessToken.getToken())
                    .putExtra(EXTRA_TOKEN_SECRET, accessToken.getTokenSecret())
                    .putExtra(EXTRA_USER_ID, accessToken.getUserId())
                    .putExtra(EXTRA_SCREEN_NAME, accessToken.getScreenName()));
        } catch (TwitterException | IOException e) {
            finishWith(RESULT_CANCELED, new Intent().putExtra(EXTRA_AUTH_ERROR, e.getMessage()));
        }
    }

    private void finishWith(final int resultCode, final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(resultCode, data);
                finish();
            }
        });
    }
}
