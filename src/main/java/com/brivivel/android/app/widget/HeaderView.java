/*
 * A horizontal header inflated from a layout with a logo, a title and a subtitle, coloured from
 * config or by the caller. Each public setter picks a background colour and three texts, then
 * calls show. show loads the logo, sets the texts and hides an empty subtitle. All setters share
 * the three views found in init, which runs from both constructors before any setter can be
 * called.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.config.Appearance;
import com.brivivel.android.app.model.events.EventCard;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The banner on top of the timeline and the guide dashboard: the application's appearance (logo,
 * title, subtitle, colour) or the event's card (icon, name, place and dates).
 */
public class HeaderView extends LinearLayout {

    private static final int DEFAULT_COLOR = 0xFF249CDD;

    private ImageView mLogoView;
    private TextView mTitleView;
    private TextView mSubtitleView;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot set to true puts the layout's children directly into this view, so
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.widget_header_view, this, true);
        setOrientation(HORIZONTAL);
        mLogoView = (ImageView) findViewById(R.id.header_logo);
        mTitleView = (TextView) findViewById(R.id.header_title);
        mSubtitleView = (TextView) findViewById(R.id.header_subtitle);
        // DEFAULT_COLOR is the background until a setter chooses another.
        setBackgroundColor(DEFAULT_COLOR);
    }

    /**
     * Shows the application's appearance.
     */
    public void setApperence(Appearance appearance) {
        // A missing or unparsable colour keeps DEFAULT_COLOR.
        setBackgroundColor(parseColor(appearance.color, DEFAULT_COLOR));
        show(appearance.logo == null ? null : appearance.logo.getURL(), appearance.title, appearance.subtitle);
    }

    /**
     * Shows the event's card on the given colour.
     */
    public void setEventCard(EventCard card, int color) {
        setBackgroundColor(color);
        List<String> details = new ArrayList<>();
        if (!TextUtils.isEmpty(card.location)) {
            details.add(card.location);
        }
        // The medium date format follows the device locale.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        if (card.startDate != null) {
            // Dates are compared as formatted text, so a start and end on the same day show one
            // date, while different days show "start - end". Without a start date, no date is
            // shown even if an end date is set.
            details.add(card.endDate == null || format.format(card.endDate).equals(format.format(card.startDate))
                    ? format.format(card.startDate)
                    : format.format(card.startDate) + " - " + format.format(card.endDate));
        }
        // The subtitle is the location and dates joined with ", ". With neither, it is empty and
        // show hides it.
        show(card.icon == null ? null : card.icon.getURL(), card.name, TextUtils.join(", ", details));
    }

    /**
     * Shows the app's name and icon while there is nothing better to show.
     */
    public void showPlaceholder() {
        setBackgroundColor(DEFAULT_COLOR);
        // The app label from the package manager is used as the title, and with a null logo the
        // launcher icon shows.
        show(null, getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString(), null);
    }

    private void show(String logoUrl, String title, String subtitle) {
        Picasso.with(getContext())
                .load(TextUtils.isEmpty(logoUrl) ? null : logoUrl)
                .placeholder(R.drawable.ic_launcher)
                .error(R.drawable.ic_launcher)
                .into(mLogoView);
        mTitleView.setText(title);
        mSubtitleView.setText(subtitle);
        // With the subtitle hidden, the title stands alone in the header.
        mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    private static int parseColor(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and some colour names, and throws
            // IllegalArgumentException for anything else.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Timber.e(e, "can not parse color '%s'", color);
            return fallback;
        }
    }
}
