/*
 * Passes the context to Utils.init on every call, but sets the log file name (project name plus
 * ".log") and destination only when Utils was not yet initialized.
 */
package com.lanvino.common.util;

import android.content.Context;

public class UtilsController {

    public static synchronized void init(Context appContext, boolean isTestEnv) {
        boolean isFirstTime = !Utils.isInitialized();
        Utils.init(appContext, isTestEnv);

        if(isFirstTime) {
            Log.setFileName(Utils.getProjectName() + ".log");
            Log.setDestination(1);
        }

        AndroidLog.d("UtilsController", "init() called, appContext = " + appContext);
    }

}
