/*
 * Binds sponsor rows for BookmarkableItemsAdapter, which inflates getItemLayoutResource and calls
 * bindItem with each sponsor and its bookmark state; long-press bookmarking comes from that base.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.repository.HelperRepository;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Sponsor rows: logo and company; long press bookmarks.
 */
public class SponsorsAdapter extends BookmarkableItemsAdapter<Sponsor> {

    public SponsorsAdapter(Context context, List<Sponsor> sponsors, HelperRepository helperRepository,
                           String briefcaseEventId) {
        super(context, sponsors, helperRepository, briefcaseEventId);
    }

    @Override
    protected int getItemLayoutResource() {
        return R.layout.adapter_item_sponsor;
    }

    @Override
    protected void bindItem(View itemView, Sponsor sponsor, boolean bookmarked) {
        TextView nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
        // centerInside keeps the whole logo inside the view, where the speaker photos are cropped
        // instead. A sponsor without a logo gives a null path, so placeholder_sponsors shows, and
        // the same drawable covers a failed load.
        Picasso.with(mContext)
                .load(sponsor.logo == null ? null : sponsor.logo.getURL())
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_sponsors)
                .placeholder(R.drawable.placeholder_sponsors)
                .into((ImageView) itemView.findViewById(R.id.photo_image_view));
        // The company name is the row's title and carries the bookmark marker.
        nameTextView.setText(sponsor.company);
        setBookmarkIcon(nameTextView, bookmarked);
    }
}
