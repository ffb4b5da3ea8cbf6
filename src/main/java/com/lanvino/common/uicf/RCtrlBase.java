package com.lanvino.common.uicf;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of every real controller. The controller is its own observable: observers attached here
 * (weakly held) are called by notifyObserver in attach order, on the calling thread. The root
 * controller starts each controller with onStartCtrl, then calls onReadyCtrl once all are
 * started, and onDestroyCtrl on shutdown.
 */
public abstract class RCtrlBase<O, E> implements IRealCtrlBase<O, E>, IObservable<O> {

    protected SyncObservableDelegate<O> m_observableAdapter = new SyncObservableDelegate<O>();

    @Override
    public abstract E getEvents();

    public abstract void onStartCtrl(IController controller, Context context);

    public abstract void onReadyCtrl();

    public abstract void onDestroyCtrl();

    @Override
    public IObservable<O> getObservable() {
        return this;
    }

    @Override
    public void attachObserver(O observer) {
        m_observableAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(O observer) {
        m_observableAdapter.detachObserver(observer);
    }

    public void notifyObserver(INotificationAction<O> action) {
        m_observableAdapter.notifyObserver(action);
    }
}
