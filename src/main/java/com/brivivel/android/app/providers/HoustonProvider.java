/*
 * Fetches the stage config over HTTP from a URL built from the config service setting, the app id
 * and an optional event id, and broadcasts each parsed config through a behavior subject observed
 * on the main thread. The first getApplicationConfig call starts a load, and refresh forces
 * another and reports its progress. Each load is cached and subscribed once internally. On success
 * it stores the app color and publishes the config. On failure it publishes the error and, as long
 * as no config has ever arrived, lets the next subscriber load again.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;

import timber.log.Timber;

/**
 * The config of the graph's stage: the application config (no event id) or the event config,
 * from the server's config service (setting service_config_url).
 */
@Singleton
public class HoustonProvider {

    private final OkHttpClient mClient;
    private final ObjectMapper mMapper;
    private final SharedPreferences mAppPreferences;
    private final SocialProvider mSocialProvider;
    private final String mConfigUrl;

    /**
     * Holds the last config and replays it to new subscribers; each successful load adds one.
     */
    private final BehaviorSubject<AppStageConfig> mConfig = BehaviorSubject.create();
    /**
     * Subscribers see only failures that happen after they subscribe; earlier ones are not
     * replayed.
     */
    private final PublishSubject<Throwable> mErrors = PublishSubject.create();
    /**
     * Guarded by the instance lock; it is true from the start of a load and is reset only by a
     * failure before any config has arrived.
     */
    private boolean mLoaded;
    /**
     * Written without the lock when a config arrives and read under the lock in onError, hence
     * volatile.
     */
    private volatile boolean mHasConfig;

    @Inject
    public HoustonProvider(Context context, OkHttpClient client, ObjectMapper mapper,
                           @ForApplication SharedPreferences appPreferences,
                           SocialProvider socialProvider,
                           @AppId String appId, @EventId String eventId) {
        mClient = client;
        mMapper = mapper;
        mAppPreferences = appPreferences;
        mSocialProvider = socialProvider;
        // With base "cfg/", app "a1" and event "e9" the URL is "cfg/a1/e9"; a null event id gives
        // "cfg/a1".
        mConfigUrl = context.getString(R.string.service_config_url) + appId
                + (eventId != null ? "/" + eventId : "");
    }

    /**
     * The latest config and each later one, on the main thread. The first subscriber starts
     * the first load.
     */
    public Observable<AppStageConfig> getApplicationConfig() {
        synchronized (this) {
            // Only the first caller, or the first one after a failed load with no config, starts a
            // request; the others just subscribe.
            if (!mLoaded) {
                load();
            }
        }
        // A subscriber gets the latest config at once if there is one, then each later one.
        return mConfig.observeOn(AndroidSchedulers.mainThread());
    }

    /** The failures of the config loads. */
    public Observable<Throwable> errors() {
        return mErrors;
    }

    /**
     * Loads the config again, starting now. Emits true, then false once the load has ended
     * (on the main thread).
     */
    public Observable<Boolean> refresh() {
        // A ReplaySubject, so a subscriber arriving after the load has ended still sees true and
        // then false.
        final ReplaySubject<Boolean> loading = ReplaySubject.create();
        loading.onNext(true);
        // Both error and completion end the flag. The config reaches subscribers through
        // getApplicationConfig and a failure through errors(). The load runs whatever the value of
        // mLoaded.
        load().subscribe(config -> { }, ex -> done(loading), () -> done(loading));
        return loading.observeOn(AndroidSchedulers.mainThread());
    }

    private static void done(ReplaySubject<Boolean> loading) {
        loading.onNext(false);
        loading.onCompleted();
    }

    /**
     * Sends a demo request; emits true when the server has taken it, false when it failed.
     */
    public Observable<Boolean> requestADemo(String name, String email, String company, String phone) {
        // The server's reply value is ignored: any reply counts as success and any error becomes
        // false, so the returned stream does not end in an error.
        return mSocialProvider.call("requestDemo", "name", name, "email", email,
                "company", company, "phone", phone)
                .map(ok -> true)
                .onErrorReturn(ex -> {
                    Timber.e(ex, "demo request failed");
                    return false;
                });
    }

    private synchronized Observable<AppStageConfig> load() {
        // Set before the request, so concurrent getApplicationConfig calls do not start a second
        // one.
        mLoaded = true;
        final Request request = new Request.Builder().url(mConfigUrl).build();
        final Observable<AppStageConfig> config = RxUtils.fromOkCall(mClient.newCall(request))
                .flatMap(this::readConfig)
                .cache();
        // This subscription starts the request, so delivery and error handling do not depend on
        // any outside subscriber.
        config.subscribe(this::onConfig, this::onError);
        return config;
    }

    private Observable<AppStageConfig> readConfig(Response response) {
        try {
            // The body is read before the status check, so the response is consumed even on an
            // HTTP error.
            final String body = response.body().string();
            if (!response.isSuccessful()) {
                // A status outside 2xx becomes an IOException naming the URL and the code.
                throw new IOException("config " + mConfigUrl + ": HTTP " + response.code());
            }
            return Observable.just(mMapper.readValue(body, AppStageConfig.class));
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    private void onConfig(AppStageConfig config) {
        // Only data of type AppConfigDetails carries the app color; other data types skip this
        // step.
        if (config.data instanceof AppConfigDetails) {
            final AppConfigDetails details = (AppConfigDetails) config.data;
            if (details.appearance != null && details.appearance.color != null) {
                try {
                    // parseColor accepts forms such as "#RRGGBB" and throws on anything else,
                    // which is logged and leaves the stored color unchanged.
                    mAppPreferences.edit()
                            .putInt("app_color", Color.parseColor(details.appearance.color))
                            .apply();
                } catch (IllegalArgumentException e) {
                    Timber.e(e, "bad app color %s", details.appearance.color);
                }
            }
        }
        // Set before publishing, so a later failed load no longer reopens loading.
        mHasConfig = true;
        mConfig.onNext(config);
    }

    private void onError(Throwable ex) {
        Timber.e(ex, "config load failed");
        synchronized (this) {
            // Without any config yet, the next subscriber tries again.
            if (!mHasConfig) {
                // Once any config has arrived, a failure keeps mLoaded true, and only refresh
                // loads again.
                mLoaded = false;
            }
        }
        mErrors.onNext(ex);
    }
}
