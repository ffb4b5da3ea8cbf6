package com.lanvino.common.util;

/**
 * One notification, run once for each observer that is notified.
 */
public interface INotificationAction<T> {
    public void execute(T observer);
}
