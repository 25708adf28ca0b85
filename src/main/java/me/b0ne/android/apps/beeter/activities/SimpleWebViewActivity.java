/*
 * Shows a single web page inside the app, or hands the link straight to another app. A URL that
 * AppUtils.isExternalAppUrl accepts is opened through Utils.gotoWeb and the activity finishes at
 * once, so no fragment is ever added. Any other URL is loaded by a SimpleWebViewFragment placed in
 * base_frame. The options menu reuses the stored URL, plus the fragment's page title when there is
 * one, to open a browser, post or share the page, or ask for an ad.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.SimpleWebViewFragment;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.services.UpdateStatusService;
import me.b0ne.android.orcommon.Utils;

public class SimpleWebViewActivity extends BaseActivity
{
	/**
	 * Kept from the launching intent so the menu actions can use it long after onCreate has
	 * returned.
	 */
	private String url;
	private SimpleWebViewFragment webViewFragment;

	public static void start(Context context, String pageUrl)
	{
		Intent intent = new Intent(context, SimpleWebViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("webview_url", pageUrl);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		setProgressBarIndeterminate(true);

		// Read from the "webview_url" extra that start() puts in the intent.
		String url = getIntent().getStringExtra("webview_url");
		this.url = url;

		if (AppUtils.isExternalAppUrl(url))
		{
			Utils.gotoWeb(this, url);
			finish();
		}
		else if (savedInstanceState == null)
		{
			// Created only on first launch. After recreation the fragment manager brings the old
			// fragment back, and onRestoreInstanceState re-links this field to it.
			webViewFragment = SimpleWebViewFragment.newInstance(url);
			getSupportFragmentManager().beginTransaction().replace(R.id.base_frame, webViewFragment, "webview_fragment").commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (webViewFragment != null)
		{
			// Stored under the same tag used when the fragment was added, which is the key
			// onRestoreInstanceState reads it back with.
			getSupportFragmentManager().putFragment(outState, "webview_fragment", webViewFragment);
		}
	}

	@Override
	protected void onRestoreInstanceState(final @NonNull Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		webViewFragment = (SimpleWebViewFragment)getSupportFragmentManager().getFragment(savedInstanceState, "webview_fragment");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_webview, menu);
		if (AppUtils.isViewAd(this))
		{
			menu.findItem(R.id.action_ad).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			case R.id.action_open_browser:
				Utils.gotoWeb(this, url);
				break;
			case R.id.action_ad:
				AppUtils.sendEvent(this, "AdIcon", "Selected", "SimpleWebViewActivity");
				sendBroadcast(new Intent("home_show_interstitial_ad_broadcast"));
				break;
			case R.id.action_share_tweet:
				// Posts the share text right away with an empty media list, and null or zero for
				// the remaining arguments.
				UpdateStatusService.startUpdate(this, getShareText(), new ArrayList<String>(), null, null, 0, 0, 0);
				break;
			case R.id.action_share_tweet_comment:
				// Opens the composer with the share text after one leading space.
				TweetInputActivity.startWithSharedText(this, " " + getShareText());
				break;
			case R.id.action_share_other:
				AppUtils.shareText(this, getShareText());
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private String getShareText()
	{
		String title = webViewFragment != null && webViewFragment.pageTitle != null ? webViewFragment.pageTitle : "";
		return title + " " + url;
	}
}
