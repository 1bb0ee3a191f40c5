/*
 * Shows a timeline list whose items come from the aggregator stream subscribed in onResume, and
 * pairs that stream with a busy flag so updates wait while the list is being touched. showItems
 * either follows the top of the list or keeps the reader's row in place and counts the items that
 * were inserted above it. Idle scrolling, adapter update requests, pull-to-refresh, a periodic
 * timer and reaching the end of the list each ask the aggregator to refresh items, load newer
 * items or load older items. Ads that stay visible for three seconds are reported through
 * KeenHelper. A picked photo is cropped and then handed to SendMessageFragment.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Notification;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.BlockingObservable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Subscriptions are tied to one of three scopes: destroy, destroy view or pause. Each one is
 * created in the matching callback: onCreate, onViewCreated or onResume.
 */
public class TimeLineFragment extends BaseAppFragment implements Injectable,
        SocialAdapterContainer, ImagePickFragment.ImagePickerReceiver {
    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_FRAGMENT";

    public static TimeLineFragment newInstance() {
        return new TimeLineFragment();
    }

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.new_items_button)
    Button mNewItemsButton;

    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(R.id.list)
    ListView mTimelineListView;

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    TimeLineAgregator mAgregator;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    ObjectMapper mMapper;

    @Inject
    KeenHelper mKeenHelper;

    @Inject @ForApplication
    SharedPreferences mAppSharedPreferences;

    @Inject
    FlowUtils mFlowUtils;

    /**
     * Running total of items inserted above the reader's row while they are away from the top.
     * onScroll resets it to 0 once list position 0 becomes the first visible one.
     */
    int newItemsCount;

    TimeLineAdapter mTimeLineAdapter;

    /**
     * Recomputed on every scroll event. It is true when list position 0, the header, is the first
     * visible row, and showItems then replaces the content and jumps to the top.
     */
    boolean followUpdates = true;
    /**
     * Starts false. It is set by the touch listener and by disableSwipeToRefresh, whichever wrote
     * last. While it is true, the onResume filter drops timeline emissions.
     */
    private BehaviorSubject<Boolean> busyTimeline = BehaviorSubject.create(false);
    /**
     * Fires once per onScroll callback and carries no value. It drives the ad-visibility pipeline.
     */
    PublishSubject<Void> scrollUpdates = PublishSubject.create();

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_timeline;
    }

    private void openSendMessage() {
        getBaseActivity().switchContent(SendMessageFragment.newInstance(null));
    }

    @OnClick(R.id.action_send)
    public void sendMessage() {
        // The subscription returned by loginedAction lives until onDestroy, so a pending action
        // ends with the fragment.
        unsubscribeOnDestroy(
            mFlowUtils.loginedAction(
                () -> openSendMessage(),
                getBaseActivity()));
    }

    @OnClick(R.id.action_send_photo)
    public void sendPhoto() {
        unsubscribeOnDestroy(
            mFlowUtils.loginedAction(
                () -> requestPhoto(),
                getBaseActivity()));
    }

    private void requestPhoto() {
        // Relies on the child picker fragment added in onCreate under IMAGE_PICKER_TAG.
        getImagePickFragment().requestImage(getActivity());
    }

    private void showLoginDialog(String message) {
        // Yes opens SignupStep1Fragment and no only dismisses the dialog.
        final AlertDialog loginRequest
            = new AlertDialog.Builder(getActivity())
            .setTitle("Create profile?")//TODO Localize
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, this::onCreateProfileClicked)
            .setNegativeButton(android.R.string.no, TimeLineFragment::onLoginCancelClicked)
            .create();

        loginRequest.show();
    }

    private void onCreateProfileClicked(DialogInterface dialog,
                                        int which) {
        getBaseActivity().switchContent(new SignupStep1Fragment());
    }

    private static void onLoginCancelClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private ImagePickFragment getImagePickFragment() {
        return (ImagePickFragment) getChildFragmentManager().findFragmentByTag(IMAGE_PICKER_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKeenHelper.reportViewTimeline();

        // On recreation the child fragment manager restores the picker, so it is added only on the
        // first creation to avoid a second instance under the same tag.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                .add(new ImagePickFragment(), IMAGE_PICKER_TAG)
                .commit();
        }

        // Created in onCreate rather than with the view, so the adapter and the attendee id it
        // receives survive view recreation.
        mTimeLineAdapter = new TimeLineAdapter(
            mSocialProvider,
            mMapper,
            true,
            this,
            mReactiveDataFacade,
            mFlowUtils);

        // ambWith keeps whichever source emits first: the stream of my-attendee updates or a fresh
        // update request. Signed out gives a null id, and a later sign-in still reaches the
        // adapter. An error becomes a null id rather than an unhandled error.
        Observable<String> attendeeId =
            mReactiveDataFacade.getMyAttendeeUpdates()
            .ambWith(mReactiveDataFacade.updateMyAttendee())
            .map(TimeLineFragment::getAttendeeId)
            .onErrorReturn(TimeLineFragment::nullOnError)
            .observeOn(AndroidSchedulers.mainThread());
        // The attendee id stays subscribed until onDestroy, across view rebuilds.
        unsubscribeOnDestroy(
            attendeeId.subscribe(mTimeLineAdapter::setCurrentAttendeeId));
    }

    private static String getAttendeeId(Attendee attendee) {
        // A missing attendee maps to a null id.
        return attendee == null ? null : attendee.id;
    }

    private static String nullOnError(Throwable ex) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports busy for down and move and idle for every other action, including up and cancel.
        // The event is then passed to the list's own handler and consumed, so scrolling still
        // works.
        mTimelineListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                TimeLineFragment.this.busyTimeline.onNext(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
                v.onTouchEvent(event);
                return true;
            }
        });
        // The progress state stays until the first showItems call switches to content.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        HeaderView headerView = new HeaderView(getActivity());
        // The header shifts every list position by getHeaderViewsCount, which onItemClicked and
        // updateViewport subtract before indexing the adapter.
        mTimelineListView.addHeaderView(headerView);
        mTimelineListView.setAdapter(mTimeLineAdapter);

        // Scoped to the view because it writes into headerView, which belongs to this view.
        unsubscribeOnDestroyView(
            mHoustonProvider.getApplicationConfig()
            .subscribe(applicationConfigResponse -> updateHeader(headerView, applicationConfigResponse))
        );

        mSwipeRefreshLayout.setOnRefreshListener(this::refreshAll);
        mSwipeRefreshLayout.setColorScheme(
            R.color.appearance_light_blue,
            R.color.appearance_green,
            R.color.appearance_yellow,
            R.color.appearance_red);

        // Subscribing installs the scroll listener, and each subscription replaces the list's
        // previous listener.
        Observable<Integer> scrollStates =
            Observable.create((Observable.OnSubscribe<Integer>) this::setScrollListener);

        // throttleWithTimeout passes a scroll state only after a full second with no further state
        // changes, and the filter keeps only idle. For example, if scrolling stops at t, the idle
        // state is emitted at t+1s and updateViewport runs once.
        unsubscribeOnDestroyView(
            scrollStates.throttleWithTimeout(1L, TimeUnit.SECONDS)
            .filter(TimeLineFragment::isIdle)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onScrollIdle)
        );

        // Any update request from the adapter also refreshes the visible range.
        unsubscribeOnDestroyView(
            mTimeLineAdapter.getUpdatesRequests()
            .subscribe(this::onAnyUpdate)
        );
    }

    /**
     * A single-app config sets the appearance. Any other config is cast to the event type and
     * shows its card in the stored app_color, which defaults to 0xFF249CDD. Any exception, such as
     * a failed cast or null data, falls back to the placeholder while the list still has a header.
     */
    private void updateHeader(HeaderView view, AppStageConfig config) {
        try {
            if (config.data.isSingle()) {
                view.setApperence(((AppConfigDetails) config.data).appearance);
            } else {
                EventConfigDetails eventConfigDetails = (EventConfigDetails) config.data;
                view.setEventCard(eventConfigDetails.card, mAppSharedPreferences
                    .getInt("app_color", 0xFF249CDD));
            }
        } catch (Exception e) {
            if (mTimelineListView.getHeaderViewsCount() > 0) {
                view.showPlaceholder();
            }
        }
    }

    /**
     * Pull-to-refresh handler. The spinner is cleared by loadNewer's completion callback.
     */
    private void refreshAll() {
        loadNewer();

        mHoustonProvider.refresh();
    }

    /**
     * Forwards every scroll state to the subscriber and also checks whether the end of the list
     * was reached.
     */
    private void setScrollListener(final Subscriber<? super Integer> subscriber) {
        mTimelineListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Blocks a second loadOlder request while one is running, and finallyDo clears it.
            public boolean isLoading;

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                subscriber.onNext(scrollState);
                isScrollCompleted(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Position 0 is the header, so following means the header row is the first visible
                // one.
                followUpdates = firstVisibleItem == 0;
                if (followUpdates) {
                    newItemsCount = 0;
                }

                scrollUpdates.onNext(null);
            }

            // Loads older items once the list has been scrolled to its end
            private void isScrollCompleted(int scrollState) {
                // getCount includes the header, so this holds once the last list row is at least
                // partly visible.
                if (scrollState == SCROLL_STATE_IDLE &&
                    mTimelineListView.getLastVisiblePosition() >= mTimelineListView.getCount() - 1
                    && !isLoading) {

                    // Walks from the bottom, skipping non-content items such as ads, to find the
                    // oldest content id. If none exists, loadOlder is called with null.
                    String lastId = null;
                    for (int i = mTimeLineAdapter.getCount() - 1;
                         i >=0; i--) {
                        TimeLineItem item = mTimeLineAdapter.getItem(i);
                        if (item instanceof AbstractTimeLineContentItem) {
                            lastId = ((AbstractTimeLineContentItem) item).id;
                            break;
                        }
                    }

                    isLoading = true;
                    mSwipeRefreshLayout.setRefreshing(true);
                    // finallyDo resets the guard and the spinner after either completion or error.
                    unsubscribeOnDestroyView(mAgregator.loadOlder(lastId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(() -> {
                            isLoading = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                        })
                        .subscribe(this::onLoadOlderNext, this::onLoadOlderError));
                }
            }

            // Ignores the emitted list. The list shown changes only through showItems.
            private void onLoadOlderNext(List any) {

            }

            private void onLoadOlderError(Throwable ex) {
                Timber.e(ex, "timeline load more failed");
            }
        });
    }

    private static Boolean isIdle(Integer state) {
        return state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    private void onScrollIdle(Integer idle) {
        updateViewport();
    }

    private void onAnyUpdate(Object any) {
        updateViewport();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: list A is shown and the user touches the list, so (A,true) is filtered out.
        // List B then arrives as (B,true) and is filtered too. On release combineLatest re-emits
        // (B,false), and B is shown. The outer distinctUntilChanged drops a re-emitted list equal
        // to the one already shown.
        Observable<List<TimeLineItem>> timelineItems =
            Observable.combineLatest(
                mAgregator.agregate(),
                busyTimeline
                    .distinctUntilChanged()
                    .doOnNext(TimeLineFragment::logBusy),
                Pair::new)
            .doOnNext(TimeLineFragment::logHolding)
            .filter(TimeLineFragment::isNotHolding)
            .map(pair -> (List<TimeLineItem>) extractItems(pair))
            .distinctUntilChanged()
                .doOnNext(TimeLineFragment::logUpdated);

        // Each of these subscriptions ends in onPause and is rebuilt by the next onResume.
        unsubscribeOnPause(
            timelineItems
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showItems));

        // The first tick comes after 2 seconds and later ticks every 60 seconds, each one loading
        // newer items.
        unsubscribeOnPause(
            Observable.timer(2L, 60L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onTimerTick));

        // Each scroll produces the list of visible ads, and repeated equal lists are dropped.
        // publish shares one upstream subscription between the two uses inside newAdsStream.
        unsubscribeOnPause(
            scrollUpdates
            .flatMap(this::adsInViewport)
            .distinctUntilChanged()
            .publish(TimeLineFragment::newAdsStream)
            .subscribe(this::reportAdView, TimeLineFragment::logAdsError));
    }

    private static void logBusy(Boolean busy) {
        Timber.d("listview is %s", busy ? "busy" : "idle");
    }

    private static void logHolding(Pair pair) {
        Timber.d((Boolean) pair.second ? "holding update" : "pushing update");
    }

    private static Boolean isNotHolding(Pair pair) {
        return !(Boolean) pair.second;
    }

    private static List extractItems(Pair pair) {
        return (List) pair.first;
    }

    private static void logUpdated(List any) {
        Timber.d("TIMELINE UPDATED!!!");
    }

    private void showItems(List items) {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        // Following the top replaces the whole content and scrolls up, so no position is kept.
        if (followUpdates) {
            mTimeLineAdapter.swap(items);
            scrollToTop();
        } else {
            // diff is the index, in the new list, of the item currently first in the adapter,
            // which is the number of items inserted above it. If that id is not found, diff stays
            // 0.
            int diff = 0;

            if (mTimeLineAdapter.getCount() > 0) {
                String firstId = mTimeLineAdapter.getItem(0).getId();
                for (int i = 0; i < items.size(); i++) {
                    TimeLineItem item = (TimeLineItem) items.get(i);
                    if (item.getId().equals(firstId)) {
                        diff = i;
                        break;
                    }
                }
            }

            // The first visible position and its pixel offset are captured before swap so the same
            // row can be restored afterwards. For example, with diff 2, index 5 and top -30, the
            // call becomes setSelectionFromTop(7, -30).
            int index = mTimelineListView.getFirstVisiblePosition();
            View v = mTimelineListView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            mTimeLineAdapter.swap(items);

            int restoredPosition = index + diff;
            // Guards against a negative first visible position.
            if (restoredPosition < 0) {
                restoredPosition = 0;
            }

            mTimelineListView.setSelectionFromTop(restoredPosition, top);

            // The button appears only when new items landed above a row that is not exactly at the
            // top. The count accumulates across updates, giving text such as "New 1 item" or "New
            // 3 items".
            if (restoredPosition != 0 && top != 0 && diff > 0) {
                newItemsCount += diff;
                mNewItemsButton.setText(
                    String.format("New %d item%s",
                        newItemsCount, newItemsCount > 1 ? "s" : ""));
                mNewItemsButton.setVisibility(View.VISIBLE);
            }
        }

        mSwipeRefreshLayout.setRefreshing(false);
        // The listener is rebuilt with each list so clicks index into the items just shown.
        mTimelineListView.setOnItemClickListener(
            (parent, view, position, id) -> onItemClicked(items, parent, view, position ,id));
    }

    private void onItemClicked(List items, AdapterView parent, View view, int position, long id) {
        // list positions include the header view
        int index = position - mTimelineListView.getHeaderViewsCount();
        if (!items.isEmpty() && index >= 0 && index < items.size() &&
            items.get(index) instanceof TimeLinePost) {
            TimeLinePost entry = (TimeLinePost) items.get(index);
            PostDetailsFragment fragment = PostDetailsFragment.newInstance(entry.id, false);
            getBaseActivity().switchContent(fragment);
        }
    }

    private void onTimerTick(Long time) {
        loadNewer();
    }

    private Observable<List<Advertisement>> adsInViewport(Void __) {
        // These are list positions, which include the header. With headers, getAdapter returns the
        // list's header wrapper, so getItem maps them correctly and ofType drops the header's null
        // item.
        int first = mTimelineListView.getFirstVisiblePosition();
        int count = mTimelineListView.getChildCount();
        return Observable.range(first, count)
            .map(this::getAdapterItem)
            .ofType(Advertisement.class)
            .toList();
    }

    private Object getAdapterItem(Integer i) {
        return mTimelineListView
            .getAdapter()
            .getItem(i);
    }

    // Emits each ad that stays visible for 3 seconds after appearing
    @SuppressWarnings("unchecked")
    private static Observable<Advertisement> newAdsStream(Observable<List<Advertisement>> adsListObservable) {
        // buffer(2, 1) yields sliding pairs of consecutive visible-ad lists, each holding the
        // previous list and the current one.
        Observable newAds = adsListObservable
            .buffer(2, 1)
            .flatMapIterable(TimeLineFragment::newlyVisibleAds);
        return newAds
            .flatMap(newAd -> delayedAd(adsListObservable, (Advertisement) newAd));
    }

    /**
     * Example: with prev [a, b] and current [b, c], the result is [c]. Membership uses equals.
     */
    private static Iterable newlyVisibleAds(List adsListPair) {
        List prev = (List) adsListPair.get(0);
        List current = (List) adsListPair.get(1);
        List result = new ArrayList<>(current);
        result.removeAll(prev);
        return result;
    }

    /**
     * Example: ad c appears at t=0. If a visible-ads list without c arrives at t=2, takeUntil
     * completes the stream and nothing is reported. Otherwise c is emitted at t=3.
     */
    private static Observable delayedAd(Observable observable, Advertisement ad) {
        return Observable.just(ad)
            .delay(3L, TimeUnit.SECONDS)
            .takeUntil(observable.filter(adsList -> notInList(ad, (List) adsList)));
    }

    private static Boolean notInList(Advertisement advertisement, List list) {
        return !list.contains(advertisement);
    }

    private void reportAdView(Advertisement watchedAd) {
        // Uses the attendee id the adapter received from the onCreate subscription.
        mKeenHelper.reportAdsView(watchedAd, mTimeLineAdapter.getMyAttendeeId());
    }

    private static void logAdsError(Throwable ex) {
        Timber.e("What the heck, error while ads reporting");
    }

    /**
     * Also bound as the new-items button's click handler. newItemsCount is reset later by onScroll
     * once the top is reached.
     */
    @OnClick(R.id.new_items_button)
    protected void scrollToTop() {
        mTimelineListView.smoothScrollToPosition(0);
        mNewItemsButton.setVisibility(View.INVISIBLE);
    }

    private void loadNewer() {
        // Takes the first content item in adapter order, which is the newest shown, or null when
        // the adapter holds none. Observable.from over a list completes synchronously, so
        // toBlocking returns without waiting.
        String firstId = Observable.from(mTimeLineAdapter.getItems())
            .ofType(AbstractTimeLineContentItem.class)
            .map(TimeLineFragment::loadNewerItemId)
            .toBlocking()
            .firstOrDefault(null);

        // materialize turns the first item, error or completion into one notification. first then
        // ends the subscription, so the spinner clears on whichever comes first.
        unsubscribeOnDestroyView(mAgregator.loadNewer(firstId)
            .materialize()
            .first()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onLoadNewerDone));
    }

    private static String loadNewerItemId(AbstractTimeLineContentItem item) {
        return item.id;
    }

    private void onLoadNewerDone(Notification any) {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void updateViewport() {
        // Both bounds become adapter indexes by subtracting the header rows.
        int first = mTimelineListView.getFirstVisiblePosition()
            - mTimelineListView.getHeaderViewsCount();
        first = Math.max(0, first);
        int last = mTimelineListView.getLastVisiblePosition()
            - mTimelineListView.getHeaderViewsCount();
        // Example: with one header and visible list positions 3 to 7, first is 2 and last is 6.
        // last then becomes 10, capped at getCount - 1.
        last += last - first; // already visible item supposed near top/bottom
        last = Math.min(last, mTimeLineAdapter.getCount() - 1);

        // last < first when the adapter is empty, because its cap is -1.
        if (first < 0 || last < first) {
            return;
        }

        BlockingObservable<String> entryIds =
            Observable.from(mTimeLineAdapter.getItems())
                .skip(first)
                .take((last - first) + 1)
                .ofType(AbstractTimeLineContentItem.class)
                .map(TimeLineFragment::viewportItemId)
                .toBlocking();

        // At the top of the list firstId is null, with no lower bound. Otherwise it is the first
        // content id in the range, and lastId is the last one.
        String firstId = (first == 0 ? null : entryIds.firstOrDefault(null));
        String lastId = entryIds.lastOrDefault(null);

        mAgregator.updateItems(firstId, lastId);
    }

    private static String viewportItemId(AbstractTimeLineContentItem item) {
        return item.id;
    }

    @Override
    public void disableSwipeToRefresh(boolean flag) {
        Timber.d("disable swipe to refresh, %b", flag);
        mSwipeRefreshLayout.setEnabled(!flag);

        busyTimeline.onNext(flag);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.timeline);
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult, data = %s", data);
        super.onActivityResult(requestCode, resultCode, data);

        // A successful crop opens the message composer with the cropped file. Every other result
        // is forwarded to the picker fragment when it exists.
        if (resultCode == Activity.RESULT_OK && requestCode == Crop.REQUEST_CROP) {
            getBaseActivity().switchContent(SendMessageFragment.newInstance(
                Crop.getOutput(data)));
        } else if (getImagePickFragment() != null) {
            getImagePickFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImageReceived(Uri imageUri) {

        // The same cache file name is reused for every crop, so an earlier output is removed
        // first.
        File cropped = new File(getBaseActivity().getCacheDir(), "cropped");
        if (cropped.exists()) {
            // Just to be safe
            cropped.delete();
        }

        // The crop is square and at most 1024 by 1024 pixels, and its result returns through
        // onActivityResult with Crop.REQUEST_CROP.
        new Crop(imageUri)
            .output(Uri.fromFile(cropped))
            .asSquare()
            .withMaxSize(1024, 1024)
            .start(getBaseActivity());
    }

    @Override
    public void onImagePickError(Throwable ex) {
        Timber.e(ex, "take photo");
        // Any pick failure, including a cancel, is shown to the user as "Canceled".
        Toast.makeText(getActivity(), "Canceled", Toast.LENGTH_SHORT).show();
    }
}
