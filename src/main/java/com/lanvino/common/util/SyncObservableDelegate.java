/*
 * Keeps observers through weak references, so being listed here does not keep an observer alive,
 * and runs a caller-supplied action on each live one. Every method takes the instance lock, and
 * references whose observer has been collected are pruned during detach and both notify passes.
 * Actions run while that lock is held.
 */
package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncObservableDelegate<T> implements IObservable<T> {
    /**
     * The copy-on-write list lets the loops remove entries mid-iteration, because each loop walks
     * a snapshot. Attaching the same observer twice stores two references, and both get notified.
     */
    private final List<WeakReference<T>> m_observers = new CopyOnWriteArrayList<WeakReference<T>>();

    @Override
    public synchronized void attachObserver(T observer) {
        if (observer == null) {
            throw new NullPointerException("observer is null");
        }

        m_observers.add(new WeakReference<T>(observer));
    }

    @Override
    public synchronized void detachObserver(T observer) {
        if (observer == null) {
            throw new NullPointerException("observer is null");
        }

        // Also drops references whose observers have been collected
        for (WeakReference<T> ref : m_observers) {
            T elem = ref.get();
            if (elem == null || elem == observer) {
                m_observers.remove(ref);
            }
        }
    }

    public synchronized void notifyObserver(INotificationAction<T> aAction) {
        for (WeakReference<T> ref : m_observers) {
            T elem = ref.get();
            if (elem == null) {
                m_observers.remove(ref);
            } else {
                aAction.execute(elem);
            }
        }
    }

    /**
     * Runs the action only on the first live observer of each exact runtime class, in attach
     * order; a subclass counts as a different class.
     */
    public synchronized void notifyObserverUniqueClass(INotificationAction<T> aAction) {
        HashSet<Class> classes = new HashSet<Class>();

        for (WeakReference<T> ref : m_observers) {
            T elem = ref.get();
            if (elem == null) {
                m_observers.remove(ref);
            } else {
                Class elemClass = elem.getClass();
                if (!classes.contains(elemClass)) {
                    classes.add(elemClass);
                    aAction.execute(elem);
                }
            }
        }
    }
}
