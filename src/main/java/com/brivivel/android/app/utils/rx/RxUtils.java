/*
 * Wraps callback-style APIs as RxJava 1 Observables: SharedPreferences change events, OkHttp
 * calls, Picasso image loads and plain functions run on a Scheduler. It also supplies small Func1
 * helpers for filter and map, and operators that hook unsubscription or rewrite errors.
 * explainErrors is built on mapError, and the one-argument async delegates to the two-argument
 * one. loadAllfromLastRev pages through data by calling itself once per non-empty page.
 */
package com.brivivel.android.app.utils.rx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.exceptions.CompositeException;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.BooleanSubscription;
import rx.subscriptions.Subscriptions;
import rx.util.async.Async;

import timber.log.Timber;

public class RxUtils {

    /**
     * Builds a map with accountID, name, nickname (falls back to name when the nickname is empty)
     * and, only when snId is 2, profileURL. It serializes the map to JSON and saves it through
     * socialProvider.profileSettings under the key "<NETWORK NAME>_metadata".
     */
    public static Observable<String> saveSocialMetadata(
            final SocialPerson sp, int snId,
            final SocialProvider socialProvider,
            final ObjectMapper objectMapper) {

        final Map<String, String> metadata = new HashMap<>();
        final String metadataKey = Utils.getBrivivelSocialNetworkById(snId).name() + "_metadata";

        metadata.put("accountID", sp.id);
        metadata.put("name", sp.name);
        String nickname = TextUtils.isEmpty(sp.nickname) ? sp.name : sp.nickname;
        metadata.put("nickname", nickname);
        if (snId == 2) {
            metadata.put("profileURL", sp.profileURL);
        }

        Observable<String> saveRequest;
        if (metadataKey != null) {
            try {
                String metadataString = objectMapper.writeValueAsString(metadata);
                saveRequest = socialProvider.profileSettings(metadataKey, metadataString);
            } catch (JsonProcessingException e) {
                // A serialization failure reaches subscribers through onError rather than being
                // thrown from this method.
                saveRequest = Observable.error(e);
            }
        } else {
            saveRequest = Observable.just("Not ok");
        }

        return saveRequest;
    }

