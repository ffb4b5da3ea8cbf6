package com.lanvino.common.util;

/**
 * Writes straight to logcat (android.util.Log), with none of Log's destinations. Used where Log
 * can't be used (before Utils is set up, inside Log's own writers) and by Log for its logcat
 * destination. setEnabled(false) silences it, and with it Log.
 */
public class AndroidLog {

    private static volatile boolean sEnabled = true;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isLoggingEnabled() {
        return sEnabled;
    }

    public static int println(int priority, String tag, String msg, Throwable tr) {
        if (!sEnabled) {
            return 0;
        }
        if (tr != null) {
            msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
        }
        return android.util.Log.println(priority, tag, msg);
    }

    public static int v(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static int d(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return println(android.util.Log.INFO, tag, msg, null);
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(android.util.Log.WARN, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println(android.util.Log.ERROR, tag, msg, tr);
    }
}
