/*
 * Configures the SearchView held as the action view of the action_search menu item and forwards
 * its events to one optional listener. Each text change is passed on as a query, closing the view
 * or collapsing the item reports onSearchClosed, and a submit is only logged. The constructor also
 * restyles the field with an icon hint, white text, a custom background and a custom close icon.
 * Create it through from after the menu is inflated, then set the listener.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.brivivel.android.app.R;

/**
 * It's a control over search widget
 * that placed in action bar.
 */
public class SearchWidget {
    private MenuItem mMenuItem;
    /**
     * May be null; every callback checks it, so events arriving before
     * setOnSearchQuerryChangedListener is called are dropped.
     */
    private OnSearchQuerryChangedListener mOnSearchQuerryChangedListener;

    private SearchWidget(Context context, Menu menu) {
        mMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("Search", "onQueryTextSubmit: " + query);
                // Returning true marks the submit as handled, so SearchView takes no default
                // action, and nothing is forwarded to the listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("Search", "onQueryTextChange: " + newText);
                if (mOnSearchQuerryChangedListener != null) {
                    mOnSearchQuerryChangedListener.onSearchQuerryChanged(newText);
                }
                return true;
            }
        });
        // Returning true overrides SearchView's default close behaviour of clearing the text and
        // collapsing the view.
        searchView.setOnCloseListener(() -> {
            if (mOnSearchQuerryChangedListener != null) {
                mOnSearchQuerryChangedListener.onSearchClosed();
            }
            return true;
        });

        // Both methods return true so the item may expand and collapse; collapse also reports
        // onSearchClosed, so the listener can receive it through either this path or the close
        // listener.
        MenuItemCompat.setOnActionExpandListener(mMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (mOnSearchQuerryChangedListener != null) {
                    mOnSearchQuerryChangedListener.onSearchClosed();
                }
                return true;
            }
        });

        // hint
        // search_src_text is the SearchAutoComplete text field of the SearchView
        SearchView.SearchAutoComplete search = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        Spannable ss = new SpannableStringBuilder("   "); //Initialize a string with 3 spaces
        Drawable myDrawable = context.getResources().getDrawable(R.drawable.ic_action_search);
        // The icon's edge is 1.25 times the field's text size in pixels, truncated: a 40 px text
        // size gives a 50 x 50 icon.
        int textSize = (int) (search.getTextSize() * 1.25);
        myDrawable.setBounds(0, 0, textSize, textSize);
        ImageSpan image = new ImageSpan(myDrawable);
        ss.setSpan(image, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //Span the middle space with the search icon

        search.setHint(ss);
        search.setHintTextColor(Color.WHITE);
        search.setTextColor(Color.WHITE);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to a full-screen extracted
        // editor, for example in landscape.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // the background
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.textfield_searchview);

        // icon instead of "X" (it's just hack)
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_action_remove);
    }

    /**
     * The menu must already contain action_search with a support SearchView as its action view,
     * because the constructor casts it and looks up that view's internal children.
     */
    public static SearchWidget from(Context context, Menu menu) {
        return new SearchWidget(context, menu);
    }

    public void setOnSearchQuerryChangedListener(OnSearchQuerryChangedListener onSearchQuerryChangedListener) {
        this.mOnSearchQuerryChangedListener = onSearchQuerryChangedListener;
    }

    public void setVisible(boolean visible) {
        mMenuItem.setVisible(visible);
    }

    /**
     * Callbacks for query text changes and for the search view closing or its menu item
     * collapsing.
     */
    public interface OnSearchQuerryChangedListener {
        void onSearchQuerryChanged(String query);

        void onSearchClosed();
    }
}