    /**
     * Emits prefKey each time that key changes. The Observable never completes, and each
     * subscription registers its own listener.
     */
    public static Observable<String> getSharedPrefUpdateObservable(
            final SharedPreferences sharedPreferences,
            final String prefKey) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override public void call(Subscriber<? super String> subscriber) {
                final SharedPreferences.OnSharedPreferenceChangeListener listener =
                        new SharedPreferences.OnSharedPreferenceChangeListener() {
                            @Override public void onSharedPreferenceChanged(
                                    SharedPreferences sharedPreferences, String key) {
                                Timber.d("%s updated, %s expected", key, prefKey);
                                // Changes to other keys are ignored. The isUnsubscribed check
                                // stops emissions once the subscriber is gone, even though the
                                // listener is still registered.
                                if (!subscriber.isUnsubscribed() && key.equals(prefKey)) {
                                    subscriber.onNext(prefKey);
                                }
                            }
                        };

                // Unsubscribing removes the listener. This action also holds a strong reference to
                // the listener for as long as the subscription lives.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override public void call() {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
                    }
                }));
                sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
            }
        });
    }

    /**
     * Async.start begins the download at once on the io scheduler rather than waiting for a
     * subscription. Picasso's get() blocks on that background thread and returns the decoded
     * Bitmap.
     */
    public static Observable<Bitmap> loadImage(final Context ctx, final String url) {
        return Async.start(new Func0<Bitmap>() {
            @Override public Bitmap call() {
                try {
                    return Picasso.with(ctx)
                            .load(url)
                            .get();
                } catch (Exception e) {
                    // Wrapping checked exceptions lets a load failure reach subscribers as
                    // onError.
                    throw new RuntimeException(e);
                }
            }
        }, Schedulers.io());
    }

    /**
     * Predicate for filter that drops null items.
     */
    public static Func1<Object, Boolean> notNull = new Func1<Object, Boolean>() {
        @Override
        public Boolean call(Object object) {
            return object != null;
        }
    };

    /**
     * Negates a Boolean. A null input throws NullPointerException on unboxing.
     */
    public static final Func1<Boolean, Boolean> not = new Func1<Boolean, Boolean>() {
        @Override
        public Boolean call(Boolean aBoolean) {
            return !aBoolean;
        }
    };

    /**
     * Applies f to the list's elements as a stream and collects the results. The calling thread
     * blocks until f's Observable completes. A null src is treated as an empty list.
     */
    @Deprecated
    public static <T, R> List<R> traverse(final List<T> src, final Func1<Observable<T>, Observable<R>> f) {
        return f.call(Observable.from(src != null ? src : Collections.<T>emptyList()))
                .toList()
                .toBlocking()
                .single();
    }

    /**
     * For map: turns a null list into an immutable empty list and passes any other list through
     * unchanged.
     */
    public static <T> Func1<List<T>, List<T>> emptyIfNull() {
        return new Func1<List<T>, List<T>>() {
            @Override
            public List<T> call(List<T> src) {
                return src == null ? Collections.<T>emptyList() : src;
            }
        };
    }

    /**
     * Returns a fresh FlattenOperator on each call, for use with lift.
     */
    public static <T> Observable.Operator<T, List<T>> flatten() {
        return new FlattenOperator<>();
    }

    /**
     * Loads all items page by page, each next page starting from the highest revision of the previous one,
     * until an empty page is returned.
     */
    public static <T> Observable<T> loadAllfromLastRev(final String lastRev,
                                                       final Func1<String, Observable<List<T>>> fetchOnce,
                                                       final Func1<T, String> revisionGetter) {

        // Revisions are compared as Strings, so ordering is lexicographic. For example, "10" sorts
        // before "9", so numeric revisions need equal width. A null revision throws.
        final Comparator<T> comparator = new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {

                final String leftRevision = revisionGetter.call(lhs);
                final String rightRevision = revisionGetter.call(rhs);

                return leftRevision.compareTo(rightRevision);
            }
        };

        return fetchOnce.call(lastRev).flatMap(new Func1<List<T>, Observable<T>>() {
            @Override
            public Observable<T> call(List<T> list) {

                // An empty page ends the recursion. This is the only way the returned Observable
                // completes normally.
                if (list.size() == 0) {
                    return Observable.empty();
                }

                // The next page is requested from the highest revision on this page. For example,
                // a page with revisions "a1", "a3" and "a2" leads to fetchOnce("a3").
                final T item = Collections.max(list, comparator);
                final String nextRev = revisionGetter.call(item);

                final Observable<T> pageItems = Observable.from(list);
                // The next page's Observable is built here, but concat subscribes to it only after
                // this page's items have been emitted.
                final Observable<T> loadMore = loadAllfromLastRev(nextRev, fetchOnce, revisionGetter);

                return Observable.concat(pageItems, loadMore);
            }
        });
    }

    /**
     * On subscription the call is enqueued on OkHttp's dispatcher. The Observable then emits one
     * Response and completes, or fails with the IOException. OkHttp lets a Call run only once, so
     * this Observable supports a single subscription.
     */
    public static Observable<Response> fromOkCall(final Call call) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(final Subscriber<? super Response> subscriber) {
                // Unsubscribing cancels the in-flight call. Because of unsubscribeOn below, that
                // cancel runs on the io scheduler rather than on the unsubscribing thread.
                subscriber.add(BooleanSubscription.create(new Action0() {
                    @Override
                    public void call() {
                        call.cancel();
                    }
                }));
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // An exception thrown by a downstream onNext is routed to onError instead
                        // of escaping into OkHttp's callback thread.
                        try {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(response);

                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }
                        } catch (Exception e) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(e);
                            }
                        }
                    }
                });
            }
        }).unsubscribeOn(Schedulers.io());
    }

    /**
     * Adds action to the downstream subscriber's subscriptions, so it runs when that subscriber is
     * unsubscribed. Items and events pass through unchanged.
     */
    public static <T> Observable.Operator<T, T> doOnUnsubscribe(final Action0 action) {
        return new Observable.Operator<T, T>() {
            @Override
            public Subscriber<? super T> call(Subscriber<? super T> child) {
                child.add(Subscriptions.create(action));
                return child;
            }
        };
    }

    /**
     * A JsonRpcException becomes an ExplainedException that carries the RPC error message and
     * keeps the original as its cause. Every other error is wrapped in a RuntimeException.
     */
    public static <T> Observable<T> explainErrors(final Observable<T> source) {
        return source.lift(mapError(new Func1<Throwable, Throwable>() {
            @Override
            public Throwable call(Throwable error) {
                return error instanceof JsonRpcException ? new ExplainedException
                        (((JsonRpcException) error).mRpcError.message, error) : new RuntimeException(error);
            }
        }));
    }

    /**
     * Ignores every event, including errors. Subscribing with it therefore never raises
     * OnErrorNotImplementedException.
     */
    public static Observer<Object> nop() {
        return new Observer<Object>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { }
            @Override public void onNext(Object o) { }
        };
    }

    /**
     * Unlike Async.start, nothing runs until subscription, and every subscription calls func again
     * on the given scheduler. The isUnsubscribed checks before each step skip emissions to a
     * subscriber that has already left.
     */
    public static <T> Observable<T> async(final Func0<T> func, Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    T value = func.call();

                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    subscriber.onNext(value);
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Defaults to the computation scheduler, which suits CPU-bound work rather than blocking I/O.
     */
    public static <T> Observable<T> async(Func0<T> func) {
        return async(func, Schedulers.computation());
    }

    public static <T> Observable.Operator<T, T> mapError(final Func1<Throwable, Throwable> func) {
        return new Observable.Operator<T, T>() {
            @Override
            public Subscriber<? super T> call(Subscriber<? super T> subscriber) {
                // Passing the downstream subscriber to the constructor shares its subscription
                // list, so unsubscribing either side reaches the upstream.
                return new Subscriber<T>(subscriber) {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        try {
                            // The downstream sees func's result in place of the original error.
                            subscriber.onError(func.call(e));
                        } catch (Throwable mappingError) {
                            // If the mapping itself throws, both exceptions are delivered
                            // together, with the mapping failure first and the original error
                            // second.
                            subscriber.onError(new CompositeException("can not map exception",
                                    Arrays.asList(mappingError, e)));
                        }
                    }

                    @Override
                    public void onNext(T t) {
                        subscriber.onNext(t);
                    }
                };
            }
        };
    }
}
