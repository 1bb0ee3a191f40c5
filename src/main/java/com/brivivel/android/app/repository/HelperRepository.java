package com.brivivel.android.app.repository;

import com.brivivel.android.app.persistance.BriefcaseHelper;

import javax.inject.Inject;

/**
 * The helpers the list adapters need, handed to them in one piece.
 */
public class HelperRepository {

    private final BriefcaseHelper mBriefcaseHelper;

    @Inject
    public HelperRepository(BriefcaseHelper briefcaseHelper) {
        mBriefcaseHelper = briefcaseHelper;
    }

    public BriefcaseHelper getBriefcaseHelper() {
        return mBriefcaseHelper;
    }
}
