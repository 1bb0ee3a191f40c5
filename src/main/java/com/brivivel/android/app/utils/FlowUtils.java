package com.brivivel.android.app.utils;

import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * The steps a user goes through before acting as an attendee: sign in, then make a badge for
 * the event.
 */
public class FlowUtils {

    private final SocialProvider mSocialProvider;
    private final ReactiveDataFacade mReactiveDataFacade;
    private final String mEventId;

    @Inject
    public FlowUtils(SocialProvider socialProvider, ReactiveDataFacade reactiveDataFacade,
                     @EventId String eventId) {
        mSocialProvider = socialProvider;
        mReactiveDataFacade = reactiveDataFacade;
        mEventId = eventId;
    }

    /**
     * The screen to go on with: sign-up/sign-in when signed out, else the badge settings (a new
     * badge without an attendee in the event, the attendee's badge otherwise).
     */
    public Observable<BaseFragment> loginOrCompleteProfileFragment() {
        if (!mSocialProvider.isLoggedIn()) {
            return Observable.<BaseFragment>just(SignupStep1Fragment.newInstance());
        }
        return mReactiveDataFacade.updateMyAttendee().first()
                .map(attendee -> attendee == null
                        ? EventBadgeSettings.newInstance()
                        : EventBadgeSettings.newInstance(attendee.badge.id));
    }

    /**
     * Runs the action when the user is signed in and, within an event, has an attendee there;
     * otherwise opens the step still missing (see {@link #loginOrCompleteProfileFragment()}).
     */
    public Subscription loginedAction(Action0 action, BaseAppActivity activity) {
        if (!mSocialProvider.isLoggedIn()) {
            activity.switchContent(SignupStep1Fragment.newInstance());
            return Subscriptions.empty();
        }
        if (mEventId == null) {
            action.call();
            return Subscriptions.empty();
        }
        return mReactiveDataFacade.getMyAttendeeUpdates().first()
                .flatMap(attendee -> attendee != null
                        ? Observable.just(attendee)
                        : mReactiveDataFacade.updateMyAttendee().first())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(attendee -> {
                    if (attendee != null) {
                        action.call();
                    } else {
                        activity.switchContent(EventBadgeSettings.newInstance());
                    }
                }, ex -> Utils.userError(activity, ex, "Can't check your profile", "loginedAction"));
    }
}
