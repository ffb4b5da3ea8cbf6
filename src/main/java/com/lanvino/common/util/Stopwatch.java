/*
 * Measures elapsed wall time in seconds as a double read from System.nanoTime. Construction starts
 * timing at once. stop adds the running interval to the total and clears the start time, and a
 * zero start time is what marks the watch as stopped. The total can then be formatted by
 * humanTimeStr or written to the debug log with an optional label.
 */
package com.lanvino.common.util;

import android.text.TextUtils;

public class Stopwatch {
    private double mElapsedTime;
    private double mStartTime;
    private boolean mPaused;

    private static double getTimer() {
        return System.nanoTime() / 1000000000.0;
    }

    public Stopwatch() {
        start();
    }

    public void start() {
        mElapsedTime = 0;
        mPaused = false;
        mStartTime = getTimer();
    }

    /**
     * A second stop without a start returns early, so the same interval is never added twice;
     * start is what resets the total to zero.
     */
    public void stop() {
        if (!started()) {
            return;
        }
        if (!paused()) {
            mElapsedTime += getTimer() - mStartTime;
        }
        mPaused = false;
        mStartTime = 0;
    }

    public void stop(String logMessage) {
        stop();
        logElapsed(logMessage);
    }

    public boolean started() {
        return mStartTime != 0;
    }

    public boolean paused() {
        return mPaused;
    }

    public String elapsedHuman() {
        return humanTimeStr(mElapsedTime);
    }

    /**
     * Below one second the value is scaled to nano, micro or milliseconds and rounded, so 0.5
     * gives "500 millisec" with a rate of 2 times/sec; from one second up it uses %.4G, so
     * 12.345678 gives "12.35 sec". Zero skips the rate so there is no division by zero.
     */
    public static String humanTimeStr(double seconds) {
        if (seconds < 1.) {
            double s;
            String scaledUnits;
            if (seconds < 1e-6) {
                s = seconds * 1000000000;
                scaledUnits = "nanosec";
            } else if (seconds < 1e-3) {
                s = seconds * 1000000;
                scaledUnits = "microsec";
            } else {
                s = seconds * 1000;
                scaledUnits = "millisec";
            }
            if (seconds == 0) {
                return String.format("%.9f sec (%d %s)", seconds, Math.round(s), scaledUnits);
            } else {
                return String.format("%.9f sec (%d %s) (%s times/sec)", seconds, Math.round(s), scaledUnits, Utils.getFormattedNum((long) (1. / seconds)));
            }
        } else {
            return String.format("%.4G sec", seconds);
        }
    }

    public void logElapsed(String logMessage) {
        final String elapsedTime = elapsedHuman();
        if (TextUtils.isEmpty(logMessage)) {
            Log.d("Stopwatch", "Elapsed time: " + elapsedTime);
        } else {
            Log.d("Stopwatch", "Elapsed time [" + logMessage + "]: " + elapsedTime);
        }
    }
}
