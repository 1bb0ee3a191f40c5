/*
 * Binds a TimeLineDisplayGroup into a row: a title with the photo count, the relative time, and a
 * horizontal strip of inflated cards, one per photo. Each card loads the photo URL with Picasso
 * and shows the photo's title and its owner's badge name. A card's click passes the whole group
 * and that photo's index to PhotoDetailsFragment through the hosting activity.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A photo group: a horizontal strip with each photo, its caption and its author. A tap on a
 * photo opens the photo viewer on the group at that photo.
 */
public class TimeLinePhotosViewHolder extends TimelineViewHolder {

    @InjectView(R.id.photos_title_text_view) TextView mTitleTextView;
    @InjectView(R.id.photos_time_text_view) TextView mTimeTextView;
    @InjectView(R.id.photos_scroll) HorizontalScrollView mScrollView;
    @InjectView(R.id.photos_layout) LinearLayout mPhotosLayout;

    public TimeLinePhotosViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem timeLineItem, Context context) {
        TimeLineDisplayGroup group = (TimeLineDisplayGroup) timeLineItem;
        // group.entry is used without a null check, so a group must carry a list, which may be
        // empty.
        List<TimeLinePhoto> photos = group.entry;
        int count = photos.size();
        // 1 photo gives "1 photo" and 4 give "4 photos". An empty group gives "0 photos" and no
        // cards.
        mTitleTextView.setText(String.format("%d photo%s", count, count == 1 ? "" : "s"));
        Utils.setValueOrHide(group.timestamp != null
                ? Utils.getRelativeTimeSpanString(group.timestamp.getTime()).toString() : null, mTimeTextView);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Rebuilt on every bind: a recycled row may hold another group.
        mPhotosLayout.removeAllViews();
        for (int index = 0; index < count; index++) {
            TimeLinePhoto photo = photos.get(index);
            View card = inflater.inflate(R.layout.timeline_photos_view_holder_item, mPhotosLayout, false);
            ImageView imageView = (ImageView) card.findViewById(R.id.photo_image_view);
            TextView titleView = (TextView) card.findViewById(R.id.photo_title_text_view);
            TextView ownerView = (TextView) card.findViewById(R.id.photo_owner_text_view);

            // A missing entry or attrs gives a null URL. Picasso then loads nothing, and the
            // freshly inflated card stays without an image.
            String url = photo.entry != null && photo.entry.attrs != null ? photo.entry.attrs.url : null;
            Picasso.with(context).load(url).fit().centerCrop().into(imageView);
            Utils.setValueOrHide(photo.entry != null && photo.entry.attrs != null
                    ? photo.entry.attrs.title : null, titleView);
            Utils.setValueOrHide(ownerName(photo.entry != null ? photo.entry.owner : null), ownerView);

            // Copied into a final local because the lambda cannot capture the changing loop
            // counter. Tapping the third card opens the viewer at index 2.
            final int selected = index;
            card.setOnClickListener(v -> getBaseSocialContentAdapter()
                    .getSocialAdapterContainer()
                    .getBaseActivity()
                    .switchContent(PhotoDetailsFragment.newInstance(group, selected)));
            mPhotosLayout.addView(card);
        }
        // Resets the strip to the first photo, since a recycled row keeps its old scroll offset.
        mScrollView.scrollTo(0, 0);
        holdRefreshWhileTouched(mScrollView);
    }

    /**
     * Null when any link from owner to badge attributes is missing, so the owner line is passed
     * null.
     */
    private static String ownerName(Attendee owner) {
        return owner != null && owner.badge != null && owner.badge.attrs != null
                ? owner.badge.attrs.name : null;
    }

    @Override
    protected View inflateView(LayoutInflater baseInflater, ViewGroup parent) {
        return baseInflater.inflate(R.layout.timeline_photos_view_holder, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_photos;
    }
}
