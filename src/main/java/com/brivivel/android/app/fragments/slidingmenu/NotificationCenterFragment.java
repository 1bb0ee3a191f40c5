/*
 * Lists the signed-in user's notification stories in a swipe-to-refresh list and turns a tap into
 * an Intent that opens the related content. The adapter is built once in onCreate and attached
 * again to each new view. onViewCreated asks the facade for a refresh and subscribes to its
 * notification stream, and both subscriptions end with the view. A refresh only stops the spinner,
 * while every list the stream emits replaces the adapter's items and toggles the empty text.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * The signed-in user's notifications: likes of and replies to their posts and photos, newest
 * first. A tap opens the liked or replied content.
 */
public class NotificationCenterFragment extends BaseAppFragment implements Injectable, SocialAdapterContainer {

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.notification_center_empty_text_view) TextView mEmptyTextView;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject ObjectMapper mMapper;
    @Inject FlowUtils mFlowUtils;

    /**
     * Built in onCreate, so it outlives the view and keeps its items when the view is rebuilt; the
     * injected fields must already be set when onCreate builds it.
     */
    private TimeLineAdapter mAdapter;

    /**
     * The intent that opens what the story is about: the post's thread or the photo in the
     * viewer (in a ModalEventActivity), else the actor's activity, else the app (MainActivity).
     * A push notification of the story opens the same.
     */
    public static Intent handleAbstractStoryClick(Context context, AbstractStory story, String appId) {
        // A story without an entry or a target goes on to the actor check. For example, a like
        // whose target is a photo with id p1 gives PhotoDetailsFragment over the one-element array
        // {p1} at index 0, while a target of any other content type with an actor gives the
        // actor's activity.
        AbstractTimeLineContentEntry target = story.entry != null ? story.entry.target : null;
        BaseAppFragment fragment = null;
        if (target instanceof TimeLinePostContentEntry) {
            fragment = PostDetailsFragment.newInstance(target.id, false);
        } else if (target instanceof TimeLinePhotoContentEntry) {
            fragment = PhotoDetailsFragment.newInstance(new String[]{target.id}, 0);
        } else if (story.entry != null && story.entry.actor != null) {
            fragment = AttendeeActivityFragment.newInstance(story.entry.actor.id);
        }

        // Only when no fragment was chosen, that is no entry, or a target that is neither post nor
        // photo and no actor, does the intent fall back to MainActivity.
        if (fragment != null) {
            return ModalEventActivity.intent(context, appId, null, fragment);
        }
        Intent intent = new Intent(context, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        BaseAppActivity.putArgs(intent, appId, null);
        return intent;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_notification_center;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.notification_center_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment passes itself as the SocialAdapterContainer, and disableSwipeToRefresh
        // below is the container method it implements.
        mAdapter = new TimeLineAdapter(mSocialProvider, mMapper, true, this, mReactiveDataFacade, mFlowUtils);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching the same adapter to each new view shows the last stories received straight
        // away, before any refresh completes.
        mListView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
        // Color resource ids for the refresh spinner, which it cycles through while refreshing.
        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
        // Fresh on every opening; the stream below then shows the result.
        refresh();

        // Null while signed out: no notifications.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getNotificationsUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showStories,
                                ex -> Timber.e(ex, "notifications failed"))
        );
    }

    /**
     * Each call adds one subscription that is released with the view; the value it carries is
     * thrown away, and only its arrival matters.
     */
    private void refresh() {
        // materialize + first: the spinner stops on a result and on an error alike.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.updateNotifications()
                        .materialize()
                        .first()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(notification -> mSwipeRefreshLayout.setRefreshing(false))
        );
    }

    private void showStories(List<AbstractStory> stories) {
        // A copy is needed because a List<AbstractStory> is not a List<TimeLineItem>. A null list
        // becomes empty, so signing out clears the rows and shows the empty text.
        List<TimeLineItem> items = stories != null ? new ArrayList<>(stories) : new ArrayList<>();
        mAdapter.update(items);
        mEmptyTextView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @OnItemClick(R.id.list)
    protected void onStoryClick(int position) {
        // The cast holds while the adapter is fed only from showStories, which adds only stories.
        AbstractStory story = (AbstractStory) mAdapter.getItem(position);
        String appId = getBaseActivity().getAppId();
        Intent intent = handleAbstractStoryClick(getActivity(), story, appId);
        // Opened from a screen of an event, the content is that event's.
        BaseAppActivity.putArgs(intent, appId, getBaseActivity().getEventId());
        startActivity(intent);
    }

    @Override
    public void disableSwipeToRefresh(boolean flag) {
        // true turns swipe-to-refresh off, and false turns it back on.
        mSwipeRefreshLayout.setEnabled(!flag);
    }
}
