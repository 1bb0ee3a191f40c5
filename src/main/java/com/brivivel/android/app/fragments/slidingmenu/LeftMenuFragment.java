/*
 * Builds the side menu: a list of feature entries, optionally followed by a header and a list of
 * checked-in events, plus header panels that show or hide based on login state and app
 * configuration. onViewCreated wires several reactive streams. Common settings toggle the
 * powered-by panel, and profile updates combined with the application config choose a UIState that
 * switchUIState applies to the panels. The first config decides whether the event list or the
 * attendee profile panel is set up before the merged adapter is put on the list view.
 * setupFeatures keeps the feature adapter in step with the config and an event-code flag, and item
 * clicks go through getFeatureFragment or start a new MainActivity for a tapped event.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.FeaturesAdapter;
import com.brivivel.android.app.adapters.MenuEventAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.PeopleFragment;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.base.AbstractFeatureFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarkEventFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorsFragment;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SponsorsFragment;
import com.brivivel.android.app.fragments.schedule.ScheduleRootFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.AttendeeFeature;
import com.brivivel.android.app.model.features.fake.BadgesFeature;
import com.brivivel.android.app.model.features.fake.BookmarksFeature;
import com.brivivel.android.app.model.features.fake.EventCodeFeature;
import com.brivivel.android.app.model.features.fake.EventFeature;
import com.brivivel.android.app.model.features.fake.PeopleFeature;
import com.brivivel.android.app.model.features.fake.TimeLineFeature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import static com.brivivel.android.app.utils.Utils.nullSafe;
import static rx.Observable.concat;
import static rx.Observable.from;
import static rx.Observable.just;

public class LeftMenuFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.back_to_events_list_container)
    View backToEventsListContainer;

    @InjectView(R.id.account_settings_container)
    View mAccountSettingsContainer;

    @InjectView(R.id.search)
    View searchView;

    @InjectView(R.id.profile_container)
    View profileContainer;

    @InjectView(R.id.back_to_events_arrow)
    ImageView backToEventsArrow;

    @InjectView(R.id.powered_by_brivivel_info)
    ImageView poweredByBrivivelInfo;

    @InjectView(R.id.powered_by_brivivel_container)
    View poweredByBrivivelContainer;

    @InjectView(R.id.powered_by_brivivel)
    ImageView poweredByBrivivel;

    @InjectView(R.id.create_account_panel)
    View mCreateAccountLayout;

    @InjectView(R.id.account_settings_icon)
    ImageView accountSettingsIcon;

    @InjectView(R.id.menu_list_view)
    ListView mMenuListView;

    /**
     * Passed together with an event id to BaseAppActivity.putArgs when an event row in the menu is
     * tapped.
     */
    @AppId
    @Inject
    protected String mAppId;

    @Inject
    protected HoustonProvider mHoustonProvider;

    @Inject
    KeenHelper mKeenHelper;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    FlowUtils mFlowUtils;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    /**
     * Created in onViewCreated; onItemClick and openTimeline dereference it, so neither may run
     * before the view exists.
     */
    private FeaturesAdapter mFeaturesAdapter;
    /**
     * Starts as NOT_LOGINED and changes only in switchUIState; onAccoutSettingsClick reads it to
     * choose between opening app settings and finishing the activity.
     */
    private UIState mUIState = UIState.NOT_LOGINED;
    /**
     * Set from the first application config delivered in onViewCreated.
     */
    private boolean isEventOrSingleEvent = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_left_menu;
    }


    /**
     * Inflates with a null parent and sets the label text; it is used for the checked-in events
     * header.
     */
    private View getHeader(String name) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.adapter_item_feature_header, null);
        ((TextView) view.findViewById(R.id.text)).setText(name);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The two refresh requests below are subscribed with a no-op observer only for their side
        // effects. They are tied to onDestroy rather than onDestroyView, so they keep running if
        // the view is recreated.
        super.onCreate(savedInstanceState);

        unsubscribeOnDestroy(mReactiveDataFacade.updateCommonSettings().subscribe(RxUtils.nop()));
        unsubscribeOnDestroy(mReactiveDataFacade.updateSocialSettings().subscribe(RxUtils.nop()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both powered-by images get the same fixed gray tint.
        Utils.setImageViewOverrideColor(poweredByBrivivel, 0xFF8D8D8D);
        Utils.setImageViewOverrideColor(poweredByBrivivelInfo, 0xFF8D8D8D);

        // One drawable in the app color with alpha 200 of 255, about 78 percent opaque, backs both
        // the back-to-events and account-settings containers.
        final ColorDrawable backToEventsBackground = new ColorDrawable(getBaseActivity().getAppColor());
        backToEventsBackground.setAlpha(200);

        backToEventsListContainer.setBackgroundDrawable(backToEventsBackground);
        mAccountSettingsContainer.setBackgroundDrawable(backToEventsBackground);

        Utils.setImageViewOverrideColor(backToEventsArrow, Color.WHITE);
        Utils.setImageViewOverrideColor(accountSettingsIcon, Color.WHITE);

        // When common settings are null, the powered-by panel falls back to the
        // builder_show_powered_by boolean resource; otherwise it follows showPoweredBy.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getCommonSettings()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(commonSettings -> {
                            boolean showPoweredBy = commonSettings == null
                                    ? getResources().getBoolean(R.bool.builder_show_powered_by)
                                    : commonSettings.showPoweredBy;
                            poweredByBrivivelContainer.setVisibility(showPoweredBy ? View.VISIBLE : View.GONE);
                        }));

        // The merged adapter is filled only inside the config callback below and assigned to the
        // list view at its end, so the menu list stays empty until the first config arrives.
        final MergeAdapter mergeAdapter = new MergeAdapter();

        mFeaturesAdapter = new FeaturesAdapter(getActivity());

        // setupFeatures swaps data into mFeaturesAdapter on its own subscription, so the adapter
        // can receive features before it is added to the merged adapter.
        setupFeatures(mFeaturesAdapter);

        // Kept in a local so each profile emission below can take the first value of the same
        // config stream.
        final Observable<AppStageConfig> appStageConfigObservable = mHoustonProvider.getApplicationConfig();

        // Requests a profile refresh whose result comes back through getProfileUpdates in the
        // stream below.
        mReactiveDataFacade.updateProfile();

        // NOT_LOGINED is emitted first, so the logged-out panels show right away. Each non-null
        // profile then maps the first config to a state: single gives EVENT_SINGLE, application
        // type gives APP, anything else gives EVENT_MULTI. A null profile emits nothing, so the
        // last applied state stays.
        unsubscribeOnDestroyView(
                concat(just(UIState.NOT_LOGINED), mReactiveDataFacade.getProfileUpdates()
                        .filter(profile -> profile != null)
                        .flatMap(profile -> appStageConfigObservable.first()
                                .map(config ->
                                        config.data.isSingle()
                                                ? UIState.EVENT_SINGLE
                                                : (config.data.getType() == ConfigDetails.AppStageType.application ? UIState.APP :
                                                UIState.EVENT_MULTI)))
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(uiState -> {
                            switchUIState(uiState);
                        })
        );

        // Only the first config is used here, so later config changes do not rebuild the list
        // structure.
        unsubscribeOnDestroyView(mHoustonProvider.getApplicationConfig().first()
                .subscribe(config -> {
                    isEventOrSingleEvent = config.data.isEventOrSingleEvent();

                    // The feature adapter always goes in first, so a merged list position in the
                    // feature range equals the feature's own index, which onItemClick relies on.
                    mergeAdapter.addAdapter(mFeaturesAdapter);
                    // Configs that are not a single event get a header and a checked-in events
                    // list; event configs get the attendee profile panel instead.
                    if (!config.data.isEventOrSingleEvent()) {
                        final View adapterHeader = getHeader("YOUR EVENTS (CHECKED-IN)");
                        // The header is added as not enabled, so it cannot be selected or clicked.
                        mergeAdapter.addView(adapterHeader, false);

                        // The row callback receives a pair whose first holds the event id and
                        // whose second holds the display name and start date. A confirm dialog
                        // precedes the checkout.
                        final MenuEventAdapter menuEventAdapter =
                                new MenuEventAdapter(getActivity(), eventTuple -> {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(String.format("Are you sure you want to check-out of %s?", eventTuple.second.name));
                                    builder.setNegativeButton(android.R.string.cancel, null);
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The checkout subscription is tied to onDestroy so it
                                            // can finish even if the menu view goes away after the
                                            // dialog. On success it reports the checkout and
                                            // refreshes the tuple list, which comes back through
                                            // getEventTuplesListUpdates below.
                                            unsubscribeOnDestroy(
                                                    mSocialProvider.checkout(eventTuple.first.id)
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(checkoutStatus -> {
                                                                mKeenHelper.reportCheckout(eventTuple.first.id);
                                                                mReactiveDataFacade.updateEventTuplesList();
                                                            }, ex -> Timber.e(ex, "failed to checkout event %s", eventTuple.first.id)));

                                        }
                                    });
                                    builder.create().show();
                                });

                        mergeAdapter.addAdapter(menuEventAdapter);

                        // Filtering runs on the io scheduler, and only tuples whose event has a
                        // non-null attendee with checkedIn set are kept. UI work then returns to
                        // the main thread.
                        unsubscribeOnDestroyView(
                                mReactiveDataFacade.getEventTuplesListUpdates()
                                        .observeOn(Schedulers.io())
                                        .flatMap(list -> from(list)
                                                .filter(eventCardTuple ->
                                                        eventCardTuple.first.attendee != null
                                                                && eventCardTuple.first.attendee.checkedIn)
                                                .toList())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(list -> {
                                            // With an empty list, the header is both hidden and
                                            // deactivated in the merged adapter, so no stray
                                            // header row remains.
                                            adapterHeader.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
                                            mergeAdapter.setActive(adapterHeader, list.size() > 0);
                                            // Sorts by start date ascending. nullSafe returns 0
                                            // when a date is missing, so such pairs compare equal;
                                            // for example, start dates 5 and 2 come out as 2, 5.
                                            Collections.sort(list, (lhs, rhs) -> nullSafe(() ->
                                                    lhs.second.startDate.compareTo(rhs.second.startDate), 0));
                                            menuEventAdapter.swap(list);
                                        })
                        );
                    } else {
                        // switchUIState also sets this container's visibility, so whichever of the
                        // two runs later decides it.
                        if (config.data instanceof AppConfigDetails) {
                            mAccountSettingsContainer.setVisibility(View.GONE);
                        }

                        unsubscribeOnDestroyView(
                                mReactiveDataFacade.getMyAttendeeUpdates()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(attendee -> {
                                            // The profile views are looked up inside
                                            // profileContainer on each attendee emission.
                                            final TextView badgeNameTextView =
                                                    (TextView) profileContainer.findViewById(R.id.badge_name_text_view);
                                            final TextView badgeCompanyTextView =
                                                    (TextView) profileContainer.findViewById(R.id.badge_company_text_view);
                                            final ImageView avatarImageView =
                                                    (ImageView) profileContainer.findViewById(R.id.avatar_image_view);

                                            if (attendee != null) {
                                                // Assumes a non-null attendee has badge and
                                                // badge.attrs. The company line is shown or hidden
                                                // by setValueOrHide.
                                                badgeNameTextView.setText(attendee.badge.attrs.name);
                                                Utils.setValueOrHide(attendee.badge.attrs.company,
                                                        badgeCompanyTextView);
                                                String icon = attendee.badge.attrs.icon;
                                                // An empty icon is turned into null, because Picasso
                                                // rejects an empty path but treats a null one as no
                                                // image and shows the placeholder.
                                                if ("".equals(icon)) {
                                                    icon = null;
                                                }
                                                // fit() scales the image to the avatar view's
                                                // bounds, and the rounded transformation takes its
                                                // radius and border widths in pixels from dimension
                                                // resources.
                                                Picasso.with(getActivity())
                                                        .load(icon)
                                                        .error(R.drawable.left_menu_profile_avatar)
                                                        .placeholder(R.drawable.left_menu_profile_avatar)
                                                        .fit()
                                                        .error(R.drawable.left_menu_profile_avatar)
                                                        .placeholder(R.drawable.left_menu_profile_avatar)
                                                        .transform(
                                                                new RoundedTransformation(
                                                                        getResources().getDimensionPixelSize(R.dimen.round_radius),
                                                                        getResources().getDimensionPixelSize(R.dimen.event_icon_border)))
                                                        .into(avatarImageView);
                                                // With an attendee present, tapping the avatar opens
                                                // badge settings for that attendee's badge.
                                                avatarImageView.setOnClickListener(v ->
                                                        getBaseActivity().switchContent(
                                                                EventBadgeSettings.newInstance(attendee.badge.id),
                                                                Source.LEFT_MENU,
                                                                false, true)
                                                );
                                            } else {
                                                // Without an attendee, tapping the avatar runs the
                                                // login-or-complete-profile flow and shows the
                                                // fragment it yields.
                                                avatarImageView.setOnClickListener(v -> {
                                                    unsubscribeOnDestroyView(
                                                            mFlowUtils.loginOrCompleteProfileFragment()
                                                                    .observeOn(AndroidSchedulers.mainThread())
                                                                    .subscribe(fragment -> getBaseActivity().switchContent(fragment))
                                                    );
                                                });
                                            }
                                        }, ex -> {
                                            // An error is shown as an alert; under Rx rules the
                                            // attendee stream then ends and no further updates
                                            // reach this panel.
                                            Utils.showAlert(getActivity(), ex.getLocalizedMessage());
                                        }));
                    }

                    // Single choice mode lets the list keep one highlighted row.
                    mMenuListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    mMenuListView.setAdapter(mergeAdapter);
                })
        );
    }

    /**
     * Builds the feature list from the application config plus a flag that says whether to offer
     * the event-code entry.
     */
    private void setupFeatures(FeaturesAdapter featuresAdapter) {

        final Observable<Boolean> eventCodeFeatureEnabled;

        // Event code entry is offered once there is a hidden event that hasn't been attended yet
        if (mAppMetadataHelper.isSingle()) {
            // A single-event app never offers event-code entry.
            eventCodeFeatureEnabled = just(false);
        } else {
            // Starts with false so combineLatest can emit before any tuple list arrives. Each
            // tuple list maps to true when at least one tuple has second.visibility equal to
            // "hidden" and first not attended. nullSafe yields false when the visibility chain is
            // null.
            eventCodeFeatureEnabled =
                    concat(just(false),
                            mReactiveDataFacade.getEventTuplesListUpdates()
                                    .flatMap(eventCardTuples ->
                                            from(eventCardTuples)
                                                    .filter(tuple -> nullSafe(() -> tuple.second.visibility.equals("hidden"), false)
                                                            && !tuple.first.attended)
                                                    .isEmpty()
                                                    .map(empty -> !empty)));
        }

        // combineLatest emits only after both sources have emitted once, then again whenever
        // either changes. Each emission rebuilds the whole list and swaps it into the adapter.
        unsubscribeOnDestroyView(
                Observable.combineLatest(
                        mHoustonProvider.getApplicationConfig(),
                        eventCodeFeatureEnabled,
                        Pair::create
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(configCodePair -> {
                            final AppStageConfig config = configCodePair.first;
                            final boolean isEventCodeFeatureEnabled = configCodePair.second;
                            final List<Feature> features;
                            // The features are copied into a new list so the sort and the inserts
                            // below leave the config's own list untouched; a null feature list
                            // becomes an empty one.
                            if (config.data.features != null) {
                                features = new ArrayList<>(config.data.features);
                            } else {
                                features = new ArrayList<>();
                            }
                            Collections.sort(features, new DataUtils.PriorityComparator());

                            // Built-in entries go in after the priority sort, so they always sit
                            // on top. Example: sorted [A, B] becomes [TimeLine, Attendee, A, B]
                            // for an event config. Otherwise it becomes [Event, EventCode, A, B,
                            // Bookmarks] when a code is enabled, or [Event, A, B, Bookmarks] when
                            // not. EventCode goes in at 0 first, so Event pushes it to index 1.
                            if (config.data.isEventOrSingleEvent()) {
                                features.add(0, new TimeLineFeature());
                                features.add(1, new AttendeeFeature());
                            } else {
                                if (isEventCodeFeatureEnabled) {
                                    features.add(0, new EventCodeFeature());
                                }
                                features.add(0, new EventFeature());
                                features.add(new BookmarksFeature());
                            }

                            return features;
                        })
                        .subscribe(featuresAdapter::swap)
        );
    }

    @OnItemClick(R.id.menu_list_view)
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getAdapter().getItem(i) instanceof Feature) {
            final Feature feature = (Feature) adapterView.getAdapter().getItem(i);
            try {
                final BaseFragment fragment = getFeatureFragment(mKeenHelper, feature, getBaseActivity());
                getBaseActivity().switchContent(fragment, Source.LEFT_MENU, true, false);
                // The selection is set only after switchContent succeeds. Position i can be used
                // as the feature index because the feature adapter comes first in the merged
                // adapter.
                mFeaturesAdapter.setSelectedIndex(i);

            } catch (Exception e) {
                // Any failure, such as the IllegalStateException from getFeatureFragment, is
                // printed and shown as an alert. Concatenating with an empty string turns a null
                // message into the text "null".
                e.printStackTrace();
                Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
            }
        } else if (adapterView.getAdapter().getItem(i) instanceof ReactiveDataFacade.EventCardTuple) {
            final Event event = ((ReactiveDataFacade.EventCardTuple) adapterView.getAdapter().getItem(i)).first;
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            // Puts the injected app id and the tapped event's id into the intent extras.
            BaseAppActivity.putArgs(intent, mAppId, event.id);
            startActivity(intent);
        }
    }

    public void openTimeline() {
        // Assumes the timeline is at index 0, which setupFeatures guarantees only for event
        // configs. This needs mFeaturesAdapter, so it must be called after onViewCreated.
        mFeaturesAdapter.setSelectedIndex(0);
        getBaseActivity().switchContent(TimeLineFragment.newInstance(), true, false);
    }

    /**
     * Maps a feature to its fragment with instanceof checks from top to bottom, where the first
     * match wins, so a subclass must stay above any type it extends. The feature is reported
     * through keenHelper only when its type is non-empty, and this happens before the mapping,
     * even if the mapping then throws.
     */
    public static BaseFragment getFeatureFragment(KeenHelper keenHelper, Feature feature, BaseAppActivity baseActivity) {
        BaseFragment fragment;

        if (!TextUtils.isEmpty(feature.type)) {
            keenHelper.reportFeature(feature);
        }

        if (feature instanceof ExhibitMapFeature) {
            // Exhibit maps and news open a PagerFragment with the extra flag set to true, while
            // Twitter opens one without it.
            fragment = PagerFragment.newInstance(feature,
                    true);
        } else if (feature instanceof MapFeature) {
            fragment = MapFragment.newInstance(feature.id, feature.name);
        } else if (feature instanceof ExhibitorsFeature) {
            fragment = AbstractFeatureFragment.create((ExhibitorsFeature) feature, ExhibitorsFragment.class, baseActivity);
        } else if (feature instanceof NewsFeature) {
            fragment = PagerFragment.newInstance(feature, true);
        } else if (feature instanceof ScheduleFeature) {
            fragment = ScheduleRootFragment.newInstance(feature);
        } else if (feature instanceof SpeakersFeature) {
            fragment = AbstractFeatureFragment.create((SpeakersFeature) feature, SpeakersFragment.class, baseActivity);
        } else if (feature instanceof TwitterFeature) {
            fragment = PagerFragment.newInstance(feature);
        } else if (feature instanceof TimeLineFeature) {
            fragment = new TimeLineFragment();
        } else if (feature instanceof PeopleFeature) {
            fragment = PeopleFragment.newInstance();
        } else if (feature instanceof SponsorsFeature) {
            fragment = AbstractFeatureFragment.create((SponsorsFeature) feature, SponsorsFragment.class, baseActivity);
        } else if (feature instanceof AboutFeature) {
            fragment = AbstractFeatureFragment.create((AboutFeature) feature, AboutListFragment.class, baseActivity);
        } else if (feature instanceof EventFeature) {
            fragment = EventsListFragment.newInstance();
        } else if (feature instanceof BadgesFeature) {
            fragment = BadgesListFragment.newInsance();
        } else if (feature instanceof AttendeeFeature) {
            fragment = new AttendeeFragment();
        } else if (feature instanceof WebViewFeature) {
            // A web view feature without web view data throws here. onItemClick catches the
            // exception and shows an alert.
            if (((WebViewFeature) feature).webview == null) {
                throw new IllegalStateException("WebView is empty!");
            }
            fragment = WebViewFeatureFragment.newInstance(feature.name, ((WebViewFeature) feature).webview.url);
        } else if (feature instanceof EventCodeFeature) {
            fragment = EventCodeFragment.newInstance();
        } else if (feature instanceof BookmarksFeature) {
            fragment = BookmarkEventFragment.newInstance();
        } else {
            // Unrecognized feature types throw, so a new Feature subtype needs its own branch
            // above.
            throw new IllegalStateException("Can't find Fragment for this feature: " + feature);
        }
        return fragment;
    }

    @OnClick(R.id.create_account_panel)
    protected void onProfileClicked() {
        unsubscribeOnDestroyView(
                mFlowUtils.loginOrCompleteProfileFragment()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(fragment ->
                                        getBaseActivity().switchContent(fragment, Source.LEFT_MENU, false, true)
                        )
        );
    }

    @OnClick(R.id.powered_by_brivivel)
    public void onPoweredByBrivivelClick() {
        // Opens the powered-by page as a menu destination.
        getBaseActivity().switchContent(PoweredByBrivivelFragment.newInstance(), Source.LEFT_MENU, true, false);
    }

    @OnClick(R.id.account_settings_container)
    public void onAccoutSettingsClick() {
        if (mUIState == UIState.APP) {
            getBaseActivity().switchContent(AppSettingsFragment.newInstance(), Source.LEFT_MENU, true, false);
        } else {
            getBaseActivity().finish();
        }
    }

    @OnClick({R.id.back_to_events_list_container})
    public void onBackToEventsListClick() {
        // Finishes the hosting activity.
        getBaseActivity().finish();
    }

    @OnClick(R.id.search)
    public void onSeachClick() {
        getBaseActivity().switchContent(new SearchFragment(), Source.LEFT_MENU, false, true);
    }

    @OnClick(R.id.profile_container)
    public void onProfileClick() {
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getMyAttendeeUpdates().first()
                        .filter(attendee -> attendee != null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(attendee -> {
                                    final BaseFragment fragment = AttendeeActivityFragment.newInstance(attendee.id);
                                    getBaseActivity().switchContent(fragment, Source.LEFT_MENU, false, true);
                                },
                                ex -> Utils.showAlert(getActivity(), ex.getMessage())));
    }

    /**
     * Each state sets all five panels explicitly, so the result does not depend on the state
     * before. NOT_LOGINED shows create-account and search. APP shows only account settings.
     * EVENT_MULTI shows back-to-events, profile and search. EVENT_SINGLE shows profile and search.
     */
    private void switchUIState(UIState state) {
        mUIState = state;

        switch (state) {
            case NOT_LOGINED:
                mCreateAccountLayout.setVisibility(View.VISIBLE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                backToEventsListContainer.setVisibility(View.GONE);
                profileContainer.setVisibility(View.GONE);
                searchView.setVisibility(View.VISIBLE);
                break;
            case APP:
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.VISIBLE);
                backToEventsListContainer.setVisibility(View.GONE);
                profileContainer.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                break;
            case EVENT_MULTI:
                backToEventsListContainer.setVisibility(View.VISIBLE);
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                profileContainer.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                break;
            case EVENT_SINGLE:
                backToEventsListContainer.setVisibility(View.GONE);
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                profileContainer.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The panel layouts switchUIState can apply, chosen from profile presence and the app stage
     * config.
     */
    enum UIState {
        NOT_LOGINED, APP, EVENT_MULTI, EVENT_SINGLE;
    }
}
