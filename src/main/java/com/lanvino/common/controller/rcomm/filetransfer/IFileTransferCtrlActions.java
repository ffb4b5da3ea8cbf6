package com.lanvino.common.controller.rcomm.filetransfer;

import android.net.Uri;

import com.lanvino.common.controller.im.ImSession;

public interface IFileTransferCtrlActions {

	/** Sends the file that the uri names to the remote party of the session. */
	void sendFile(ImSession aSession, Uri aFileUri);
}
