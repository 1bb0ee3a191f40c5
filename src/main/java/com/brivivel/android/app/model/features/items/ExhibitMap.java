/*
 * Pageable item for an exhibit map image: its title is the about text, and its page arguments
 * carry the image crop URL under BaseQueryFragment.PARAM_ARG.
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.utils.Utils;

import java.util.Map;

public class ExhibitMap implements PagenableItem {

    public Image photo;
    public String about;
    public String type;
    public String id;
    public Map<String, Double> priority;

    @Override
    public String getPageTitle(Context context) {
        return about;
    }

    /**
     * Walks photo.origin.cropUrl, so a null photo or origin fails here and getArgs falls back.
     */
    private Bundle createArgs() {
        return Utils.fromStringPair(
                BaseQueryFragment.PARAM_ARG, photo.origin.cropUrl);
    }

    /**
     * The fallback bundle is built eagerly on every call, because Java evaluates arguments before
     * nullSafe runs, even when createArgs succeeds.
     */
    @Override
    public Bundle getArgs() {
        // When createArgs cannot build the arguments, the fallback holds an empty URL, which the
        // page shows as its error state.
        return Utils.nullSafe(this::createArgs, Utils.fromStringPair(BaseQueryFragment.PARAM_ARG, ""));
    }

    /**
     * Leaves out priority; photo is rendered with its own toString.
     */
    @Override
    public String toString() {
        return "ExhibitMap{" +
                "photo='" + photo + "'" +
                ", about='" + about + "'" +
                ", type='" + type + "'" +
                ", id='" + id + "'" +
                '}';
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }
}
