/*
 * Names a schedule track and its color string; search matches the title only, not the id or the
 * color.
 */
package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A schedule track; color is "#RRGGBB". */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Track implements SearchableItem {
    public String id;
    public String title;
    public String color;

    @Override
    public String[] searchBy() {
        return new String[]{title};
    }
}
