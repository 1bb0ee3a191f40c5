package com.brivivel.android.app.activities.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import javax.inject.Inject;

import dagger.ObjectGraph;

/**
 * An activity for one app id and, optionally, one event id (see {@link #putArgs}). Its object
 * graph is the app graph plus the activity module of the event; the activity and its Injectable
 * screens are injected from it.
 */
public abstract class BaseAppActivity extends BaseActivity {

    public static final String PARAM_APP_ID = "BaseAppActivity.PARAM_APP_ID";
    public static final String PARAM_EVENT_ID = "BaseAppActivity.PARAM_EVENT_ID";

    private static final int DEFAULT_APP_COLOR = 0xFF249CDD;

    @Inject HoustonProvider mHoustonProvider;
    @Inject HelperRepository mHelperRepository;
    @Inject BriefcaseHelper mBriefcaseHelper;
    @Inject KeenHelper mKeenHelper;
    @Inject @BriefcaseEventId String mBriefcaseEventId;
    @Inject @ForApplication protected SharedPreferences mAppPreferences;
    @Inject protected AppMetadataHelper mAppMetadataHelper;

    private ObjectGraph mObjectGraph;

    /**
     * Puts the app id and the event id (either may be null) into an intent for such an activity.
     */
    public static void putArgs(Intent intent, String appId, String eventId) {
        intent.putExtra(PARAM_APP_ID, appId);
        intent.putExtra(PARAM_EVENT_ID, eventId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate: fragments restored there are injected from this graph.
        getObjectGraph().inject(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * The app id of the intent, else the build's own (string builder_app_id).
     */
    public String getAppId() {
        String appId = getIntent().getStringExtra(PARAM_APP_ID);
        return appId != null ? appId : getString(R.string.builder_app_id);
    }

    /**
     * The event id of the intent, or null for the app level.
     */
    public String getEventId() {
        return getIntent().getStringExtra(PARAM_EVENT_ID);
    }

    public ObjectGraph getObjectGraph() {
        if (mObjectGraph == null) {
            mObjectGraph = BaseBrivivelApplication.getApp(this)
                    .getObjectGraph(getAppId())
                    .plus(new BrivivelActivityModule(getEventId()));
        }
        return mObjectGraph;
    }

    public HoustonProvider getHoustonProvider() {
        return mHoustonProvider;
    }

    public HelperRepository getHelperRepository() {
        return mHelperRepository;
    }

    public BriefcaseHelper getBriefcaseHelper() {
        return mBriefcaseHelper;
    }

    public KeenHelper getKeenHelper() {
        return mKeenHelper;
    }

    public String getBriefcaseEventId() {
        return mBriefcaseEventId;
    }

    /**
     * The app's colour (preference app_color of the app), by default blue.
     */
    public int getAppColor() {
        return mAppPreferences.getInt("app_color", DEFAULT_APP_COLOR);
    }

    /**
     * Shows the fragment's title in the action bar, the application's name when it has none.
     */
    public void setupTitle(BaseFragment fragment) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = fragment.getTitle(this);
            actionBar.setTitle(title != null ? title : mAppMetadataHelper.getApplicationName());
            actionBar.setSubtitle(null);
        }
    }

    /**
     * Results of activities started by the activity itself (e.g. android-crop's) go on to the
     * content screen and to the social networks' manager; those a fragment started went to that
     * fragment already.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) != 0) {
            return;
        }
        Fragment content = getContentFragment();
        if (content != null) {
            content.onActivityResult(requestCode, resultCode, data);
        }
        Fragment socialManager = getSupportFragmentManager().findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG);
        if (socialManager != null) {
            socialManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
