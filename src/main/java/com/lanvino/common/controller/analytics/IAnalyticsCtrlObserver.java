/*
 * Observer type of AnalyticsCtrl; it adds no callbacks to IRealCtrlObserver.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IAnalyticsCtrlObserver extends IRealCtrlObserver {
}
