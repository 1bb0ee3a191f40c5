/*
 * Shows one attendee's profile: a header with badge name, position, company and avatar, a contact
 * bar with a send-message button and social buttons, and the attendee's activity timeline in the
 * list below. onCreate reads the attendee id from the arguments and builds the shared observables:
 * a cached flag telling whether the signed-in attendee is this one, and the attendee itself, taken
 * from local updates for oneself or fetched otherwise. onViewCreated subscribes to those for the
 * header, the social buttons and message clicks, and joins a badge map built from all attendee
 * updates with the paged activity stream, so timeline items show current badges before hidden
 * items are filtered out. Each social button runs a chain of friendship check, choice dialog,
 * confirmation, login, and add or remove, and then rebuilds itself. A Settings menu item appears
 * only on the user's own profile.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnItemClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.providers.ItemStreamer;
import com.brivivel.android.app.providers.ItemStreamerProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Functions;

import timber.log.Timber;

/**
 * The timeline adapter is given this fragment as its SocialAdapterContainer, and
 * disableSwipeToRefresh is the override here that turns the pull-to-refresh gesture off and on.
 */
public class AttendeeActivityFragment extends BaseAppFragment implements Injectable, SocialAdapterContainer {

    /**
     * Bundle key under which newInstance stores the attendee id and onCreate reads it back.
     */
    protected static final String ATTENDEE_ID = "id";


    @InjectView(R.id.list)
    ListView mListView;

    /**
     * Groups the send-message button and the social bar so bindSocialButtons can hide both with
     * one call on the user's own profile.
     */
    @InjectViews({R.id.send_message_button, R.id.social_buttons_container})
    List<View> contactViews;
    @InjectView(R.id.send_message_button)
    View sendMessageButton;

    @InjectView(R.id.twitter_button)
    BrivivelButton mTwitterButton;

    @InjectView(R.id.linked_in_button)
    BrivivelButton mLinkedinButton;

    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(R.id.social_buttons_container)
    LinearLayout mSocialButtonsContainer;

