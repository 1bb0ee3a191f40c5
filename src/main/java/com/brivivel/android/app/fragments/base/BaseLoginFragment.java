/*
 * Provides the shared sign-in flow for login screens: email login, email signup and social-network
 * login all end in loginedAction. loginedAction refreshes profile, attendee, badge and event data,
 * closes the login screens and, for a new account, opens the badge settings screen. The social
 * path is a chain of callbacks: onCreate builds the SocialNetworkManager,
 * onSocialNetworkManagerInitialized attaches this fragment as listener, loginWith starts a login,
 * onLoginSuccess asks for the current person, and onRequestSocialPersonSuccess logs into the
 * backend and saves social metadata. onViewCreated hides or widens the social buttons according to
 * server settings.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.rpc.RpcError;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class BaseLoginFragment extends BaseAppFragment implements
        SocialNetworkManager.OnInitializationCompleteListener,
        OnLoginCompleteListener, OnRequestSocialPersonCompleteListener, Injectable {

    @Inject
    SocialProvider mSocialProvider;
    @Inject
    ObjectMapper mMapper;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    KeenHelper mKeenHelper;

    /**
     * When true, loginWithEmail links the credentials through profileConnect instead of logging
     * in, and always reports registered as false, so no badge settings screen follows.
     */
    protected boolean connect = false;
    /**
     * Created in onCreate; loginWith and every social callback dereference it, so none may run
     * before onCreate.
     */
    private SocialNetworkManager mSocialNetworkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
        // Without this listener the login and person callbacks would never be attached to the
        // networks.
        mSocialNetworkManager.setOnInitializationCompleteListener(this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Layouts without this container skip the settings request entirely.
        LinearLayout socialContainer = (LinearLayout)v.findViewById(R.id.social_buttons_container);
        if (socialContainer != null) {
            Subscription socialSettingsSubscription = mReactiveDataFacade.getSocialSettings()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(settings -> {
                        // Array order must match the container's child order, because index j
                        // hides or widens getChildAt(j): LinkedIn, Facebook, Twitter, Google.
                        boolean[] loginSettings = new boolean[] {settings.linkedinLogin, settings.facebookLogin, settings.twitterLogin, settings.googleLogin};
                        // count enabled buttons
                        int enabledCount = 0;

                        for (boolean val : loginSettings){
                            enabledCount += (val)? 1 : 0;
                        }
                        // Example: settings true, false, true, false give enabledCount 2, so
                        // children 1 and 3 are hidden and the first inner view of children 0 and 2
                        // is stretched to MATCH_PARENT; with three or four enabled, widths stay as
                        // inflated.
                        for (int j = 0; j < loginSettings.length; ++j) {
                            if (loginSettings[j] == false) {
                                socialContainer.getChildAt(j).setVisibility(View.GONE);
                            } else if (enabledCount < 3) {
                                ((LinearLayout)socialContainer.getChildAt(j)).getChildAt(0).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                            }
                        }

                        // The widths were changed directly on the layout params, which does not by
                        // itself trigger a new layout pass.
                        socialContainer.requestLayout();
                    });
            // Tied to the view's lifetime because the callback touches views of this view
            // hierarchy.
            unsubscribeOnDestroyView(socialSettingsSubscription);
        }
    }

    protected void loginWithEmail(String loginOrEmail, String password){

        Observable<Boolean> registered;

        if (connect){
            registered = mSocialProvider.profileConnect(loginOrEmail, password)
                    .map(ignored -> false);
        } else {
            registered = mSocialProvider.login(loginOrEmail, password)
                    .map(response -> response.action == LoginResponse.Action.register)
                    .lift(RxUtils.mapError(throwable -> {
                        if (throwable instanceof JsonRpcException) {
                            RpcError error = ((JsonRpcException) throwable).mRpcError;

                            if (error.message.equals("wrong_email_pass")) {
                                return new ExplainedException("Incorrect email or password", throwable);
                            } else {
                                return new ExplainedException(error.message, throwable);
                            }
                        }
                        return throwable;
                    }));
        }

        loginOrRegister(registered);
    }

    protected void signupWithEmail(String loginOrEmail, String password) {

        // Registered is true only when the server answers with the register action.
        loginOrRegister(mSocialProvider.register(loginOrEmail, password)
                .map(response -> response.action == LoginResponse.Action.register));
    }

    /**
     * Email paths have no social data, so success passes an empty SocialPerson; failures show a
     * generic user error. The subscription lives until the fragment, not just its view, is
     * destroyed.
     */
    private void loginOrRegister(Observable<Boolean> registeredObs) {
        unsubscribeOnDestroy(registeredObs.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(registered -> {
                                    loginedAction(registered, new SocialPerson());
                                },
                                ex -> Utils.userError(getBaseActivity(), ex, "Unknown Error", "Problem while signin/signup"))
        );
    }

    protected void loginedAction(Boolean registered, SocialPerson socialPerson) {
        Timber.d("loginedAction");

        // mergeDelayError runs every update and holds back any error until all finish, and last()
        // emits only the final item, so the subscriber runs once after everything completes.
        // updateProfile appears twice; only the first copy reports profile creation, and only for
        // a new account.
        Observable<?> update = Observable.mergeDelayError(
                mReactiveDataFacade.updateProfile()
                        .doOnNext((profile) -> {
                            if (registered) mKeenHelper.reportProfileCreated();
                        }),
                mReactiveDataFacade.updateProfile(),
                mReactiveDataFacade.updateMyAttendee(),
                mReactiveDataFacade.updateMyBadges(),
                mReactiveDataFacade.updateEventTuplesList()
        ).last();

        unsubscribeOnDestroyView(update
                .doOnError(ex -> Timber.e(ex, "data update failed"))
                .onErrorReturn(ex -> null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> {
                    FragmentManager fragmentManager = getBaseActivity().getSupportFragmentManager();
                    // Bounds the loop so it cannot press back more times than there are back-stack
                    // entries, even if a login fragment stays on top.
                    int entryCount = fragmentManager.getBackStackEntryCount();
                    // close the login screens on top (one or two), not the screen under them
                    while (entryCount-- > 0 && getBaseActivity().getContentFragment() instanceof BaseLoginFragment) {
                        getBaseActivity().onBackPressed();
                    }
                    // A new account goes on to badge settings, prefilled from the social profile
                    // (empty for email signups).
                    if (registered) {
                        EventBadgeSettings fragment =
                                EventBadgeSettings.newInstance(ProfileDataBundle.fromSocialPerson(socialPerson));
                        getBaseActivity().switchContent(fragment);
                    }
                })
        );
    }

    @Override
    public void onSocialNetworkManagerInitialized() {
        //when init SocialNetworks - get and setup login only for initialized SocialNetworks
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        }
    }

    @Override
    public void onLoginSuccess(int socialNetworkID) {
        Timber.d("onLoginSuccess: " + socialNetworkID);
        // Cancels a pending person request before starting a new one, so repeated login successes
        // do not stack requests.
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).cancelGetCurrentSocialPersonRequest();
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).requestCurrentPerson();
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        // Every social network error goes through handleError, which subclasses may override.
        handleError(socialNetworkID, errorMessage);
    }


    @Override
    public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
        Timber.d("onRequestSocialPersonSuccess: " + socialPerson.name);

        unsubscribeOnDestroy(
                Observable.defer(() -> {
                    return mSocialProvider
                            .login(Utils.getBrivivelSocialNetworkById(socialNetworkID), socialPerson.id)
                            .flatMap(loginResponse -> {
                                // Save metadata
                                return RxUtils.saveSocialMetadata(socialPerson, socialNetworkID, mSocialProvider, mMapper)
                                        .map(ignored -> loginResponse);
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(ex -> Timber.e(ex, "ERROR"))
                .retry(3)
                .first()
                .subscribe(response -> {
                            boolean registered = response.action == LoginResponse.Action.register;
                            loginedAction(registered, socialPerson);
                        },
                        ex -> Utils.userError(getActivity(), ex, "Can not request user social data",
                                "request social person error")
                )
        );
    }

    protected void handleError(int socialNetworkID, String errorMessage) {
        Timber.d("handleError: " + socialNetworkID + " with message: " + errorMessage);
        // The callback can arrive after the fragment is detached, when there is no activity to
        // show an alert in.
        Activity activity = getActivity();
        if (activity != null){
            Utils.showAlert(activity, "ERROR: " + errorMessage);
        }
    }

    /**
     * An already connected network skips straight to fetching the person; otherwise any pending
     * login request is cancelled and a fresh one started, whose result arrives in onLoginSuccess
     * or onError.
     */
    protected void loginWith(int networkId) {
        if (!mSocialNetworkManager.getSocialNetwork(networkId).isConnected()) {
            mSocialNetworkManager.getSocialNetwork(networkId).cancelLoginRequest();
            mSocialNetworkManager.getSocialNetwork(networkId).requestLogin();
        } else {
            onLoginSuccess(networkId);
        }
    }
}
