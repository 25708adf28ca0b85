/*
 * Signs the user in to Twitter in one of two ways: through the Twitter SDK login button, or
 * through a browser OAuth flow built with twitter4j, whose layout is made visible when the button
 * login fails. The mode extra picks the layout. Mode 0 shows welcome screen links and opens
 * HomeActivity after login, and mode 1 shows a toolbar and an optional ad banner. The browser flow
 * spans two entry points that share the static oAuth and requestToken: the browser button fetches
 * a request token and opens its authorization URL, and onNewIntent trades the callback's verifier
 * for an access token that becomes the SDK's active session. Both paths then clear cached data,
 * prefetch ids and configuration, and store the loaded user before finishing with RESULT_OK.
 */
package me.b0ne.android.apps.beeter.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.AuthHandler;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterApiKey;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.CrashReporter;
import me.b0ne.android.apps.beeter.models.LoadingDialogTask;
import me.b0ne.android.apps.beeter.models.TwitterConfiguration;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class LoginActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener, CDialogFragment.CDialogListener {
	/**
	 * Opens in mode 0, the welcome layout that goes on to HomeActivity after a login.
	 */
	public static void start(Context context)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("mode_id", 0);
		context.startActivity(intent);
	}
	
	/**
	 * Read from the intent in onCreate. Each login path copies it into a final local so that
	 * onCompleted can decide whether to open HomeActivity.
	 */
	int modeId = 0;
	private TwitterLoginButton loginButton;
	private Button browserButton;
	private View browserLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.modeId = this.getIntent().getIntExtra("mode_id", 0);
		if (this.modeId == 0)
		{
			setContentView(R.layout.activity_welcome);
			TextView btnTerms = (TextView) findViewById(R.id.btn_terms_service);
			TextView btnPrivacy = (TextView) findViewById(R.id.btn_privacy);
			btnTerms.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v)
				{
					Utils.gotoWeb(getApplicationContext(), getString(R.string.terms_of_service_link));
				}
			});
			btnPrivacy.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v)
				{
					Utils.gotoWeb(getApplicationContext(), getString(R.string.privacy_policy_link));
				}
			});
		}
		else if (this.modeId == 1)
		{
			setContentView(R.layout.activity_login);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.login_title);
			if (AppUtils.isViewAd(this))
			{
				AdRequest adRequest = AppUtils.buildAdRequest();
				AdView adBanner = (AdView) findViewById(R.id.ad);
				adBanner.loadAd(adRequest);
			}
		}
		
		// These lookups run in either mode, so both layouts have to contain the browser layout,
		// the browser button and the login button.
		this.browserLayout = findViewById(R.id.login_browser_layout);
		this.browserButton = (Button)findViewById(R.id.btn_login_browser);
		this.browserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v)
			{
				Context context = v.getContext();
				// Checks the network before any request. When offline, only a toast is shown and
				// no task starts.
				if (!Utils.isNetworkConnected(context))
				{
					Utils.showShortToast(context, context.getString(R.string.network_disconnect));
				}
				else
				{
					// Browser based OAuth login: fetch a request token, then open the authorization page
					new LoadingDialogTask(LoginActivity.this, getSupportFragmentManager()) {
				    	@Override
						protected final Object doInBackground(Object[] params)
						{
							return doWork();
						}

				    	@Override
						protected final void onPostExecute(Object result)
						{
				    		dismissDialog();
						}

						@Override
						protected final Void doWork()
						{
							Configuration conf = ConfigurationContext.getInstance();
							// Kept in the static fields so that onNewIntent, which runs when the
							// browser returns to the callback URI, can reuse the same OAuth object
							// and request token.
							oAuth = new OAuthAuthorization(conf);
							oAuth.setOAuthConsumer(BTTwitterApiKey.getConsumerKey("YOUR_CONSUMER_KEY"), BTTwitterApiKey.getConsumerSecret("YOUR_CONSUMER_SECRET"));
							requestToken = null;
							try
							{
								// This callback URL is the prefix onNewIntent tests for on
								// incoming intents.
								requestToken = oAuth.getOAuthRequestToken("callback://beeter-twitter-login");
							}
							catch (TwitterException e)
							{
								Log.e("beeter", "loginByBrowser: " + e.getMessage());
							}
							return null;
						}
						
						@Override
						protected void dismissDialog()
						{
							super.dismissDialog();
							// requestToken stays null when the request failed (doWork logs the
							// error), and then no browser is opened.
							if (requestToken != null)
							{
								String authorizationURL = requestToken.getAuthorizationURL();
								// Request code 0 also reaches onActivityResult, which acts only
								// when the code equals the auth client's request code.
								startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationURL)), 0);
							}
						}
					}.execute();
				}
			}
		});
		
		this.loginButton = (TwitterLoginButton) this.findViewById(R.id.login_button);
		this.loginButton.setCallback(new Callback<TwitterSession>() {
			@Override
			public final void success(Result<TwitterSession> result)
			{
				// Cached data from any earlier account is cleared before anything for the new one
				// is fetched.
				AppUtils.clearCacheAndData(getApplicationContext());
				CrashReporter.logCrashContext("Login: twitter account active", result.data);
				browserLayout.setVisibility(View.GONE);
				final CDialogFragment loadingDialog = CDialogFragment.newInstance();
				
				loadingDialog.setLoading(true);
				loadingDialog.setContentViewId(R.layout.loading_dialog);
				loadingDialog.show(getSupportFragmentManager(), null);
				
				final Context applicationContext = getApplicationContext();
				// The mute, block and no-retweet ids and the configuration are requested without
				// waiting for their results. Only showMyUser decides when the screen finishes.
				long userId = result.data.getId();
				BTTwApi.getMuteIds(LoginActivity.this, userId);
				BTTwApi.getBlockIds(LoginActivity.this, userId);
				BTTwApi.getNoRetweetIds(LoginActivity.this, userId);
				TwitterConfiguration.fetchConfiguration(LoginActivity.this);
				
				final int modeId = LoginActivity.this.modeId;
				BTTwApi.showMyUser(new Observer<BTTwitterUser>() {
					@Override
					public final void onNext(BTTwitterUser loggedInUser)
					{
						KVStorage storage = AppPrefs.getPackageStorage(applicationContext);
						storage.saveString("current_user_data", loggedInUser.toJsonString());
						AppPrefs.saveUserData(getApplicationContext(), loggedInUser);
						// Stores seconds since the epoch as an int, parsed from its decimal text.
						// For example, 1700000000123 ms becomes 1700000000.
						storage.saveInt("user_data_saved_time_at_home",
								Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000)));
					}
					
					@Override
					public final void onError(Throwable e)
					{
						// On failure the dialog closes and the activity stays open with the error
						// shown as a toast.
						loadingDialog.dismiss();
						Utils.showLongToast(applicationContext, TwitterHelper.getErrorMessage(applicationContext,
								e instanceof TwitterException ? (TwitterException) e : null));
					}
					
					@Override
					public final void onCompleted()
					{
						// The friend ids and friends are requested after the user has been stored,
						// then the result is set and the screen closes.
						BTTwApi.getFriendsIds(applicationContext, null);
						BTTwitterUser.fetchAndSaveFriends(applicationContext, null);
						setResult(Activity.RESULT_OK);
						finish();
						if (modeId == 0)
						{
							startActivity(new Intent(getApplicationContext(), HomeActivity.class));
						}
					}
				});
			}

			@Override
			public final void failure(com.twitter.sdk.android.core.TwitterException exception)
			{
				Log.e("beeter", "TwitterLoginButton:CallBack:" + exception.getMessage());
				// A failed SDK login makes the browser login visible as the other way in.
				browserLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Hand the authorization result over to the login button's auth client
		TwitterLoginButton button = this.loginButton;
		// Works through the auth client's state directly. It returns early when no authorization
		// is in progress, and clears the stored handler reference once the handler reports the
		// result as handled.
		if (requestCode == button.getTwitterAuthClient().getRequestCode())
		{
			TwitterAuthClient authClient = button.getTwitterAuthClient();
			
			Fabric.getLogger().d("Twitter", "onActivityResult called with " + requestCode + " " + resultCode);

			if (!authClient.authState.isAuthorizeInProgress())
			{
				Fabric.getLogger().e("Twitter", "Authorize not in progress", null);
				return;
			}

			AuthHandler handler = authClient.authState.authHandlerRef.get();
			if (handler != null && handler.handleOnActivityResult(requestCode, resultCode, data))
			{
				authClient.authState.authHandlerRef.set(null);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
        {
            case android.R.id.home:
            	this.finish();
                break;
                
            default:
                break;
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPositiveBtnClick(String tag)
	{
	}

	@Override
	public void onNeutralBtnClick(String tag)
	{
	}
	
	@Override
	public void onNegativeBtnClick(String tag)
	{
	}

	@Override
	public void onItemsClick(String tag, int id)
	{
	}

	@Override
	public final void onMenuItemClick(String tag, int id, String text)
	{
	}

	@Override
	public void onDialogCancel(String tag)
	{
	}

	@Override
	public void onDialogDismiss(String tag)
	{
	}
	
	/**
	 * Static, so they outlive this activity instance between opening the browser and handling the
	 * callback. They stay set after a login.
	 */
	static RequestToken requestToken;
	static OAuthAuthorization oAuth;
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent != null)
		{
			final Uri data = intent.getData();
			// The URI is lower-cased with the default locale only for the prefix test. The
			// verifier is still read from the original URI.
			if (data != null && data.toString().toLowerCase(Locale.getDefault()).startsWith("callback://beeter-twitter-login"))
			{
				// Callback from the browser login: exchange the verifier for an access token
				LoadingDialogTask task = new LoadingDialogTask(this, getSupportFragmentManager()) {
					@Override
					protected final Object doInBackground(Object[] params)
					{
						return doWork();
					}

					@Override
					protected final Void doWork()
					{
						// After a restart of the process nothing of the browser step is left, and the
						// user starts the browser login again.
						if (oAuth == null || requestToken == null)
						{
							return null;
						}
						try
						{
							String verifier = data.getQueryParameter("oauth_verifier");
							// Needs oAuth and requestToken set by the browser step in this
							// process, or this call fails.
							AccessToken accessToken = oAuth.getOAuthAccessToken(requestToken, verifier);
				        	// The twitter4j access token is rewrapped as an SDK token and session,
				        	// so this path ends with an active SDK session just as the button path
				        	// does.
				        	TwitterAuthToken authToken = new TwitterAuthToken(accessToken.getToken(), accessToken.getTokenSecret());
				        	TwitterSession session = new TwitterSession(authToken, accessToken.getUserId(), accessToken.getScreenName());
				        	Twitter.getSessionManager().setActiveSession(session);
				        	AppUtils.clearCacheAndData(getApplicationContext());
				        	CrashReporter.logCrashContext("Login: twitter account active", session);
							final CDialogFragment loadingDialog = CDialogFragment.newInstance();
							
							loadingDialog.setLoading(true);
							loadingDialog.setContentViewId(R.layout.loading_dialog);
							// doWork runs on a background thread; the dialog is shown on the main one.
							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									loadingDialog.show(getSupportFragmentManager(), null);
								}
							});
							
							final Context applicationContext = getApplicationContext();
							// From here the steps match the button callback's success, except that
							// the dialog is shown through runOnUiThread.
							long userId = session.getId();
							BTTwApi.getMuteIds(LoginActivity.this, userId);
							BTTwApi.getBlockIds(LoginActivity.this, userId);
							BTTwApi.getNoRetweetIds(LoginActivity.this, userId);
							TwitterConfiguration.fetchConfiguration(LoginActivity.this);
							
							final int modeId = LoginActivity.this.modeId;
							BTTwApi.showMyUser(new Observer<BTTwitterUser>() {
								@Override
								public final void onNext(BTTwitterUser loggedInUser)
								{
									KVStorage storage = AppPrefs.getPackageStorage(applicationContext);
									storage.saveString("current_user_data", loggedInUser.toJsonString());
									AppPrefs.saveUserData(getApplicationContext(), loggedInUser);
									storage.saveInt("user_data_saved_time_at_home",
											Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000)));
								}
								
								@Override
								public final void onError(Throwable e)
								{
									loadingDialog.dismiss();
									Utils.showLongToast(applicationContext, TwitterHelper.getErrorMessage(applicationContext,
											e instanceof TwitterException ? (TwitterException) e : null));
								}
								
								@Override
								public final void onCompleted()
								{
									BTTwApi.getFriendsIds(applicationContext, null);
									BTTwitterUser.fetchAndSaveFriends(applicationContext, null);
									setResult(Activity.RESULT_OK);
									finish();
									if (modeId == 0)
									{
										startActivity(new Intent(getApplicationContext(), HomeActivity.class));
									}
								}
							});
				            
			            } catch (TwitterException e) {
							// A failed token exchange is only logged, with no toast for the user.
							Log.e("beeter", "callbackFormBrowser: " + e.getMessage());
						}
					    
						// Returns null in every case, since all of the work is done through side
						// effects.
						return null;
					}
				};
				task.execute();
			}
		}
	}
}
