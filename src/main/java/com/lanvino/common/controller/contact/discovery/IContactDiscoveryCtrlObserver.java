/*
 * Adds no callbacks; observers get only those of IRealCtrlObserver.
 */
package com.lanvino.common.controller.contact.discovery;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IContactDiscoveryCtrlObserver extends IRealCtrlObserver {
}
