/*
 * Drives a long-press bookmark toggle on an item view that initializeRootView has wrapped in a
 * container holding the content frame plus added and removed feedback views. A long press
 * crossfades between the content frame and the feedback view matching the item's current bookmark
 * state. After the animation and a further one-second delay, it saves a FollowBriefcase locally,
 * notifies the invalidate listener if one is set, and crossfades back. The front view, back view
 * and handler are inherited fields that persist between presses.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivivel.android.app.R;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import timber.log.Timber;

public class GeneralBookmarkController extends BaseBookmarkController {

    /**
     * Wraps the given layout into the bookmarkable container and returns the frame layout.
     */
    public static View initializeRootView(Context context, final FrameLayout frameLayout, final int rootResId) {
        // receive inflated the BookmarkableFrame
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        Timber.d("add view");
        // Inflating against each parent without attaching only supplies the layout params.
        View container = layoutInflater.inflate(R.layout.adapter_item_bookmarkable_container, frameLayout, false);
        final ViewGroup contentFrame = (ViewGroup) container.findViewById(R.id.main);

        final View rootView = layoutInflater.inflate(rootResId, contentFrame, false);
        contentFrame.addView(rootView);
        // Any earlier content of frameLayout is dropped, so repeated calls on the same frame leave
        // a single container; the frame, not the container, is returned.
        frameLayout.removeAllViews();
        frameLayout.addView(container);
        return frameLayout;
    }

    public GeneralBookmarkController(BriefcaseHelper briefcaseHelper,
                                     final String eventID,
                                     final Bookmarkable item,
                                     final View rootView) {
        super(briefcaseHelper, eventID);
        rootView.setOnLongClickListener(v -> {
            // hide right now
            if (mBackView != null) {
                Utils.crossfade(mFrontView, mBackView);
            }

            // show back
            mFrontView = rootView.findViewById(R.id.main);

            mFrontView.setVisibility(View.VISIBLE);
            mFrontView.setAlpha(1);

            boolean remove = false;
            // An item that is already bookmarked shows the removed view and passes false to
            // FollowBriefcase; one that is not shows the added view and passes true.
            if (mBriefcaseHelper.isBookmarked(item)) {
                mBackView = rootView.findViewById(R.id.removed_from_bookmarks);
            } else {
                mBackView = rootView.findViewById(R.id.added_to_bookmarks);
                remove = true;
            }

            // Copied into an effectively final local so the nested callbacks can capture it.
            final boolean finalRemove = remove;
            Utils.crossfade(mBackView, mFrontView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The one-second wait starts only after the crossfade ends; the save, the
                    // notification and the reverse crossfade run on the handler and read
                    // mFrontView and mBackView at that moment.
                    mHandler.postDelayed(() -> {
                        mBriefcaseHelper.saveLocal(new
                                FollowBriefcase(GeneralBookmarkController.this.mEventID, item.getId(), item.getBookmarkType(), finalRemove));
                        Utils.nullSafe(() -> mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate());
                        Utils.crossfade(mFrontView, mBackView);
                    }, 1000);
                }
            });
            // Returning false reports the long click as not consumed.
            return false;
        });
    }
}
