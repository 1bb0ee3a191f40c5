/*
 * Shows one timeline post or photo thread with its replies, likes and owner badge, and lets the
 * user like, unlike and reply to it. A BehaviorSubject of refresh signals drives the screen: each
 * signal switches to a fresh thread fetch, and the latest result is replayed and shared among
 * three subscribers. One renders the post, one loads the owner's attendee profile, and one turns
 * like-button taps into like or unlike requests. A successful like or reply, or a matching local
 * broadcast, pushes a new signal, which refetches and rerenders. onCreate must run before
 * onViewCreated, because the subscriptions made there use the observable built in onCreate.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.timeline.RepliesAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.AndroidObservable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class PostDetailsFragment extends BaseAppFragment implements Injectable {
  /**
   * Thread id from the arguments, used for fetching, liking and replying, and matched against the
   * first segment of broadcast item ids.
   */
  private String postId;
  /**
   * Holds the onlyComments argument of newInstance; true selects the photo-thread fetch and leaves
   * out the post header.
   */
  private boolean hasImage;
  @Inject ReactiveDataFacade mReactiveDataFacade;
  @Inject SocialProvider mSocialProvider;
  @Inject KeenHelper mKeenHelper;
  /**
   * Starts out holding one null, so the first subscriber triggers a fetch at once; each later
   * onNext(null) asks for a refetch.
   */
  private final BehaviorSubject<Void> updates = BehaviorSubject.create((Void) null);
  @InjectView(R.id.list) ListView mListView;
  /**
   * The optional views belong to the post header, and the rendering code in this class only
   * touches them when hasImage is false.
   */
  @InjectView(R.id.post_time_text_view) @Optional TextView mPostTimeTextView;
  @InjectView(R.id.likeBadgesLayout) @Optional LinearLayout likesLinearLayout;
  @InjectView(R.id.likeButton) @Optional TextView likeButton;
  @InjectView(R.id.message_text_view) @Optional TextView messageTextView;
  @InjectView(R.id.photo_image_view) @Optional ImageView badgeIconImageView;
  @InjectView(R.id.name_text_view) @Optional TextView badgeNameTextView;
  @InjectView(R.id.company_text_view) @Optional TextView badgeCompanyTextView;
  @InjectView(R.id.position_text_view) @Optional TextView badgePositionTextView;
  @InjectView(R.id.badge_layout) @Optional View badgeLayout;
  @InjectView(R.id.comment_edit_text) EditText commentEditText;
  @InjectView(R.id.sendButton) TextView sendButton;

  /**
   * Built once in onCreate and kept across activity recreation by setRetainInstance, so a
   * re-created view gets the cached details.
   */
  private Observable<TimelineDetails> mDetailsObservable;

  /**
   * The onlyComments flag is stored under the "hasImage" key, which onCreate reads back into
   * hasImage.
   */
  public static PostDetailsFragment newInstance(String postId, boolean onlyComments) {
    Bundle bundle = new Bundle();
    bundle.putString("postId", postId);
    bundle.putBoolean("hasImage", onlyComments);
    PostDetailsFragment fragment = new PostDetailsFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.fragment_post_details;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_post_details, container, false);
    // Photo threads show only the reply list, so the header holding the message, likes and badge
    // is inflated only for plain posts.
    if (!hasImage){
      ListView listView = (ListView) rootView.findViewById(R.id.list);
      View header = inflater.inflate(R.layout.post_details_header, listView, false);
      listView.addHeaderView(header);
    }
    ButterKnife.inject(this, rootView);
    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    postId = getArguments().getString("postId");
    hasImage = getArguments().getBoolean("hasImage");
    // Keeps this instance, with its postId, hasImage and shared observable, when the activity is
    // re-created.
    setRetainInstance(true);
    // switchMap drops an in-flight fetch when a newer signal arrives. replay(1).refCount() shares
    // one upstream among the subscribers in onViewCreated and hands late subscribers the last
    // details. Once all of them unsubscribe, the upstream disconnects, and the next subscription
    // re-subscribes to updates, whose retained null starts a new fetch. observeOn comes last so
    // every subscriber is called on the main thread.
    mDetailsObservable = updates
        .switchMap(new Func1<Void, Observable<TimelineDetails>>() {
          @Override
          public Observable<TimelineDetails> call(Void aVoid) {
            return hasImage ? mSocialProvider.fetchTimelinePhotoThread(postId) : mSocialProvider.fetchTimelinePostThread(postId);
          }
        })
        .replay(1)
        .refCount()
        .observeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Keeps the send button enabled only while the comment box holds text; the true flag also
    // emits the current text, so the button state is right from the start.
    unsubscribeOnDestroyView(
        ViewObservable.text(commentEditText, true)
            .map(new Func1<EditText, Editable>() {
              @Override
              public Editable call(EditText editText) {
                return editText.getText();
              }
            })
            .map(new Func1<Editable, Boolean>() {
                   @Override
                   public Boolean call(Editable text) {
                     return TextUtils.isEmpty(text);
                   }
                 }
            )
            .subscribe(new Action1<Boolean>() {
              @Override
              public void call(Boolean isEmpty) {
                sendButton.setEnabled(!isEmpty);
              }
            })
    );

    unsubscribeOnDestroyView(mDetailsObservable.subscribe(
          new Action1<TimelineDetails>() {
            @Override
            public void call(final TimelineDetails details) {
            // Runs on every emission, so each refresh reports the view again.
            mKeenHelper.reportViewContentScreenOf(details.owner.id, details.id);

            if (!hasImage) {
              // A tap on the owner's badge opens that attendee's activity screen.
              badgeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(details.owner.id));
                }
              });
              messageTextView.setText(details.attrs.get("text"));
              likeButton.setCompoundDrawablesWithIntrinsicBounds(details.isLiked ? R.drawable.ic_timeline_icon_like_active : R.drawable.ic_timeline_icon_like_normal, 0, 0, 0);

              // Clears the old avatars first so a refresh does not append duplicates.
              likesLinearLayout.removeAllViews();
              int visibleLikes = 0;
              for (TimelineDetails.Like like : details.likes) {
                // Hidden likes are neither shown nor counted. For example, three likes with one
                // hidden give two avatars and the label "2 likes".
                if (!like.hidden.status) {
                  ImageView badgeImage = new ImageView(getActivity());
                  badgeImage.setBackgroundResource(R.drawable.border);
                  int padding = Utils.dipToPixels(getBaseActivity(), 2);
                  badgeImage.setPadding(padding, padding, padding, padding);
                  int size = getResources().getDimensionPixelSize(R.dimen.like_avatar_icon_size);
                  LinearLayout.LayoutParams params =
                      new LinearLayout.LayoutParams(size, size);
                  params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.extra_small_margin), 0);
                  likesLinearLayout.addView(badgeImage,
                      params
                  );
                  String icon = like.owner.badge.attrs.icon;
                  // An empty icon URL falls back to the placeholder avatar instead of a Picasso
                  // load.
                  if (TextUtils.isEmpty(icon)) {
                    badgeImage.setImageResource(R.drawable.no_avatar);
                  } else {
                    Picasso.with(getActivity()).load(icon).into(badgeImage);
                  }
                  ++visibleLikes;
                }
              }
              if (visibleLikes == 0) {
                likeButton.setText("no likes");
              } else if (visibleLikes == 1) {
                likeButton.setText("1 like");
              } else {
                likeButton.setText(String.format("%d likes", visibleLikes));
              }
              mPostTimeTextView.setText(Utils.getRelativeTimeSpanString(details.createdAt.getTime()));
            }
            // The replies adapter is rebuilt from scratch on every emission.
            RepliesAdapter adapter = new RepliesAdapter(getActivity(), details.replies);
            mListView.setAdapter(adapter);
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            // Any fetch error shows a message and closes the screen.
            Utils.userError(getActivity(), throwable, "Comments loading error", "like/dislike error");
            closeFragment();
          }
        }));
    // Follows live attendee updates for the post's owner; a newer details emission switches to the
    // new owner's stream and drops the old one.
    unsubscribeOnDestroyView(mDetailsObservable
            .switchMap(new Func1<TimelineDetails, Observable<Attendee>>() {
              @Override
              public Observable<Attendee> call(TimelineDetails details) {
                return mReactiveDataFacade.getAttendeeUpdates(details.owner.id);
              }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Attendee>() {
              @Override
              public void call(Attendee attendee) {
                Attributes attributes = attendee.badge.attrs;
                // With an empty icon, the image view keeps whatever it showed before.
                if (!TextUtils.isEmpty(attributes.icon)) {
                  Picasso.with(getActivity())
                      .load(attributes.icon)
                      .fit()
                      .centerInside()
                      .into(badgeIconImageView);

                }
                Utils.setValueOrHide(attributes.name, badgeNameTextView);
                Utils.setValueOrHide(attributes.company, badgeCompanyTextView);
                Utils.setValueOrHide(attributes.position, badgePositionTextView);
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                Timber.e(throwable, "can not set profile");
              }
            })
    );
    // Each details emission starts a new click stream that reports that emission's isLiked. For
    // example, if isLiked is false, a tap sends like(postId); on success the refetch brings
    // isLiked true, and the next tap sends unlike.
    unsubscribeOnDestroyView(
          mDetailsObservable
              .switchMap(new Func1<TimelineDetails, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(final TimelineDetails timelineDetails) {
                  // The false flag means no click is emitted on subscription, only real taps.
                  return ViewObservable.clicks(likeButton, false)
                      .map(new Func1<TextView, Boolean>() {
                        @Override
                        public Boolean call(TextView button) {
                          return timelineDetails.isLiked;
                        }
                      });
                }
              })
              .flatMap(new Func1<Boolean, Observable<String>>() {
                @Override
                public Observable<String> call(Boolean isLiked) {
                  // A failed request is logged and ends alone, so later taps still send.
                  return (isLiked
                      ? mSocialProvider.unlike(postId)
                      : mSocialProvider.like(postId))
                      .onErrorResumeNext(new Func1<Throwable, Observable<String>>() {
                        @Override
                        public Observable<String> call(Throwable throwable) {
                          Timber.e(throwable, "Not liked/unliked");
                          return Observable.empty();
                        }
                      });
                }
              })
              // updates is fed on the main thread only, one value at a time.
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<String>() {
                // Any response counts as success and triggers a refetch to show the new like
                // state.
                @Override
                public void call(String response) {
                  updates.onNext(null);
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  Timber.e(throwable, "Not liked/unliked");
                }
              })
    );
  }

  @Override
  public void onResume() {
    super.onResume();
    // Listens only while resumed. The itemId extra is split on "/", and its first part is compared
    // with postId; for "abc/def", only the thread "abc" refreshes.
    unsubscribeOnPause(
        AndroidObservable.fromLocalBroadcast(getActivity(), new IntentFilter("COM.BRIVIVEL.LIKE_REPLY_UPDATE"))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Intent>() {
              @Override
              public void call(Intent intent) {
                String[] entryIds = intent.getStringExtra("itemId").split("/");
                if (postId.equals(entryIds[0])) {
                  updates.onNext(null);
                }
              }
            })
    );
  }

  @OnClick(R.id.sendButton)
  protected void comment(){
    String text = commentEditText.getText().toString();
    if (!TextUtils.isEmpty(text)){
      unsubscribeOnDestroy(mSocialProvider.replyTo(postId, text).
          observeOn(AndroidSchedulers.mainThread()).
      subscribe(
          new Action1<String[]>() {
            @Override
            public void call(String[] idAndRev) {
              commentEditText.setText("");
              updates.onNext(null);
              Utils.hideKeyboard(getActivity(), commentEditText);
            }
          },
          new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
              Timber.e(throwable, "Not commented");
            }
          }
        )
      );
    }
  }
  @Override
  public String getTitle(Context context) {
    // The title is fixed and does not depend on the post.
    return "Comments";
  }
}
