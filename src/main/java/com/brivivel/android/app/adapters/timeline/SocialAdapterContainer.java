/*
 * Implemented by the screen that owns a BaseSocialContentAdapter. Holders reach it through
 * getSocialAdapterContainer and navigate with its activity's switchContent.
 */
package com.brivivel.android.app.adapters.timeline;

import com.brivivel.android.app.activities.base.BaseAppActivity;

/**
 * The screen that hosts a timeline-like adapter: it gives the holders the activity to navigate
 * with, and lets a holder turn off the screen's pull-to-refresh while the user drags a
 * horizontal strip inside a row.
 */
public interface SocialAdapterContainer {

    BaseAppActivity getBaseActivity();

    /**
     * @param flag true while a row is being dragged, false once it is released
     */
    void disableSwipeToRefresh(boolean flag);
}
