/*
 * Shows one sponsor's details: a header with logo, company name and bookmark mark, the HTML
 * profile, and website, email and phone buttons. The sponsor id arrives in the arguments set by
 * newInstance; once the view exists, the app config is subscribed to and searched for that id, and
 * the first match is stored in mSponsor and rendered. The click handlers return early while
 * mSponsor is null, and the subscription is dropped when the view is destroyed.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.Subscription;

public class SponsorDetailsFragment extends BaseAppFragment {

	/**
	 * Argument key for the sponsor id; newInstance writes it and onViewCreated reads it back.
	 */
	public static final String PARAM_SPONSOR = "SponsorDetailsFragment.PARAM_SPONSOR";

    /**
     * Null until the config lookup finds the sponsor, and stays null when no sponsor has the id.
     */
    private Sponsor mSponsor;

    @InjectView(R.id.website_button)
    protected BrivivelButton mWebSiteButton;

    @InjectView(R.id.email_button)
    protected BrivivelButton mEmailButton;

    @InjectView(R.id.phone_button)
    protected BrivivelButton mPhoneButton;

    @InjectView(R.id.description_web_view)
    protected WebView mWebView;

    @InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;

    /**
     * Taken from the inflated header rather than injected, so it is set only once a sponsor has
     * been found; invalidateBookmarkStatus relies on that.
     */
    private TextView mNameTextView;

    public static SponsorDetailsFragment newInstance(String sponsorId) {
        SponsorDetailsFragment sponsorDetailsFragment = new SponsorDetailsFragment();
        sponsorDetailsFragment.setArguments(Utils.fromStringPair(PARAM_SPONSOR, sponsorId));
        return sponsorDetailsFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_sponsor_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String sponsorId = getArguments().getString(PARAM_SPONSOR);

        Subscription subscription = getBaseActivity()
                .getHoustonProvider()
                .getApplicationConfig()
                .subscribe(config -> {

                    List<SponsorsFeature> features =
                            config.data.getFeaturesByClass(SponsorsFeature.class);

                    // stop at the first sponsor with a matching id across all features
                    featuresLoop:
                    for (SponsorsFeature sponsorsFeature : features) {
                        for (Sponsor sponsor : sponsorsFeature.sponsors) {
                            if (sponsorId.equals(sponsor.id)) {
                                mSponsor = sponsor;
                                break featuresLoop;
                            }
                        }
                    }

                    if (mSponsor != null) {
                        // The profile is loaded as an HTML string with no base URL, so it is
                        // rendered in place rather than fetched.
                        this.mWebView.loadDataWithBaseURL(null,
                                mSponsor.profile,
                                "text/html",
                                "utf-8",
                                null);

                        // The header reuses the sponsor list item layout, inflated into the header
                        // container; the controller attaches bookmark handling to it and calls
                        // back into invalidateBookmarkStatus when it asks for the mark to be
                        // redrawn.
                        View v = GeneralBookmarkController.initializeRootView(getActivity(),
                                mHeaderContainer,
                                R.layout.adapter_item_sponsor);

                        GeneralBookmarkController generalBookmarkController
                                = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(),
                                getBaseActivity().getBriefcaseEventId(),
                                mSponsor,
                                v);
                        generalBookmarkController.setOnBookmarksNeedInvalidateListener(this::invalidateBookmarkStatus);

                        Utils.setupBackgroundResource(v, R.drawable.border);

                        ImageView photoImageView = (ImageView) v.findViewById(R.id.photo_image_view);
                        this.mNameTextView = (TextView) v.findViewById(R.id.name_text_view);

                        // A sponsor with no logo passes null to Picasso, leaving the placeholder
                        // image; a failed load shows the same drawable.
                        Picasso.with(getActivity())
                                .load(mSponsor.logo != null ? mSponsor.logo.origin.cropUrl : null)
                                .noFade()
                                .fit()
                                .centerInside()
                                .error(R.drawable.placeholder_sponsors)
                                .placeholder(R.drawable.placeholder_sponsors)
                                .into(photoImageView);
                        this.mNameTextView.setText(mSponsor.company);

                        // Each button is hidden when its value is null or empty, and otherwise
                        // labelled with the address or number itself.
                        updateButton(mWebSiteButton, this.mSponsor.website);
                        updateButton(mEmailButton, this.mSponsor.email);
                        updateButton(mPhoneButton, this.mSponsor.phone);

                        // Sets the initial bookmark mark now that mNameTextView exists.
                        invalidateBookmarkStatus();
                    }
                });

        unsubscribeOnDestroyView(subscription);
    }

    /**
     * Shows the bookmarked icon with a small gap left of the name when the briefcase holds this
     * sponsor, and clears any compound drawable otherwise.
     */
    private void invalidateBookmarkStatus() {
        if (getBaseActivity().getBriefcaseHelper().isBookmarked(mSponsor)) {
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    private void updateButton(BrivivelButton brivivelButton, String value) {
        if (TextUtils.isEmpty(value)) {
            brivivelButton.setVisibility(View.GONE);
        } else {
            brivivelButton.setText(value);
        }
    }

    @OnClick(R.id.website_button)
    public void onWebsiteClick() {
        // Until a sponsor is found, the buttons as laid out do nothing.
        if (mSponsor == null) {
            return;
        }
        Utils.openBrowser(getActivity(), mSponsor.website);
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        if (mSponsor == null) {
            return;
        }
        // The message/rfc822 type narrows the chooser to apps that handle email, and the address
        // goes in as a one-element recipient array.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL , new String[]{mSponsor.email});
        // With no matching app, startActivity throws ActivityNotFoundException, which becomes an
        // alert instead of a crash.
        try {
            startActivity(Intent.createChooser(i, "Send mail"));
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(), "There are no email clients installed.");
        }
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        if (mSponsor == null) {
            return;
        }
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call,
        // so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mSponsor.phone));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "Can't find app to call.");
        }
    }

}
