/*
 * Lists the downloadable files of one schedule session and hands a tapped file to the system
 * DownloadManager. The session id travels in the arguments set by newInstance. onViewCreated waits
 * for the application config, searches the sessions of each day of each ScheduleFeature for that
 * id, and sets an adapter only when the session has at least one file. Tapping a row enqueues a
 * titled download and shows a toast, and any exception on that path is logged and reported with an
 * alert.
 */
package com.brivivel.android.app.fragments.guide;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.DocumentsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.FileItem;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class DocumentsFragment extends BaseAppFragment {

    /**
     * Written by newInstance and read in onViewCreated; the string only has to match between those
     * two uses.
     */
    private static final String PARAM_SESSION_ID = "SpeakersInSessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list) protected ListView mListView;

    public static DocumentsFragment newInstance(String sessionId) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle arguments = Utils.fromStringPair(PARAM_SESSION_ID, sessionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor and restores the
     * argument bundle, which is why the id travels in the arguments rather than in a field.
     */
    public DocumentsFragment() {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list_with_dividers;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments are only set by newInstance, so creating the fragment any other way leaves
        // getArguments null here.
        String sessionID = getArguments().getString(PARAM_SESSION_ID);

        unsubscribeOnDestroyView(
                getBaseActivity().getHoustonProvider()
                        .getApplicationConfig()
                        .subscribe(appConfig -> {

                            // The isFound flag breaks out of all three loops at the first match,
                            // so if two features hold the same session id, the one earlier in the
                            // feature list wins.
                            Session session = null;
                            List<ScheduleFeature> scheduleFeatureList =
                                    appConfig.data.getFeaturesByClass(ScheduleFeature.class);
                            for (ScheduleFeature scheduleFeature : scheduleFeatureList) {
                                boolean isFound = false;
                                for (Day day : scheduleFeature.days) {
                                    for (Session s : day.sessions) {
                                        if (s.id.equals(sessionID)) {
                                            session = s;
                                            isFound = true;
                                            break;
                                        }
                                    }

                                    if (isFound) {
                                        break;
                                    }
                                }
                                if (isFound) {
                                    break;
                                }
                            }

                            // With no matching session, or a session whose file list is null or
                            // empty, the adapter is never set and the list stays empty.
                            if (session != null &&
                                    (session.files != null && !session.files.isEmpty())) {

                                DocumentsAdapter documentsAdapter =
                                        new DocumentsAdapter(getActivity(), session.files);

                                mListView.setPadding(0, 0, 0, 0);
                                mListView.setBackgroundColor(Color.WHITE);
                                mListView.setCacheColorHint(Color.WHITE);
                                mListView.setAdapter(documentsAdapter);
                            }
                        })
        );
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem fileItem = (FileItem) parent.getAdapter().getItem(position);
        try {
            DownloadManager manager =
                    (DownloadManager)getBaseActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            // A url whose scheme is not http or https makes the Request constructor throw, which
            // lands in the catch below.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileItem.url));
            // setNotificationVisibility only exists from API 11, so older devices get the default
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            request.setTitle(fileItem.name);
            // The returned download id is not kept, so progress is left to the system
            // notification.
            manager.enqueue(request);

            Toast.makeText(
                    getActivity(),
                    "Start downloading "+fileItem.name+", please check you downloads.",
                    Toast.LENGTH_SHORT
            ).show();


        } catch (Exception e) {
            // Any failure before or during enqueue skips the toast and shows this alert instead.
            Timber.e(e, "ERROR");
            Utils.showAlert(getActivity(), "Something wrong...");
        }
    }

}
