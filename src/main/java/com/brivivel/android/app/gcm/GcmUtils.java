/*
 * Checks that Google Play services are available and registers the device for cloud messaging.
 * attemptToRegisterGCM requests a registration id on the io scheduler and hands it to the social
 * provider's registerGcmToken. On success it stores the returned id, along with the current app
 * version code, in the default shared preferences. getRegistrationId reads these back and reports
 * no registration when the id is missing or the stored version differs from the current one.
 */
package com.brivivel.android.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.brivivel.android.app.providers.SocialProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class GcmUtils {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code for the Play services error dialog; the result of that dialog comes back to the
     * activity under this code.
     */
    private final static int    PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Returns true only for SUCCESS. A user-recoverable error shows the resolution dialog and
     * still returns false.
     */
    public static boolean checkPlayServices(Activity context) {
        boolean result = false;
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        } else {
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.d("This device is not supported.");
            }

        }

        return result;
    }

    /**
     * Returns true once registration has started; the outcome arrives asynchronously, and failures
     * are only logged.
     */
    public static boolean attemptToRegisterGCM(Activity context, SocialProvider socialProvider) {
        // Check device for Play Services APK.
        boolean result = false;

        if (checkPlayServices(context)) {
            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            getRegistrationId(context, prefs);

            // After an error, retry(3) resubscribes up to three more times, and timeout ends the
            // chain with an error if no id arrives within ten minutes. On success, the id returned
            // by registerGcmToken is stored together with the version code.
            registerGCMObservable(gcm)
                    .flatMap(socialProvider::registerGcmToken)
                    .retry(3)
                    .timeout(10, TimeUnit.MINUTES)
                    .subscribe(
                            (String registrationId) ->
                                            prefs.edit()
                                                    .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                                                    .putString(PROPERTY_REG_ID, registrationId)
                                                    .commit()
                            , (Throwable throwable) -> Timber.e(throwable, "Can not register GCM"));

            result = true;
        } else {
            Timber.i("No valid Google Play Services APK found.");
        }

        return result;
    }

    /**
     * Async.start runs the call on the io scheduler and delivers its single result to subscribers.
     * The IOException is wrapped so that it reaches them as onError.
     */
    private static Observable<String> registerGCMObservable(final GoogleCloudMessaging gcm) {
        return Async.start(
                new Func0<String>() {
                    @Override
                    public String call() {
                        try {
                            return gcm.register(SENDER_ID);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                },
                Schedulers.io()
        );
    }

    /**
     * Returns "" when the id is missing or stale. For example, if the id was stored under version
     * 12 and the app is now at 13, the result is "".
     */
    private static String getRegistrationId(Context context, SharedPreferences prefs) {
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Timber.d("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Timber.d("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package and turns the checked NameNotFoundException
     * into an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
