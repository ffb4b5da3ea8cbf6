package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of every specific UI controller: its events interface, its current UI state (mState, set by
 * the subclass) and its own observable, whose observers (weakly held) notifyObserver calls in
 * attach order. The root UI controller calls onUiCtrlShutDown when it shuts down.
 */
public abstract class SpecUICtrl<O, E, S> implements IObservable<O> {

    protected S mState;

    /**
     * The classes of the specific UI controllers that this one uses, set by the subclass.
     */
    protected Class<?>[] mDependentUics;

    private SyncObservableDelegate<O> mObservableAdapter = new SyncObservableDelegate<O>();

    public abstract E getUICtrlEvents();

    public abstract void onUiCtrlShutDown();

    public S getState() {
        return mState;
    }

    public IObservable<O> getObservable() {
        return this;
    }

    @Override
    public void attachObserver(O observer) {
        mObservableAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(O observer) {
        mObservableAdapter.detachObserver(observer);
    }

    public void notifyObserver(INotificationAction<O> action) {
        mObservableAdapter.notifyObserver(action);
    }
}
