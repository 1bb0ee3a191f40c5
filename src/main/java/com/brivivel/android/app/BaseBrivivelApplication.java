package com.brivivel.android.app;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import amazon.AmazonS3Tool;
import dagger.ObjectGraph;

/**
 * The application: one app-level object graph per app id, on which the activities plus their
 * {@link BrivivelActivityModule}.
 */
public class BaseBrivivelApplication extends Application {

    private final Map<String, ObjectGraph> mObjectGraphs = new HashMap<>();

    public static BaseBrivivelApplication getApp(Context context) {
        return (BaseBrivivelApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AmazonS3Tool.setUploadUrl(getString(R.string.service_upload_url));
    }

    /**
     * The graph of the given app id, made on first use; null means the build's own app id
     * (string builder_app_id).
     */
    public synchronized ObjectGraph getObjectGraph(String appId) {
        final String id = appId != null ? appId : getString(R.string.builder_app_id);
        ObjectGraph graph = mObjectGraphs.get(id);
        if (graph == null) {
            graph = ObjectGraph.create(new BrivivelModule(this, id));
            mObjectGraphs.put(id, graph);
        }
        return graph;
    }
}
