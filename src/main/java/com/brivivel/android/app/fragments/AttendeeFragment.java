/*
 * Shows the event's attendees in a pull-to-refresh list. onCreate builds the adapter from the
 * injected repository and event id, so injection must already have happened; it also starts one
 * refresh whose result is ignored and keeps the facade's stream of attendee lists. onViewCreated
 * subscribes to that stream, drops attendees with an empty badge name or a ban, sorts the rest by
 * name ignoring case and swaps them into the adapter on the main thread. Both click paths open
 * AttendeeActivityFragment for the chosen attendee's id.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class AttendeeFragment extends BaseAppFragment implements Injectable {

    /**
     * Created once in onCreate but subscribed per view in onViewCreated, so a rebuilt view
     * subscribes again and each subscription ends with its view.
     */
    private Observable<List<Attendee>> mAttendeeAllUpdates;
    private AttendeeAdapter mAttendeeAdapter;

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject HelperRepository mHelperRepository;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject @BriefcaseEventId String mBriefcaseEventId;

    public static AttendeeFragment newInstance() {
        return new AttendeeFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_attendee_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAttendeeAdapter = new AttendeeAdapter(
                getActivity(),
                mHelperRepository,
                mBriefcaseEventId
        );

        // Only the side effect of the refresh matters here, since the results reach the list
        // through getAttendeeAllUpdates. The empty error handler keeps a failed refresh from being
        // raised as an unhandled RxJava error.
        unsubscribeOnDestroy(
                mReactiveDataFacade.updateAttendeeAll().subscribe(
                        ok -> {

                        },
                        ex -> {

                        }
                )
        );

        mAttendeeAdapter.setOnItemClickListener(attendee -> getBaseActivity().switchContent(
                AttendeeActivityFragment.newInstance(attendee.id)
        ));

        mAttendeeAllUpdates = mReactiveDataFacade.getAttendeeAllUpdates();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setAdapter(mAttendeeAdapter);

        unsubscribeOnDestroyView(
                mAttendeeAllUpdates
                        .flatMap(list -> Observable.from(list)
                                .filter(attendee ->
                                        !TextUtils.isEmpty(attendee.badge.attrs.name)
                                                && !attendee.isBanned()
                                )
                                .toSortedList((lhs, rhs) ->
                                lhs.badge.attrs.name.compareToIgnoreCase(rhs.badge.attrs.name))
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                list -> {
                                    mAttendeeAdapter.swap(list);
                                }
                        )
        );

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // materialize turns a value, an error or completion into a plain notification and
            // first keeps one, so the spinner stops after the first result of any kind and a
            // failed refresh never reaches the subscriber as an error.
            unsubscribeOnDestroy(
                    mReactiveDataFacade.updateAttendeeAll()
                            .observeOn(AndroidSchedulers.mainThread())
                            .materialize()
                            .first()
                            .subscribe(
                                    notification ->
                                            mSwipeRefreshLayout.setRefreshing(false)
                            )
            );
        });
        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red
        );
    }

    @Override
    public String getTitle(Context context) {
        return "People";
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes every adapter item is an Attendee.
        Attendee attendee = (Attendee) parent.getAdapter().getItem(position);

        getBaseActivity().switchContent(
                AttendeeActivityFragment.newInstance(attendee.id)
        );
    }

}
