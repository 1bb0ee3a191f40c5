/*
 * A Button that takes an icon through setImageDrawable, as an ImageView would, and shows it as its
 * left compound drawable at the drawable's own size.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a label and an icon on its left.
 */
public class BrivivelButton extends Button {

    public BrivivelButton(Context context) {
        super(context);
    }

    public BrivivelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrivivelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the drawable left of the label.
     */
    public void setImageDrawable(Drawable drawable) {
        // Intrinsic bounds let the drawable set the icon's size. Passing null for the other sides
        // removes any top, right or bottom drawable, and a null drawable removes the icon.
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
