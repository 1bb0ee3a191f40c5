/*
 * Lists checked-in events in the left menu as EventCardTuple items, which are filled later through
 * swap. bindView reads the event from the tuple's second value through Utils.nullSafe, each read
 * with its own fallback. It then loads the icon with Picasso and wires the check-out button to the
 * listener given at construction. A tap on the row itself still goes through the base adapter's
 * item click handling.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import rx.functions.Action1;

/**
 * Left menu rows for the checked-in events: icon, name and a check-out button, which hands the
 * row's event to the listener.
 */
public class MenuEventAdapter extends ImmutableListCustomViewAdapter<ReactiveDataFacade.EventCardTuple> {

    /**
     * Called with the row's whole tuple when that row's check-out button is pressed.
     */
    private final Action1<ReactiveDataFacade.EventCardTuple> mOnCheckoutListener;

    public MenuEventAdapter(Context context, Action1<ReactiveDataFacade.EventCardTuple> onCheckoutListener) {
        super(context, null);
        mOnCheckoutListener = onCheckoutListener;
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.menu_event_adapter_item, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(View view, ReactiveDataFacade.EventCardTuple tuple, int position) {
        // The holder was put on the tag in newView, so every row this adapter creates has one.
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.mNameTextView.setText(Utils.nullSafe(() -> tuple.second.name, ""));
        // An empty url is turned into null below, because Picasso treats a null path as no image
        // and shows the placeholder, while it rejects an empty path.
        String icon = Utils.nullSafe(() -> tuple.second.icon.getURL(), null);
        Picasso.with(mContext)
                .load(TextUtils.isEmpty(icon) ? null : icon)
                .placeholder(R.drawable.menu_event_adapter_icon)
                .error(R.drawable.menu_event_adapter_icon)
                .fit()
                .into(holder.mIconImageView);
        // Set on every bind so a recycled row's button hands over the tuple it now shows, not the
        // one it was first bound to.
        holder.mCheckoutButton.setOnClickListener(v -> mOnCheckoutListener.call(tuple));
    }

    static class ViewHolder {
        @InjectView(R.id.event_icon_image_view)
        ImageView mIconImageView;

        @InjectView(R.id.event_name_text_view)
        TextView mNameTextView;

        @InjectView(R.id.checkout_button)
        View mCheckoutButton;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
