package com.brivivel.android.app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/** An application-wide object (e.g. the app's SharedPreferences), as opposed to a per-event one. */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface ForApplication {
}
