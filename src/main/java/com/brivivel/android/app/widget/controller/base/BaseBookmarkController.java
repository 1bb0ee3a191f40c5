/*
 * Holds what every bookmark controller shares: the briefcase helper and event id given at
 * construction, a main-thread handler for delayed steps, the front and back views of the current
 * confirmation, and the listener told after a change. Subclasses read and write these fields
 * directly.
 */
package com.brivivel.android.app.widget.controller.base;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brivivel.android.app.persistance.BriefcaseHelper;

/**
 * Common state of the controllers that bookmark an item by a long press on its view: the item's
 * view (front) and the confirmation shown over it (back).
 */
public abstract class BaseBookmarkController {

    /**
     * Told when a bookmark changed, so that the bookmark marks are drawn again.
     */
    public interface OnBookmarksNeedInvalidateListener {
        void onBookmarksNeedInvalidate();
    }

    protected final BriefcaseHelper mBriefcaseHelper;
    protected final String mEventID;
    /**
     * Bound to the main looper, so delayed posts run on the UI thread, where the views may be
     * touched.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected View mFrontView;
    protected View mBackView;
    protected OnBookmarksNeedInvalidateListener mOnBookmarksNeedInvalidateListener;

    protected BaseBookmarkController(BriefcaseHelper briefcaseHelper, String eventId) {
        mBriefcaseHelper = briefcaseHelper;
        mEventID = eventId;
    }

    public void setOnBookmarksNeedInvalidateListener(OnBookmarksNeedInvalidateListener listener) {
        mOnBookmarksNeedInvalidateListener = listener;
    }
}
