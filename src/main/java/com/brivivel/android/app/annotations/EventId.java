package com.brivivel.android.app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/** The current event id; null when the screen belongs to the application itself. */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface EventId {
}
