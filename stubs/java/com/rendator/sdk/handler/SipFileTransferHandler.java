// Stands in for the SDK handler interface SipFileTransferHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipFileTransfer;
import com.rendator.sdk.pb.Filetransfer;

public interface SipFileTransferHandler {
    void onIncomingFileTransferEvent(SipFileTransfer source, Filetransfer.FileTransferEvents.IncomingFileTransferEvent event);
    void onFileTransferEndedEvent(SipFileTransfer source, Filetransfer.FileTransferEvents.FileTransferEndedEvent event);
}
