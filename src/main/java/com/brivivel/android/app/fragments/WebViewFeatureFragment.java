/*
 * A menu feature whose title and URL are fixed at creation in the arguments and read back after
 * the view is built. The page loads with JavaScript on, and the plain client keeps navigation
 * inside the view.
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
 * Web page feature: shows the feature's URL in a WebView. Links open in the same view.
 */
public class WebViewFeatureFragment extends BaseAppFragment {

    private static final String PARAM_TITLE = "WebViewFeatureFragment.PARAM_TITLE";
    private static final String PARAM_URL = "WebViewFeatureFragment.PARAM_URL";

    @InjectView(R.id.web_view)
    WebView mWebView;

    /**
     * Both values go into the arguments, which the framework keeps when it recreates the fragment,
     * so getTitle and onViewCreated still find them.
     */
    public static WebViewFeatureFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_URL, url);
        WebViewFeatureFragment fragment = new WebViewFeatureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web_view_feature;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // JavaScript is on here, unlike WebViewFragment and AboutDetailsFragment, which leave the
        // default setting.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // Loads again each time the view is recreated; page state is not restored from a saved
        // bundle.
        mWebView.loadUrl(getArguments().getString(PARAM_URL));
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }
}
