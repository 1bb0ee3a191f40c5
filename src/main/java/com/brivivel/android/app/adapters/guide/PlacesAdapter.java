/*
 * Fills the bookmarkable row layout for a map's places. bindItem shows the photo when the place
 * has one and hides the image view otherwise, then sets the name with the bookmark icon. The long
 * press and the redraws come from BookmarkableItemsAdapter.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.repository.HelperRepository;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of a map's places: photo (when there is one) and name; long press bookmarks.
 */
public class PlacesAdapter extends BookmarkableItemsAdapter<Place> {

    public PlacesAdapter(Context context, List<Place> places, HelperRepository helperRepository,
                         String briefcaseEventId) {
        super(context, places, helperRepository, briefcaseEventId);
    }

    @Override
    protected int getItemLayoutResource() {
        return R.layout.adapter_item_place;
    }

    @Override
    protected void bindItem(View itemView, Place place, boolean bookmarked) {
        ImageView photoImageView = (ImageView) itemView.findViewById(R.id.photo_image_view);
        // Null both when there is no photo object and when the photo yields no url, and both cases
        // take the hide branch.
        String photoUrl = place.photo == null ? null : place.photo.getURL();
        if (photoUrl == null) {
            // Cancelled so an earlier load into this recycled view cannot later show the previous
            // place's photo.
            Picasso.with(mContext).cancelRequest(photoImageView);
            photoImageView.setVisibility(View.GONE);
        } else {
            // Restores visibility that a recycled row may have lost on a place without a photo.
            photoImageView.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(photoUrl).fit().centerCrop().into(photoImageView);
        }
        TextView nameTextView = (TextView) itemView.findViewById(R.id.name);
        nameTextView.setText(place.name);
        setBookmarkIcon(nameTextView, bookmarked);
    }
}
