package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Declares only its state enum; VideoUICtrl hands out itself through this type.
 */
public interface IVideoUICtrlEvents extends IUICtrlEvents {

	public static enum EVideoUIState implements IUIStateEnum { }
}
