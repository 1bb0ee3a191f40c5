package com.brivivel.android.app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/** The application id (the `builder_app_id` string resource unless an activity names another). */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface AppId {
}
