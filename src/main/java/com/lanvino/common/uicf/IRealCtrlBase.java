package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * A real controller as the others see it: its events (actions) interface and the observable its
 * observers attach to.
 */
public interface IRealCtrlBase<O, E> {
    public E getEvents();

    public IObservable<O> getObservable();
}
