package com.lanvino.common.uicf;

/**
 * Base of the root UI controller interface.
 */
public interface IUIControllerBase {
}
