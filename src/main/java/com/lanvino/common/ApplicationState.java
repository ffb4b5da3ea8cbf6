/*
 * Counts the application's started activities and turns that count into foreground and background
 * changes. The count rising from zero calls onBecameForeground on every listener, and falling back
 * to zero calls onBecameBackground. One shared instance, reached through get(), receives the
 * lifecycle callbacks, and only the started and stopped callbacks do any work.
 */
package com.lanvino.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanvino.common.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the application is in the foreground, that is whether at least one of its
 * activities is started, and tells its listeners when that changes. BriaApplication registers it
 * for the activity lifecycle callbacks.
 */
public class ApplicationState implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ApplicationState.class.getSimpleName();

    public interface Listener {
        public void onBecameForeground();

        public void onBecameBackground();
    }

    private static final ApplicationState sInstance = new ApplicationState();

    /**
     * Copy-on-write, so each notification loop walks a snapshot and a listener may add or remove
     * listeners from inside its callback without disturbing the loop.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Started minus stopped activities; isForeground() is true while this is above zero.
     */
    private int mStartedActivities = 0;

    public static ApplicationState get() {
        return sInstance;
    }

    private ApplicationState() {
    }

    public boolean isForeground() {
        return mStartedActivities > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        // Only the step from 0 to 1 notifies; a second activity starting, e.g. 1 to 2, does not.
        if (mStartedActivities == 1) {
            Log.d(TAG, "became foreground");
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
        // Only the step down to 0 notifies.
        if (mStartedActivities == 0) {
            Log.d(TAG, "became background");
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
