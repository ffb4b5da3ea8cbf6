// Stands in for the SDK's main-thread runner.

package com.rendator.sdk.android;

import android.os.Handler;
import android.os.Looper;

public final class Async {

    private static final Handler HANDLER = new Handler( Looper.getMainLooper() );

    private Async() {}

    public static void post( Runnable job ) {
        HANDLER.post( job );
    }

    public static void postDelayed( Runnable job, long delayMs ) {
        HANDLER.postDelayed( job, delayMs );
    }

    public static void removeCallbacks( Runnable job ) {
        HANDLER.removeCallbacks( job );
    }
}
