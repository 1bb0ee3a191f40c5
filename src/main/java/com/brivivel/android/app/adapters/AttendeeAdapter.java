package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.BookmarkableItemsAdapter;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Attendee rows in the given order: the badge's avatar, name, position and company; a long press
 * bookmarks the attendee, and a bookmarked one shows the bookmark icon beside the name.
 */
public class AttendeeAdapter extends BookmarkableItemsAdapter<Attendee> {

    public AttendeeAdapter(Context context, HelperRepository helperRepository, String briefcaseEventId) {
        this(context, new ArrayList<>(), helperRepository, briefcaseEventId);
    }

    public AttendeeAdapter(Context context, List<Attendee> attendees,
                           HelperRepository helperRepository, String briefcaseEventId) {
        super(context, attendees, helperRepository, briefcaseEventId);
    }

    @Override
    protected int getItemLayoutResource() {
        return R.layout.attendee_adapter_item;
    }

    @Override
    protected void bindItem(View itemView, Attendee attendee, boolean bookmarked) {
        Attributes attrs = attendee.badge != null ? attendee.badge.attrs : null;
        TextView nameTextView = (TextView) itemView.findViewById(R.id.name);
        Utils.loadAvatarOrDefault(mContext, attrs != null ? attrs.icon : null,
                (ImageView) itemView.findViewById(R.id.photo_image_view));
        nameTextView.setText(attrs != null ? attrs.name : null);
        setBookmarkIcon(nameTextView, bookmarked);
        Utils.setValueOrHide(attrs != null ? attrs.position : null,
                (TextView) itemView.findViewById(R.id.position_text_view));
        Utils.setValueOrHide(attrs != null ? attrs.company : null,
                (TextView) itemView.findViewById(R.id.company_text_view));
    }
}
