/*
 * Edits a badge's name, company, position, objective and avatar, then creates or updates it
 * through the social provider. onCreate resolves the badge (an existing one by id, or null for a
 * new one) into one cached stream and seeds the image stream with the starting icon URL.
 * onViewCreated fills the fields, routes avatar clicks to the child image picker and renders
 * whichever image stream was pushed last. A picked image is cropped (onImageReceived), returned
 * through onActivityResult, previewed locally and uploaded. save() needs onCreate to have run,
 * since it reads the badge and image streams built there.
 */
package com.brivivel.android.app.fragments.settings;

import amazon.AmazonS3Tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.InjectView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.ImagePickFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.util.async.Async;

import timber.log.Timber;

public class BadgePanelFragment extends BaseAppFragment implements Injectable, ImagePickFragment.ImagePickerReceiver {
    /**
     * Argument key for a ProfileDataBundle that prefills a new badge.
     */
    public static final String DATA = "data";
    /**
     * Argument key whose absence marks a new badge.
     */
    protected static final String BADGE_ID = "badgeId";
    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_TAG";

    @InjectView(R.id.avatar_image_view) ImageView mAvatarImageView;
    @InjectView(R.id.name_edit_text) protected EditText mNameEditText;
    @InjectView(R.id.company_edit_text) protected EditText mCompanyEditText;
    @InjectView(R.id.position_edit_text) protected EditText mPositionEditText;
    @InjectView(R.id.objective_edit_text) protected EditText mObjectiveEditText;

    @Inject SocialProvider mSocialProvider;
    @Inject HoustonProvider mHoustonProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;

    /**
     * Streams of local preview URIs; they are merged in only for display, so save() never sees a
     * preview URI as the badge image.
     */
    private BehaviorSubject<Observable<String>> previewImageObservables = BehaviorSubject.create();
    /**
     * Holds the latest stream of the URL to save: first the starting icon, later each upload
     * stream.
     */
    private BehaviorSubject<Observable<String>> imageObservables;
    private Observable<Badge> mBadgeObservable;

    private SocialNetworkManager mSocialNetworkManager;

    private boolean mIsNewBadge;
    private boolean mIsSingle;

    public static BadgePanelFragment newInstance(String badgeId) {
        BadgePanelFragment fragment = new BadgePanelFragment();
        Bundle args = new Bundle();
        args.putString(BADGE_ID, badgeId);
        fragment.setArguments(args);
        return fragment;
    }

