package com.lanvino.common.controller.rcomm.filetransfer;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * RCS file transfer. Its interface offers no action yet, so it holds no transfer.
 */
public class FileTransferController extends RCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> implements IFileTransferCtrlActions {

	@Override
	public IFileTransferCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}
}
