/*
 * Listener that receives the request details PermissionHandler.notify passes to observers.
 */
package com.lanvino.common.observers;

public interface IPermissionObserver {
    void onPermissionRequest(String perm, int code, String explanation, boolean required);
}
