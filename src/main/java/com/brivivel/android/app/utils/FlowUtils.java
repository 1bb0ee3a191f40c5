/*
 * Chooses which screen a user must see before doing something that needs an identity, and runs the
 * action once nothing is missing. In a single-event app, loginOrCompleteProfileFragment first
 * checks for a stored ticket, then hands over to profileFragment, which checks sign-in and the
 * user's attendee. loginedAction runs the same checks before an action. When a check fails, it
 * opens the screen from loginOrCompleteProfileFragment through openMissingStep. Results come back
 * as observables or subscriptions, and screens are switched on the main thread.
 */
package com.brivivel.android.app.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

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
    /**
     * May be null, in which case loginedAction runs its action after sign-in alone.
     */
    private final String mEventId;
    private final AppMetadataHelper mAppMetadataHelper;
    private final SharedPreferences mAppPreferences;
    private final ObjectMapper mMapper;

    @Inject
    public FlowUtils(SocialProvider socialProvider, ReactiveDataFacade reactiveDataFacade,
                     @EventId String eventId, AppMetadataHelper appMetadataHelper,
                     @ForApplication SharedPreferences appPreferences, ObjectMapper mapper) {
        mSocialProvider = socialProvider;
        mReactiveDataFacade = reactiveDataFacade;
        mEventId = eventId;
        mAppMetadataHelper = appMetadataHelper;
        mAppPreferences = appPreferences;
        mMapper = mapper;
    }

    /**
     * The screen to go on with: in a single-event app whose event names an Eventbrite event, its
     * ticket screen until a ticket is stored; then sign-up/sign-in when signed out, else the badge
     * settings (a new badge without an attendee in the event, the attendee's badge otherwise).
     */
    public Observable<BaseFragment> loginOrCompleteProfileFragment() {
        // The stored ticket is read from the app preferences with the mapper. Once a ticket is
        // there, or when the app is not single-event, the ticket step is skipped.
        if (!mAppMetadataHelper.isSingle() || EventbriteAttendee.readFromPrefs(mAppPreferences, mMapper) != null) {
            return profileFragment();
        }
        // Only the first emitted list and its first tuple are examined. An empty list, or a tuple
        // with no ticket event id, falls back to profileFragment.
        return mReactiveDataFacade.updateEventTuplesList().first()
                .flatMap(tuples -> tuples.isEmpty() || TextUtils.isEmpty(tuples.get(0).second.eventbriteEventId)
                        ? profileFragment()
                        : Observable.<BaseFragment>just(EventbriteLoginFragment.newInstance(
                                tuples.get(0).first.id, tuples.get(0).second.eventbriteEventId)));
    }

    private Observable<BaseFragment> profileFragment() {
        // When signed out, sign-up comes first, with no network call.
        if (!mSocialProvider.isLoggedIn()) {
            return Observable.<BaseFragment>just(SignupStep1Fragment.newInstance());
        }
        // first() takes the first attendee the facade emits. A null attendee means there is none
        // in the event yet, so a new badge is offered; otherwise the attendee's badge id opens its
        // settings.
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
        // The returned subscription lets the caller cancel the check, for example when its screen
        // closes.
        if (!mSocialProvider.isLoggedIn()) {
            return openMissingStep(activity);
        }
        // Without an event there is no attendee to check. The action runs at once on the caller's
        // thread, and the empty subscription has nothing to cancel.
        if (mEventId == null) {
            action.call();
            return Subscriptions.empty();
        }
        // The attendee from getMyAttendeeUpdates is used when present. Only a null one triggers
        // updateMyAttendee, so a known attendee needs no extra request.
        return mReactiveDataFacade.getMyAttendeeUpdates().first()
                .flatMap(attendee -> attendee != null
                        ? Observable.just(attendee)
                        : mReactiveDataFacade.updateMyAttendee().first())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(attendee -> {
                    if (attendee != null) {
                        action.call();
                    } else {
                        // If there is still no attendee after the update, the missing step opens,
                        // which for a signed-in user is the ticket screen or a new badge.
                        openMissingStep(activity);
                    }
                }, ex -> Utils.userError(activity, ex, "Can't check your profile", "loginedAction"));
    }

    private Subscription openMissingStep(BaseAppActivity activity) {
        // Errors from either lookup reach userError with the same messages as loginedAction, so
        // the user sees an alert rather than nothing.
        return loginOrCompleteProfileFragment()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::switchContent,
                        ex -> Utils.userError(activity, ex, "Can't check your profile", "loginedAction"));
    }
}
