/*
 * Renders sponsored-ad timeline entries, with one holder per entry type fixed at construction. The
 * type decides which layout inflateView uses (gallery, session or simple) and which of the
 * optional injected views bindView touches. bindView fills the sponsor header, caption and time.
 * It then adds either a banner image or a gallery pager, then either a call-to-action button or an
 * embedded session row with a bookmark controller, and finally a "Hide" overflow menu. adIcon is
 * rewritten on every bind from the ad's type string and returned by getTypeIconResource.
 */
package com.brivivel.android.app.adapters.timeline.ads;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.timeline.BaseSocialContentAdapter;
import com.brivivel.android.app.adapters.timeline.TimelineViewHolder;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.BannerImageView;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;
import com.squareup.picasso.Picasso;

public class AdsViewHolder extends TimelineViewHolder {

    @InjectView(R.id.caption_text_view) TextView mCaptionTextView;
    /**
     * Marked optional so injection tolerates a layout without it; bindView loads into it only for
     * types other than SPONSOR_ADS_GALLERY.
     */
    @InjectView(R.id.banner_image_view) @Optional BannerImageView mBannerImageView;

    @InjectView(R.id.sponsor_layout) View mSponsorLayout;
    @InjectView(R.id.photo_image_view) ImageView mTargetImageView;
    @InjectView(R.id.booth) TextView mTargetSubtitleTextView;
    @InjectView(R.id.name) TextView mTargetName;
    @InjectView(R.id.time_text_view) TextView mTimeTextView;

    @InjectView(R.id.moreButton) View mMoreButton;

    /**
     * Used only when the type is not SPONSOR_ADS_SESSION.
     */
    @InjectView(R.id.button) @Optional BrivivelButton mButton;

    /**
     * Present for the session type, where it hosts the session row and is also the view handed to
     * the bookmark controller.
     */
    @InjectView(R.id.session_container) @Optional FrameLayout mSessionContainer;
    /**
     * Created and injected from mSessionContainer on the first session bind, then reused on later
     * binds.
     */
    SessionsAdapter.SessionViewHolder mSessionViewHolder;

    /**
     * Fixed for the holder's lifetime and checked by both inflateView and bindView, so the layout
     * and the binding branches always agree.
     */
    private final TimeLineItem.EntryType adsType;
    @InjectView(R.id.pager) @Optional ViewPager mPager;
    /**
     * Created on the first gallery bind; later binds only swap its images.
     */
    AdsGalleryPagerAdapter mPagerAdapter;

    /**
     * Default icon until the first bind replaces it through getAdIcon.
     */
    int adIcon = R.drawable.ic_sponsored_post;

    public AdsViewHolder(BaseSocialContentAdapter baseSocialContentAdapter,
                         TimeLineItem.EntryType entryType) {
        super(baseSocialContentAdapter);
        this.adsType = entryType;
    }

    @Override
    protected void bindView(TimeLineItem timeLineItem, Context context) {
        Advertisement ads = (Advertisement) timeLineItem;
        // Refreshed per bind so the type icon follows the ad currently shown, not the first one
        // bound.
        adIcon = getAdIcon(ads.type);
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(ads.getTimeStamp().getTime()));
        mSponsorLayout.setOnClickListener(v -> {
            openSponsorDetails(ads, v);
        });
        mTargetName.setText(Utils.nullSafe(() -> getTargetTitle(ads)));
        Utils.setValueOrHide(
                Utils.nullSafe(() -> getTargetSubtitle(ads)),
                mTargetSubtitleTextView
        );

        // The same sponsor placeholder is used while loading and on error; fit plus centerInside
        // scales the icon to lie wholly inside the view.
        Picasso.with(context).load(
                (String) Utils.nullSafe(() -> getTargetIconUrl(ads))
            )
                .error(R.drawable.placeholder_sponsors)
                .placeholder(R.drawable.placeholder_sponsors)
                .fit()
                .centerInside()
                .into(mTargetImageView);
        Advertisement.AdAttrs adAttrs = ads.attrs;

