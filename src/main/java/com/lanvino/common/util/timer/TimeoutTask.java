package com.lanvino.common.util.timer;

import java.util.TimerTask;

/**
 * A java.util.TimerTask that calls its ITimerTask's onTimeout, on the timer's thread.
 */
public class TimeoutTask extends TimerTask {
    private final ITimerTask mTask;

    public TimeoutTask(ITimerTask task) {
        mTask = task;
    }

    @Override
    public void run() {
        mTask.onTimeout();
    }
}
