/*
 * Holds a static Handler bound to the application's main looper, plus that looper thread's id, and
 * offers helpers that post Runnables to the main thread at once, at the front of the queue or
 * after a delay. Initialize must run first, since the posting methods dereference the handler and
 * throw NullPointerException before it has run; isInitialized reports whether it has.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;

public class Threading {
    private static long sMainThreadId;
    private static Handler sMaintThreadHandler;
    private static Context sContext;

    private static String LOG_TAG = "Threading";

    public static void Initialize(final Context context) {
        sContext = context;
        sMaintThreadHandler = new Handler(sContext.getMainLooper());
        sMainThreadId = sMaintThreadHandler.getLooper().getThread().getId();
    }

    public static boolean isOnMainThread() {
        return Thread.currentThread().getId() == sMainThreadId;
    }

    public static void executeOnMainThread(final Runnable runnable) {
        sMaintThreadHandler.post(runnable);
    }
    /**
     * Drops any pending posts of this same Runnable instance before queuing it again, so repeated
     * calls do not stack up copies.
     */
    public static void executeOnMainThreadWithRemoveCallbacks(final Runnable runnable) {
        sMaintThreadHandler.removeCallbacks(runnable);
        sMaintThreadHandler.post(runnable);
    }

    /**
     * Posts the runnable at the front of the main thread's message queue.
     **/
    public static void executeOnMainThreadFront(final Runnable runnable) {
        sMaintThreadHandler.postAtFrontOfQueue(runnable);
    }

    public static void executeOnMainThreadDelayed(final Runnable runnable, final int delayInMillis) {
        sMaintThreadHandler.postDelayed(runnable, delayInMillis);
    }

    public static void executeOnMainThreadDelayedWithRemoveCallbacks(final Runnable runnable, final int delayInMillis) {
        sMaintThreadHandler.removeCallbacks(runnable);
        sMaintThreadHandler.postDelayed(runnable, delayInMillis);
    }

    public static void removeCallbacks(final Runnable runnable) {
        sMaintThreadHandler.removeCallbacks(runnable);
    }

    public static boolean isInitialized() {
        return sContext!= null && sMaintThreadHandler!= null;
    }
}
