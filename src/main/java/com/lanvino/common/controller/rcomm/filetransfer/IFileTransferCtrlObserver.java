/*
 * Observer of the file transfer controller; it declares no events of its own.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IFileTransferCtrlObserver extends IRealCtrlObserver {
}
