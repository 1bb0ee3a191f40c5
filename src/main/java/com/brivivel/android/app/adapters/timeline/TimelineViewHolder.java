/*
 * Base of the timeline row holders. createView builds a shared frame, puts the subclass's layout
 * into its content area, injects the views and keeps the holder as the row's tag. bind then fills
 * that row for an item. createView must run before bind, because bind uses the icon view that
 * createView looks up. holdRefreshWhileTouched lets a subclass pause the host container's
 * swipe-to-refresh while a horizontal strip is being dragged.
 */
package com.brivivel.android.app.adapters.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;

/**
 * One timeline row. The row is a frame with the item type's icon on its left and the subclass's
 * own layout beside it; the holder is kept as the row's tag.
 */
public abstract class TimelineViewHolder {

    /**
     * Subclasses reach the host through this reference, and holdRefreshWhileTouched reaches the
     * container through it.
     */
    protected final BaseSocialContentAdapter mBaseSocialContentAdapter;

    /**
     * Set in createView; bind dereferences it, so calling bind on a holder whose view was never
     * created throws a NullPointerException.
     */
    private ImageView mTypeIconView;

    public TimelineViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        mBaseSocialContentAdapter = baseSocialContentAdapter;
    }

    public BaseSocialContentAdapter getBaseSocialContentAdapter() {
        return mBaseSocialContentAdapter;
    }

    protected abstract void bindView(TimeLineItem timeLineItem, Context context);

    protected abstract View inflateView(LayoutInflater baseInflater, ViewGroup parent);

    protected abstract int getTypeIconResource();

    /**
     * Inflates the row frame and the subclass's content into it, then injects the subclass's
     * views.
     */
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View row = inflater.inflate(R.layout.timeline_view_holder, parent, false);
        ViewGroup content = (ViewGroup) row.findViewById(R.id.timeline_item_content);
        // The subclass inflates against content, so its layout params suit the frame, and it
        // returns the view unattached for this addView.
        content.addView(inflateView(inflater, content));
        mTypeIconView = (ImageView) row.findViewById(R.id.timeline_type_icon);
        // Injection runs on the whole row after the content is added, so the subclass's
        // @InjectView fields inside that content resolve.
        ButterKnife.inject(this, row);
        // Callers can get this holder back from the row view through getTag.
        row.setTag(this);
        return row;
    }

    /**
     * Binds the item, then shows the icon, which some holders choose while binding.
     */
    public void bind(TimeLineItem timeLineItem, Context context) {
        bindView(timeLineItem, context);
        mTypeIconView.setImageResource(getTypeIconResource());
    }

    /**
     * Holds the host's pull-to-refresh (and its list updates) while the given horizontal strip
     * is touched.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void holdRefreshWhileTouched(View strip) {
        strip.setOnTouchListener(new View.OnTouchListener() {
            // The last state passed to the container, so it is told only when the state changes
            // rather than on every MOVE event.
            private boolean mHeld;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // UP, CANCEL and every other action count as released, which turns refresh back
                // on.
                boolean held = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
                if (held != mHeld) {
                    mHeld = held;
                    mBaseSocialContentAdapter.getSocialAdapterContainer().disableSwipeToRefresh(held);
                }
                // Returning false leaves the event unconsumed, so the strip still handles it and
                // scrolls.
                return false;
            }
        });
    }
}
