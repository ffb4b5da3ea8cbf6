/*
 * Observer type for notifications; it adds nothing beyond IRealCtrlObserver.
 */
package com.lanvino.common.controller.notifications;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface INotificationsControllerObserver extends IRealCtrlObserver {
}
