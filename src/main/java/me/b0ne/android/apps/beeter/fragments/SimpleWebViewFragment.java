package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.orcommon.Utils;

/**
 * Simple web view fragment class
 */
public final class SimpleWebViewFragment extends Fragment {

	// web page title
	public String pageTitle;
	// WebView
	private WebView webView;
	// DisplayUrl view
	private TextView urlView;
	private Context context;
	private Toolbar toolbar;

	/**
	 * Create instance of this fragment
	 *
	 * @param url url link to open
	 * @return New instance of this fragment
	 */
	public static SimpleWebViewFragment newInstance(String url) {
		Bundle args = new Bundle();

		SimpleWebViewFragment fragment = new SimpleWebViewFragment();
		args.putString("webview_url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.simple_webview, container, false);

		// Resources
		toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		webView = (WebView) v.findViewById(R.id.webview);
		urlView = (TextView) v.findViewById(R.id.view_url);

		// web setting
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Built-in zoom is enabled but its on-screen buttons are hidden, leaving pinch zoom only.
		webSettings.setDisplayZoomControls(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// Force the content to fit the screen
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// set view client
		webView.setWebViewClient(new WebViewClient() {

			/**
			 * External app links are opened outside, other links load here
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels loading in this WebView; false lets it load here.
				boolean res = false;
				if (AppUtils.isExternalAppUrl(url)) {
					// open external
					Utils.gotoWeb(getActivity(), url);
					res = true;
				} else {
					// The URL bar is updated as soon as a link is followed, before the page
					// finishes.
					urlView.setText(url);
				}
				return res;
			}

			@Override
			public void onPageStarted(WebView wv, String url, Bitmap favicon) {
				super.onPageStarted(wv, url, favicon);
			}

			/**
			 * Title is read after page finished loading
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				pageTitle = view.getTitle();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retain instance
		setRetainInstance(true);

		// Set context
		context = getActivity().getApplicationContext();

		// get url data
		String url = getArguments().getString("webview_url");

		// set text
		urlView.setText(url);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// The host activity must be an AppCompatActivity or this cast fails.
		activity.setSupportActionBar(toolbar);
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		// A fresh start loads the argument URL; a recreation restores history and page from the
		// saved bundle.
		if (savedInstanceState == null) {
			webView.loadUrl(url);
		} else {
			webView.restoreState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save WebView
		webView.saveState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loading is stopped before destroy so no callbacks reach a destroyed view.
		webView.stopLoading();
		webView.destroy();
	}
}
