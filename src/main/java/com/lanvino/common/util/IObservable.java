package com.lanvino.common.util;

/**
 * Something that observers of type T can be attached to and detached from.
 */
public interface IObservable<T> {
    public void attachObserver(T observer);

    public void detachObserver(T observer);
}
