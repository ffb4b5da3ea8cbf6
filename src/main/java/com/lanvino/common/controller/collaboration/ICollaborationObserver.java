/*
 * Observer type for collaboration; it adds nothing to IRealCtrlObserver.
 */
package com.lanvino.common.controller.collaboration;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICollaborationObserver extends IRealCtrlObserver {
}
