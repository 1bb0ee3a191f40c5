/*
 * Binds sessions into rows with sticky section headers. Each row is built inside a bookmark
 * container with a SessionViewHolder on its tag. bindView fills title, schedule icon, time,
 * location and track colour. getView attaches a ScheduleBookmarkController that handles tap and
 * long press. The section table maps each position to the first position of its run of equal
 * header texts and serves as the header id. It must be rebuilt whenever the items change, which
 * the constructor and swap do.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;

import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Session rows (title, time, location, track colour; the bookmark icon when the session is in the
 * user's schedule). A long press adds the session to the schedule or removes it. In a sticky list
 * the rows are sectioned by start time (one day's schedule) or by day (every other mode).
 */
public class SessionsAdapter extends ImmutableListCustomViewAdapter<Session> implements StickyListHeadersAdapter {

    /**
     * SCHEDULE_FEATURE sections rows by start time and every other mode by day. BOOKMARKS and
     * SESSIONS_IN_SPEAKER also put the day into each row's time text.
     */
    public enum Mode {
        SCHEDULE_FEATURE, MY_SCHEDULE, BOOKMARKS, SESSIONS_IN_SPEAKER
    }

    /**
     * Handed to each row's ScheduleBookmarkController.
     */
    private final String mBriefcaseEventId;
    private final Mode mMode;
    /**
     * Supplies the briefcase helper for isInMySchedule and is handed to each controller.
     */
    private final HelperRepository mHelperRepository;

    /**
     * For each row the position of the first row of its section, which is the section's header id.
     */
    private int[] mFirstItemsInSections = new int[0];

    public SessionsAdapter(Context context, List<Session> sessions, String briefcaseEventId, Mode mode,
                           HelperRepository helperRepository) {
        super(context, sessions);
        mBriefcaseEventId = briefcaseEventId;
        mMode = mode;
        mHelperRepository = helperRepository;
        // Must run after super, because it reads the copied items through getCount and getItem.
        initializeFirstItemsInSections();
    }

    @Override
    public void swap(List<Session> items) {
        super.swap(items);
        // Rebuilt after super.swap so getHeaderId never indexes a table sized for the old list,
        // which would throw or return wrong ids.
        initializeFirstItemsInSections();
    }

    /**
     * Redraws the rows, e.g. after a session was added to the schedule or removed from it.
     */
    public void onBookmarksNeedInvalidate() {
        // The controllers' change callback; redrawing re-reads isInMySchedule for every row.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the sections from the current rows: consecutive rows with the same header text form
     * one section.
     */
    public void initializeFirstItemsInSections() {
        // Example in schedule mode: start times 9:00, 9:00, 10:00 give [0, 0, 2], meaning two
        // sections with ids 0 and 2. Only neighbours are compared, so equal titles that are not
        // adjacent form separate sections. An empty list gives an empty table.
        int[] firstItems = new int[getCount()];
        for (int i = 0; i < firstItems.length; i++) {
            boolean sameSection = i > 0 && getSectionTitle(getItem(i)).equals(getSectionTitle(getItem(i - 1)));
            firstItems[i] = sameSection ? firstItems[i - 1] : i;
        }
        mFirstItemsInSections = firstItems;
    }

    private String getSectionTitle(Session session) {
        // Time only for one day's schedule; otherwise weekday and date, abbreviated, so all
        // sessions of one day share a title.
        int flags = mMode == Mode.SCHEDULE_FEATURE
                ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        return format(session.startTime, flags);
    }

    /**
     * Session times are shown as they come, in UTC, like the timeline's session ads do.
     */
    private String format(Date date, int flags) {
        // FORMAT_UTC keeps the device time zone out of the text. A null date gives "", so adjacent
        // sessions without a start time share an empty-titled section.
        return date == null ? "" : DateUtils.formatDateTime(mContext, date.getTime(), flags | DateUtils.FORMAT_UTC);
    }

    @Override
    public long getHeaderId(int position) {
        // The first position of the row's section, equal for all of its rows; that equality is
        // what groups them under one header.
        return mFirstItemsInSections[position];
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A recycled header is cast back to a TextView, so the root of title_text_view must be
        // one.
        TextView header = convertView != null
                ? (TextView) convertView
                : (TextView) mInflater.inflate(R.layout.title_text_view, parent, false);
        header.setText(getSectionTitle(getItem(position)));
        return header;
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        FrameLayout frame = new FrameLayout(mContext);
        // The session layout goes into the frame, and ButterKnife then finds the holder's views in
        // it by id, so those ids must exist in adapter_item_session.
        GeneralBookmarkController.initializeRootView(mContext, frame, R.layout.adapter_item_session);
        SessionViewHolder holder = new SessionViewHolder();
        ButterKnife.inject(holder, frame);
        // bindView reads this holder back from the tag.
        frame.setTag(holder);
        return frame;
    }

    @Override
    protected void bindView(View view, Session session, int position) {
        SessionViewHolder holder = (SessionViewHolder) view.getTag();

        holder.titleTextView.setText(session.title);
        // The icon marks sessions in the user's schedule; the else branch clears it from recycled
        // rows.
        if (mHelperRepository.getBriefcaseHelper().isInMySchedule(session)) {
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            holder.titleTextView.setCompoundDrawablePadding(
                    mContext.getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            holder.titleTextView.setCompoundDrawables(null, null, null, null);
        }

        // With an end time this becomes "<start> - <end>", and without one just "<start>". A null
        // start formats as "", so a session with only an end reads " - <end>".
        String time = format(session.startTime, DateUtils.FORMAT_SHOW_TIME);
        if (session.endTime != null) {
            time = String.format("%s - %s", time, format(session.endTime, DateUtils.FORMAT_SHOW_TIME));
        }
        // Rows outside a sectioned schedule have no day header, so they show the day themselves.
        if (mMode == Mode.BOOKMARKS || mMode == Mode.SESSIONS_IN_SPEAKER) {
            // The result reads "<day>, <start> - <end>".
            time = format(session.startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + ", " + time;
        }
        Utils.setValueOrHide(time, holder.timeTextView);
        Utils.setValueOrHide(session.location, holder.locationTextView);

        // -1 stands for no track colour and is drawn transparent; any other value is used directly
        // as an ARGB colour.
        holder.trackView.setBackgroundColor(session.trackColor == -1 ? Color.TRANSPARENT : session.trackColor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView binds the row and sets the base click handling before the controller is
        // attached.
        View view = super.getView(position, convertView, parent);
        // The controller takes over the row's tap (after the base adapter's) and long press.
        ScheduleBookmarkController controller = new ScheduleBookmarkController(mHelperRepository,
                mBriefcaseEventId, (FrameLayout) view, getItem(position));
        // A schedule change redraws every row so all schedule icons match.
        controller.setOnBookmarksNeedInvalidateListener(this::onBookmarksNeedInvalidate);
        final OnItemClickListener<Session> listener = getOnItemClickListener();
        if (listener != null) {
            // With a listener, taps reach it through the controller rather than through the base
            // adapter's handler.
            controller.setOnItemClickListener(listener::onItemClick);
        } else {
            // Done after the controller is built so the row ends up unclickable and the list's own
            // item click still fires, as in the base adapter.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }

    /**
     * The views of one session row; also used by the timeline's session ads.
     */
    public static class SessionViewHolder {
        @InjectView(R.id.title_text_view)
        public TextView titleTextView;
        @InjectView(R.id.time_text_view)
        public TextView timeTextView;
        @InjectView(R.id.location_text_view)
        public TextView locationTextView;
        @InjectView(R.id.track_view)
        public View trackView;
    }
}