        mCaptionTextView.setText(adAttrs.caption);


        // Every non-gallery type, session ads included, shows a single banner from the image's
        // origin crop URL.
        if (adsType != TimeLineItem.EntryType.SPONSOR_ADS_GALLERY) {
            Picasso.with(context)
                    .load((String) Utils.nullSafe(() -> getBannerUrl(adAttrs)))
                    .into(mBannerImageView);
        } else {
            // Pager setup runs once: two pages are kept alive on each side of the current one and
            // pages are separated by small_margin.
            if (mPagerAdapter == null) {
                mPager.setOffscreenPageLimit(2);
                mPager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.small_margin));
                mPagerAdapter = new AdsGalleryPagerAdapter();
                mPager.setAdapter(mPagerAdapter);
            }
            mPagerAdapter.setImages(ads.attrs.images);
        }

        if (adsType != TimeLineItem.EntryType.SPONSOR_ADS_SESSION) {
            // App ads link to their googlePlay URL, and every other type to url; for example, type
            // "ads.app" opens googlePlay even when url is also set.
            String link = "ads.app".equals(ads.type) ? adAttrs.googlePlay : adAttrs.url;
            mButton.setText(adAttrs.button);
            mButton.setOnClickListener(v -> {
                openAdLink(ads, context, link, v);
            });
        } else {
            // The session holder is injected against the container, not the whole item view, so
            // its ids resolve inside the session row.
            if (mSessionViewHolder == null) {
                mSessionViewHolder = new SessionsAdapter.SessionViewHolder();
                ButterKnife.inject(mSessionViewHolder, mSessionContainer);
            }
            fillSession(ads);
        }

        // A fresh popup is built on each tap with one "Hide" item that passes this ad to
        // TimeLineAgregator.hideAd; returning true marks the menu click as handled.
        mMoreButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            MenuItem hideItem = popupMenu.getMenu().add("Hide");
            hideItem.setOnMenuItemClickListener(item -> {
                getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().getObjectGraph()
                        .get(TimeLineAgregator.class).hideAd(ads);
                return true;
            });
            popupMenu.show();
        });
    }

    /**
     * Both branches pass ads.targetId; only the runtime type of the target entity chooses the
     * fragment.
     */
    private void openSponsorDetails(Advertisement ads, View v) {
        // An exhibitor can be the target too; it has its own details screen.
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().switchContent(
                ads.entities.target instanceof Exhibitor ? ExhibitorDetailsFragment.newInstance(ads.targetId)
                        : SponsorDetailsFragment.newInstance(ads.targetId)
        );
    }

    private static String getTargetTitle(Advertisement ads) {
        return ads.entities.target.getTitle();
    }

    private static String getTargetSubtitle(Advertisement ads) {
        return ads.entities.target.getSubtitle();
    }

    private static String getTargetIconUrl(Advertisement ads) {
        return ads.entities.target.getIconUrl();
    }

    private static String getBannerUrl(Advertisement.AdAttrs attrs) {
        return attrs.image.origin.cropUrl;
    }

    /**
     * The ad action is reported with the user's attendee id before the browser is opened for the
     * link.
     */
    private void openAdLink(Advertisement ads, Context context, String link, View v) {
        getBaseSocialContentAdapter()
                .getSocialAdapterContainer()
                .getBaseActivity()
                .getKeenHelper()
                .reportAdsAction(ads, getBaseSocialContentAdapter().getMyAttendeeId());
        Utils.openBrowser(context, link);
    }

    /**
     * Formats start and end with FORMAT_UTC so the times show as stored in UTC instead of shifted
     * to the device zone, then joins them as "start - end".
     */
    private void fillSession(Advertisement ads) {
        Context context = getBaseSocialContentAdapter().getContext();

        Session session = ads.attrs.session;

        String sessionFromTime = DateUtils
                .formatDateTime(context, session.startTime.getTime(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC
                );
        String sessionToTime = DateUtils
                .formatDateTime(context, session.endTime.getTime(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC
                );

        Utils.setValueOrHide(session.title, mSessionViewHolder.titleTextView);
        if (getBaseSocialContentAdapter().getSocialAdapterContainer()
                .getBaseActivity().getBriefcaseHelper().isInMySchedule(session)) {
            // A bookmarked session gets the bookmark icon on the title's left with
            // extra_small_margin padding; otherwise the compound drawables are cleared so a reused
            // row loses a stale icon.
            mSessionViewHolder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                    context.getResources()
                            .getDrawable(R.drawable.ic_bookmarked), null, null, null
            );
            mSessionViewHolder.titleTextView.setCompoundDrawablePadding(
                    context.getResources().getDimensionPixelSize(R.dimen.extra_small_margin)
            );
        } else {
            mSessionViewHolder.titleTextView.setCompoundDrawables(null, null, null, null);
        }

        Utils.setValueOrHide(String.format("%s - %s",
                sessionFromTime, sessionToTime), mSessionViewHolder.timeTextView);
        Utils.setValueOrHide(session.location, mSessionViewHolder.locationTextView);

        // A trackColor of -1 means no track colour and draws transparent; since -1 is also opaque
        // white as an ARGB int, white can't be shown as a track colour.
        if (session.trackColor == -1) {
            mSessionViewHolder.trackView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mSessionViewHolder.trackView.setBackgroundColor(session.trackColor);
        }

        // A new controller is built on every fill and bound to the session container; when
        // bookmarks change, it asks for a refill, which rebuilds the row and the controller.
        ScheduleBookmarkController bookmarkController = new ScheduleBookmarkController(
                getBaseSocialContentAdapter().getSocialAdapterContainer()
                        .getBaseActivity().getHelperRepository(),
                getBaseSocialContentAdapter().getSocialAdapterContainer()
                        .getBaseActivity().getBriefcaseEventId(),
                mSessionContainer,
                session);
        bookmarkController.setOnBookmarksNeedInvalidateListener(
                () -> refillSession(ads)
        );
        // A tap on the session row opens that session's screen by id.
        bookmarkController.setOnItemClickListener(clickedSession -> {
            openSession(clickedSession);
        });
    }

    private void refillSession(Advertisement ads) {
        fillSession(ads);
    }

    private void openSession(Session s) {
        getBaseSocialContentAdapter()
                .getSocialAdapterContainer()
                .getBaseActivity()
                .switchContent(SessionFragment.newInstance(s.id));
    }

    @Override
    protected View inflateView(LayoutInflater baseInflater, ViewGroup parent) {
        int layout;
        // The layout choice must match the optional views bindView uses for the same type: gallery
        // needs the pager, session needs the container, and the others need the button and banner.
        if (adsType == TimeLineItem.EntryType.SPONSOR_ADS_GALLERY) {
            layout = R.layout.adapter_item_sponsored_ad_gallery;
        } else if (adsType == TimeLineItem.EntryType.SPONSOR_ADS_SESSION) {
            layout = R.layout.adapter_item_sponsored_ad_session;
        } else {
            layout = R.layout.adapter_item_sponsored_ad_simple;
        }

        return baseInflater.inflate(layout, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return adIcon;
    }

    /**
     * Maps the ad's type string to its timeline icon; unknown types fall back to the post icon,
     * the same as "ads.banner", while a null type makes the string switch throw
     * NullPointerException.
     */
    private int getAdIcon(String adType) {
        switch (adType) {
            case "ads.banner":
                return R.drawable.ic_sponsored_post;
            case "ads.session":
                return R.drawable.ic_sponsored_session;
            case "ads.gallery":
                return R.drawable.ic_sponsored_gallery;
            case "ads.ecommerce":
                return R.drawable.ic_sponsored_ecommerce;
            case "ads.document":
                return R.drawable.ic_sponsored_document;
            case "ads.app":
                return R.drawable.ic_sponsored_app;
            default: return R.drawable.ic_sponsored_post;
        }
    }
}
