/*
 * Names the two places a content switch can start from.
 */
package com.brivivel.android.app.ui;

/** Where a content switch comes from. */
public enum Source {
    LEFT_MENU, FRAGMENT
}
