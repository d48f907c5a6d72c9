package com.lormevio.accounting.util;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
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
    private final SerializedSubject subject = new SerializedSubject(PublishSubject.create());

    public void post(Object event) {
        subject.onNext(event);
    }

    public Observable<Object> observable() {
        return subject;
    }

    public Observable<Object> observeOnMainThread() {
        return subject.observeOn(AndroidSchedulers.mainThread());
    }

    public <T> Observable<T> ofType(final Class<T> eventType) {
        return subject.ofType(eventType);
    }

    public <T> Observable<T> ofTypeOnMainThread(Class<T> eventType) {
        return subject.ofType(eventType).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Every event, delivered on the main thread: the subscribers update views, and events are
     * also posted from background services.
     */
    public Observable<Object> toObservable() {
        return observeOnMainThread();
    }

    /**
     * Events of one type only, delivered on the main thread like toObservable().
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        return ofTypeOnMainThread(eventType);
    }

    public <T> Observable<T> observe(Class<T> eventType) {
        return ofTypeOnMainThread(eventType);
    }

    public boolean hasObservers() {
        return subject.hasObservers();
    }
}
