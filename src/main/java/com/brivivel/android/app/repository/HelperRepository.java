/*
 * Bundles the BriefcaseHelper and KeenHelper it is injected with and hands them out unchanged
 * through getters.
 */
package com.brivivel.android.app.repository;

import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.persistance.BriefcaseHelper;

import javax.inject.Inject;

/**
 * The helpers the list adapters need, handed to them in one piece.
 */
public class HelperRepository {

    /**
     * Both are set once in the constructor, and the getters always return these same instances.
     */
    private final BriefcaseHelper mBriefcaseHelper;
    private final KeenHelper mKeenHelper;

    @Inject
    public HelperRepository(BriefcaseHelper briefcaseHelper, KeenHelper keenHelper) {
        mBriefcaseHelper = briefcaseHelper;
        mKeenHelper = keenHelper;
    }

    public KeenHelper getKeenHelper() {
        return mKeenHelper;
    }

    public BriefcaseHelper getBriefcaseHelper() {
        return mBriefcaseHelper;
    }
}
