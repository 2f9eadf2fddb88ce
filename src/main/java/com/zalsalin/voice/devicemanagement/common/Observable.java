package com.zalsalin.voice.devicemanagement.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one observer per owner and hands each event to all of them, in the order they were added.
 */
public class Observable<T> {
    /**
     * LinkedHashMap keeps insertion order, and replacing an owner's observer keeps its original
     * place.
     */
    private final Map<Object, Observer<T>> mObservers = new LinkedHashMap<>();

    /**
     * An owner that is already registered has its observer replaced.
     */
    public synchronized void addObserver(Object owner, Observer<T> observer) {
        this.mObservers.put(owner, observer);
    }

    public synchronized void removeAllObservers() {
        this.mObservers.clear();
    }

    /**
     * The observers are called on the caller's thread, outside the lock, so an observer may add
     * observers itself.
     */
    protected void notifyOnEvent(T event) {
        List<Observer<T>> observers;
        synchronized (this) {
            // This is a snapshot, so observers added or removed during delivery take effect from
            // the next event.
            observers = new ArrayList<>(this.mObservers.values());
        }
        for (Observer<T> observer : observers) {
            observer.onEvent(event);
        }
    }
}
