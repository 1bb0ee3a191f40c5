/*
 * Base for the recent-items cards. bindView casts the timeline item to a RecentItem and asks the
 * subclass for the title and button text. It then fills the horizontal strip by calling
 * createItemView and bindRecentView for each element in list order, and appends the inflated more
 * page last. Subclasses supply the layouts and the click action.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;

import java.util.List;

/**
 * Timeline card for a {@link RecentItem}: a title, a horizontal strip with one view per item
 * followed by the "more" page, and a bottom button. The "more" page and the button both run
 * {@link #handleMoreItemsClick()}.
 */
public abstract class BaseRecentItemViewHolder<T> extends TimelineViewHolder {

    @InjectView(R.id.recent_title_text_view) TextView mTitleTextView;
    @InjectView(R.id.recent_scroll) HorizontalScrollView mScrollView;
    @InjectView(R.id.recent_items_layout) LinearLayout mItemsLayout;
    @InjectView(R.id.recent_more_button) Button mMoreButton;

    public BaseRecentItemViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    public abstract String getTitle(RecentItem<T> recentItem);

    public abstract String getBottomButtonText();

    public abstract int getMoreLayoutResource();

    public abstract void handleMoreItemsClick();

    /**
     * Must return a new view that is not attached to any parent, because the caller adds it itself
     * and addView fails for a view that already has one; parent only supplies layout params.
     */
    public abstract View createItemView(ViewGroup parent, int position);

    public abstract void bindRecentView(View contentView, T item);

    @Override
    protected View inflateView(LayoutInflater baseInflater, ViewGroup parent) {
        return baseInflater.inflate(R.layout.base_recent_item_view_holder, parent, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindView(TimeLineItem timeLineItem, Context context) {
        // Unchecked cast. TimeLineAdapter picks the holder by entry type, so items of that type
        // must hold T elements, or bindRecentView fails with a ClassCastException.
        RecentItem<T> recentItem = (RecentItem<T>) timeLineItem;
        List<T> items = recentItem.getItems();

        mTitleTextView.setText(getTitle(recentItem));
        mMoreButton.setText(getBottomButtonText());
        mMoreButton.setOnClickListener(v -> handleMoreItemsClick());

        // Rebuilt on every bind: a recycled card may hold another item list.
        mItemsLayout.removeAllViews();
        // Three items give four children: the three item views, then the more page. An empty list
        // still gets the more page.
        for (int position = 0; position < items.size(); position++) {
            View itemView = createItemView(mItemsLayout, position);
            bindRecentView(itemView, items.get(position));
            mItemsLayout.addView(itemView);
        }
        View morePage = LayoutInflater.from(context)
                .inflate(getMoreLayoutResource(), mItemsLayout, false);
        morePage.setOnClickListener(v -> handleMoreItemsClick());
        mItemsLayout.addView(morePage);
        // A recycled card would otherwise keep the scroll offset of the card it showed before.
        mScrollView.scrollTo(0, 0);
        // The strip is handed to holdRefreshWhileTouched on every bind, since it is the view the
        // user drags sideways.
        holdRefreshWhileTouched(mScrollView);
    }
}
