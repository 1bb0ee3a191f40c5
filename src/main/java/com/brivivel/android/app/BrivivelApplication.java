package com.brivivel.android.app;

import com.brivivel.android.app.keen.KeenHelper;

import timber.log.Timber;

/**
 * The application class of the manifest: logging and analytics are set up at start.
 */
public class BrivivelApplication extends BaseBrivivelApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        KeenHelper.initializeKeen(this);
    }
}
