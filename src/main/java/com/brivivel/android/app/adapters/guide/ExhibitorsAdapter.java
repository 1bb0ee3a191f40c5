/*
 * Fills the bookmarkable row layout for exhibitors. bindItem loads the logo with Picasso, sets the
 * company name with the bookmark icon from the base class, and passes the booth to
 * Utils.setValueOrHide. The long press and the redraw after a bookmark change come from
 * BookmarkableItemsAdapter.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Exhibitor rows: logo, company and booth; long press bookmarks.
 */
public class ExhibitorsAdapter extends BookmarkableItemsAdapter<Exhibitor> {

    public ExhibitorsAdapter(Context context, List<Exhibitor> exhibitors, HelperRepository helperRepository,
                             String briefcaseEventId) {
        super(context, exhibitors, helperRepository, briefcaseEventId);
    }

    @Override
    protected int getItemLayoutResource() {
        return R.layout.adapter_item_exhibitor;
    }

    @Override
    protected void bindItem(View itemView, Exhibitor exhibitor, boolean bookmarked) {
        TextView nameTextView = (TextView) itemView.findViewById(R.id.name);
        // A missing logo gives a null path, which Picasso shows as the placeholder. centerInside
        // keeps the whole logo inside the view instead of cropping it.
        Picasso.with(mContext)
                .load(exhibitor.logo == null ? null : exhibitor.logo.getURL())
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into((ImageView) itemView.findViewById(R.id.photo_image_view));
        nameTextView.setText(exhibitor.company);
        // bookmarked comes from the base adapter's isBookmarked check, made again on every bind.
        setBookmarkIcon(nameTextView, bookmarked);
        Utils.setValueOrHide(exhibitor.booth, (TextView) itemView.findViewById(R.id.booth));
    }
}
