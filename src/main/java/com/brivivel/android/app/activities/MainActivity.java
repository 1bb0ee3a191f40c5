package com.brivivel.android.app.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.gcm.GcmUtils;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * The launcher: the left menu in a drawer beside the content. Its first screen is the timeline
 * for an event (or single-event app) and the guide dashboard for an application of many events.
 */
public class MainActivity extends BaseAppActivity {

    private static final String PREF_INSTALL_REPORTED = "keen_install_reported";

    @Inject SocialProvider mSocialProvider;

    private final CompositeSubscription mSubscriptions = new CompositeSubscription();
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ProgressLayout mProgressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mProgressLayout = (ProgressLayout) findViewById(R.id.main_progress_layout);

        if (savedInstanceState == null) {
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.left_drawer, new LeftMenuFragment())
                    .commit();

            reportLaunch();
            GcmUtils.attemptToRegisterGCM(this, mSocialProvider);
        }

        mSubscriptions.add(getHoustonProvider().getApplicationConfig()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConfig, ex -> Timber.e(ex, "application config")));
        mSubscriptions.add(getHoustonProvider().errors()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ex -> {
                    Timber.e(ex, "config loading failed");
                    if (getContentFragment() == null) {
                        mProgressLayout.switchState(ProgressLayout.State.ERROR, getString(R.string.config_load_error));
                    }
                }));
    }

    private void reportLaunch() {
        SharedPreferences preferences = mAppPreferences;
        if (!preferences.getBoolean(PREF_INSTALL_REPORTED, false)) {
            getKeenHelper().reportInstall();
            preferences.edit().putBoolean(PREF_INSTALL_REPORTED, true).apply();
        }
        getKeenHelper().reportSession();
    }

    private void onConfig(AppStageConfig config) {
        if (config == null) {
            return;
        }
        if (getEventId() == null) {
            mAppMetadataHelper.update(config);
        }
        if (getContentFragment() == null) {
            showHome(config);
        }
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    /**
     * The timeline for an event config, the guide dashboard (grid, or list when the appearance
     * asks for "list") for an application config.
     */
    private void showHome(AppStageConfig config) {
        if (config.data.isEventOrSingleEvent()) {
            LeftMenuFragment leftMenu = getLeftMenu();
            if (leftMenu != null && leftMenu.getView() != null) {
                leftMenu.openTimeline();
            } else {
                switchContent(TimeLineFragment.newInstance(), true, false);
            }
        } else if (config.data instanceof AppConfigDetails
                && ((AppConfigDetails) config.data).appearance != null
                && "list".equals(((AppConfigDetails) config.data).appearance.dashboard)) {
            switchContent(GuideDashboardListFragment.newInstance(), true, false);
        } else {
            switchContent(new GuideDashboardFragment(), true, false);
        }
    }

    private LeftMenuFragment getLeftMenu() {
        return (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onContentSwitched(Source source) {
        super.onContentSwitched(source);
        if (source == Source.LEFT_MENU) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment content = getContentFragment();
        if (content instanceof BaseFragment && ((BaseFragment) content).isNotificationMenuVisible()) {
            MenuItem item = menu.add(Menu.NONE, R.id.action_notifications, Menu.NONE, R.string.notifications);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_notifications) {
            switchContent(new NotificationCenterFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }
}
