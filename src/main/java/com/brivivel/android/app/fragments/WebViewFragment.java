/*
 * A titled page that renders one string from the arguments, either loaded as a URL or shown as
 * inline HTML. The factory records which of the two it is, and onViewCreated picks the loading
 * method from that flag. JavaScript keeps the WebView's default setting.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * Shows a page under a title: a URL (e.g. file:///android_asset/terms.html) or an HTML text, whose
 * relative links resolve against the app's assets.
 */
public class WebViewFragment extends BaseAppFragment {

    private static final String PARAM_TITLE = "WebViewFragment.PARAM_TITLE";
    private static final String PARAM_CONTENT = "WebViewFragment.PARAM_CONTENT";
    private static final String PARAM_IS_URL = "WebViewFragment.PARAM_IS_URL";

    @InjectView(R.id.web_view)
    WebView mWebView;

    /**
     * isUrl decides how urlOrHtml is read later; passing HTML with isUrl=true would make the
     * WebView try to load the markup as an address.
     */
    public static WebViewFragment newInstance(String title, String urlOrHtml, boolean isUrl) {
        final WebViewFragment fragment = new WebViewFragment();
        final Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_CONTENT, urlOrHtml);
        args.putBoolean(PARAM_IS_URL, isUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Links open inside this view rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        final String content = getArguments().getString(PARAM_CONTENT);
        // getBoolean returns false when the key is missing, so arguments built elsewhere without
        // the flag are shown as HTML.
        if (getArguments().getBoolean(PARAM_IS_URL)) {
            mWebView.loadUrl(content);
        } else {
            mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        }
    }

    @Override
    public String getTitle(Context context) {
        // The same argument serves as the action bar title, via BaseAppFragment.onResume.
        return getArguments().getString(PARAM_TITLE);
    }
}
