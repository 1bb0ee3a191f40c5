/*
 * Base for lists of Bookmarkable items with bookmarking rows. newView wraps the subclass's item
 * layout through GeneralBookmarkController.initializeRootView. bindView hooks a new controller
 * onto the row, then lets the subclass fill the "main" child with the item and its bookmarked
 * state from BriefcaseHelper. getView replaces the base adapter's click handler so that a tap is
 * ignored while a bookmark confirmation view shows. When a controller reports a change, the whole
 * list is redrawn and every bookmark icon is read again.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;

import java.util.List;

/**
 * Rows of bookmarkable items: the item layout sits in the bookmarkable container, a long press
 * bookmarks the item or removes the bookmark (GeneralBookmarkController), and a bookmarked item
 * shows the bookmark icon beside its name.
 */
public abstract class BookmarkableItemsAdapter<T extends Bookmarkable> extends ImmutableListCustomViewAdapter<T> {

    /**
     * Answers isBookmarked for each bound row and is handed to each row's controller.
     */
    protected final BriefcaseHelper mBriefcaseHelper;
    /**
     * Passed to every controller together with the row's item.
     */
    protected final String mBriefcaseEventId;

    public BookmarkableItemsAdapter(Context context, List<T> items, HelperRepository helperRepository,
                                    String briefcaseEventId) {
        super(context, items);
        mBriefcaseHelper = helperRepository.getBriefcaseHelper();
        mBriefcaseEventId = briefcaseEventId;
    }

    /**
     * The layout of the item inside the bookmarkable container.
     */
    protected abstract int getItemLayoutResource();

    /**
     * Fills the item layout (the container's child "main").
     */
    protected abstract void bindItem(View itemView, T item, boolean bookmarked);

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        // A fresh FrameLayout per row serves as the container; the list's parent is not used here.
        return GeneralBookmarkController.initializeRootView(mContext, new FrameLayout(mContext), getItemLayoutResource());
    }

    @Override
    protected void bindView(View view, T item, int position) {
        // Built anew on every bind for the row's current item, so a recycled row is tied to its
        // new item and not to its old one.
        GeneralBookmarkController controller = new GeneralBookmarkController(mBriefcaseHelper, mBriefcaseEventId, item, view);
        // Redraws all rows, because a bookmark change must be reflected by re-reading isBookmarked
        // in bindItem for each of them.
        controller.setOnBookmarksNeedInvalidateListener(this::notifyDataSetChanged);
        // The bookmarked state is asked from the helper on each bind rather than stored in the
        // item.
        bindItem(view.findViewById(R.id.main), item, mBriefcaseHelper.isBookmarked(item));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView binds the row through bindView and sets the base click handler, which is
        // replaced below.
        View view = super.getView(position, convertView, parent);
        final OnItemClickListener<T> listener = getOnItemClickListener();
        // Without a listener the base adapter has already left the row unclickable, so nothing is
        // added.
        if (listener != null) {
            final T item = getItem(position);
            // The tap that ends a long press comes while its confirmation shows; it opens nothing.
            view.setOnClickListener(v -> {
                if (!isShown(v, R.id.added_to_bookmarks) && !isShown(v, R.id.removed_from_bookmarks)) {
                    listener.onItemClick(item);
                }
            });
        }
        return view;
    }

    /**
     * A row that lacks a view with that id counts as not showing it.
     */
    private static boolean isShown(View row, int id) {
        View view = row.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    protected void setBookmarkIcon(TextView nameTextView, boolean bookmarked) {
        if (bookmarked) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            nameTextView.setCompoundDrawablePadding(
                    mContext.getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            // Clears an icon that a recycled row may still show from a bookmarked item.
            nameTextView.setCompoundDrawables(null, null, null, null);
        }
    }
}
