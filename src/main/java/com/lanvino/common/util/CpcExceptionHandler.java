package com.lanvino.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.mdm.Factories;

/**
 * Uncaught exception handler of the application: it logs the exception
 * and remembers that the application crashed (read once by checkIfCrashedAndResetStatus on the
 * next start), then hands the exception on to the handler it replaced.
 */
public class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CpcExceptionHandler.class.getSimpleName();
    private static final String PREFS_NAME = "CpcExceptionHandler";
    private static final String KEY_CRASHED = "AppCrashed";

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    private CpcExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    /**
     * Installs the handler as the default one, once.
     */
    public static void register() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CpcExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler(current));
        }
    }

    /**
     * @return true when the application crashed since the last call; the mark is cleared.
     */
    public static boolean checkIfCrashedAndResetStatus() {
        SharedPreferences prefs = getPreferences();
        boolean crashed = prefs.getBoolean(KEY_CRASHED, false);
        if (crashed) {
            prefs.edit().putBoolean(KEY_CRASHED, false).commit();
        }
        return crashed;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
        getPreferences().edit().putBoolean(KEY_CRASHED, true).commit();
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }

    private static SharedPreferences getPreferences() {
        return Factories.getIOFactory().getSharedPreferences(Utils.getContext(), PREFS_NAME, Context.MODE_PRIVATE);
    }
}
