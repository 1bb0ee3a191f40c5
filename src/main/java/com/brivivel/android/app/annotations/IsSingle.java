package com.brivivel.android.app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/** True when the application is a single-event application. */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface IsSingle {
}
