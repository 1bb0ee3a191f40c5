/*
 * Sends one JSON-RPC 2.0 request per subscription. call builds the envelope with a fresh id, the
 * method, the params and the session, app and event fields, then posts it with OkHttp to the fixed
 * URL. readAnswer turns the HTTP response into the result node or into an error. The id counter is
 * the only state shared between calls.
 */
package com.brivivel.android.app.rpc;

import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;

/**
 * JSON-RPC 2.0 over HTTP POST, one call per request. Besides method, params and id, the
 * envelope carries the session token and the app and event the call is made for.
 */
public class JsonRpcClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient mClient;
    private final ObjectMapper mMapper;
    private final String mUrl;
    /**
     * Ids start at 1 and grow per subscription, not per invocation of call(). AtomicInteger keeps
     * them distinct when calls are subscribed on different threads.
     */
    private final AtomicInteger mIds = new AtomicInteger();

    public JsonRpcClient(OkHttpClient client, ObjectMapper mapper, String url) {
        mClient = client;
        mMapper = mapper;
        mUrl = url;
    }

    /**
     * Each subscription makes the call once and emits its "result" member (a NullNode for
     * null). An "error" answer fails with a {@link JsonRpcException}.
     */
    public Observable<JsonNode> call(String method, Map<String, Object> params, String session,
                                     String appId, String eventId) {
        // Everything is built inside defer, so each subscription gets a new id and a new request.
        return Observable.defer(() -> {
            final ObjectNode envelope = mMapper.createObjectNode();
            envelope.put("jsonrpc", "2.0");
            envelope.put("id", mIds.incrementAndGet());
            envelope.put("method", method);
            // valueToTree converts the params map in its insertion order, and values such as
            // booleans stay JSON booleans.
            envelope.set("params", mMapper.valueToTree(params));
            // A null session, as before any sign-in, is written as JSON null rather than left out.
            envelope.put("session", session);
            envelope.put("app", appId);
            envelope.put("event", eventId);
            try {
                final Request request = new Request.Builder()
                        .url(mUrl)
                        .post(RequestBody.create(JSON, mMapper.writeValueAsBytes(envelope)))
                        .build();
                return RxUtils.fromOkCall(mClient.newCall(request))
                        .flatMap(response -> readAnswer(method, response));
            } catch (JsonProcessingException e) {
                return Observable.error(e);
            }
        });
    }

    private Observable<JsonNode> readAnswer(String method, Response response) {
        try {
            // string() reads and closes the body. It runs before the status check, so a failed
            // response is closed too.
            final String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("JSON-RPC " + method + ": HTTP " + response.code());
            }
            final JsonNode answer = mMapper.readTree(body);
            final JsonNode error = answer.get("error");
            // An explicit null error counts as no error. The error is checked before the result,
            // so an answer carrying both fails.
            if (error != null && !error.isNull()) {
                throw new JsonRpcException(mMapper.treeToValue(error, RpcError.class));
            }
            final JsonNode result = answer.get("result");
            // A missing result becomes NullNode, so subscribers always get exactly one non-null
            // node: {"result": null} and {} both emit NullNode.
            return Observable.just(result != null ? result : mMapper.getNodeFactory().nullNode());
        } catch (Exception e) {
            // JsonRpcException, HTTP failures and parse errors all reach the subscriber as
            // onError.
            return Observable.error(e);
        }
    }
}
