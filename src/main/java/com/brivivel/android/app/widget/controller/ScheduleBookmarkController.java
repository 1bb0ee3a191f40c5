/*
 * Wires a session row's tap and long-press listeners in the constructor. A long press asks the
 * briefcase whether the session is already scheduled, then either saves at once or runs a
 * crossfade to a confirmation and saves after a delay. Saving writes a ScheduleBriefcase locally,
 * reports additions to Keen and notifies the invalidate listener inherited from the base class.
 * mConfirming is the one state shared by both listeners and the delayed step, and it blocks a
 * second long press while one is in progress.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.FrameLayout;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

/**
 * Controller of a session row: a tap opens the session, a long press adds it to the user's
 * schedule (reported to Keen as a favorite, with no reminder) or removes it from there. A row
 * wrapped by {@link GeneralBookmarkController#initializeRootView} shows the same confirmation as
 * the other bookmarks before the change is saved; a plain container saves at once.
 */
public class ScheduleBookmarkController extends BaseBookmarkController {

    private final HelperRepository mHelperRepository;
    private OnItemClickListener mOnItemClickListener;

    /**
     * True from a long press until its confirmation has faded out, so the tap that ends the long
     * press does not open the session too.
     */
    private boolean mConfirming;

    public ScheduleBookmarkController(HelperRepository helperRepository,
                                      final String eventID,
                                      final FrameLayout rootView,
                                      final Session session) {
        super(helperRepository.getBriefcaseHelper(), eventID);
        mHelperRepository = helperRepository;

        rootView.setOnClickListener(v -> {
            if (!mConfirming && mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(session);
            }
        });

        rootView.setOnLongClickListener(v -> {
            if (mConfirming) {
                // The press is consumed without acting, so no second confirmation starts over the
                // first one.
                return true;
            }
            // Decided at press time, so the delayed save applies the change that the confirmation
            // showed.
            final boolean add = !mBriefcaseHelper.isInMySchedule(session);
            View front = rootView.findViewById(R.id.main);
            // The back view matches the change: the added confirmation for an add, the removed one
            // for a removal.
            View back = rootView.findViewById(add ? R.id.added_to_bookmarks : R.id.removed_from_bookmarks);
            // If either view is missing, there is nothing to animate.
            if (front == null || back == null) {
                save(session, add);
                return true;
            }

            mConfirming = true;
            // Stored in the base fields so the delayed step fades back the same pair of views.
            mFrontView = front;
            mBackView = back;
            Utils.crossfade(mBackView, mFrontView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The confirmation stays for a second before the change is saved.
                    mHandler.postDelayed(() -> {
                        // The flag is cleared only after the save, so a tap or long press that
                        // arrives before this runnable runs is still ignored.
                        save(session, add);
                        Utils.crossfade(mFrontView, mBackView);
                        mConfirming = false;
                    }, 1000);
                }
            });
            return true;
        });
    }

    private void save(Session session, boolean add) {
        mBriefcaseHelper.saveLocal(new ScheduleBriefcase(mEventID, session.id, add));
        if (add) {
            mHelperRepository.getKeenHelper().reportFavorite(session.id, 0);
        }
        if (mOnBookmarksNeedInvalidateListener != null) {
            mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(Session session);
    }
}
