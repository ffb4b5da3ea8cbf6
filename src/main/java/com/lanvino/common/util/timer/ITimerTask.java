package com.lanvino.common.util.timer;

/**
 * Called by a TimeoutTask when its timer fires.
 */
public interface ITimerTask {
    public void onTimeout();
}
