/*
 * Empty action interface; NabSyncController returns itself from getEvents.
 */
package com.lanvino.common.controller.nabsync;

public interface INabSyncCtrlActions {
}
