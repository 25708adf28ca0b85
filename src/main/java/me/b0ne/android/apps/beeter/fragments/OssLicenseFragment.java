/*
 * Shows one web page inside the fragment, taken from the "url" argument that newInstance sets,
 * with a progress bar that follows loading. onCreateView inflates the layout, sets up the WebView
 * and installs a chrome client for progress and a view client for link handling. onActivityCreated
 * runs after the view exists and starts the load. Links that AppUtils.isExternalAppUrl accepts go
 * to Utils.gotoWeb instead of loading in place.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.orcommon.Utils;

public final class OssLicenseFragment extends Fragment {

    private Context context;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * The page address is kept in the arguments under "url" so it survives re-creation of the
     * fragment, and onActivityCreated reads it back.
     */
    public static OssLicenseFragment newInstance(String loadUrl) {
        OssLicenseFragment fragment = new OssLicenseFragment();
        Bundle args = new Bundle();
        args.putString("url", loadUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.oss_license,
                container,
                false
        );
        webView = (WebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progressbar);

        // WebView設定
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true);
        // With the wide viewport set below, the page starts zoomed out so its full width fits the
        // screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // WebView設定
        WebChromeClient webChromeClient = new WebChromeClient() {
            // The bar is shown again whenever a load is under way while it is hidden, so a second
            // load after a finished one also shows progress. At 100 it is set back to GONE.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 読み込み状態に応じて
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    // ProgressBar表示
                    progressBar.setVisibility(View.VISIBLE);
                }
                // ProgressBarを更新
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    // 読み込みが終わればインジケーターを非表示にする
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL itself once it has gone to
                // Utils.gotoWeb. Returning false lets the WebView load it in place.
                if (AppUtils.isExternalAppUrl(url)) {
                    Utils.gotoWeb(getActivity(), url);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        // webView was assigned in onCreateView, which runs before this callback, so it is set by
        // the time the load starts.
        String url = getArguments().getString("url");
        webView.loadUrl(url);
    }
}
