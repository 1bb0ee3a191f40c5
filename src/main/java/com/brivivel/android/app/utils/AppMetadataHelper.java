/*
 * Keeps a few facts from the latest application config in the application preferences: the
 * single-event flag, the appearance title and the logo URL. It also stores the logo as a file in
 * the app's private files directory. update writes the flag and title, and starts a download only
 * when the logo URL is new or its file is gone. isSingle and getApplicationName read the stored
 * values with fallbacks. The icon URL preference is written only after a download succeeds, so it
 * records which logo the file holds.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import okio.BufferedSink;
import okio.Okio;

import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * What the app knows of itself from its last application config (kept in the app's
 * preferences): whether it is a single-event app, its name and its icon.
 */
public class AppMetadataHelper {

    /**
     * PREF_ICON_URL holds the URL of the logo last downloaded, not just the last one seen.
     */
    private static final String PREF_SINGLE = "metadata_single";
    private static final String PREF_NAME = "metadata_name";
    private static final String PREF_ICON_URL = "metadata_icon_url";

    private final Context mContext;
    private final String mAppId;
    private final SharedPreferences mPreferences;
    private final OkHttpClient mClient;

    @Inject
    public AppMetadataHelper(Context context, @AppId String appId,
                             @ForApplication SharedPreferences preferences, OkHttpClient client) {
        mContext = context;
        mAppId = appId;
        mPreferences = preferences;
        mClient = client;
    }

    /**
     * The file that holds the icon of the app id.
     */
    public static File getFileForIcon(String appId, Context context) {
        // The path depends only on the app id, so each app id has one icon file in getFilesDir,
        // overwritten by every download.
        return new File(context.getFilesDir(), "app_icon_" + appId);
    }

    public boolean isSingle() {
        // false until a config has been stored.
        return mPreferences.getBoolean(PREF_SINGLE, false);
    }

    /**
     * The title of the app's appearance, else the label of the installed application.
     */
    public String getApplicationName() {
        String name = mPreferences.getString(PREF_NAME, null);
        // A name is stored only when a config had a non-empty title, so until then the installed
        // application's label is used.
        return name != null ? name : mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    /**
     * Keeps what the application config tells, and fetches the app's logo into
     * {@link #getFileForIcon} when it changed.
     */
    public void update(AppStageConfig config) {
        // The single flag is written on every update, whatever type config.data is.
        SharedPreferences.Editor editor = mPreferences.edit().putBoolean(PREF_SINGLE, config.data.isSingle());
        String iconUrl = null;
        if (config.data instanceof AppConfigDetails && ((AppConfigDetails) config.data).appearance != null) {
            AppConfigDetails details = (AppConfigDetails) config.data;
            // An empty or missing title leaves any previously stored name in place.
            if (!TextUtils.isEmpty(details.appearance.title)) {
                editor.putString(PREF_NAME, details.appearance.title);
            }
            // Without an AppConfigDetails appearance or logo, iconUrl stays null, so no download
            // starts and any existing icon file is left as is.
            iconUrl = details.appearance.logo == null ? null : details.appearance.logo.getURL();
        }
        editor.apply();

        File iconFile = getFileForIcon(mAppId, mContext);
        // The download is skipped only when the URL equals the one last downloaded and the file
        // still exists. A new URL or a deleted file fetches again.
        if (!TextUtils.isEmpty(iconUrl)
                && !(iconUrl.equals(mPreferences.getString(PREF_ICON_URL, null)) && iconFile.exists())) {
            final String url = iconUrl;
            // download is handed to RxUtils.async with the io scheduler. The URL is recorded only
            // on success, so a failed download is retried at the next update.
            RxUtils.async(() -> download(url, iconFile), Schedulers.io())
                    .subscribe(file -> mPreferences.edit().putString(PREF_ICON_URL, url).apply(),
                            ex -> Timber.e(ex, "can not load the app icon %s", url));
        }
    }

    private File download(String url, File file) {
        try {
            Response response = mClient.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // Okio.sink(file) writes the file from its start, replacing any earlier icon.
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(response.body().source());
            sink.close();
            response.body().close();
            return file;
        } catch (IOException e) {
            // The IOException is rethrown unchecked so it can leave the lambda; the error callback
            // in update logs it.
            throw new RuntimeException(e);
        }
    }
}