    /**
     * Set once in onCreate from the arguments. Activity page fetches, the attendee fetch and the
     * self check all use it.
     */
    private String attendeeId;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.photo_image_view)
    ImageView mBadgeIconImageView;
    @InjectView(R.id.name_text_view)
    TextView mBadgeNameTextView;
    @InjectView(R.id.position_text_view)
    TextView mBadgePositionTextView;
    @InjectView(R.id.company_text_view)
    TextView mBadgeCompanyTextView;

    @Inject
    SocialProvider mSocialProvider;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    FlowUtils mFlowUtils;
    @Inject
    ObjectMapper mMapper;
    @Inject
    ItemStreamerProvider mItemStreamerProvider;
    @Inject
    KeenHelper mKeenHelper;

    /**
     * Created in onCreate and used to get the Twitter and LinkedIn network objects for the social
     * buttons.
     */
    private SocialNetworkManager mSocialNetworkManager;
    private Observable<Attendee> mAttendeeObservable;
    /**
     * Cached, so the first value of my attendee is mapped once and replayed to every subscriber:
     * the menu flag, the attendee stream and the social-button combination.
     */
    private Observable<Boolean> isMyselfObservable;

    /**
     * Loads activity pages through fetchActivity. streamWithBadges subscribes to its stream again
     * each time the badge map changes.
     */
    private ItemStreamer<AttendeeActivityItem, AttendeeActivityItemsResponse> mStreamer;

    private TimeLineAdapter mTimeLineAdapter;
    /**
     * Starts false so the Settings item stays hidden until the self check passes. Only
     * onOwnAttendeeKnown sets it, and only to true.
     */
    private boolean mIsOurAttendee = false;

    /**
     * Puts the id into the arguments bundle rather than a field, so the system restores it with
     * the fragment's arguments when it recreates the fragment.
     */
    public static AttendeeActivityFragment newInstance(String attendeeId) {
        AttendeeActivityFragment fragment = new AttendeeActivityFragment();
        fragment.setArguments(Utils.fromStringPair(ATTENDEE_ID, attendeeId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below are not invoked for this fragment, and the
        // Settings item never appears.
        setHasOptionsMenu(true);

        attendeeId = getArguments().getString(ATTENDEE_ID);
        mKeenHelper.reportViewActivityScreenOf(attendeeId);

        // The streamer calls fetchActivity with an offset string for each page it loads.
        mStreamer = mItemStreamerProvider
                .createStreamer(AttendeeActivityFragment.this::fetchActivity);
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        // Only the first value of my attendee updates is used. cache() makes later subscribers
        // share that single answer instead of subscribing to the updates again.
        this.isMyselfObservable = mReactiveDataFacade.getMyAttendeeUpdates()
                .first()
                .map(AttendeeActivityFragment.this::isMyself)
                .cache();

        // For oneself the attendee follows the local update stream, so edits to one's own badge
        // reach the header again. For anyone else it is a network fetch, made each time this
        // observable is subscribed.
        this.mAttendeeObservable = isMyselfObservable
                .flatMap(AttendeeActivityFragment.this::fetchAttendeeFor);

        mTimeLineAdapter = new TimeLineAdapter(mSocialProvider, mMapper, false,
                this, mReactiveDataFacade, mFlowUtils);

        // Subscribed in onCreate rather than with the view, so the flag survives view recreation.
        // Invalidating the menu makes onPrepareOptionsMenu run again with the new flag.
        unsubscribeOnDestroy(
                isMyselfObservable
                        .filter(Functions.identity())//filter only equal to true elements
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(AttendeeActivityFragment.this::onOwnAttendeeKnown)
        );
    }

    /**
     * Combines the streamer's paging offset with the fixed attendee id of this screen.
     */
    private Observable<AttendeeActivityItemsResponse> fetchActivity(String offset){
        return mSocialProvider.activityFetch(offset, attendeeId);
    }

    private Boolean isMyself(Attendee me){
        // A null attendee gives false, so the profile is handled as someone else's.
        return me != null && me.id.equals(attendeeId);
    }

    private Observable<Attendee> fetchAttendeeFor(Boolean isMe){
        // Chooses the source from the cached self flag. For example, true subscribes to my live
        // updates, while false starts a fetch by attendeeId.
        return (isMe) ? mReactiveDataFacade.getMyAttendeeUpdates()
                : mSocialProvider.attendeeFetch(attendeeId).cache();
    }

    /**
     * Only reached for true values, because of the identity filter in onCreate, so the argument
     * carries no information.
     */
    private void onOwnAttendeeKnown(Boolean ignored){
        mIsOurAttendee = true;
        getBaseActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendee_activity, container, false);
        ListView lv = (ListView) view.findViewById(R.id.list);
        View header = inflater.inflate(R.layout.fragment_attendee_activity_header, mListView, false);
        // The header is added here, before setAdapter runs in onViewCreated. Older platform
        // versions reject header views added after an adapter has been set.
        lv.addHeaderView(header);
        ButterKnife.inject(this, view);
        // Progress shows until bindAttendee or bindSocialButtons switches to CONTENT, or
        // onAttendeeLoadError switches to ERROR.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created in onCreate and outlives the view, so each new view just gets the
        // same adapter again.
        mListView.setAdapter(mTimeLineAdapter);

        //Observe attendee to bind data
        unsubscribeOnDestroyView(
                mAttendeeObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                AttendeeActivityFragment.this::bindAttendee,
                                AttendeeActivityFragment.this::onAttendeeLoadError
                        )
        );
        //Bind social buttons
        unsubscribeOnDestroyView(
                Observable.combineLatest(mAttendeeObservable, isMyselfObservable, mReactiveDataFacade.getSocialSettings(),
                        AttendeeActivityFragment::combineAttendeeSettings)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                AttendeeActivityFragment.this::bindSocialButtons,
                                AttendeeActivityFragment::logAttendeeLoadError
                        )
        );

        //bind click handler for send message button
        unsubscribeOnDestroyView(
                mAttendeeObservable
                .flatMap(AttendeeActivityFragment.this::sendMessageClicks)
                .subscribe(
                        AttendeeActivityFragment.this::onSendMessageClick,
                        AttendeeActivityFragment::logChatClickError
                )
        );

        // Build attendee id to badge map from attendee updates
        //      => replace badges in activity items
        //      => update list on any attendee update
        Observable<Map<String, Badge>> updatedBadgesObservable = mReactiveDataFacade.getAttendeeAllUpdates()
                .doOnNext(AttendeeActivityFragment::logAttendeesLoaded)
                .flatMap(AttendeeActivityFragment::toAttendeeMap);

        // switchMap drops the previous activity subscription on every new badge map and subscribes
        // to the stream again with the new map. When a second attendee update arrives, items from
        // the first map's stream stop flowing.
        Observable<List<AttendeeActivityItem>> updatedActivityTimeline = updatedBadgesObservable
                .switchMap(AttendeeActivityFragment.this::streamWithBadges);

        // combineLatest waits until both the activity list and my attendee have emitted, then
        // emits again when either changes. Filtering runs before the hop to the main thread, so
        // only the adapter update happens there.
        Observable<List<TimeLineItem>> timeLineFilteredAndGrouped =
                Observable.combineLatest(updatedActivityTimeline, mReactiveDataFacade.getMyAttendeeUpdates(),
                        Pair::create)
                        .map(AttendeeActivityFragment::filterTimeline)
                        .observeOn(AndroidSchedulers.mainThread());

        // bind attendee activity stream
        unsubscribeOnDestroyView(timeLineFilteredAndGrouped
                        .subscribe(
                                mTimeLineAdapter::update,
                                AttendeeActivityFragment::logActivityError
                        )
        );

        // Pulling to refresh only stops the spinner; no reload of the attendee or the activity
        // starts here.
        mSwipeRefreshLayout.setOnRefreshListener(
                AttendeeActivityFragment.this::hideRefreshing
        );
        // Spinner colors, cycled while the refresh indicator shows.
        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red
        );
    }

    /**
     * Fills the header from the badge attributes. For one's own profile this runs again on each
     * update of one's attendee, and every call switches the layout to CONTENT.
     */
    private void bindAttendee(Attendee attendee) {
        Attributes attrs = attendee.badge.attrs;
        Utils.setValueOrHide(attrs.name, mBadgeNameTextView);
        Utils.setValueOrHide(attrs.position, mBadgePositionTextView);
        Utils.setValueOrHide(attrs.company, mBadgeCompanyTextView);
        Utils.loadAvatarOrDefault(getActivity(), attrs.icon, mBadgeIconImageView);

        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    private void onAttendeeLoadError(Throwable throwable) {
        // Only this subscription reports a failure to the user; the social and chat chains only
        // log their errors.
        mProgressLayout.switchState(ProgressLayout.State.ERROR, "Can not load attendee details");
        Timber.e(throwable, "can not load attendee");
    }

    /*
     * if is it Us than social is null
     *      that means that there is no social buttons bar
     * if no social settings than use default empty settings. That will not rise exception but will hide social
     */
    private static Pair combineAttendeeSettings(Attendee attendee, Boolean isMe, SocialSettings socSettings){
        if(isMe)
            socSettings = null;
        else {
            if(socSettings==null)
                socSettings = new SocialSettings();
        }
        // The Pair is untyped, so bindSocialButtons casts first and second back to Attendee and
        // SocialSettings.
        return Pair.create(attendee, socSettings);
    }

    private void bindSocialButtons(Pair pair) {
        Attendee attendee = (Attendee) pair.first;
        SocialSettings socialSettings = (SocialSettings) pair.second;

        // A null settings object marks one's own profile, as set by combineAttendeeSettings.
        if(socialSettings==null) //hide buttons it is our attendee
        {
            mSocialButtonsContainer.setVisibility(View.GONE);
            // contactViews also covers the send-message button, so our own profile shows neither the
            // message button nor the social bar.
            ButterKnife.apply(contactViews, Utils.visibilityAction(View.GONE));
        }
        else {
            // The "twitter" and "linkedin" entries of the profile's social map hold the network
            // ids. A missing entry gives null, which setupSocialButton treats as empty and hides
            // that button.
            Map<String, String> socialMap = attendee.profile.social;
            // When a network is switched off in the settings, its button is not touched here.
            if (socialSettings.twitterConnections) {
                setupSocialButton(attendee.badge.attrs.name, socialMap.get("twitter"), mTwitterButton,
                        new SocialActionBundle("Twitter", "Following", "Follow", "Unfollow",
                                R.drawable.ic_friending_twitter_active, R.drawable.ic_friending_twitter,
                                mSocialNetworkManager.getTwitterSocialNetwork()),
                        () -> openTwitterProfile(attendee)
                );
            }
            if (socialSettings.linkedinConnections) {
                setupSocialButton(attendee.badge.attrs.name, socialMap.get("linkedin"), mLinkedinButton,
                        new SocialActionBundle("Linked in", "Connected", "Connect", "Disconnect",
                                R.drawable.ic_profile_linkedin_active, R.drawable.ic_profile_linkedin,
                                mSocialNetworkManager.getLinkedInSocialNetwork()),
                        () -> openLinkedinProfile(attendee)
                );
            }
        }
        // Also reveals content, so whichever of the header or the buttons binds first ends the
        // progress state.
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    private void openTwitterProfile(Attendee attendee) {
        try{
            // Reads the "twitter_metadata" setting as JSON into a string-to-string map and builds
            // the profile address from its "nickname" entry. Any exception while parsing or
            // launching the viewer is caught and reported through Utils.userError.
            Map<String, String> metaInfo = mMapper.readValue(
                    attendee.profile.settings.get("twitter_metadata"),
                    mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
            String userName = metaInfo.get("nickname");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/%s", userName)));
            getActivity().startActivity(browserIntent);
        }
        catch (Exception e){
            Utils.userError(getActivity(), e, "Can not open profile page", "twitter profile open error");
        }
    }

    private void openLinkedinProfile(Attendee attendee) {
        try{
            // Same path as openTwitterProfile, except that the "profileURL" entry of
            // "linkedin_metadata" is used directly as the address to open.
            Map<String, String> metaInfo = mMapper.readValue(attendee.profile.settings.get("linkedin_metadata"),
                    mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
            String userName = metaInfo.get("profileURL");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(userName));
            getActivity().startActivity(browserIntent);
        }
        catch (Exception e){
            Utils.userError(getActivity(), e, "Can not open profile page", "linkedin profile open error");
        }
    }

    private static void logAttendeeLoadError(Throwable throwable) {
        Timber.e(throwable, "can not load attendee");
    }

    /**
     * Map step for the click stream: drops the clicked view and carries the attendee on to
     * onSendMessageClick.
     */
    private static Attendee returnAttendee(Attendee attendee, View view) {
        return attendee;
    }

    private Observable<Attendee> sendMessageClicks(final Attendee attendee) {
        // Subscribed on the main thread because view click listeners must be set there. flatMap in
        // onViewCreated merges one click stream per attendee emission.
        return ViewObservable.clicks(sendMessageButton, false)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(v -> returnAttendee(attendee, v));
    }

    private void showChatFragment(ChatFragment f) {
        getBaseActivity().switchContent(f);
    }

    private void onSendMessageClick(Attendee attendee) {
        // Passes the chat opener to mFlowUtils.loginedAction and ties the returned subscription to
        // the view's lifetime.
        unsubscribeOnDestroyView(
            mFlowUtils.loginedAction(() -> openChatWithAttendee(attendee), getBaseActivity())
        );
    }

    // open chat by click on send message button in activity fragment
    private void openChatWithAttendee(Attendee attendee) {
        // Opening a chat needs my own badge id as well, so the first value of my attendee is taken
        // and combined with the clicked attendee.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getMyAttendeeUpdates().first()
                        .map((own) -> createChatFragment(attendee, own))
                        .subscribe(
                                AttendeeActivityFragment.this::showChatFragment,
                                AttendeeActivityFragment::logChatOpenError
                        )
        );
    }

    private static ChatFragment createChatFragment(Attendee attendee, Attendee own) {
        // The chat is addressed by the other attendee's badge id and my badge id, and also takes
        // the other attendee's name.
        return ChatFragment.newInstance(attendee.badge.id, own.badge.id, attendee.badge.attrs.name);
    }

    private static void logChatOpenError(Throwable throwable) {
        Timber.e(throwable, "Can not open chat");
    }

    private static void logChatClickError(Throwable throwable) {
        Timber.e(throwable, "chat message click handler error");
    }

    private static void logAttendeesLoaded(List<Attendee> attendees) {
        Timber.d("Attendee all loaded, ", attendees);
    }

    private static Observable<Map<String, Badge>> toAttendeeMap(List<Attendee> attendees) {
        // Emits a single id-to-badge map once the list is exhausted. If an id repeats, the later
        // attendee's badge overwrites the earlier one.
        return Observable.from(attendees)
                .toMap(AttendeeActivityFragment::getAttendeeId, AttendeeActivityFragment::getAttendeeBadge);
    }

    private static String getAttendeeId(Attendee a) {
        return a.id;
    }

    private static Badge getAttendeeBadge(Attendee a) {
        return a.badge;
    }

    /**
     * on each badges update, resubscribes to the activity stream replacing item badges with updated ones
     *
     * @param badgesMap map of attendee id to badge
     * @return Activity stream
     */
    private Observable<List<AttendeeActivityItem>> streamWithBadges(Map<String, Badge> badgesMap) {
        // Looks up each item's attendee in the latest map and falls back to the attendee's own
        // badge when the map has no entry.
        Func1<Attendee, Badge> getBadge = (attendee) -> AttendeeActivityFragment.badgeOrDefault(badgesMap, attendee);
        // doOnNext changes the items in place before they move on, so the filtering and the
        // adapter both see the new badges.
        return mStreamer.getStream()
                .doOnNext((items) -> AttendeeActivityFragment.replaceBadges(getBadge, items));
    }

    private static Badge badgeOrDefault(Map<String, Badge> attendeeMap, Attendee attendee) {
        // Example: with a map of {"a1": B2}, attendee a1 carrying B1 gets B2, while attendee a3
        // keeps its own badge because the lookup returns null.
        Badge badge = attendeeMap.get(attendee.id);
        if (null == badge) {
            badge = attendee.badge;
        }
        return badge;
    }

    /**
     * replace badges
     *
     * @param badgeFunc function converting attendee to badge object
     * @param items Activity timeline items
     */
    private static void replaceBadges(Func1<Attendee, Badge> badgeFunc, List<AttendeeActivityItem> items) {
        for (AttendeeActivityItem item : items) {
            // Only items that are UserTimelineContent carry a replaceable badge; all other items
            // pass through unchanged.
            if (item instanceof UserTimelineContent) {
                ((UserTimelineContent) item).replaceBadge(badgeFunc);
            }
        }
    }

    private static List<TimeLineItem> filterTimeline(Pair<List<AttendeeActivityItem>, Attendee> pair) {
        // When my attendee is null, filterHidden receives a null id.
        return TimeLineAgregator.filterHidden(pair.first, ((pair.second!=null)?pair.second.id:null));
    }

    private static void logActivityError(Throwable throwable) {
        Timber.e(throwable, "attendee activity error");
    }


    /**
     * Labels, icons and the network object for one social button. disconnectedStatus is both the
     * not-connected label and the connect action, for example "Follow" on the button, in the
     * dialog and in the confirmation prompt.
     */
    static class SocialActionBundle {
        final String name;
        final String connectedStatus;
        final String disconnectedStatus;
        final String disconnectAction;

        final int connectedIconRes;
        final int disconnectedIconRes;

        final SocialNetwork socialNetwork;

        private SocialActionBundle(String name, String connectedStatus, String disconnectedStatus, String disconnectAction,
                                   int connectedIconRes, int disconnectedIconRes, SocialNetwork socNw) {
            this.name = name;
            this.connectedStatus = connectedStatus;
            this.disconnectedStatus = disconnectedStatus;
            this.disconnectAction = disconnectAction;
            this.connectedIconRes = connectedIconRes;
            this.disconnectedIconRes = disconnectedIconRes;
            this.socialNetwork = socNw;
        }
    }

    private void hideRefreshing() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Also called again by resetSocialButton after a connect or disconnect attempt, so each call
     * repeats the login and friendship check and sets up the button state and click listener
     * again.
     */
    private void setupSocialButton(
            final String attendeeName,
            final String snId,
            final BrivivelButton button,
            final SocialActionBundle actionBundle,
            final Action0 showProfileCont
    ) {
        // An empty or null network id hides the button and skips the check completely.
        if (TextUtils.isEmpty(snId)) {
            button.setVisibility(View.GONE);
        } else {
            //Flow:
            //  if social network is connected
            //      => login to social
            //      => check friendship
            //  else => not a friend
            final Observable<Boolean> isFriendAlready;
            // A network that is not connected counts as not a friend, without starting a login.
            if (actionBundle.socialNetwork.isConnected()) {
                isFriendAlready = SocialManagerUtils.loginObservable(actionBundle.socialNetwork)
                        .flatMap((yes) -> SocialManagerUtils.checkFriendObservable(
                                    actionBundle.socialNetwork, snId)
                        );
            } else {
                isFriendAlready = Observable.just(false);
            }

            final Observable<Boolean> decoratedIsFriend = isFriendAlready
                    .doOnNext(AttendeeActivityFragment::logAlreadyConnected)
                    .cache();

            // Failures are logged and replaced by an empty completion, so showConnectionState is
            // not called and the button keeps its current visibility and enabled state.
            unsubscribeOnDestroyView(
                    decoratedIsFriend
                            .doOnError((e) -> AttendeeActivityFragment.logFriendRequestError(actionBundle, e))
                            .onErrorResumeNext(Observable.<Boolean>empty())
                            .subscribe(
                                    (isFriend) -> showConnectionState(
                                            button, actionBundle, showProfileCont, attendeeName, snId, isFriend)
                            )
            );
        }
    }

    private static void logAlreadyConnected(Boolean isFriend) {
        Timber.d("already connected = %b", isFriend);
    }

    private static void logFriendRequestError(SocialActionBundle actionBundle, Throwable throwable) {
        Timber.e(throwable, "isFriend request failed for sn %s", actionBundle.socialNetwork.getClass());
    }

    private void showConnectionState(
            final BrivivelButton button,
            final SocialActionBundle actionBundle,
            final Action0 showProfileCont,
            final String attendeeName,
            final String snId,
            final Boolean isFriend
    ) {

        // The container is made visible here, because a button only shows once its friendship
        // state is known.
        mSocialButtonsContainer.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
        // Re-enables a button that connectAction disabled, once the rebuilt check delivers a
        // state.
        button.setEnabled(true);

        if (isFriend) {
            button.setText(actionBundle.connectedStatus);
            button.setImageDrawable(getResources().getDrawable(actionBundle.connectedIconRes));
        } else {
            button.setText(actionBundle.disconnectedStatus);
            button.setImageDrawable(getResources().getDrawable(actionBundle.disconnectedIconRes));
        }

        // Index 0 is always "Show profile" and index 1 is the action. For Twitter that is
        // "Unfollow" when already a friend, otherwise "Follow".
        final List<String> listItems = Arrays.asList("Show profile", (isFriend) ? actionBundle.disconnectAction : actionBundle.disconnectedStatus);


        // The listener captures the isFriend value of this check. A later reset replaces it with a
        // new listener holding the new value.
        button.setOnClickListener(
                (v) -> AttendeeActivityFragment.this.showSocialActionDialog(listItems,
                        showProfileCont, attendeeName, button, actionBundle, snId, isFriend, v)
        );
    }

    private void showSocialActionDialog(List<String> listItems,
                                        final Action0 showProfileAction, final String attendeeName,
                                        final BrivivelButton button, final SocialActionBundle actionBundle,
                                        final String snId, final Boolean isFriend, View v) {
        new AlertDialog.Builder(v.getContext())
                .setTitle("Alert")
                .setAdapter(new ArrayAdapter<String>(v.getContext(),
                        android.R.layout.select_dialog_item, listItems),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indexes follow the listItems order built in showConnectionState:
                                // 0 opens the profile and 1 runs the connect or disconnect action.
                                if (0 == which) {// click on show profile action => call profile controller
                                    showProfileAction.call();
                                } else //ask to connect or disconnect
                                {
                                    AttendeeActivityFragment.this
                                            .connectAction(attendeeName, button, actionBundle,
                                                    showProfileAction, snId, isFriend);
                                }
                            }
                        }
                )
                .create()
                .show();
    }

    private void connectAction(String attendeeName, BrivivelButton button,
                               SocialActionBundle actionBundle, Action0 showProfileCont, String snId,
                               Boolean isFriend) {

        // Blocks repeated taps while the action runs. The reset in finallyDo runs the check again,
        // and showConnectionState enables the button.
        button.setEnabled(false);

        //check if friend needed to disconnect or to connect to social network name
        final Observable<Integer> actionObs = (isFriend) ?
                SocialManagerUtils.removeFirendObservable(actionBundle.socialNetwork, snId) :
                SocialManagerUtils.addFirendObservable(actionBundle.socialNetwork, snId);

        // Chain: yes/no dialog, only a yes continues, then login, then the prepared add or remove
        // action, back on the main thread, and finally a reset of the button. A "no" is filtered
        // out, so the chain completes and only the reset runs. Example prompt: "Do you want to
        // Follow" followed by the attendee's name.
        final Observable<Integer> dialogObs = SocialManagerUtils.showYesNoDialog(
                button.getContext(),
                actionBundle.name,
                String.format("Do you want to %s %s",
                        (isFriend) ? actionBundle.disconnectAction : actionBundle.disconnectedStatus,
                        attendeeName)
        )
                .filter(AttendeeActivityFragment::passThrough) //keep only confirmed answers
                .flatMap((yes) -> AttendeeActivityFragment.loginForConnect(actionBundle, yes))
                .flatMap((logged) -> AttendeeActivityFragment.passObservable(actionObs, logged))
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> AttendeeActivityFragment.this.resetSocialButton(attendeeName, snId, button, actionBundle, showProfileCont));

        unsubscribeOnDestroyView(
                dialogObs
                        .subscribe(
                                (ok) -> AttendeeActivityFragment.this.startSocialCheck(actionBundle, ok),
                                (e) -> AttendeeActivityFragment.this.onConnectError(snId, actionBundle, e)
                        )
        );
    }

    /**
     * Identity predicate for the filter, so only a confirmed answer continues.
     */
    private static Boolean passThrough(Boolean confirmed) {
        return confirmed;
    }

    private static Observable<Integer> loginForConnect(final SocialActionBundle actionBundle, Boolean ok) {
        // The dialog answer is ignored; reaching this step already means the user said yes.
        return SocialManagerUtils.loginObservable(actionBundle.socialNetwork);
    }

    private static Observable<Integer> passObservable(Observable<Integer> actionObs, Integer loggedIn) {
        // The login result is ignored; the prepared add or remove observable simply follows it.
        return actionObs;
    }

    private void resetSocialButton(String attendeeName, String snId, BrivivelButton button,
                                   SocialActionBundle actionBundle, Action0 showProfileCont) {
        // Rebuilding the button checks the friendship again, so its label and icon reflect the
        // outcome of the action.
        this.setupSocialButton( attendeeName, snId, button, actionBundle, showProfileCont);
    }

    private void startSocialCheck(SocialActionBundle socialActionBundle, Integer unused) {
        // After a successful action this starts the network check routine, tied to the fragment's
        // lifetime rather than the view's. It is skipped when the fragment is no longer attached
        // to an activity.
        Activity activity = getActivity();
        if(activity!=null)
            unsubscribeOnDestroy(
                    SocialManagerUtils.startSNcheckRoutine(activity, socialActionBundle.socialNetwork,
                            mReactiveDataFacade, mSocialProvider, mMapper)
            );
    }

    private void onConnectError(String snId, SocialActionBundle socialActionBundle, Throwable e) {
        Activity activity = getActivity();
        // A detached fragment skips both the alert and the log.
        if(activity!=null) {
            Utils.showAlert(activity, "Connection failed");
            Timber.e(e, "can not add firent %s to SN %s", snId, socialActionBundle.socialNetwork);
        }
    }

    @Override
    public void disableSwipeToRefresh(final boolean flag) {
        // The flag is inverted: true disables the swipe gesture and false enables it again.
        mSwipeRefreshLayout.setEnabled(!flag);
    }
    @Override
    public String getTitle(Context context) {
        return "Profile";
    }

    @OnItemClick(R.id.list)
    protected void onActivityItemClick(int index) {
        int headersCount = mListView.getHeaderViewsCount();
        // List positions include the header. With one header, a click at position 3 maps to
        // adapter item 2, and position 0, the header itself, gives -1 and returns early.
        int trueIndexInAdapter = index - headersCount;
        // the click was on a header
        if(trueIndexInAdapter < 0) {
            return;
        }

        BaseAppActivity parentActivity = getBaseActivity();

        TimeLineItem clickedItem = mTimeLineAdapter.getItem(trueIndexInAdapter);
        // Only stories whose target is a post or a photo open a detail screen; every other item
        // ignores the click.
        if(clickedItem instanceof AbstractStory) {
            // click on a story item
            AbstractStory story = (AbstractStory) clickedItem;
            final AbstractTimeLineContentEntry target = story.entry.target;
            if (target instanceof TimeLinePostContentEntry) {
                TimeLinePostContentEntry post = (TimeLinePostContentEntry) target;
                parentActivity.switchContent(PostDetailsFragment.newInstance(post.id, false));
            } else if (target instanceof TimeLinePhotoContentEntry) {
                TimeLinePhotoContentEntry photo = (TimeLinePhotoContentEntry) target;
                // Opens the photo viewer with a one-element id array, starting at index 0.
                parentActivity.switchContent(PhotoDetailsFragment.newInstance(new String[]{photo.id}, 0));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 is the same id that onPrepareOptionsMenu and onOptionsItemSelected look up.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
        item.setIcon(R.drawable.ic_action_attendee_settings);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Visibility follows mIsOurAttendee, and onOwnAttendeeKnown invalidates the menu so this
        // runs again after the flag changes.
        menu.findItem(1)
                .setVisible(mIsOurAttendee);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case 1:
                // Takes the first value of my attendee. A null value is filtered out, so nothing
                // opens, while an error shows its message as an alert.
                unsubscribeOnDestroyView(
                        mReactiveDataFacade.getMyAttendeeUpdates()
                                .first()
                                .filter(AttendeeActivityFragment::isAttendeeLoaded)
                                .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                AttendeeActivityFragment.this::openBadgeSettings,
                                AttendeeActivityFragment.this::showSettingsError
                        )
                );
                res=true;
                break;
        }

        // Items this fragment does not handle go on to the superclass.
        return res ? res : super.onOptionsItemSelected(item);
    }

    private static Boolean isAttendeeLoaded(Attendee attendee){
        return attendee!=null;
    }

    private void openBadgeSettings(Attendee attendee) {
        // Opens badge settings for my own badge id, taken from the attendee delivered by the menu
        // chain.
        getBaseActivity().switchContent(EventBadgeSettings.newInstance(attendee.badge.id));
    }

    private void showSettingsError(Throwable error) {
        // Shows the raw message of the throwable, which may be null.
        Utils.showAlert(getActivity(), error.getMessage());
    }

}
