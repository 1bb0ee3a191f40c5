/*
 * Shows a swipeable pager of timeline photo posts together with the current photo's title, like
 * and reply counts, and a badge for its owner. Each post index has a BehaviorSubject holding its
 * latest fetched details. requestUpdateFor fetches a post and pushes the result into that subject,
 * and pager pages subscribe to it to load their image. mSelectedItem holds the index of the page
 * on screen, and switchMap chains keyed on it bind the message, the buttons and the owner badge
 * for that page. onCreate must run before onViewCreated, because it builds the ids, subjects and
 * adapter that the view code uses.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class PhotoDetailsFragment extends BaseAppFragment implements Injectable {
    /**
     * Saved-state key for the page the user last viewed; kept apart from the "selected" argument
     * key so a restored index overrides the initial one.
     */
    public static final String SELECTED_ITEM = "selected_item";

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject FlowUtils mFlowUtils;
    @Inject KeenHelper mKeenHelper;

    @InjectView(R.id.badgeAvatar) ImageView mBadgeAvatarImageView;
    @InjectView(R.id.badge_name_text_view) TextView mBadgeNameTextView;
    @InjectView(R.id.badge_company_text_view) TextView mBadgeCompanyTextView;
    @InjectView(R.id.badge_position_text_view) TextView mBadgePositionTextView;
    @InjectView(R.id.badge_layout) View badgeLayout;

    @InjectView(R.id.likeButton) Button likeButton;
    @InjectView(R.id.replyButton) Button replyButton;
    @InjectView(R.id.message) TextView mMessageTextView;
    @InjectView(R.id.pager) ViewPager mViewPager;
    private PagerAdapter mAdapter;

    /**
     * One subject per post, in the same order as photoPostIds. Each starts empty, so subscribers
     * wait for the first fetch, and afterwards it replays the latest details, letting a page
     * recreated later show its image at once.
     */
    List<BehaviorSubject<TimelineDetails>> mDetailsObservables;

    private String[] photoPostIds;

    /**
     * Always holds a value from onCreate onward, so toBlocking().first() returns the current index
     * immediately instead of blocking.
     */
    private BehaviorSubject<Integer> mSelectedItem;

    /**
     * Copies the entry ids in order, so selected is an index into that same array.
     */
    public static PhotoDetailsFragment newInstance(TimeLineDisplayGroup photoPosts, int selected) {
        String[] postIds = new String[photoPosts.entry.size()];
        for (int index = 0; index < photoPosts.entry.size(); index++) {
            postIds[index] = photoPosts.entry.get(index).id;
        }
        return newInstance(postIds, selected);
    }

    public static PhotoDetailsFragment newInstance(String[] ids, int selected) {
        Bundle b = new Bundle();
        b.putInt("selected", selected);
        b.putStringArray("photoPostIds", ids);

        PhotoDetailsFragment fragment = new PhotoDetailsFragment();
        fragment.setArguments(b);
        return fragment;
    }

    public PhotoDetailsFragment() {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_photo_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments set by a newInstance factory; a fragment built any other way has no
        // arguments and fails here.
        photoPostIds = getArguments().getStringArray("photoPostIds");

        final int selected;
        // Saved state wins, so after recreation the pager returns to the page the user swiped to,
        // not the one it first opened on.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getInt(SELECTED_ITEM);
        } else {
            selected = getArguments().getInt("selected");
        }

        mSelectedItem = BehaviorSubject.create(selected);

        final int count = photoPostIds.length;
        mDetailsObservables = new ArrayList<>(count);
        // Every post is fetched up front, so five posts start five requests, but only the fetch
        // for the selected index reports a content view through mKeenHelper.
        for (int index = 0; index < count; index++) {
            mDetailsObservables.add(BehaviorSubject.<TimelineDetails>create());
            boolean shouldReportKeen = selected == index;
            requestUpdateFor(index, shouldReportKeen);
        }

        // Pages are built in code: a RelativeLayout holding a full-size image with a centred
        // spinner above it.
        mAdapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                RelativeLayout relativeLayout = new RelativeLayout(collection.getContext());

                ImageView imageView = new ImageView(collection.getContext());
                ProgressBar progressBar = new ProgressBar(collection.getContext());

                RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                relativeLayout.addView(imageView, imageViewLayoutParams);

                RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                relativeLayout.addView(progressBar, progressLayoutParams);

                collection.addView(relativeLayout, 0);

                // The subscription is kept in the page's tag so destroyItem can end it. Every new
                // emission, such as a refetch after a like, reloads the image.
                Subscription s = mDetailsObservables.get(position)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(details -> {
                            loadImage(imageView, progressBar, details);
                        });
                relativeLayout.setTag(s);
                return relativeLayout;
            }

            private void loadImage(ImageView imageView, ProgressBar progressBar, TimelineDetails details) {
                // The current drawable is used as the placeholder so a reload does not blank the
                // image. The spinner is hidden on both success and error so a failed load does not
                // spin forever.
                Picasso.with(getActivity())
                        .load(details.attrs.get("url"))
                        .placeholder(imageView.getDrawable())
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View view = (View) object;
                // Relies on the tag set in instantiateItem; the page object is the RelativeLayout
                // itself, which isViewFromObject compares directly.
                Subscription s = (Subscription) view.getTag();
                s.unsubscribe();
                container.removeView(view);
            }


            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_ITEM, mSelectedItem.toBlocking().first());
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().getSupportActionBar().hide();
        // Refetches the visible post on every resume so that likes or replies made on other
        // screens show on return; this refetch reports no view.
        int selectedItem = mSelectedItem.toBlocking().first();
        requestUpdateFor(selectedItem, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().getSupportActionBar().show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps two pages alive on each side, so up to five pages hold image subscriptions at
        // once.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelectedItem.onNext(position);
            }
        });
        // restoring scroll position
        mViewPager.setCurrentItem(mSelectedItem.toBlocking().first());

        // The owner of the page shown: the badge and its click follow the page changes.
        Observable<String> attendeeId = mSelectedItem.switchMap(this::detailsFor)
                .map(pair -> pair.second.owner.id)
                .distinctUntilChanged();
        // switchMap drops a pending attendee request when the owner changes. distinctUntilChanged
        // means a refetch of the same post, or swiping between two photos by the same owner, does
        // not fetch the attendee again.
        unsubscribeOnDestroyView(attendeeId
                .switchMap(mReactiveDataFacade::getAttendee)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindAttendee, PhotoDetailsFragment::onAttendeeError));

        // Replaces the badge click listener whenever the owner changes, so a tap always opens the
        // owner of the page on screen.
        unsubscribeOnDestroyView(attendeeId
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setBadgeClickListener));

        // Runs showDetails for each emission of the visible page's subject, including refetches,
        // so the counts and icons follow likes and resumes.
        unsubscribeOnDestroyView(mSelectedItem
                .switchMap(this::detailsFor)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDetails));
    }

    private void bindAttendee(Attendee attendee) {
        Attributes attr = attendee.badge.attrs;
        mBadgeNameTextView.setText(attr.name);
        mBadgeCompanyTextView.setText(attr.company);
        mBadgePositionTextView.setText(attr.position);

        Utils.loadAvatarOrDefault(getActivity(), attr.icon, mBadgeAvatarImageView);
    }


    /**
     * Only logs; the error ends the badge subscription, so the badge keeps its last binding until
     * the view is created again.
     */
    private static void onAttendeeError(Throwable ex) {
        Timber.e("can not show profile attrs");
    }

    private void setBadgeClickListener(String attendeeId) {
        badgeLayout.setOnClickListener(v -> openAttendee(attendeeId, v));
    }

    private void openAttendee(String attendeeId, View v) {
        getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(attendeeId));
    }

    private static Pair<Integer, TimelineDetails> createPair(Integer position, TimelineDetails d) {
        return Pair.create(position, d);
    }

    /**
     * Pairs the index with the details so showDetails knows which post to refetch after a like.
     */
    private Observable<Pair<Integer, TimelineDetails>> detailsFor(final Integer position) {
        return mDetailsObservables.get(position).map(d -> createPair(position, d));
    }

    private void showDetails(Pair<Integer, TimelineDetails> pair) {
        int position = pair.first;
        TimelineDetails currentDetails = pair.second;
        mMessageTextView.setText(currentDetails.attrs.get("title"));

        int likeDrawableRes = currentDetails.isLiked ?
                R.drawable.ic_timeline_icon_like_active :
                R.drawable.ic_timeline_icon_like_normal;

        int replyDrawableRes = currentDetails.isReplied ?
                R.drawable.ic_timeline_icon_comment_active :
                R.drawable.ic_timeline_icon_comment_normal;

        likeButton.setCompoundDrawablesWithIntrinsicBounds(likeDrawableRes, 0, 0, 0);
        replyButton.setCompoundDrawablesWithIntrinsicBounds(replyDrawableRes, 0, 0, 0);

        // Only non-hidden likes and replies are counted; three likes with one hidden show "2". The
        // count runs synchronously over the in-memory list.
        likeButton.setText("" + Observable.from(currentDetails.likes)
                .filter(PhotoDetailsFragment::isLikeVisible)
                .count().toBlocking().single());
        replyButton.setText("" + Observable.from(currentDetails.replies)
                .filter(PhotoDetailsFragment::isReplyVisible)
                .count().toBlocking().single());

        // Listeners are rebound on each emission, so they capture the newest details, and
        // toggleLike reads that copy's isLiked.
        likeButton.setOnClickListener(v -> onLikeClick(currentDetails, position, v));
        replyButton.setOnClickListener(v -> openPost(currentDetails, v));
    }

    private static Boolean isLikeVisible(TimelineDetails.Like like) {
        return !like.hidden.status;
    }

    private static Boolean isReplyVisible(TimelineDetails.Reply reply) {
        return !reply.hidden.status;
    }

    private void onLikeClick(TimelineDetails item, int position, View v) {
        mFlowUtils.loginedAction(() -> toggleLike(item, position), getBaseActivity());
    }

    /**
     * Map the provider response to the new liked state: false after an unlike, true after a like.
     */
    private static Boolean returnFalse(String ok) {
        return false;
    }

    private static Boolean returnTrue(String ok) {
        return true;
    }

    /**
     * Unlikes when the post is currently liked and likes otherwise. The resulting boolean is not
     * used to update the screen directly; the buttons change only when the refetch in
     * onLikeToggled emits.
     */
    private void toggleLike(TimelineDetails item, int position) {
        Observable<Boolean> observable = item.isLiked
                ?
                mSocialProvider.unlike(item.id).map(PhotoDetailsFragment::returnFalse)
                :
                mSocialProvider.like(item.id).map(PhotoDetailsFragment::returnTrue);

        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(liked -> onLikeToggled(position, liked), this::onLikeError);
    }

    private void onLikeToggled(int position, Boolean liked) {
        requestUpdateFor(position, false);
    }

    private void onLikeError(Throwable ex) {
        Utils.userError(getActivity(), ex, "Can not like/dislike now", "like failed");
    }

    private void openPost(TimelineDetails item, View v) {
        getBaseActivity().switchContent(PostDetailsFragment.newInstance(item.id, true));
    }

    /**
     * retry() resubscribes after every error with no limit, each failure logged first by
     * doOnError. The subscription is tied to fragment destruction, which is what stops the
     * retries.
     */
    private void requestUpdateFor(final int position, final boolean shouldReport) {
        final String id = photoPostIds[position];
        unsubscribeOnDestroy(mSocialProvider.fetchTimelinePhotoThread(id)
                .doOnError(PhotoDetailsFragment::logFetchError)
                .retry()
                .subscribe(details -> onDetailsFetched(shouldReport, id, position, details)));
    }

    private static void logFetchError(Throwable ex) {
        Timber.e(ex, "Failed to fetch photo details");
    }

    /**
     * Pushing into the subject updates every subscriber to that post: its pager page and, if it is
     * on screen, the owner and details chains.
     */
    private void onDetailsFetched(boolean shouldReport, String id, int position, final TimelineDetails details) {
        if (shouldReport) {
            mKeenHelper.reportViewContentScreenOf(details.owner.id, id);
        }
        mDetailsObservables.get(position).onNext(details);
    }

}
