package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the base controller (Controller). It adds no callbacks of its own.
 */
public interface IControllerObserver extends IRealCtrlObserver {
}
