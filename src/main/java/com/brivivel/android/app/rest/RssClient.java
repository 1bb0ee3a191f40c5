/*
 * Fetches an RSS feed by asking a feed service, whose URL is read from a string resource at
 * construction, to convert the feed to JSON, then parses that answer with Jackson. getRssFeed
 * builds the query URL and sends one OkHttp request per subscription. readFeed turns the response
 * into the parsed RssFeedResponse or into an error.
 */
package com.brivivel.android.app.rest;

import android.content.Context;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import javax.inject.Inject;

import rx.Observable;

/**
 * Reads RSS feeds through the server's feed service (setting service_feed_url), which gives a
 * feed as JSON.
 */
public class RssClient {

    /** The feed service's answer: {"responseStatus": 200, "responseData": {"feed": ...}}. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RssFeedResponse {
        /**
         * responseStatus is only used in the error message. A missing feed is what counts as
         * failure, whatever the status.
         */
        public int responseStatus;
        public ResponseData responseData;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class ResponseData {
            public RssFeed feed;
        }
    }

    private final OkHttpClient mClient;
    private final ObjectMapper mMapper;
    private final String mFeedServiceUrl;

    @Inject
    public RssClient(Context context, OkHttpClient client, ObjectMapper mapper) {
        mClient = client;
        mMapper = mapper;
        mFeedServiceUrl = context.getString(R.string.service_feed_url);
    }

    /** The feed at the URL with at most count entries; one request per subscription. */
    public Observable<RssFeedResponse> getRssFeed(String feedUrl, int count) {
        // defer builds the URL and the OkHttp call on each subscription, so resubscribing, for
        // example on retry, sends a fresh request.
        return Observable.defer(() -> {
            // addQueryParameter encodes the feed URL. For count 10, the request goes to the
            // service URL with q=<encoded feed URL>&num=10.
            final HttpUrl url = HttpUrl.parse(mFeedServiceUrl).newBuilder()
                    .addQueryParameter("q", feedUrl)
                    .addQueryParameter("num", Integer.toString(count))
                    .build();
            return RxUtils.fromOkCall(mClient.newCall(new Request.Builder().url(url).build()))
                    .flatMap(this::readFeed);
        });
    }

    private Observable<RssFeedResponse> readFeed(Response response) {
        try {
            // string() reads and closes the body. It runs before the status check, so a failed
            // response is consumed too.
            final String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("feed service: HTTP " + response.code());
            }
            final RssFeedResponse feed = mMapper.readValue(body, RssFeedResponse.class);
            if (feed.responseData == null || feed.responseData.feed == null) {
                throw new IOException("feed service: no feed, status " + feed.responseStatus);
            }
            return Observable.just(feed);
        } catch (Exception e) {
            // Every failure, including the IOExceptions above and Jackson parse errors, is
            // returned as an error Observable, so flatMap passes it to the subscriber instead of
            // throwing.
            return Observable.error(e);
        }
    }
}
