/*
 * Observer contract adding one callback that receives an SsmUpdate, on top of IRealCtrlObserver.
 */
package com.lanvino.common.controller.ssm;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ISsmControllerObserver extends IRealCtrlObserver {
    void onSsmUpdate(SsmUpdate aUpdate);
}
