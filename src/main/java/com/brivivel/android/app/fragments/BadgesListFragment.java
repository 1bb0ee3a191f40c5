/*
 * Lists the signed-in user's badges and opens a badge's settings when its row is tapped.
 * onViewCreated subscribes to the badge stream, which fills the adapter and hides the progress
 * bar. It then starts a refresh whose result reaches the list through that same stream, so only
 * the refresh's errors are handled there. Both subscriptions end with the view. Each row shows the
 * badge name, the company (hidden when missing) and the icon.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The signed-in user's badges; a row opens that badge's settings.
 */
public class BadgesListFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.empty_text)
    TextView mEmptyTextView;

    @InjectView(R.id.progress_bar)
    View mProgressBar;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    /**
     * Created in onViewCreated; onBadgeClick reads the tapped badge from it by position.
     */
    private BadgesAdapter mAdapter;

    public static BadgesListFragment newInsance() {
        final BadgesListFragment fragment = new BadgesListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badges_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new BadgesAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // The stream replays the badges known so far; the update brings fresh ones into it.
        unsubscribeOnDestroyView(mReactiveDataFacade.getMyBadgesUpdates()
                .filter(badges -> badges != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badges -> {
                    mProgressBar.setVisibility(View.GONE);
                    // Clearing and then adding replaces the whole list on each emission. An empty
                    // list shows the empty text.
                    mAdapter.clear();
                    mAdapter.addAll(badges);
                    mEmptyTextView.setVisibility(badges.isEmpty() ? View.VISIBLE : View.GONE);
                }));
        // The refresh's own value is ignored. On failure the progress bar is hidden here too, so a
        // failed load does not leave the spinner running.
        unsubscribeOnDestroyView(mReactiveDataFacade.updateMyBadges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(badges -> { },
                        ex -> {
                            mProgressBar.setVisibility(View.GONE);
                            Utils.userError(getActivity(), ex, "Can not load your badges", "badges loading failed");
                        }));
    }

    @OnItemClick(R.id.list)
    public void onBadgeClick(int position) {
        // The badge's id is the key EventBadgeSettings is opened with.
        getBaseActivity().switchContent(EventBadgeSettings.newInstance(mAdapter.getItem(position).id));
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.badges_list_title);
    }

    /**
     * Inflates rows on demand and rebinds reused ones. Name, company and icon are set on every
     * call, so nothing from an earlier badge stays in the row.
     */
    private static class BadgesAdapter extends ArrayAdapter<Badge> {

        BadgesAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_badges_list_item, parent, false);
            }
            final Badge badge = getItem(position);
            // Each field is read through nullSafe with null as the fallback, so a badge without
            // attrs binds as empty fields.
            final String name = Utils.nullSafe(() -> badge.attrs.name, null);
            final String company = Utils.nullSafe(() -> badge.attrs.company, null);
            final String icon = Utils.nullSafe(() -> badge.attrs.icon, null);
            ((TextView) convertView.findViewById(R.id.badge_name_text_view)).setText(name);
            Utils.setValueOrHide(company, (TextView) convertView.findViewById(R.id.badge_company_text_view));
            // An empty icon string becomes null, because Picasso throws on an empty path but shows
            // the placeholder for null.
            Picasso.with(getContext())
                    .load(TextUtils.isEmpty(icon) ? null : icon)
                    .placeholder(R.drawable.badges_list_avatar)
                    .error(R.drawable.badges_list_avatar)
                    .fit()
                    .into((ImageView) convertView.findViewById(R.id.avatar_image_view));
            return convertView;
        }
    }
}
