/*
 * Shows one item of the guide: a title in a text view and an HTML body in a WebView, both taken
 * from the arguments when the view is built. The same title is reported to the activity for the
 * action bar.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * A titled HTML text: an about page or a news entry.
 */
public class AboutDetailsFragment extends BaseAppFragment {

    private static final String PARAM_TITLE = "AboutDetailsFragment.PARAM_TITLE";
    private static final String PARAM_HTML = "AboutDetailsFragment.PARAM_HTML";

    @InjectView(R.id.about_title_text_view)
    TextView mTitleTextView;

    @InjectView(R.id.description_web_view)
    WebView mWebView;

    /**
     * The HTML travels in the arguments bundle, so a very long body makes that bundle and its
     * saved state large.
     */
    public static AboutDetailsFragment newInstance(String title, String html) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_HTML, html);
        AboutDetailsFragment fragment = new AboutDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_about_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleTextView.setText(getArguments().getString(PARAM_TITLE));
        // With a null base URL, relative links and images in the HTML have nothing to resolve
        // against, unlike WebViewFragment, which uses the asset folder.
        mWebView.loadDataWithBaseURL(null, getArguments().getString(PARAM_HTML), "text/html", "utf-8", null);
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }
}
