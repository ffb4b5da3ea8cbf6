/*
 * Shares the application name, read from Utils once when this interface is initialized.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.Utils;

public interface RemoteDebugConstants {

    public final static String APP_NAME = Utils.getApplicationName();
}
