/*
 * Lets a parent fragment get an image Uri from one of two sources: the system content picker, or
 * the avatar of a social network linked to a profile. The avatar path is an Rx chain: log in,
 * fetch the person, load the bitmap, write it to a cache file as PNG on an io thread, then report
 * on the main thread. Both paths end in exactly one call to the parent's onImageReceived or
 * onImagePickError. The parent must implement ImagePickerReceiver, because getReceiver casts it
 * unchecked. Only one avatar load is live at a time; a new request or onDestroy cancels the
 * running one.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * UI-less helper added to a parent fragment's child manager. It asks for an image (the gallery,
 * or the avatar of a linked social network) and hands the image's Uri to the parent, which
 * implements {@link ImagePickerReceiver}. The pick is started from the activity, so its result
 * comes back through the activity and the parent, which pass it to {@link #onActivityResult}.
 */
public class ImagePickFragment extends Fragment {

    /**
     * Request code for the picker; onActivityResult handles only results with this code and passes
     * every other code to super.
     */
    public static final int REQUEST_PICK_IMAGE = 0x1f1;

    public interface ImagePickerReceiver {
        void onImageReceived(Uri imageUri);

        void onImagePickError(Throwable ex);
    }

    /**
     * The running avatar load, kept so a later request or onDestroy can cancel it.
     */
    private Subscription mAvatarSubscription;

    public ImagePickFragment() {
    }

    /**
     * Opens the system picker for an image.
     */
    public void requestImage(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Started on the activity, not this fragment, so the result reaches this fragment only
            // if the parent forwards it.
            activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles ACTION_GET_CONTENT for images; the parent hears of it
            // through the same error callback as a cancelled pick.
            getReceiver().onImagePickError(e);
        }
    }

    /**
     * With social networks linked to the profile, the user chooses between the picker and the
     * avatar of one of those networks; otherwise the picker opens at once.
     */
    public void requestImage(Profile profile, SocialNetworkManager socialNetworkManager, Activity activity) {
        final List<SocialNetwork> linked = new ArrayList<>();
        // A network counts only if the profile lists it by its enum name and the manager can also
        // supply a matching network instance.
        if (profile != null && profile.social != null) {
            for (SocialNetwork network : SocialNetwork.values()) {
                if (profile.social.containsKey(network.name())
                        && Utils.getSocialNetworkByBrivivelSn(socialNetworkManager, network) != null) {
                    linked.add(network);
                }
            }
        }
        // With no usable network there is nothing to choose between, so the dialog is skipped.
        if (linked.isEmpty()) {
            requestImage(activity);
            return;
        }
        // Slot 0 is the gallery and slot i+1 is linked.get(i); for example, with two linked
        // networks the array holds three entries.
        final String[] choices = new String[linked.size() + 1];
        choices[0] = "Choose from gallery";
        for (int i = 0; i < linked.size(); i++) {
            choices[i + 1] = "Use " + linked.get(i).name() + " photo";
        }
        new AlertDialog.Builder(activity)
                .setTitle("Photo")
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) {
                        requestImage(activity);
                    } else {
                        // The dialog index is shifted back by one to reach the network, so which=2
                        // selects linked.get(1); the manager's instance is looked up again at
                        // click time.
                        requestSocialAvatar(Utils.getSocialNetworkByBrivivelSn(socialNetworkManager, linked.get(which - 1)));
                    }
                })
                .show();
    }

    /**
     * Loads the network's avatar of the current person into a cache file, whose Uri goes to the
     * parent like a picked image.
     */
    private void requestSocialAvatar(com.androidsocialnetworks.lib.SocialNetwork socialNetwork) {
        // A fixed name, so each avatar load overwrites the previous file and the cache holds at
        // most one.
        final File file = new File(getActivity().getCacheDir(), "social_avatar.png");
        if (mAvatarSubscription != null) {
            // Stops the earlier chain so that only the latest request reaches the parent.
            mAvatarSubscription.unsubscribe();
        }
        mAvatarSubscription = SocialManagerUtils.loginObservable(socialNetwork)
                .flatMap(id -> SocialManagerUtils.requestPersonObservable(socialNetwork))
                .flatMap(person -> RxUtils.loadImage(getActivity(), person.avatarURL))
                .observeOn(Schedulers.io())
                .map(bitmap -> {
                    // The wrapped IOException ends the chain through onError, so a failed write
                    // reaches the parent as onImagePickError.
                    try (OutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    return Uri.fromFile(file);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> getReceiver().onImageReceived(uri),
                        ex -> getReceiver().onImagePickError(ex));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code belongs to someone else and goes to the default handling.
        if (requestCode != REQUEST_PICK_IMAGE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            getReceiver().onImageReceived(data.getData());
        } else {
            // A cancelled pick, or a result without a Uri, is reported as an error, so the parent
            // always gets an answer.
            getReceiver().onImagePickError(new Exception("Image pick canceled"));
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running avatar load so that it cannot call the parent after this fragment is
        // destroyed.
        if (mAvatarSubscription != null) {
            mAvatarSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private ImagePickerReceiver getReceiver() {
        // Throws ClassCastException if the parent is not an ImagePickerReceiver, and returns null
        // when there is no parent fragment.
        return (ImagePickerReceiver) getParentFragment();
    }
}
