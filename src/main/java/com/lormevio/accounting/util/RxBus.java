package com.lormevio.accounting.util;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.SerializedSubject;

/**
 * 基于RxJava实现的event bus
 *
 */

public class RxBus {
    /**
     * The serialized wrapper lets post be called from several threads at once while onNext calls
     * stay sequential.
     */
    private final SerializedSubject subject = new SerializedSubject(c.k.c_2.K());

    public void post(Object event) {
        subject.onNext(event);
    }

    public Observable<Object> observable() {
        return subject;
    }

    public Observable<Object> observeOnMainThread() {
        return subject.a(AndroidSchedulers.mainThread());
    }

    public <T> Observable<T> ofType(final Class<T> eventType) {
        return subject.b(eventType);
    }

    public <T> Observable<T> ofTypeOnMainThread(Class<T> eventType) {
        return subject.b(eventType).a(AndroidSchedulers.mainThread());
    }

    public boolean hasObservers() {
        return subject.L();
    }
}
