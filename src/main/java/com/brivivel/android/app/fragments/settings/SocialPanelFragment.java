/*
 * Shows one connect row per social network, with the email row first, and keeps the rows in step
 * with the profile, an optional badge and the server's social settings by re-rendering on every
 * combined emission. A row's connect button links an unlinked network by logging in, fetching the
 * person and connecting them, or unlinks a linked one; it then asks for a profile refresh. In
 * badge mode each linked row also gets a switch. The user's flips are kept in mapSwitchState and
 * are written to the badge only when a caller invokes save. Dependencies are injected in onAttach,
 * before the view code uses them.
 */
package com.brivivel.android.app.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.Triple;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.SocialSwitch;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class SocialPanelFragment extends BaseAppFragment {

    /**
     * Badge settings are stored as disabled flags under the key DISABLE plus the network's enum
     * name, so a stored true means the network is off.
     */
    private static final String DISABLE = "disable_";
    public static final String IS_FOR_BADGE = "isForBadge";
    protected static final String BADGE_ID = "badgeId";

    /**
     * Item i of this list is paired with SocialNetwork.values()[i] and isVisibleState[i], so this
     * order must match the enum's order.
     */
    @InjectViews({R.id.email_switch, R.id.twitter_switch, R.id.facebook_switch, R.id.google_switch, R.id.linkedin_switch}) List<SocialSwitch> mSocialSwitches;
    @InjectView(R.id.social_panel_container) ViewGroup mButtonsLayout;

    @InjectView(R.id.progress_bar) ProgressBar mProgressBar;

    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject ObjectMapper mMapper;

    private String badgeId;
    private boolean isForBadge;

    /**
     * Holds only the switches the user has flipped, keyed by network name, and it outlives
     * re-renders so a later emission does not overwrite an unsaved choice.
     */
    private Map<String,Boolean> mapSwitchState = new HashMap<>();
    private SocialNetworkManager mSocialNetworkManager;

    @Override
    public void onAttach(Activity activity) {
        // Injection happens here so the injected providers and mapper are set before onViewCreated
        // subscribes.
        super.onAttach(activity);
        ((BaseAppActivity) getActivity()).getObjectGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, as newInstance guarantees; a fragment built without
        // arguments fails here.
        badgeId = getArguments().getString(BADGE_ID);
        isForBadge = getArguments().getBoolean(IS_FOR_BADGE);
        // This manager is later used by socialButtonAction to find the platform network for login,
        // person requests and logout.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_panel, container, false);

        // Binds the annotated views, including the switch list in annotation order.
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a badge id a single null badge is emitted, because combineLatest only emits once
        // every source has emitted at least once.
        Observable<Badge> badgeObs = badgeId != null ? mReactiveDataFacade.getBadgesUpdates(badgeId) : Observable.just(null);
        // The spinner stays up until an emission with a non-null profile passes the filter below.
        setProgress(true);

        // Any later profile, badge or settings update re-runs the whole render, so each step below
        // must also work when applied again to views already set up.
        unsubscribeOnDestroy(
                Observable.combineLatest(
                        mReactiveDataFacade.getProfileUpdates(),
                        badgeObs,
                        mReactiveDataFacade.getSocialSettings(),
                        Triple::new
                ).observeOn(AndroidSchedulers.mainThread())
                        .filter(it -> it.first != null)
                        .subscribe((t)->{

                            setProgress(false);
                            Profile profile = t.first;
                            Badge badge = t.second;
                            SocialSettings socialSettings = t.third;

                            // A false entry hides that row; the first entry, the email row, is
                            // never switched off by the server settings.
                            boolean[] isVisibleState = {true,
                                    socialSettings.twitterLogin,
                                    socialSettings.facebookLogin,
                                    socialSettings.googleLogin,
                                    socialSettings.linkedinLogin };

                            final Map<String, String> social = profile.social;
                            Map<String, String> profileSettings = profile.settings;

                            // the email entry is hidden on the badge panel
                            if(isForBadge){
                                isVisibleState[0] = false;
                            }

                            for (int i = 0; i < mSocialSwitches.size(); i++) {
                                if(!isVisibleState[i]){
                                    mSocialSwitches.get(i).setVisibility(View.GONE);
                                    continue;
                                }
                                // Shown again when a settings update turns the network back on.
                                mSocialSwitches.get(i).setVisibility(View.VISIBLE);

                                final SocialNetwork sn = SocialNetwork.values()[i];
                                final SocialSwitch switchWidget = mSocialSwitches.get(i);
                                final String snName = sn.name();
                                final String snId = social.get(snName);

                                // The listener is removed before state is set, so the programmatic
                                // setActive calls do not record a user toggle in mapSwitchState.
                                switchWidget.setSwitchListener(null);

                                if(!TextUtils.isEmpty(snId)){
                                    boolean enabled = true;

                                    // The brivivel id itself is shown as the account name.
                                    if(snName.equals(SocialNetwork.brivivel.name())) {
                                        switchWidget.setAccountName(snId);
                                    } else {
                                        try {
                                            // Reads the JSON under "<name>_metadata" as a string
                                            // map and shows its "nickname"; if the entry is
                                            // missing or malformed, the error is logged and the
                                            // account name is left unchanged.
                                            Map<String, String> snSettings = mMapper.readValue(profileSettings.get(snName + "_metadata"),
                                                    mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));

                                            switchWidget.setAccountName(snSettings.get("nickname"));
                                        } catch (Exception e) {
                                            Timber.e(e, "Error while parsing social values");
                                        }

                                        if (isForBadge) {
                                            Boolean toggled = mapSwitchState.get(snName);
                                            // The user's unsaved toggle wins; else the badge's
                                            // stored setting, inverted to get "enabled", or true
                                            // if there is none.
                                            enabled = toggled != null ? toggled : Utils.nullSafe(() -> !badge.settings.get(DISABLE + snName), true);
                                            // The saved choice, or else the badge setting, is
                                            // applied before the listener is attached, so only
                                            // real user flips reach the map. A null badge or
                                            // missing key falls back to true through nullSafe.
                                            switchWidget.setActive(enabled);

                                            // Records every user flip, including flips back to the
                                            // original value, so save later writes each touched
                                            // network.
                                            switchWidget.setSwitchListener((button, isChecked)->{
                                                mapSwitchState.put(snName, isChecked);
                                            });
                                        }
                                    }
                                    // The switch is only shown on the badge panel; elsewhere a
                                    // linked row simply shows its account name.
                                    switchWidget.showSwitch(isForBadge);
                                    // Linked brivivel and linked non-badge entries stay active
                                    // because enabled is still true.
                                    switchWidget.setActive(enabled);

                                }else{
                                    // Unlinked rows never show a switch, so the user cannot enable
                                    // a badge for a network that is not connected.
                                    switchWidget.showSwitch(false);
                                    switchWidget.setActive(false);
                                }

                                // snId is captured from this render. An empty or null id makes the
                                // click a connect, and any other id makes it a disconnect.
                                switchWidget.setConnectOnClickListener(v->socialButtonAction(sn,snId));
                            }
                        }));
    }

    private void setProgress(boolean isProgress) {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout while loading.
        mButtonsLayout.setVisibility(isProgress ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(isProgress ? View.VISIBLE : View.GONE);
    }

    private void socialButtonAction(SocialNetwork socialNetworkId, String accountId) {
        setProgress(true);
        // This default emission lets the brivivel branch, which only navigates, still flow through
        // the profile refresh and the toast.
        Observable<String> actionObservable = Observable.just("ok");

        com.androidsocialnetworks.lib.SocialNetwork socialNetwork = Utils.getSocialNetworkByBrivivelSn(mSocialNetworkManager, socialNetworkId);

        if (TextUtils.isEmpty(accountId)) {
            // sn is unlinked
            if(socialNetworkId != SocialNetwork.brivivel){
                // An already connected platform session skips login. The fetched person is then
                // passed to profileConnectAndFill to link it and fill the profile.
                actionObservable = (socialNetwork.isConnected() ?
                        SocialManagerUtils.requestPersonObservable(socialNetwork) :
                        SocialManagerUtils.loginObservable(socialNetwork)
                            .flatMap(result -> SocialManagerUtils.requestPersonObservable(socialNetwork)))
                        .flatMap(p -> Utils.profileConnectAndFill(p, socialNetwork, mSocialProvider, mMapper));
            } else {
                // The brivivel entry has no platform login, so linking it opens the signup step
                // instead.
                getBaseActivity().switchContent(SignupStep2Fragment.newInstance(true));
            }

        } else {
            // Unlinks on the server. An RPC error whose message contains "Permission" is turned
            // into an ExplainedException saying the last network cannot be disconnected; other
            // errors pass through unchanged.
            actionObservable = mSocialProvider.profileDisconnect(socialNetworkId, accountId)
                    .onErrorResumeNext(ex -> {
                        Throwable res = ex;

                        if(ex instanceof JsonRpcException && ((JsonRpcException) ex).mRpcError.message.contains("Permission")){
                            res = new ExplainedException("Can not disconnect last Social Network.", ex);
                        }

                        return Observable.error(res);
                    })
                    .doOnNext(ok -> {if(socialNetwork != null)socialNetwork.logout(); });
        }

        // Either branch then asks for the profile to be refreshed; finallyDo clears the spinner on
        // success and on error, and the subscription ends with the view.
        unsubscribeOnDestroyView(
                actionObservable
                        .flatMap(ok -> mReactiveDataFacade.updateProfile())
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(()-> setProgress(false))
                        .subscribe(updated -> Toast.makeText(getActivity(), "Profile updated", Toast.LENGTH_SHORT).show(),
                                ex -> Utils.userError(getActivity(), ex, "Can not login", "SN connect/disconnect error")));

    }

    /**
     * Sends one badgeSettings call per flipped network, with the flag inverted. For example, {n:
     * true} becomes badgeSettings(badgeId, "disable_n", false). mergeDelayError lets every call
     * finish even if one fails. The result is true when all succeed, including when nothing was
     * flipped, and false after logging if any call failed. The map is not cleared here.
     */
    public Observable<Boolean> save(final String badgeId){
        return Observable.mergeDelayError(
                Observable.from(mapSwitchState.keySet())
                        .map(k -> {
                            Boolean enabled = mapSwitchState.get(k);
                            return mSocialProvider.badgeSettings(badgeId, DISABLE + k, !enabled);
                        })
        ).count()
                .map(it -> true)
                .onErrorReturn(ex -> {
                    Timber.e(ex, "badge settings save failed");
                    return false;
                });
    }

    /**
     * The only place that sets the arguments onCreate reads; badgeId may be null, in which case no
     * badge is loaded.
     */
    public static SocialPanelFragment newInstance(boolean isForBadge, String badgeId) {
        SocialPanelFragment fragment = new SocialPanelFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BADGE_ID, badgeId);
        bundle.putBoolean(IS_FOR_BADGE, isForBadge);
        fragment.setArguments(bundle);
        return fragment;
    }

}
