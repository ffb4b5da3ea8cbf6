package com.lanvino.common.uicf;

/**
 * Base of the observer interfaces of the UI controllers.
 */
public interface IUICtrlObserver {
}
