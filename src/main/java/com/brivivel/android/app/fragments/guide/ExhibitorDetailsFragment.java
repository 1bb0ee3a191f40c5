/*
 * Shows one exhibitor's detail page. The id stored by newInstance is matched against the
 * exhibitors of every ExhibitorsFeature in the application config. The matching exhibitor fills a
 * header row with logo, company and booth, an HTML profile in a WebView, and the website, email
 * and phone buttons. The mExhibitor and mNameTextView fields are set inside the config callback
 * and read later by the click handlers and by invalidateBookmarkStatus. A
 * GeneralBookmarkController on the header row calls back into invalidateBookmarkStatus, so the
 * bookmark icon beside the name follows changes to the briefcase.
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
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.Subscription;

public class ExhibitorDetailsFragment extends BaseAppFragment implements Injectable {

	/**
	 * Argument key under which newInstance stores the exhibitor id and onViewCreated reads it
	 * back.
	 */
	public static final String PARAM_EXHIBITOR = "SponsorDetailsFragment.PARAM_EXHIBITOR";

	/**
	 * The id travels in the arguments Bundle rather than a constructor, so the system can restore
	 * it when it recreates the fragment.
	 */
	public static ExhibitorDetailsFragment newInstance(String exhibitorId) {
		Bundle args = new Bundle();
		args.putString(PARAM_EXHIBITOR, exhibitorId);
		ExhibitorDetailsFragment exhibitorDetailsFragment = new ExhibitorDetailsFragment();
		exhibitorDetailsFragment.setArguments(args);
		return exhibitorDetailsFragment;
	}

	@InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;

	@InjectView(R.id.website_button)
	protected BrivivelButton mWebSiteButton;

	@InjectView(R.id.email_button)
	protected BrivivelButton mEmailButton;

	@InjectView(R.id.phone_button)
	protected BrivivelButton mPhoneButton;

	@InjectView(R.id.description_web_view)
	protected WebView mWebView;

	private TextView mNameTextView;

	private Exhibitor mExhibitor;

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_exhibitor_details;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        String exhibitorID = getArguments().getString(PARAM_EXHIBITOR);

        Subscription subscription = getBaseActivity()
                .getHoustonProvider()
                .getApplicationConfig()
                .subscribe(config -> {
                    List<ExhibitorsFeature> exhibitorsFeatures = config.data.getFeaturesByClass(ExhibitorsFeature.class);

                    // The labeled break leaves both loops at the first exhibitor whose id equals
                    // the argument. If the same id appears in several features, the first one in
                    // feature order wins.
                    outer:
                    for (ExhibitorsFeature exhibitorsFeature : exhibitorsFeatures) {
                        for (Exhibitor exhibitor : exhibitorsFeature.exhibitors) {
                            if (exhibitor.getId().equals(exhibitorID)) {
                                mExhibitor = exhibitor;
                                break outer;
                            }
                        }
                    }

                    // The profile is HTML, rendered as UTF-8 text with no base URL and no history
                    // URL.
                    mWebView.loadDataWithBaseURL(null, mExhibitor.profile, "text/html", "utf-8", null);

                    View v = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer, R.layout.adapter_item_exhibitor);
                    GeneralBookmarkController generalBookmarkController = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(), getBaseActivity().getBriefcaseEventId(), mExhibitor, v);
                    // Each time the controller signals a change, the listener redraws the bookmark
                    // icon from the briefcase state.
                    generalBookmarkController.setOnBookmarksNeedInvalidateListener(() -> {
                        invalidateBookmarkStatus();
                    });
                    Utils.setupBackgroundResource(v, R.drawable.border);

                    ImageView photoImageView = (ImageView) v.findViewById(R.id.photo_image_view);
                    // Kept as a field because invalidateBookmarkStatus draws the bookmark icon on
                    // this view. That method also runs later from the bookmark listener.
                    mNameTextView = (TextView) v.findViewById(R.id.name);
                    TextView boothTextView = (TextView) v.findViewById(R.id.booth);

                    // With no logo the URL passed is null. The same exhibitor placeholder drawable
                    // serves as both the loading image and the error image.
                    Picasso.with(getActivity())
                            .load(mExhibitor.logo == null ? null : mExhibitor.logo.getURL())
                            .fit()
                            .centerInside()
                            .noFade()
                            .error(R.drawable.placeholder_exhibitors)
                            .placeholder(R.drawable.placeholder_exhibitors)
                            .into(photoImageView);

                    Utils.setValueOrHide(mExhibitor.company, mNameTextView);
                    Utils.setValueOrHide(mExhibitor.booth, boothTextView);

                    updateButton(mWebSiteButton, mExhibitor.website);
                    updateButton(mEmailButton, mExhibitor.email);
                    updateButton(mPhoneButton, mExhibitor.phone);

                    // Sets the initial bookmark icon once the header row exists, without waiting
                    // for the controller to signal.
                    invalidateBookmarkStatus();
                });
        unsubscribeOnDestroyView(subscription);
	}

	/**
	 * Depends on mExhibitor and mNameTextView, which are set in the config callback, so it must
	 * run after that callback. When bookmarked, the icon goes on the left with small padding;
	 * otherwise every compound drawable is cleared.
	 */
	private void invalidateBookmarkStatus() {
		if (getBaseActivity().getBriefcaseHelper().isBookmarked(mExhibitor)) {
			mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
			mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
		} else {
			mNameTextView.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * A null or empty value makes the button GONE, so it takes no space. Otherwise the value
	 * itself is the label, e.g. the phone number text.
	 */
	private void updateButton(BrivivelButton brivivelButton, String value) {
		if (TextUtils.isEmpty(value)) {
			brivivelButton.setVisibility(View.GONE);
		} else {
			brivivelButton.setText(value);
		}
	}

	@OnClick(R.id.website_button)
	public void onWebsiteClick() {
		// Until an exhibitor is found, the buttons as laid out do nothing.
		if (mExhibitor == null) {
			return;
		}
		Utils.openBrowser(getActivity(), mExhibitor.website);
	}

	@OnClick(R.id.email_button)
	public void onEmailClick() {
		if (mExhibitor == null) {
			return;
		}
		// The message/rfc822 type narrows the chooser to mail apps. EXTRA_EMAIL expects a String
		// array, hence the one-element array.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{mExhibitor.email});
		try {
			startActivity(Intent.createChooser(i, "Send mail"));
		} catch (ActivityNotFoundException ex) {
			Utils.showAlert(getActivity(), "There are no email clients installed.");
		}
	}

	@OnClick(R.id.phone_button)
	public void onPhoneClick() {
		if (mExhibitor == null) {
			return;
		}
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mExhibitor.phone));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Utils.showAlert(getActivity(), "Can't find app to call.");
		}
	}
}
