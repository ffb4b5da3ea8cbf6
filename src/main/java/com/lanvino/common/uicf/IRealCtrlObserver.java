package com.lanvino.common.uicf;

/**
 * Base of the observer interfaces of the real (non-UI) controllers.
 */
public interface IRealCtrlObserver {
}
