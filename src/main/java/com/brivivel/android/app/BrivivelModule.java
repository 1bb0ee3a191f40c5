package com.brivivel.android.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.rpc.JsonRpcClient;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The app-level bindings of one app id: the application, its preferences and the network and
 * JSON tools. Everything that depends on the event lives in {@link BrivivelActivityModule}.
 */
@Module(library = true, complete = false)
public class BrivivelModule {

    private final Application mApplication;
    private final String mAppId;

    public BrivivelModule(Application application, String appId) {
        mApplication = application;
        mAppId = appId;
    }

    @Provides Application provideApplication() {
        return mApplication;
    }

    @Provides Context provideContext() {
        return mApplication;
    }

    @Provides @AppId String provideAppId() {
        return mAppId;
    }

    /**
     * The preferences of the app id: the signed-in session, the app colour, ...
     */
    @Provides @Singleton @ForApplication SharedPreferences provideAppPreferences() {
        return mApplication.getSharedPreferences("app_" + mAppId, Context.MODE_PRIVATE);
    }

    @Provides @Singleton ObjectMapper provideObjectMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Provides @Singleton OkHttpClient provideOkHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        return client;
    }

    @Provides @Singleton JsonRpcClient provideJsonRpcClient(OkHttpClient client, ObjectMapper mapper) {
        return new JsonRpcClient(client, mapper, mApplication.getString(R.string.service_rpc_url));
    }
}
