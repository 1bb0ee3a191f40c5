/*
 * Wraps the callback-based social network library in RxJava 1 Observables and runs a check that
 * keeps the user's stored social accounts in step with the network they just signed into. Each
 * request Observable registers its listener when subscribed, emits one value and completes, or
 * emits an error built by createSocialException; unsubscribing calls unregisterCallback on the
 * network. startSNcheckRoutine chains these with profile data, a provider and a Yes/No dialog, and
 * turns every branch into a status string that it only logs. initializeSocialManager must run
 * first so that a SocialNetworkManager exists to supply the SocialNetwork instances the other
 * methods take.
 */
package com.brivivel.android.app.utils.rx;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkException;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class SocialManagerUtils {

    /**
     * Fragment tag under which the one manager is stored in the activity's support
     * FragmentManager, so later calls find and reuse it.
     */
    public static final String SN_MANAGER_TAG = "SN_MANAGER_TAG";

    /**
     * Looks up the manager fragment by tag in the hosting activity and only builds and adds a new
     * one when none is found. Twitter and LinkedIn get their keys, secrets and permissions from
     * string resources, while Google Plus and Facebook take no arguments. The fragment must be
     * attached to an activity, since getActivity() is dereferenced directly.
     */
    public static SocialNetworkManager initializeSocialManager(Fragment fragment) {
        FragmentManager fm =
                fragment.getActivity().getSupportFragmentManager();
        SocialNetworkManager existingManager = (SocialNetworkManager)
                fm.findFragmentByTag(SN_MANAGER_TAG);

        if (existingManager == null) {
            SocialNetworkManager socialNetworkManager = SocialNetworkManager.Builder.from(fragment.getActivity())
                    .twitter(fragment.getString(R.string.twitter_key), fragment.getString(R.string.twitter_secret))
                    .googlePlus()
                    .facebook()
                    .linkedIn(fragment.getString(R.string.linkedin_consumer_key),
                            fragment.getString(R.string.linkedin_consumer_secret),
                            fragment.getString(R.string.linked_in_permissions))
                    .build();

            // Adding the manager as a headless fragment ties it to the activity's fragment state,
            // so lookups by SN_MANAGER_TAG can find it after this transaction is committed.
            fm.beginTransaction().add(socialNetworkManager, SN_MANAGER_TAG).commit();
            return socialNetworkManager;
        }
        else {
            return existingManager;
        }
    }

    @NonNull
    public static Observable<Integer> loginObservable(final SocialNetwork socialNetwork) {
        // Checks the subscriber first, so nothing is emitted to a subscriber that has already
        // gone.
        return Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            if (subscriber.isUnsubscribed()) return;

            // A network that is already connected emits its own ID at once, with no login request
            // or dialog.
            if (socialNetwork.isConnected()) {
                subscriber.onNext(socialNetwork.getID());
                subscriber.onCompleted();
            } else {
                // Registered before requestLogin so that unsubscribing while the login is pending
                // detaches the listener from the network.
                subscriber.add(Subscriptions.create(socialNetwork::unregisterCallback));
                socialNetwork.requestLogin(new OnLoginCompleteListener() {
                    @Override
                    public void onLoginSuccess(int socialNetworkID) {
                        subscriber.onNext(socialNetworkID);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(createSocialException(socialNetworkID, "login", errorMessage));
                    }
                });
            }
        });
    }

    @NonNull
    public static Observable<SocialPerson> requestPersonObservable(final SocialNetwork socialNetwork) {
        // Every subscription sends a new current-person request, so subscribing twice queries the
        // network twice.
        return Observable.create((Observable.OnSubscribe<SocialPerson>) subscriber -> {
            subscriber.add(Subscriptions.create(socialNetwork::unregisterCallback));
            socialNetwork.requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
                @Override
                public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
                    subscriber.onNext(socialPerson);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                    subscriber.onError(createSocialException(socialNetworkID, "request person", errorMessage));
                }
            });
        });
    }

    /**
     * Builds the message shared by all error paths. For example, action "add friend", ID 4 and
     * reason "denied" give "add friend failed for sn 4, reason: denied". A null reason is printed
     * as "null".
     */
    private static RuntimeException createSocialException(int socialNetworkID, String action, String errorMessage) {
        return new RuntimeException(String.format(
                "%s failed for sn %d, reason: %s",
                action, socialNetworkID, errorMessage));
    }

    @NonNull
    public static Observable<Integer> sendMessageObservable(final SocialNetwork socialNetwork,
                                                     final String message) {
        return Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            subscriber.add(Subscriptions.create(socialNetwork::unregisterCallback));
            socialNetwork.requestPostMessage(message, new OnPostingCompleteListener() {
                @Override
                public void onPostSuccessfully(int socialNetworkID) {
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(socialNetworkID);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                    subscriber.onError(createSocialException(socialNetworkID, "post message", errorMessage));
                }
            });
        });
    }

    @NonNull
    public static Observable<Integer> sendPhotoObservable(final SocialNetwork socialNetwork,
                                                           final String message, final File photo) {
        return Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            subscriber.add(Subscriptions.create(socialNetwork::unregisterCallback));
            socialNetwork.requestPostPhoto(photo, message, new OnPostingCompleteListener() {
                @Override
                public void onPostSuccessfully(int socialNetworkID) {
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(socialNetworkID);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                    subscriber.onError(createSocialException(socialNetworkID, "post message", errorMessage));
                }
            });
        });
    }


    @NonNull
    public static Observable<Integer> addFirendObservable(final SocialNetwork socialNetwork,
                                                           final String personID) {
        return Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            subscriber.add(Subscriptions.create(socialNetwork::unregisterCallback));
            socialNetwork.requestAddFriend(personID, new OnRequestAddFriendCompleteListener() {
                @Override
                public void onRequestAddFriendComplete(int socialNetworkID, String userId) {
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(socialNetworkID);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                    subscriber.onError(createSocialException(socialNetworkID, "add friend", errorMessage));
                }
            });
        });
    }

    @NonNull
    public static Observable<Integer> removeFirendObservable(final SocialNetwork socialNetwork,
                                                              final String personID) {
        return Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            subscriber.add(Subscriptions.create(socialNetwork::unregisterCallback));
            socialNetwork.requestRemoveFriend(personID, new OnRequestRemoveFriendCompleteListener() {
                @Override
                public void onRequestRemoveFriendComplete(int socialNetworkID, String userId) {
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(socialNetworkID);
                    subscriber.onCompleted();
                }

                @Override
                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                    subscriber.onError(createSocialException(socialNetworkID, "remove friend", errorMessage));
                }
            });
        });
    }

    @NonNull
    public static Observable<Boolean> checkFriendObservable(final SocialNetwork socialNetwork,
                                                             final String personID) {
        return Observable.create((Observable.OnSubscribe<Boolean>) subscriber -> {
            subscriber.add(Subscriptions.create(socialNetwork::unregisterCallback));

            OnCheckIsFriendCompleteListener listener = new OnCheckIsFriendCompleteListener() {
                @Override
                public void onCheckIsFriendComplete(int socialNetworkID, String userID, boolean isFriend) {
                    // The second unsubscribe check stops onCompleted from reaching a subscriber
                    // that unsubscribed inside its own onNext.
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(isFriend);
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onCompleted();
                }

                @Override
                public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                    subscriber.onError(createSocialException(socialNetworkID, "check is Friend", errorMessage));
                }
            };
            // The library refuses a second check-is-friend call while one is running, and reports
            // this with a SocialNetworkException whose message is "Request is already running".
            // Only that exact message is recovered from: the running check is cancelled and the
            // same listener is used for one retry. Any other exception is rethrown out of the
            // subscribe call.
            try {
                socialNetwork.requestCheckIsFriend(personID, listener);
            } catch (SocialNetworkException e) {
                if (!"Request is already running".equals(e.getMessage())) {
                    throw e;
                }
                socialNetwork.cancelCheckIsFriendRequest();
                socialNetwork.requestCheckIsFriend(personID, listener);
            }
        });
    }


    /**
     * zip pairs the first person response with the first profile emission, so the check runs on
     * one matched pair. Both the connect and the reconnect branch use onErrorReturn, so their
     * failures become status strings rather than errors. Every outcome is only logged, and the
     * returned Subscription is the caller's handle to stop the routine, for example when the
     * screen is left.
     */
    public static Subscription startSNcheckRoutine(Context context, SocialNetwork socialNetwork, ReactiveDataFacade reactiveDataFacade, SocialProvider socialProvider, ObjectMapper objectMapper){
        return Observable.zip(
            requestPersonObservable(socialNetwork),
            reactiveDataFacade.getProfileUpdates(),
            Pair::new)
            .flatMap(personProfilePair -> {
                SocialPerson socialPerson = personProfilePair.first;
                Profile profile = personProfilePair.second;
                // Maps the library's network ID to the app's own enum, whose name is the key under
                // which profile.social stores the user ID for that network.
                com.brivivel.android.app.model.SocialNetwork brivivelSocialNetwork = Utils.getBrivivelSocialNetworkById(socialNetwork.getID());
                String sn = brivivelSocialNetwork.name();
                String storedUserID = profile.social.get(sn);
                // With no stored ID, the person just signed in is attached to the profile and the
                // profile is then reloaded through updateProfile.
                if (TextUtils.isEmpty(storedUserID)) {
                    return Utils.profileConnectAndFill(socialPerson, socialNetwork, socialProvider, objectMapper)
                            .flatMap((any) -> reactiveDataFacade.updateProfile())
                            .map(any -> "new SN connected").onErrorReturn(any -> "new SN connect failed");
                } else if (!storedUserID.equals(socialPerson.id) && !isLast(sn, profile.social)) {
                    return showYesNoDialog(context, "Swap social network", "Do you want to change this account")
                            .flatMap((result) -> {
                                if (result) {
                                    // Order matters: the old account is disconnected before the
                                    // new one is connected and filled, and the profile is reloaded
                                    // last, so each step starts only after the previous one emits.
                                    return socialProvider.profileDisconnect(brivivelSocialNetwork, storedUserID)
                                            .flatMap((ok) -> Utils.profileConnectAndFill(socialPerson, socialNetwork, socialProvider, objectMapper))
                                            .flatMap((ok) -> reactiveDataFacade.updateProfile())
                                            .map(any -> "SN reconnected").onErrorReturn(any -> "SN reconnection failed");
                                } else {
                                    return Observable.just("User dont want to reconnect SN");
                                }
                            });
                } else {
                    return Observable.just("SN is the same, OK");
                }
            }).subscribe(Timber::d, (ex) -> Timber.e(ex, "Error while SN check routine"));
    }

    /**
     * Returns false as soon as some other key has a non-empty value. For example, with sn
     * "FACEBOOK" and social {FACEBOOK: "12", TWITTER: ""} it returns true, but if TWITTER held "9"
     * it would return false. An empty map also gives true.
     */
    private static boolean isLast(String sn, Map<String, String> social) {
        for (String db_sn : social.keySet()) {
            if (!db_sn.equals(sn) && !TextUtils.isEmpty(social.get(db_sn))) return false;
        }
        return true;
    }

    /**
     * Shows the dialog only when subscribed, emits a single Boolean and completes. Yes emits true,
     * while No and cancelling with back or an outside touch both emit false. subscribeOn moves the
     * subscribe call, and so the dialog building and show(), onto the main thread, whichever
     * thread subscribes. The Context must be able to show a dialog, such as an Activity.
     */
    public static Observable<Boolean> showYesNoDialog(Context context, String title, String message) {
        return Observable.<Boolean>create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Shared by all three dialog callbacks, so each path emits once and completes. It
                // skips emitting if the subscriber has unsubscribed, including from inside onNext.
                Action1<Boolean> complete = (status) -> {
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(status);
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onCompleted();
                };
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Yes", (dialog, which) -> complete.call(true))
                        .setNegativeButton(android.R.string.no, (dialog, which) -> complete.call(false))
                        .setOnCancelListener(dialog -> complete.call(false))
                        .create()
                        .show();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}
