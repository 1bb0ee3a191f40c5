/*
 * Lets the user write a text post or a caption for a photo (its URI comes in the fragment
 * arguments), sends it through SocialProvider, and then optionally repeats it on Twitter, Facebook
 * or LinkedIn. In photo mode the photo is read into a byte array on the io scheduler. Those bytes
 * are uploaded to get a URL, and the timeline photo request uses that URL. A social checkbox only
 * stays checked after a login through SocialManagerUtils succeeds. The sendEnabled and
 * mCheckingAfterLogin flags guard against a repeated send and a repeated login.
 */
package com.brivivel.android.app.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnCheckedChanged;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;
import okio.Source;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SendMessageFragment extends BaseAppFragment implements Injectable {
    /**
     * Key of the photo URI in the arguments bundle; a null value there selects text-only mode.
     */
    private static final String PARAM_PHOTO_URI = "SendMessageFragment.PARAM_PHOTO_URI";

    @InjectView(R.id.message_edit_text)
    EditText mEditText;
    @InjectView(R.id.photo_image_view)
    ImageView mPhotoImageView;
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;
    @InjectView(R.id.chars_left_text_view)
    TextView mCharLeftTextView;
    /**
     * The order of these ids fixes each box's index (0 Twitter, 1 Facebook, 2 LinkedIn), and
     * updateSocialCheckboxes, crossShare and getSocialNetworkByIndex all rely on it.
     */
    @InjectViews ({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox})
    List<CheckBox> mSocialCheckboxes;

    @Inject
    SocialProvider mSocialProvider;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    ObjectMapper mObjectMapper;
    @Inject
    FlowUtils mFlowUtils;
    @Inject
    KeenHelper mKeenHelper;

    private SocialNetworkManager mSocialNetworkManager;
    private Uri photoUri;
    /**
     * Cleared when a send starts and set again only in the error handlers, so tapping send twice
     * cannot create two posts; on success the fragment is left instead.
     */
    private boolean sendEnabled = true;
    /**
     * True only while onSocialLoginSuccess re-checks a box, so that socialButtonChanged ignores
     * that change.
     */
    private boolean mCheckingAfterLogin;

    /**
     * Both observables are assigned only when photoUri is non-null, and only the photo branch of
     * doSendMessage uses them.
     */
    private Observable<String> imageUploadUrlObservable;
    private Observable<byte[]> mRawImageBytes;

    /**
     * Creates the fragment with the photo URI in its arguments; pass null for a plain text post.
     * onCreate expects arguments set this way.
     */
    public static SendMessageFragment newInstance(Uri photoUri) {
        Bundle args = new Bundle();
        args.putParcelable(PARAM_PHOTO_URI, photoUri);

        SendMessageFragment sendMessageFragment = new SendMessageFragment();
        sendMessageFragment.setArguments(args);

        return sendMessageFragment;
    }

    @Override
    public String getTitle(Context context) {
        // Depends on photoUri, which is only set in onCreate; called earlier, it always answers
        // "Create Post".
        if(photoUri != null) {
            return "Add Caption";
        } else {
            return "Create Post";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        photoUri = args.getParcelable(PARAM_PHOTO_URI);
        // Runs after photoUri is read, so getTitle already picks the right title.
        getBaseActivity().setupTitle(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_send_message, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows or hides the sharing checkboxes from the social settings, skipping null settings,
        // and switches to the main thread before touching the views.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getSocialSettings()
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(RxUtils.notNull)
                        .subscribe(this::updateSocialCheckboxes));
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        if(photoUri != null) {
            // The photo is read on the io scheduler, and the upload is chained on that read so the
            // upload receives the raw bytes.
            mRawImageBytes = RxUtils.async(this::readPhotoBytes, Schedulers.io());

            imageUploadUrlObservable = mRawImageBytes
                    .flatMap(file -> mSocialProvider.uploadFile(file));
        }

        if(photoUri == null) {
            mPhotoImageView.setVisibility(View.GONE);
        } else {
            // The preview is fitted to the view and kept out of Picasso's memory cache.
            Picasso.with(getActivity())
                    .load(photoUri)
                    .fit()
                    .skipMemoryCache()
                    .into(mPhotoImageView);
        }

        unsubscribeOnDestroyView(ViewObservable.text(mEditText, true).
                        subscribe(new Action1<EditText>() {
                            @Override
                            public void call(EditText editText) {
                                // Shows 140 minus the current length, e.g. 25 typed characters
                                // show 115 and 150 characters show -10; the text itself is not
                                // cut.
                                mCharLeftTextView.setText(String.valueOf(140 - editText.getText().length()));
                            }
                        }));

        // Focuses the editor and asks for the soft keyboard so the user can type at once.
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void updateSocialCheckboxes(SocialSettings socialSettings) {
        mSocialCheckboxes.get(0).setVisibility(socialSettings.twitterSharing ? View.VISIBLE : View.GONE);
        mSocialCheckboxes.get(1).setVisibility(socialSettings.facebookSharing ? View.VISIBLE : View.GONE);
        mSocialCheckboxes.get(2).setVisibility(socialSettings.linkedinSharing ? View.VISIBLE : View.GONE);
    }


    /**
     * Called only in photo mode, through mRawImageBytes, so photoUri is non-null here.
     */
    private byte[] readPhotoBytes() {
        final ContentResolver contentResolver = getActivity().getContentResolver();
        try {
            final InputStream is = contentResolver.openInputStream(photoUri);
            final Source src = Okio.source(is);
            // The whole photo is read into memory, and the stream closed. Any failure is rethrown
            // unchecked so that it surfaces as an error of the observable.
            try (final BufferedSource source = Okio.buffer(src)) {
                return source.readByteArray();
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The send menu item goes through sendMessage, which first makes sure the user is
            // logged in.
            case R.id.send_send_send:
                sendMessage();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void sendMessage() {
        // doSendMessage is handed to FlowUtils.loginedAction rather than called directly, and the
        // returned subscription is tied to the view.
        unsubscribeOnDestroyView(
                mFlowUtils.loginedAction(this::doSendMessage, getBaseActivity())
        );
    }

    private void doSendMessage() {
        final String text = mEditText.getText().toString();

        // Text is trimmed before the check, so "   " with no photo counts as empty; a photo may be
        // sent with an empty caption.
        if(photoUri == null && TextUtils.isEmpty(text.trim())) {
            Toast.makeText(getActivity(), "Message is empty", Toast.LENGTH_SHORT).show();
        } else if(sendEnabled){
            sendEnabled = false;
            Toast.makeText(getActivity(), "Sending", Toast.LENGTH_SHORT).show();
            // The progress state is set back to content in finallyDo, on both success and error.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

            if(photoUri == null) {
                unsubscribeOnDestroyView(
                        mSocialProvider.timelineCreatePost(text)
                                .observeOn(AndroidSchedulers.mainThread())
                                .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                                .subscribe(response -> {
                                            // Cross-sharing starts only after the post is created,
                                            // with no image (null bytes).
                                            crossShare(null, text);
                                            // The first element of the response is what gets
                                            // reported to KeenHelper.
                                            mKeenHelper.reportMadePost(response[0]);
                                            Toast.makeText(getActivity(), "Message sent!", Toast.LENGTH_SHORT).show();

                                            InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                                            getBaseActivity().onBackPressed();
                                        },
                                        (Throwable ex) -> {
                                            // Allows another send attempt, and the profile and
                                            // attendee data are refreshed after the failure.
                                            sendEnabled = true;
                                            Utils.userError(getActivity(), ex, "Can not create post", "photo send error");

                                            mReactiveDataFacade.updateProfile();
                                            mReactiveDataFacade.updateMyAttendee();
                                        })
                );
            } else {

                unsubscribeOnDestroyView(
                        imageUploadUrlObservable
                                .flatMap(imageUrl -> mSocialProvider.timelineCreatePhoto(text, imageUrl))
                                .observeOn(AndroidSchedulers.mainThread())
                                .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                                .subscribe(
                                        response -> {
                                            mKeenHelper.reportMadePhoto(response[0]);
                                            // The bytes for cross-sharing come from waiting on
                                            // mRawImageBytes for its single value.
                                            crossShare(mRawImageBytes.toBlocking().single(), text);
                                            Toast.makeText(getActivity(), "Photo sent!", Toast.LENGTH_SHORT).show();
                                            Utils.hideKeyboard(getBaseActivity(), mEditText);
                                            getBaseActivity().onBackPressed();
                                        },
                                        (Throwable ex) -> {
                                            sendEnabled = true;
                                            Utils.userError(getActivity(), ex, "Can not post photo", "photo send error");
                                            mReactiveDataFacade.updateProfile();
                                            mReactiveDataFacade.updateMyAttendee();
                                        })
                );
            }
        }
    }

    private void crossShare(byte[] rawImage, String text) {
        // Only checked boxes share; index i maps to a network as in getSocialNetworkByIndex.
        for (int i = 0; i < mSocialCheckboxes.size(); i++) {
            if (mSocialCheckboxes.get(i).isChecked()) {
                SocialNetwork socialNetwork = getSocialNetworkByIndex(i);

                ((rawImage != null) ? saveTempFile(rawImage) : Observable.<File>just(null))
                        .flatMap(file -> createSocialSendObservable(socialNetwork, text, file))
                        .timeout(1, TimeUnit.MINUTES)
                        .subscribe(resId -> logSocialSendSuccess(socialNetwork, (Integer) resId),
                                ex -> logSocialSendError(socialNetwork, (Throwable) ex));
            }
        }
    }

    /**
     * A null file picks the message call; otherwise the photo call gets both text and file.
     */
    private static Observable createSocialSendObservable(SocialNetwork socialNetwork, String text, File file) {
        return (file == null)
                ? SocialManagerUtils.sendMessageObservable(socialNetwork, text)
                : SocialManagerUtils.sendPhotoObservable(socialNetwork, text, file);
    }

    /**
     * Only logs which network got the message; resId is not used.
     */
    private static void logSocialSendSuccess(SocialNetwork socialNetwork, Integer resId) {
        Timber.d("Message send to SN %s", socialNetwork.toString());
    }

    private static void logSocialSendError(SocialNetwork socialNetwork, Throwable ex) {
        Timber.e(ex, "Message NOT send to SN %s", socialNetwork.toString());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_send_message;
    }

    @OnCheckedChanged({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox})
    protected void socialButtonChanged(CheckBox buttonView, boolean isChecked) {
        // Unchecking does nothing. Checking starts a login unless onSocialLoginSuccess is the one
        // checking the box.
        if(isChecked && !mCheckingAfterLogin) {
            // Index of the box that changed; 0, 1 or 2 for the three injected boxes.
            int buttonIndex = mSocialCheckboxes.indexOf(buttonView);
            final SocialNetwork socialNetwork = getSocialNetworkByIndex(buttonIndex);
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

            // reset `checked` state
            // we will set it to true in case of success
            buttonView.setChecked(false);

            unsubscribeOnDestroyView(
                    SocialManagerUtils.loginObservable(socialNetwork)
                            .finallyDo(this::onSocialLoginFinally)
                            .subscribe(resId -> onSocialLoginSuccess(buttonView, socialNetwork, resId), this::onSocialLoginError)
            );
        }
    }

    private void onSocialLoginFinally() {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    private void onSocialLoginSuccess(CheckBox buttonView, SocialNetwork socialNetwork, Integer resId) {
        // The box is only checked again after the login succeeds. The flag keeps this check from
        // counting as the user's, which would log in again.
        mCheckingAfterLogin = true;
        buttonView.setChecked(true);
        mCheckingAfterLogin = false;
        // The check routine is tied to the fragment's destroy rather than the view's, so it
        // outlives a view rebuild.
        unsubscribeOnDestroy(
                SocialManagerUtils.startSNcheckRoutine(
                        getActivity(), socialNetwork, mReactiveDataFacade, mSocialProvider, mObjectMapper));
    }

    /**
     * After a failed login the box stays unchecked, since socialButtonChanged cleared it before
     * logging in.
     */
    private void onSocialLoginError(Throwable ex) {
        Toast.makeText(getActivity(), "Can not connect to social network", Toast.LENGTH_SHORT).show();
        Timber.e(ex, "Can not connect to social network");
    }

    /**
     * Returns null for any index other than 0, 1 or 2, for instance -1 from indexOf.
     */
    private SocialNetwork getSocialNetworkByIndex(int index) {
        SocialNetwork socialNetwork = null;
        switch(index) {
            case 0:
                socialNetwork = mSocialNetworkManager.getTwitterSocialNetwork();
                break;
            case 1:
                socialNetwork = mSocialNetworkManager.getFacebookSocialNetwork();
                break;
            case 2:
                socialNetwork = mSocialNetworkManager.getLinkedInSocialNetwork();
                break;
        }
        return socialNetwork;
    }

    /**
     * Writes the image bytes to a new file from Utils.cretateTmpFile on the io scheduler. Any
     * failure is rethrown unchecked, so it reaches the subscriber as an error.
     */
    private Observable<File> saveTempFile(final byte[] rawImage) {
        return RxUtils.async(new Func0<File>() {
            @Override
            public File call() {
                try {
                    final File tempFile = Utils.cretateTmpFile(getActivity());
                    final BufferedOutputStream bos
                            = new BufferedOutputStream(new FileOutputStream(tempFile));
                    ByteString.of(rawImage).write(bos);
                    // Closing flushes the buffered bytes, so the file is complete before it is
                    // emitted.
                    bos.close();
                    return tempFile;
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, Schedulers.io());
    }
}
