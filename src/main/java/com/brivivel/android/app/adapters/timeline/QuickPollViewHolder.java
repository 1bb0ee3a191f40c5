/*
 * Binds a QuickPollTimeLineItem into a row: the question from the poll entry's attributes, the
 * relative time of its timestamp, and one inflated line per answer option, built again on every
 * bind.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollContentEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.utils.Utils;

/**
 * A quick poll: its question and its answer options, one per line.
 */
public class QuickPollViewHolder extends TimelineViewHolder {

    @InjectView(R.id.poll_question_text_view) TextView mQuestionTextView;
    @InjectView(R.id.poll_options_layout) LinearLayout mOptionsLayout;
    @InjectView(R.id.poll_time_text_view) TextView mTimeTextView;

    public QuickPollViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem timeLineItem, Context context) {
        QuickPollTimeLineItem poll = (QuickPollTimeLineItem) timeLineItem;
        // poll.entry is read without a check, so a poll item must carry an entry. Its attrs may be
        // null.
        QuickPollContentEntry.Attrs attrs = poll.entry.attrs;
        // A null question clears the text instead of keeping a recycled row's question.
        mQuestionTextView.setText(attrs != null ? attrs.question : null);
        Utils.setValueOrHide(poll.timestamp != null
                ? Utils.getRelativeTimeSpanString(poll.timestamp.getTime()).toString() : null, mTimeTextView);

        // Cleared before the null check, so a recycled row that showed another poll's options ends
        // with none left over, even when this poll has no options.
        mOptionsLayout.removeAllViews();
        if (attrs != null && attrs.options != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Options keep their list order: [Yes, No] gives two lines, with Yes above No.
            for (String option : attrs.options) {
                // Inflated with the options layout as parent but not attached, so it gets
                // LinearLayout layout params; addView attaches it.
                TextView optionView = (TextView) inflater.inflate(
                        R.layout.quick_poll_view_holder_option, mOptionsLayout, false);
                optionView.setText(option);
                mOptionsLayout.addView(optionView);
            }
        }
    }

    @Override
    protected View inflateView(LayoutInflater baseInflater, ViewGroup parent) {
        return baseInflater.inflate(R.layout.quick_poll_view_holder, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_poll;
    }
}
