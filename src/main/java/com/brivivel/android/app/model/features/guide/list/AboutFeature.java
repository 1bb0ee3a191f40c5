/*
 * Exposes its items list through HasItems so generic list code can show the about pages; the list
 * is returned as is and may be null.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.AboutItem;

import java.util.List;

/** Pages of information about the event. */
public class AboutFeature extends Feature implements HasItems<AboutItem> {
    public List<AboutItem> items;

    @Override
    public List<AboutItem> getItems() {
        return items;
    }
}
