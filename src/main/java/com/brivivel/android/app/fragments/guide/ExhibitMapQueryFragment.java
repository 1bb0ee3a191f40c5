package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Shows the map image whose URL comes in the fragment arguments. The image is downloaded once to
 * app-specific external storage and read from there afterwards.
 */
public class ExhibitMapQueryFragment extends BaseQueryFragment {

    @InjectView(R.id.image_view)
    protected SubsamplingScaleImageView mPhotoView;

    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_query_exhibit_map;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressLayout.setHideMode(ProgressLayout.HideMode.INVISIBLE);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        // An empty URL goes straight to the error state and nothing is fetched.
        String url = getArguments().getString(PARAM_ARG);

        if(url.isEmpty()) {
            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Error");
        } else {

            //save downloaded file to disc
            File dir = getActivity().getExternalFilesDir(null);
            // The cache file name is the hex SHA-256 of the URL, so each distinct URL maps to its
            // own file, a plain name of fixed length. A later visit to the same URL finds it on disk.
            final String encodedUrl = ByteString.encodeUtf8(url).sha256().hex();
            final File fileDst =  new File(dir, encodedUrl);

            // An existing file is used as is and never re-downloaded. Only a missing file triggers
            // network I/O.
            Observable<String> imagePath = fileDst.exists() ? Observable.just(fileDst.getPath()) : loadImageToDisc(url, fileDst);

            // Results are delivered on the main thread because both callbacks touch views.
            Subscription subscription = imagePath
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(imgPath -> {
                                mPhotoView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.uri(imgPath));
                                mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            },
                            throwable -> {
                                Timber.e(throwable, "can not save and load exhibit map %s", url);
                                mProgressLayout.switchState(ProgressLayout.State.ERROR, "Error");
                            });
            // Tied to the view's lifetime, so neither callback runs against views after
            // onDestroyView.
            unsubscribeOnDestroyView(subscription);
        }
    }

    /**
     * Runs on the io scheduler. A non-2xx response and any IOException both surface as a
     * RuntimeException, which reaches the subscriber's error callback. The body and the file are
     * closed either way, and a download that breaks off leaves no file behind.
     */
    private Observable<String> loadImageToDisc(final String url, final File fileDst) {
        return RxUtils.async(() -> {
            OkHttpClient okHttpClient  = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Call call = okHttpClient.newCall(request);

            try {
                Response response = call.execute();

                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new RuntimeException("UnSuccessful response");
                }

                try (BufferedSource source = response.body().source();
                     BufferedSink sink = Okio.buffer(Okio.sink(fileDst))) {
                    source.readAll(sink);
                }
                return fileDst.getPath();

            } catch (IOException e) {
                fileDst.delete();
                throw new RuntimeException(e);
            }

        }, Schedulers.io());

    }
}
