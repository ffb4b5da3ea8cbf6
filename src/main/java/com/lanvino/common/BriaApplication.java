package com.lanvino.common;

import android.app.Activity;
import android.app.Application;

/**
 * The application: it keeps the activity that the screens report as current, and lets
 * ApplicationState follow the activities' lifecycle.
 */
public class BriaApplication extends Application {

    private static Activity sCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(ApplicationState.get());
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = activity;
    }
}
