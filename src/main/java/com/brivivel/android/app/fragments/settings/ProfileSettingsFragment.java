/*
 * Provides the general settings panel: a private-messaging toggle, a badge count, a badges button
 * hidden in single-event apps, logout, and views of the privacy policy and terms assets. The
 * toggle follows profile updates and writes its inverse as the disable-messaging setting, then
 * refreshes the profile. Logout clears the per-event preference file of each known event, logs out
 * on the server, clears app preferences, logs out every initialized social network, and restarts
 * the main activity. All subscriptions end when the view or fragment is destroyed.
 */
package com.brivivel.android.app.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class ProfileSettingsFragment extends BaseAppFragment implements Injectable {

    public static ProfileSettingsFragment newInstance() {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        return fragment;
    }

    /**
     * Profile settings key; its value is the inverse of the toggle, so "true" means messaging is
     * off.
     */
    private static final String DISABLE_MESSAGING = "disable_messaging";

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @InjectView(R.id.badges_button)
    View badgesButton;

    @InjectView(R.id.private_messages_container)
    ViewGroup mPrivateMessagesContainer;

    @InjectView(R.id.badges_count_textview)
    TextView mBadgesCountTextView;

    @AppId
    @Inject
    String appId;

    @Inject
    SocialProvider mSocialProvider;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    private SocialNetworkManager mSocialNetworkManager;

    @Override
    protected int getLayoutResource() {
        return R.layout.panel_general_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that logout can log out of each social network it has
        // initialized.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        final CompoundButton button;
        // Switch needs API 14, which is why NewApi lint is suppressed on this method; older
        // devices get a CheckBox with the same checked semantics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button = new Switch(getActivity());
        } else {
            button = new CheckBox(getActivity());
        }

        mPrivateMessagesContainer.addView(button, layoutParams);

        // parseBoolean is false for null or anything other than "true" in any case, so a missing
        // setting counts as messaging enabled; "true" gives false and an unchecked toggle.
        final Observable<Boolean> chatEnabled = mReactiveDataFacade
                .getProfileUpdates()
                .filter(profile -> profile != null)
                .map(profile -> !Boolean.parseBoolean(profile.settings.get(DISABLE_MESSAGING)))
                .observeOn(AndroidSchedulers.mainThread());
        unsubscribeOnDestroyView(chatEnabled.subscribe(button::setChecked));
        button.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checked sends "false" and unchecked sends "true"; errors are only logged and the
            // toggle is not reverted.
            unsubscribeOnDestroyView(mSocialProvider.profileSettings(DISABLE_MESSAGING, Boolean.toString(!isChecked))
                    .flatMap(ok -> mReactiveDataFacade.updateProfile())
                    .subscribe(
                            ok -> {},
                            ex -> Timber.e(ex, "disable messages error")));
        });

        //hide badges for single-event apps
        unsubscribeOnDestroyView(mHoustonProvider
                .getApplicationConfig()
                .map(c -> c.data.isSingle())
                .subscribe(isSingle -> {
                    badgesButton.setVisibility(isSingle ? View.GONE : View.VISIBLE);
                }));

        unsubscribeOnDestroyView(mReactiveDataFacade
                .getMyBadgesUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badges -> {
                    // A null badge list is shown as a count of 0.
                    mBadgesCountTextView.setText(Integer.toString(badges != null ? badges.size() : 0));
                })
        );
    }

    @OnClick(R.id.badges_button)
    protected void showBadges() {
        getBaseActivity().switchContent(BadgesListFragment.newInsance());
    }

    @OnClick(R.id.logout_button)
    protected void logout() {
        // Takes the first event list, or an empty one, and flattens it to event ids;
        // lastOrDefault(null) makes the chain go on to the server logout even when there are no
        // events.
        unsubscribeOnDestroy(mReactiveDataFacade.getEventListUpdates()
                .map(resp -> resp.items)
                .firstOrDefault(Collections.emptyList())
                .lift(new FlattenOperator<Event>())
                .map(event -> event.id)
                .doOnNext(eventId -> {
                    clearEventData(eventId);
                })
                .lastOrDefault(null)
                .flatMap(ignored -> mSocialProvider.logout())
                .doOnNext(s -> {
                    // Clears app-level preferences, then the preference file built with a null
                    // event id, named with the literal "null", for example "storate_a_null" for
                    // app id "a".
                    mSharedPreferences.edit().clear().apply();
                    clearEventData(null);
                    for (final SocialNetwork socialNetwork: mSocialNetworkManager.getInitializedSocialNetworks()) {
                        socialNetwork.logout();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        any -> {
                            // The main activity is restarted with only the app id and this
                            // activity is finished.
                            final Intent intent = new Intent(getActivity(), MainActivity.class);
                            BaseAppActivity.putArgs(intent, appId, null);
                            startActivity(intent);
                            getActivity().finish();
                        },
                        ex -> {
                            Utils.userError(getActivity(), ex, "Can not logout now", "can not logout");
                        })
        );
    }

    private void clearEventData(final String eventId) {
        // The file name combines app id and event id, for example app id "a" and event "e1" give
        // "storate_a_e1".
        final String prefName = String.format("storate_%s_%s", appId, eventId);
        final SharedPreferences prefs = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    @OnClick(R.id.private_policy_button)
    protected void openPrivatePolicy() {
        openAssetResource("privacy_policy.html", getString(R.string.private_policy));
    }

    @OnClick(R.id.terms_of_services_button)
    protected void openTermsOfServices() {
        openAssetResource("terms.html", getString(R.string.terms_of_services));
    }

    private void openAssetResource(final String name, final String title) {
        // The asset is read on the io scheduler, and closed. IOException is rethrown unchecked so it
        // reaches the error callback, where it is only logged.
        Async.start(() -> {
            // The whole asset is read into one UTF-8 string, which is handed to the web view
            // fragment as its content along with the title.
            try (BufferedSource source = Okio.buffer(Okio.source(getActivity().getAssets().open(name)))) {
                return source.readUtf8();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(content -> getBaseActivity().switchContent(WebViewFragment.newInstance(title, content, false))
        , ex -> Timber.e(ex, "Error opening %s", name));
    }
}
