/*
 * Supplies the pages of a gallery ad's ViewPager. Each page is a new ImageView made in
 * instantiateItem and loaded with Picasso from the image's cropped url. A placeholder shows while
 * the image loads and when it fails. setImages replaces the list and notifies the pager, and
 * getItemPosition then makes the pager drop every page and build it again.
 */
package com.brivivel.android.app.adapters.timeline.ads;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.config.Image;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a gallery ad: one image per page, loaded from the image's cropped url.
 */
public class AdsGalleryPagerAdapter extends PagerAdapter {

    /**
     * Never null, because setImages turns null into an empty list, which gives a page count of 0.
     */
    private List<Image> mImages = new ArrayList<>();

    public void setImages(List<Image> images) {
        // The caller's list is stored as it is.
        mImages = images != null ? images : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Image image = mImages.get(position);
        // A null image or origin gives a null url, and Picasso then shows the placeholder without
        // making a request.
        String url = image != null && image.origin != null ? image.origin.cropUrl : null;
        Picasso.with(container.getContext())
                .load(url)
                .placeholder(R.drawable.placeholder_sponsors)
                .error(R.drawable.placeholder_sponsors)
                .into(imageView);
        // The page has to be added here; the returned view is the key that isViewFromObject
        // compares by identity.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Rebuilds every page after setImages, so a recycled row shows the new ad's images.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
