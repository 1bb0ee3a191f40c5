/*
 * Adds a navigation bar above the pager found among this layout's children once inflation
 * finishes. Previous and next buttons step the pager one page, and tapping the title opens a
 * dropdown of all page titles that jumps to the chosen page. Any page selection, whether from the
 * buttons, the dropdown or elsewhere, reaches updateNavigation through the pager's page-change
 * listener, which refreshes the button icons and the title. updaterUpdateed must be called once
 * the pager has an adapter, since it fills the dropdown and chooses between the single-page and
 * multi-page views; the popup is dismissed when this view is detached.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * todo rewrite with own adapter
 * <pre>
 *     Navigation bar for the pager found in its layout: previous/next buttons
 * and a title that opens a dropdown with all page titles.
 * </pre>
 */
public class PagerNavigator extends LinearLayout implements View.OnClickListener {

    private ImageButton mNextButton;
    private ImageButton mPrevButton;
    private TextView mTitleTextView;
    private NonSwipeableViewPager mPager;
    private View mTitleContainer;
    private View mLinesImageView;
    private ListPopupWindow mPopupWindow;
    private View mMultipleItemsContainer;
    private TextView mOneItemContainer;
    /**
     * Time in milliseconds of the last popup dismissal; it starts at 0, so the first title tap is
     * never suppressed.
     */
    private long mDismissTime = 0;

    public PagerNavigator(Context context) {
        super(context);
    }

    public PagerNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerNavigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The pager is a child declared in this view's XML, so the lookups in init can only
        // succeed once inflation has finished.
        init();
    }

    private void init() {
        //inflate the navigation layout and add it to this layout
        View navigationLayout = LayoutInflater.from(getContext()).inflate(R.layout.pager_navigator, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Index 0 places the bar before every XML-declared child, so it comes first in this
        // LinearLayout; it is inflated without a parent, so its views only become reachable
        // through findViewById after this addView.
        addView(navigationLayout, 0, layoutParams);

        // todo wtf have to call it after adding to layout!!!!!!!
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This fires for the buttons, the dropdown and any other setCurrentItem call that
                // changes the page, so the icons and title stay in step.
                updateNavigation();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mTitleTextView = (TextView) findViewById(R.id.title_text_view);
        mPrevButton = (ImageButton) findViewById(R.id.prev_button);
        mNextButton = (ImageButton) findViewById(R.id.next_button);
        mTitleContainer = findViewById(R.id.title_container);
        mLinesImageView = findViewById(R.id.lines_image_view);
        mMultipleItemsContainer = findViewById(R.id.multiple_items_container);
        mOneItemContainer = (TextView) findViewById(R.id.one_item_title_text_view);
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mTitleContainer.setOnClickListener(this);
        // The popup is built once here and only receives its list adapter later, in
        // updaterUpdateed.
        buildPopup();
    }

    /* make popup ready to be shown on event */
    private void buildPopup() {
        final ListPopupWindow listPopupWindow = new ListPopupWindow(getContext());
        listPopupWindow.setAnchorView(mTitleContainer);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_without_top));
        // Restores the lines icon hidden by showDropdownMenu and stamps the time that onClick
        // compares against.
        listPopupWindow.setOnDismissListener(() -> {
            mLinesImageView.setVisibility(VISIBLE);
            mDismissTime = System.currentTimeMillis();
        });
        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // The popup is dismissed first so its dismiss listener restores the icon; the smooth
            // page change then reaches updateNavigation through the page-change listener.
            mPopupWindow.dismiss();
            mPager.setCurrentItem(position, true);
        });
        mPopupWindow = listPopupWindow;
    }

    private void showDropdownMenu() {
        // the lines icon stays hidden while the dropdown is shown
        mLinesImageView.setVisibility(INVISIBLE);
        mPopupWindow.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_container:
                // A title tap within 200 ms of a dismissal is ignored, so a tap arriving just as
                // the dropdown closes does not reopen it at once: dismissed at t=1000, a click at
                // 1150 gives 150 and is dropped, while one at 1250 gives 250 and opens it.
                if (System.currentTimeMillis() - mDismissTime > 200) { // to prevent incorrect behavior
                    showDropdownMenu();
                }
                break;
            case R.id.prev_button:
                // At page 0 this asks for -1; ViewPager clamps out-of-range positions, so the
                // pager stays on the first page, and next past the last page behaves the same way.
                int prev = mPager.getCurrentItem() - 1;
                mPager.setCurrentItem(prev, true);
                break;
            case R.id.next_button:
                int next = mPager.getCurrentItem() + 1;
                mPager.setCurrentItem(next, true);
                break;
            default:
                // Only the three views registered in init use this listener, so any other id means
                // the layout wiring has changed.
                throw new RuntimeException("Impossible ID! AAA...");
        }
    }

    /**
     * Both icons are reset to enabled first, then the one at each end is disabled: with one page
     * both are disabled, and with three pages at position 2 only next is. The pager must already
     * have an adapter.
     */
    private void updateNavigation() {
        mPrevButton.setImageResource(R.drawable.ic_nav_prev);
        mNextButton.setImageResource(R.drawable.ic_nav_next);
        if (mPager.getCurrentItem() == 0) {
            mPrevButton.setImageResource(R.drawable.ic_nav_prev_disabled);
        }
        if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1) {
            mNextButton.setImageResource(R.drawable.ic_nav_next_disabled);
        }

        mTitleTextView.setText(mPager.getAdapter().getPageTitle(mPager.getCurrentItem()));

    }

    /**
     * Does nothing for an empty adapter. With one page it swaps in the single title text view and
     * leaves the popup and buttons untouched. With more pages it shows the full bar, gives the
     * popup every title in page order so that list position equals page position, and refreshes
     * the icons and title.
     */
    public void updaterUpdateed() {
        PagerAdapter adapter = mPager.getAdapter();
        if (adapter.getCount() != 0) {
            // Shows page 0's title; in the multi-page branch updateNavigation then replaces it
            // with the current page's title.
            mTitleTextView.setText(adapter.getPageTitle(0));

            List<CharSequence> items = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                items.add(adapter.getPageTitle(i));
            }
            if (adapter.getCount() == 1) {
                mMultipleItemsContainer.setVisibility(GONE);
                mOneItemContainer.setVisibility(VISIBLE);
                mOneItemContainer.setText(adapter.getPageTitle(0));
            } else {
                mMultipleItemsContainer.setVisibility(VISIBLE);
                mOneItemContainer.setVisibility(GONE);
                mPopupWindow.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // simple_list_item_1 is a single TextView, so the cast holds; each row is
                        // centred and recoloured, and setTextSize(16) is in sp.
                        TextView textView = (TextView) super.getView(position, convertView, parent);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        textView.setTextColor(getResources().getColor(R.color.default_text_title_color));
                        textView.setTextSize(16);
                        return textView;
                    }
                });
                updateNavigation();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        /* important because target view does not exist now. */
        mPopupWindow.dismiss();
    }
}
