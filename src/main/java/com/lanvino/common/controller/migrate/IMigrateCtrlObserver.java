/*
 * Declares an observer callback that receives migration import state changes.
 */
package com.lanvino.common.controller.migrate;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IMigrateCtrlObserver extends IRealCtrlObserver {    
    public void onImportStateChanged(MigrateImport.EMigrateImportState state);
    
}
