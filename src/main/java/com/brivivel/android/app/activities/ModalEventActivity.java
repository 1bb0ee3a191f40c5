package com.brivivel.android.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseFragment;

/**
 * Shows one screen for an app id and an event id over the activity that opened it; Back or Up
 * closes it.
 */
public class ModalEventActivity extends BaseAppActivity {

    private static final String PARAM_FRAGMENT_CLASS = "ModalEventActivity.PARAM_FRAGMENT_CLASS";
    private static final String PARAM_FRAGMENT_ARGS = "ModalEventActivity.PARAM_FRAGMENT_ARGS";

    /**
     * An intent that shows a fragment of the given fragment's class and arguments.
     */
    public static Intent intent(Context context, String appId, String eventId, Fragment fragment) {
        Intent intent = new Intent(context, ModalEventActivity.class);
        putArgs(intent, appId, eventId);
        intent.putExtra(PARAM_FRAGMENT_CLASS, fragment.getClass().getName());
        intent.putExtra(PARAM_FRAGMENT_ARGS, fragment.getArguments());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_event);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            BaseFragment fragment = (BaseFragment) Fragment.instantiate(this,
                    getIntent().getStringExtra(PARAM_FRAGMENT_CLASS),
                    getIntent().getBundleExtra(PARAM_FRAGMENT_ARGS));
            switchContent(fragment, true, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
