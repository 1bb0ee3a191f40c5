package com.brivivel.android.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

/**
 * Left menu rows for the checked-in events: icon, name and a check-out button, which hands the
 * row's event to the listener.
 */
public class MenuEventAdapter extends BaseAdapter {

    private final Context mContext;
    private final Action1<ReactiveDataFacade.EventCardTuple> mOnCheckoutListener;
    private List<ReactiveDataFacade.EventCardTuple> mEvents = Collections.emptyList();

    public MenuEventAdapter(Context context, Action1<ReactiveDataFacade.EventCardTuple> onCheckoutListener) {
        mContext = context;
        mOnCheckoutListener = onCheckoutListener;
    }

    public void swap(List<ReactiveDataFacade.EventCardTuple> events) {
        mEvents = events != null ? events : Collections.<ReactiveDataFacade.EventCardTuple>emptyList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public ReactiveDataFacade.EventCardTuple getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_event_adapter_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final ReactiveDataFacade.EventCardTuple tuple = getItem(position);
        holder.mNameTextView.setText(Utils.nullSafe(() -> tuple.second.name, ""));
        String icon = Utils.nullSafe(() -> tuple.second.icon.getURL(), null);
        Picasso.with(mContext)
                .load(TextUtils.isEmpty(icon) ? null : icon)
                .placeholder(R.drawable.menu_event_adapter_icon)
                .error(R.drawable.menu_event_adapter_icon)
                .fit()
                .into(holder.mIconImageView);
        holder.mCheckoutButton.setOnClickListener(v -> mOnCheckoutListener.call(tuple));
        return convertView;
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
