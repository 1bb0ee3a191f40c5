/*
 * Binds speaker rows for BookmarkableItemsAdapter, which inflates the layout from
 * getItemLayoutResource and calls bindItem with each speaker and whether it is bookmarked.
 * Long-press bookmarking comes from that base as well. A flag that can be set after construction
 * chooses whether rows get the bordered background.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Speaker rows: photo, name, position and company; long press bookmarks. Rows have a bordered
 * background unless told not to set one.
 */
public class SpeakersAdapter extends BookmarkableItemsAdapter<Speaker> {

    /**
     * False by default, so rows get the border until setDontSetBackground(true) is called.
     */
    private boolean mDontSetBackground;

    public SpeakersAdapter(Context context, List<Speaker> speakers, HelperRepository helperRepository,
                           String briefcaseEventId) {
        super(context, speakers, helperRepository, briefcaseEventId);
    }

    public void setDontSetBackground(boolean dontSetBackground) {
        mDontSetBackground = dontSetBackground;
        // Rebinds the rows already on screen, so the new flag takes effect at once and not only on
        // rows scrolled in later.
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutResource() {
        return R.layout.adapter_item_speaker;
    }

    @Override
    protected void bindItem(View itemView, Speaker speaker, boolean bookmarked) {
        if (!mDontSetBackground) {
            Utils.setupBackgroundResource(itemView, R.drawable.border);
        }
        TextView nameTextView = (TextView) itemView.findViewById(R.id.name);
        // A speaker without a photo passes a null path, which Picasso treats as no image and shows
        // the no_avatar placeholder. The same drawable covers a failed download. fit and
        // centerCrop size the image to the view once it is laid out.
        Picasso.with(mContext)
                .load(speaker.photo == null ? null : speaker.photo.getURL())
                .fit()
                .centerCrop()
                .error(R.drawable.no_avatar)
                .placeholder(R.drawable.no_avatar)
                .into((ImageView) itemView.findViewById(R.id.photo_image_view));
        nameTextView.setText(speaker.name);
        // The bookmark marker is placed on the name view, chosen by the flag the base passes in.
        setBookmarkIcon(nameTextView, bookmarked);
        Utils.setValueOrHide(speaker.position, (TextView) itemView.findViewById(R.id.position_text_view));
        Utils.setValueOrHide(speaker.company, (TextView) itemView.findViewById(R.id.company_text_view));
    }
}
