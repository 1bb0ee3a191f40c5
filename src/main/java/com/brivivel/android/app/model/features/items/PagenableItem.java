/*
 * News feeds and Twitter queries implement this, so one paged view can title and build each of
 * their pages.
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.model.features.HasPriority;

/** A page of a paged feature: its title and the arguments of the page's fragment. */
public interface PagenableItem extends HasPriority {
    String getPageTitle(Context context);

    Bundle getArgs();
}
