package com.lanvino.common.util;

/**
 * Told by TimeoutHandler when one of its timers elapses, with the id the timer was started with.
 */
public interface ITimeout {
    public void onTimeout(Object aTimerId);
}
