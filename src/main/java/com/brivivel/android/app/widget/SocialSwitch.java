/*
 * Builds a horizontal row in code: a title read from android:text, an account label that takes the
 * remaining width, and a switch that starts hidden. Callers set the account name, reveal the
 * switch with showSwitch, and drive its checked state through setActive. setActive mutes the
 * listener while it sets the value, so only the user's own toggles reach the callback given to
 * setSwitchListener. Taps on the row itself go to the listener given to setConnectOnClickListener.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivel.android.app.R;

/**
 * A row of the social accounts panel: the network's name (android:text), the linked account's
 * name, and a switch that tells whether the account shows on the badge.
 */
public class SocialSwitch extends LinearLayout {

    private TextView mTitleView;
    private TextView mAccountView;
    private Switch mSwitch;
    /**
     * Kept so setActive can reattach the listener after silencing it.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchListener;

    public SocialSwitch(Context context) {
        super(context);
        init(context, null);
    }

    public SocialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Lets the whole row take taps, for the connect listener.
        setClickable(true);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        mTitleView = new TextView(context);
        if (attrs != null) {
            // Only android:text is read; the code-only constructor passes no attributes, so its
            // title stays empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            mTitleView.setText(a.getText(0));
            a.recycle();
        }
        mTitleView.setPadding(0, 0, padding, 0);
        addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mAccountView = new TextView(context);
        mAccountView.setText(R.string.social_switch_connect);
        // Width 0 with weight 1 gives the label all the space left between the title and the
        // switch.
        addView(mAccountView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mSwitch = new Switch(context);
        // Stays hidden until showSwitch(true).
        mSwitch.setVisibility(GONE);
        addView(mSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Told when the user turns the switch; null for nobody.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitchListener = listener;
        mSwitch.setOnCheckedChangeListener(listener);
    }

    public void setAccountName(String accountName) {
        mAccountView.setText(accountName);
    }

    /**
     * Turns the switch on or off without telling the listener, and greys the row when off. An
     * inactive row without a switch is an unlinked account, offered for connecting.
     */
    public void setActive(boolean active) {
        // The stored listener is put back after setChecked, so one set through setSwitchListener
        // stays in place for later toggles by the user.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(active);
        mSwitch.setOnCheckedChangeListener(mSwitchListener);
        mTitleView.setEnabled(active);
        mAccountView.setEnabled(active);
        // The account name is replaced by the connect prompt only while the switch is hidden; a
        // row that is deactivated while its switch shows keeps its name.
        if (!active && mSwitch.getVisibility() != VISIBLE) {
            mAccountView.setText(R.string.social_switch_connect);
        }
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void showSwitch(boolean show) {
        mSwitch.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Told when the row is tapped (to link or unlink the account).
     */
    public void setConnectOnClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
