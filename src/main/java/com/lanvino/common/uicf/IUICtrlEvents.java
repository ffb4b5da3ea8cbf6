package com.lanvino.common.uicf;

/**
 * Base of the events (actions) interfaces that the UI controllers hand out to the screens.
 */
public interface IUICtrlEvents {
}