    public static BadgePanelFragment newInstance(ProfileDataBundle profileDataBundle) {
        BadgePanelFragment fragment = new BadgePanelFragment();
        Bundle args = new Bundle();
        args.putParcelable(DATA, profileDataBundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This manager is handed to the image picker on every avatar click.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        // After a restore the fragment manager recreates the picker under the same tag, so adding
        // it again would leave two pickers.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(new ImagePickFragment(), IMAGE_PICKER_TAG).commit();
        }

        // Both factories set arguments; a fragment built without them fails here.
        final String badgeId = getArguments().getString(BADGE_ID);
        mIsNewBadge = badgeId == null;
        mIsSingle = getArguments().getBoolean(EventBadgeSettings.IS_SINGLE);

        // For an existing badge, only the first badge list is searched; if no badge has the id,
        // first() ends in an error, which onViewCreated reports before closing the fragment.
        // cache() lets the fill-in, the starting image and save() share one fetch.
        mBadgeObservable = mHoustonProvider
                .getApplicationConfig()
                .flatMap((AppStageConfig config) -> {
                    if (!mIsNewBadge) {
                        return mReactiveDataFacade.updateMyBadges()
                                .first()
                                .lift(new FlattenOperator<>())
                                .filter(badge -> badge.id.equals(badgeId));
                    } else {
                        // A null item stands for a new badge.
                        return Observable.just(null);
                    }
                }).first().cache().observeOn(AndroidSchedulers.mainThread());

        Observable<String> initialImageUrl =
                mBadgeObservable.map((badge) -> {
                            // A new badge always arrives as null, so this branch is taken exactly
                            // when mIsNewBadge is true.
                            if ((badge == null || mIsSingle) && mIsNewBadge) {
                                ProfileDataBundle profileDataBundle = getArguments().getParcelable(DATA);
                                //noinspection ConstantConditions
                                return profileDataBundle != null ? profileDataBundle.iconUrl : null;
                            }
                            return badge.attrs.icon;
                        }
                ).filter((imageUrl) -> !TextUtils.isEmpty(imageUrl)).singleOrDefault(null);

        // Seeding the subject lets both display and save() switch to the starting URL at once.
        imageObservables = BehaviorSubject.create(initialImageUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroyView(
                mBadgeObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(badge -> {
                            if ((badge == null || mIsSingle) && mIsNewBadge) {
                                ProfileDataBundle profileDataBundle = getArguments().getParcelable(DATA);
                                //noinspection ConstantConditions
                                if (profileDataBundle != null) {
                                    mNameEditText.setText(profileDataBundle.name);
                                    mPositionEditText.setText(profileDataBundle.position);
                                    mCompanyEditText.setText(profileDataBundle.company);
                                    // Pushes the prefill icon again as the current image stream.
                                    imageObservables.onNext(Observable.just(profileDataBundle.iconUrl));
                                }

                            } else {
                                Attributes attrs = badge.attrs;
                                mNameEditText.setText(attrs.name);
                                mCompanyEditText.setText(attrs.company);
                                mPositionEditText.setText(attrs.position);
                                mObjectiveEditText.setText(attrs.objective);
                            }
                        },
                        (ex) -> {
                            Utils.userError(getActivity(), ex, "Can not load badge now", "badge fetching error");
                            // Without a badge there is nothing to edit, so the panel closes after
                            // the error.
                            closeFragment();
                        })
        );

        // switchMap rebinds the click listener on each profile update, so a click always asks the
        // picker for an image with the newest profile.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getProfileUpdates()
                        .switchMap((Profile profile) -> ViewObservable.clicks(mAvatarImageView, false)
                                        .subscribeOn(AndroidSchedulers.mainThread())
                                        .map(clicked -> profile)
                        )
                        .subscribe(
                                profile -> getImagePickFragment()
                                        .requestImage(profile, mSocialNetworkManager, getActivity()),
                                ex -> Utils.userError(getActivity(), ex, "Can not fetch profile", "profile loading error")
                        )
        );

        // switchOnNext follows only the most recently pushed stream from either subject; errors
        // inside a stream are turned into empty so one failed upload cannot end this display
        // subscription.
        unsubscribeOnDestroyView(
                Observable.switchOnNext(imageObservables.mergeWith(previewImageObservables)
                        .map(imageObservable -> imageObservable.onErrorResumeNext((ex) -> Observable.<String>empty()))
                )
                        .map(imageUrl -> TextUtils.isEmpty(imageUrl) ? null : imageUrl).subscribe
                                (
                                        imageUrl -> {
                                            Timber.d("image upladed and url=%s", imageUrl);

                                            // Using the current drawable as placeholder keeps the
                                            // previous avatar visible until the new image loads.
                                            Picasso.with(getActivity())
                                                    .load(imageUrl)
                                                    .placeholder(mAvatarImageView.getDrawable())
                                                    .error(R.drawable.badge_settings_add_photo)
                                                    .fit()
                                                    .transform(new RoundedTransformation(
                                                            getActivity().getResources().getDimensionPixelSize(R.dimen.extra_small_margin) -
                                                                    getActivity().getResources().getDimensionPixelSize
                                                                            (R.dimen.extra_extra_small_margin),
                                                            getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin)))
                                                    .into(mAvatarImageView);
                                        }
                                )
        );
    }

    /**
     * Returns the picker added in onCreate, found by its tag.
     */
    private ImagePickFragment getImagePickFragment() {
        return ((ImagePickFragment) getChildFragmentManager()
                .findFragmentByTag(IMAGE_PICKER_TAG));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Crop results are handled here; every other result is forwarded to the picker, which may
        // have started that activity itself.
        if (resultCode == Activity.RESULT_OK && requestCode == Crop.REQUEST_CROP) {
            Uri uri = Crop.getOutput(data);
            showAndUploadImage(uri);
            Timber.d("image from crop tool received");
        } else {
            getImagePickFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showAndUploadImage(Uri uri) {
        // The local URI is shown first; since the upload below runs on a background thread, the
        // preview stays on screen until the upload emits its URL.
        previewImageObservables.onNext(Observable.just(uri.toString()));

        // On failure the user is alerted and the stream yields null, so a later save() stores no
        // image instead of failing.
        imageObservables.onNext(
                loadImage(uri).flatMap((bm) -> AmazonS3Tool.uploadPhoto(bm))
                        .map(imageUrl -> TextUtils.isEmpty(imageUrl) ? null : imageUrl)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(ex -> Utils.showAlert(getActivity(), "Sorry, error happened durin image loading"))
                        .onErrorReturn((ex) -> null)
        );
    }

    /**
     * Emits the provider's result for creating or saving the badge, or an ExplainedException when
     * the name is empty.
     */
    protected Observable<String[]> save() {
        String name = mNameEditText.getText().toString();
        String company = mCompanyEditText.getText().toString();
        String position = mPositionEditText.getText().toString();
        String objective = mObjectiveEditText.getText().toString();

        if (!TextUtils.isEmpty(name)) {
            // first() on the current image stream waits for a running upload to finish; with only
            // the seeded stream it gets the starting URL or null.
            return Observable.switchOnNext(imageObservables)
                    .first()
                    .flatMap((imageUrl) -> mBadgeObservable.flatMap(badge -> {
                                // Null means no stored badge yet, so a new one is created;
                                // otherwise the stored id and rev are passed with the edits.
                                if (badge == null) {
                                    return mSocialProvider.badgeCreate(name, imageUrl, company, position, objective);
                                } else {
                                    return mSocialProvider.badgeSave(badge.id, badge.rev, name, imageUrl, company, position, objective);
                                }
                            }));
        } else return Observable.error(new ExplainedException("Profile is empty"));
    }

    /**
     * Decodes the image on the io scheduler because Picasso's get() blocks; the memory cache is
     * skipped and ARGB_4444 uses two bytes per pixel instead of four for ARGB_8888.
     */
    private Observable<Bitmap> loadImage(Uri uri) {
        return Async.start(
                () -> {
                    try {
                        Timber.d("loading %s", uri.toString());
                        return Picasso.with(getActivity())
                                .load(uri)
                                .skipMemoryCache()
                                .config(Bitmap.Config.ARGB_4444)
                                .get();

                    } catch (IOException e) {
                        // Wrapping the IOException lets it reach subscribers as an onError.
                        throw new RuntimeException(e);
                    }
                },
                Schedulers.io()
        );
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badge_settings;
    }

    @Override
    public void onImageReceived(Uri imageUri) {

        // One fixed cache file is reused for every crop; an old file is removed before the crop
        // writes its output there.
        final File croppedImage = new File(getBaseActivity().getCacheDir(), "cropped");
        if (croppedImage.exists()) {
            //noinspection ResultOfMethodCallIgnored
            croppedImage.delete();
        }

        // The crop is square and at most 1024 by 1024 pixels, and its result comes back through
        // onActivityResult with Crop.REQUEST_CROP.
        new Crop(imageUri).output(Uri.fromFile(croppedImage))
                .withMaxSize(1024, 1024)
                .asSquare()
                .start(getBaseActivity());
    }

    @Override
    public void onImagePickError(Throwable ex) {
        String message = ex.getMessage();
        // Errors whose message contains "cancel" in any case are taken as the user backing out and
        // stay silent; a null message is still reported.
        if (message == null || !message.toLowerCase().contains("cancel")) {
            Utils.userError(getActivity(), ex, "Sorry, image processing error", "Image uploading failed");
        }
    }
}
