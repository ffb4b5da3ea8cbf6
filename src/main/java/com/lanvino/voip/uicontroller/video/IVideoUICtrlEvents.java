package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Declares nothing of its own; VideoUICtrl hands out itself through this type.
 */
public interface IVideoUICtrlEvents extends IUICtrlEvents {
}
