/*
 * An RxJava operator for lift that turns each emitted list into its elements, one by one, and
 * passes errors and completion through unchanged.
 */
package com.brivivel.android.app.utils.rx;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits the elements of each list, in order. A null list emits nothing.
 */
public class FlattenOperator<T> implements Observable.Operator<T, List<T>> {

    @Override
    public Subscriber<? super List<T>> call(final Subscriber<? super T> child) {
        // Passing child to the constructor shares its subscriptions, so unsubscribing the child
        // also unsubscribes from the upstream lists.
        return new Subscriber<List<T>>(child) {
            @Override
            public void onNext(List<T> list) {
                if (list == null) {
                    return;
                }
                for (T item : list) {
                    // Checked before every element, so a child that unsubscribes partway through a
                    // list gets no more items from it.
                    if (child.isUnsubscribed()) {
                        return;
                    }
                    child.onNext(item);
                }
            }

            @Override
            public void onError(Throwable e) {
                child.onError(e);
            }

            @Override
            public void onCompleted() {
                child.onCompleted();
            }
        };
    }
}
