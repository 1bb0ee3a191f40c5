/*
 * Builds the badge editing screen out of child panels and runs the save when the submit menu item
 * is chosen. On first creation it reads the application config once and always adds a badge panel
 * and a social panel, plus a general settings panel in single mode. Submit checks the name field,
 * saves the badge panel and then the social panel with the resulting badge id, and checks the user
 * in when the injected single flag is set and no attendee exists. It then refreshes badges,
 * attendee and attendee list, and closes the screen, with a progress layout shown meanwhile.
 * Activity results are forwarded to the badge panel.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class EventBadgeSettings extends BaseAppFragment implements Injectable {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment EventBadgeSettings.
     */
    public static EventBadgeSettings newInstance() {
        EventBadgeSettings fragment = new EventBadgeSettings();
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment EventBadgeSettings.
     */
    public static EventBadgeSettings newInstance(String badgeId) {
        // The badge id is stored under BADGE_ID, and onViewCreated reads it back only in
        // non-single mode to hand it to the social panel.
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putString(BADGE_ID, badgeId);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment EventBadgeSettings.
     */
    public static EventBadgeSettings newInstance(ProfileDataBundle bundle) {
        // The profile bundle is stored under the badge panel's own DATA key, because these
        // arguments are passed on to the badge panel unchanged apart from the added IS_SINGLE
        // flag.
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putParcelable(BadgePanelFragment.DATA, bundle);
        fragment.setArguments(b);
        return fragment;
    }

    protected static final String BADGE_ID = "badgeId";
    protected static final String COMPANY = "company\'";
    /**
     * Key for the single-mode flag that onViewCreated writes into the badge panel's arguments.
     */
    public static final String IS_SINGLE = "isSingle";

    @Inject
    HoustonProvider mHoustonProvider;

    /**
     * Decides in the submit chain whether a check-in step runs; onViewCreated takes its mode from
     * the application config instead, not from this field.
     */
    @IsSingle
    @Inject
    boolean isSingle;

    @Inject
    ObjectMapper mMapper;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    SocialProvider mSocialProvider;

    /**
     * Event id sent with both kinds of check-in request.
     */
    @EventId
    @Inject
    String eventId;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, so the submit item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_badge_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the panels itself, so adding them
        // again here would duplicate them.
        if (savedInstanceState == null) {
            // first() takes a single config emission, so the panels are added exactly once even if
            // the config is emitted again; the subscription is dropped on destroy.
            unsubscribeOnDestroy(mHoustonProvider.getApplicationConfig()
                    .map(conf -> conf.data.isSingle())
                    .first()
                    .subscribe(configIsSingle -> {
                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        final BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
                        // getArguments returns this fragment's own bundle, so IS_SINGLE is also
                        // written into it before the bundle is shared with the badge panel.
                        Bundle args = getArguments();
                        if (args == null) {
                            args = new Bundle();
                        }
                        args.putBoolean(IS_SINGLE, configIsSingle);
                        badgePanelFragment.setArguments(args);
                        transaction.add(R.id.badge_edit_panel, badgePanelFragment);
                        // In single mode the social panel gets false and no badge id; otherwise it
                        // gets true and the BADGE_ID argument, which is null when the fragment was
                        // built by the no-argument or profile-bundle factory.
                        if (configIsSingle) {
                            final SocialPanelFragment socialPanelFragment
                                    = SocialPanelFragment.newInstance(false, null);
                            transaction.add(R.id.social_settings_panel, socialPanelFragment);
                        } else {
                            final String badgeId = args.getString(BADGE_ID);
                            final SocialPanelFragment socialPanelFragment
                                    = SocialPanelFragment.newInstance(true, badgeId);
                            transaction.add(R.id.social_settings_panel, socialPanelFragment);
                        }
                        // Only single mode shows the general settings panel.
                        if (configIsSingle) {
                            transaction.add(R.id.general_settings_panel
                                    , ProfileSettingsFragment.newInstance());
                        }
                        transaction.commit();
                    })
            );
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.badge_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Submit: validate, then save through both panels in sequence.
        if (item.getItemId() == R.id.submit) {
            final BadgePanelFragment badgePanelFragment = (BadgePanelFragment) getChildFragmentManager()
                    .findFragmentById(R.id.badge_edit_panel);
            final SocialPanelFragment socialPanelFragment = (SocialPanelFragment) getChildFragmentManager()
                    .findFragmentById(R.id.social_settings_panel);
            // If either panel is not attached, nothing is saved, but the item still counts as
            // handled.
            if (badgePanelFragment != null && socialPanelFragment != null) {
                // An empty name stops the save before any request or progress indicator.
                if (TextUtils.isEmpty(badgePanelFragment.mNameEditText.getText().toString())) {
                    Utils.showAlert(getActivity(), "Please enter your name");
                } else {
                    // finallyDo switches back to content on the main thread whether the chain
                    // succeeds or fails; success closes this fragment, failure shows a user error.
                    mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
                    // The final step merges three refreshes with mergeDelayError, turns any error
                    // into null and counts the items, so a failed refresh never fails the save;
                    // the badge id and revision array is passed through to the subscriber.
                    unsubscribeOnDestroy(badgePanelFragment.save()
                            .flatMap(badgeIdAndRev -> {
                                // Element 0 of the array from the badge save is the badge id;
                                // mapping back to the array keeps it available to later steps.
                                return socialPanelFragment.save(badgeIdAndRev[0])
                                        .map(saveStatus -> badgeIdAndRev);
                            })
                            .flatMap(badgeIdAndRev -> {
                                if (!isSingle) {
                                    return Observable.just(badgeIdAndRev);
                                } else {
                                    // A null attendee after the refresh means the user is not yet
                                    // checked in for this event.
                                    return mReactiveDataFacade.updateMyAttendee()
                                            .flatMap(attendee -> {
                                                final Observable<String[]> observable;
                                                //if attendee exists - do nothing
                                                if (attendee != null) {
                                                    observable = Observable.just(badgeIdAndRev);
                                                } else {
                                                    //do check with data if exists from eventbrite check in
                                                    //otherwise do the usual call
                                                    final EventbriteAttendee eventbriteAttendee = EventbriteAttendee
                                                                                     .readFromPrefs(mSharedPreferences, mMapper);
                                                    // Check-in data saved in preferences from an earlier
                                                    // Eventbrite check-in takes precedence; its email,
                                                    // order id and barcode are sent with the badge id.
                                                    // Without it, a plain check-in with event id and
                                                    // badge id is made.
                                                    if (eventbriteAttendee != null) {
                                                        observable = mSocialProvider
                                                                .eventbriteCheckin(badgeIdAndRev[0], eventbriteAttendee.email, eventbriteAttendee.orderId, eventbriteAttendee.barcode, eventId)
                                                                .map(ok -> badgeIdAndRev);
                                                    } else {
                                                        observable = mSocialProvider
                                                                .checkin(eventId, badgeIdAndRev[0])
                                                                .map(ok -> badgeIdAndRev);
                                                    }
                                                }
                                                return observable;
                                            });
                                }
                            })
                            .flatMap(idAndRev -> Observable
                                    .mergeDelayError(
                                            mReactiveDataFacade.updateMyBadges(),
                                            mReactiveDataFacade.updateMyAttendee(),
                                            mReactiveDataFacade.updateAttendeeAll())
                                    .onErrorReturn(ex -> null)
                                    .count()
                                    .map(any -> idAndRev)
                            )
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                            .subscribe(
                                    idAndRev -> closeFragment(),
                                    ex -> Utils.userError(getActivity(), ex, "Something wrong", "save badge failed")));
                }
            }
            // Submit is reported as handled whatever the outcome of validation or saving.
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The badge panel is a child fragment, so it only receives results this host passes on to
        // it.
        Fragment badgePanelFragment = getChildFragmentManager().findFragmentById(R.id.badge_edit_panel);
        if (badgePanelFragment != null) {
            badgePanelFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
