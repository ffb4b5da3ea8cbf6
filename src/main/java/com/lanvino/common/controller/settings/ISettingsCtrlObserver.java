package com.lanvino.common.controller.settings;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Base of the settings controller's observers: ISettingsObserver, IAccountTemplatesObserver and
 * IItspObserver.
 */
public interface ISettingsCtrlObserver extends IRealCtrlObserver {
}
