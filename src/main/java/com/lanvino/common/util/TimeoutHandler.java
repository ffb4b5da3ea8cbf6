package com.lanvino.common.util;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.sdkwrapper.BriaTimerWrapper;

/**
 * A per component timer handling.
 * Timers are scheduled on this instance's own handler, so timeouts are delivered to the instance that started them.
 */
public class TimeoutHandler implements Handler.Callback {
    /**
     * Every timer shares this message code. Timers are told apart only by the id object.
     */
    private static final int TIMEOUT = 555;
    private final String TIMER_CATEGORY = "timeouthdlr";
    private ITimeout mTimeoutHandler;
    private Handler mHandler;

    public TimeoutHandler(final ITimeout aTimeout) {
        mTimeoutHandler = aTimeout;
        // Handler(Callback) binds to the calling thread's Looper, so construct this on a thread
        // that has one. Timeouts are delivered on that thread.
        mHandler = new Handler(this);
    }

    /**
     * Cancel recent timer if any and start new
     * @param aTimerId Timer identifier
     * @param aMaxWaitTime Timer elapse time
     */
    public void restartTimer(Object aTimerId, long aMaxWaitTime) {
        // Cancelling first leaves at most one pending timeout per id.
        cancelTimer(aTimerId);
        startTimer(aMaxWaitTime, aTimerId);
    }

    /**
     * Cancel all timers that this class have started previously.
     */
    public void cancelAllTimers() {
        BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, TIMEOUT, null, mHandler, TIMEOUT, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is the id given to restartTimer, which may be null.
        mTimeoutHandler.onTimeout(msg.obj);
        return true;
    }

    private void startTimer(final long aWaitTime, final Object aTimerId) {
        Message timeoutMsg = mHandler.obtainMessage(TIMEOUT, aTimerId);
        // A null id is keyed as "0". cancelTimer uses the same mapping, so both must stay in step.
        BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, TIMEOUT, aTimerId == null ? "0" : aTimerId.toString(), mHandler, timeoutMsg, aWaitTime);
    }

    /**
     * Cancel already scheduled timer.
     * @param aTimerId Identifier of timer instance
     */
    private void cancelTimer(Object aTimerId) {
        BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, TIMEOUT, aTimerId == null ? "0" : aTimerId.toString(), mHandler, TIMEOUT, aTimerId);
    }
}
