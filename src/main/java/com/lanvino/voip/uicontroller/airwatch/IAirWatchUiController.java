/*
 * Actions interface with no methods, returned by AirWatchUiController's getUICtrlEvents.
 */
package com.lanvino.voip.uicontroller.airwatch;

import com.lanvino.common.uicf.IUICtrlEvents;

public interface IAirWatchUiController extends IUICtrlEvents {
}
