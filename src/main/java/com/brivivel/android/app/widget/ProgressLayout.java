/*
 * Switches a frame's children among three states. The XML children are the content, while a
 * centered progress bar and a centered message view, built in init and appended in
 * onFinishInflate, stand for the other two states. switchState is the only place that sets
 * visibility, so inflation and a hide-mode change both go through it with the stored state.
 * Content children are hidden with GONE or INVISIBLE according to mHideMode; the two built views
 * only toggle between VISIBLE and GONE.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A frame around a screen's content that shows either the content, a progress wheel or an error
 * message in its place.
 */
public class ProgressLayout extends FrameLayout {

    public enum State {
        PROGRESS, CONTENT, ERROR
    }

    /**
     * How the content is hidden while progress or an error shows: GONE (default) or INVISIBLE,
     * which keeps its size and layout.
     */
    public enum HideMode {
        GONE, INVISIBLE
    }

    private ProgressBar mProgressView;
    private TextView mErrorView;
    private State mState = State.CONTENT;
    private HideMode mHideMode = HideMode.GONE;

    public ProgressLayout(Context context) {
        super(context);
        init();
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mProgressView = new ProgressBar(getContext());
        mProgressView.setVisibility(View.GONE);
        mErrorView = new TextView(getContext());
        mErrorView.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels; at a density of 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mErrorView.setPadding(padding, padding, padding, padding);
        mErrorView.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the XML children, so they lie on top of the content.
        addView(mProgressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Applies the stored state, which is CONTENT unless it was changed, now that the content
        // children and the two built views are all in place.
        switchState(mState);
    }

    public void setHideMode(HideMode hideMode) {
        mHideMode = hideMode;
        // Reapplies the current state so the new mode takes effect at once. The shown error text
        // is passed back because switchState overwrites the message view with whatever message it
        // receives.
        switchState(mState, mErrorView.getText().toString());
    }

    public State getState() {
        return mState;
    }

    public void switchState(State state) {
        // A null message leaves the message view with no text.
        switchState(state, null);
    }

    /**
     * Shows the given state; the message is the error text in the ERROR state.
     */
    public void switchState(State state, String message) {
        mState = state;
        mErrorView.setText(message);
        int hidden = mHideMode == HideMode.INVISIBLE ? View.INVISIBLE : View.GONE;
        // Every child other than the two built views counts as content, so views added later in
        // code are switched too.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mProgressView && child != mErrorView) {
                child.setVisibility(state == State.CONTENT ? View.VISIBLE : hidden);
            }
        }
        mProgressView.setVisibility(state == State.PROGRESS ? View.VISIBLE : View.GONE);
        mErrorView.setVisibility(state == State.ERROR ? View.VISIBLE : View.GONE);
    }
}
