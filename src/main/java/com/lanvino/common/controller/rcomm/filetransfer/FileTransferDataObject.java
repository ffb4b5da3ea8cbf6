/*
 * Holds a plain snapshot of one file transfer: account, remote address, local path, size,
 * direction, handle and progress. It is built either from an InstantMessage or from explicit
 * values. Every constructor and copy() goes through init, so the address is always given its
 * "sip:" prefix, however the object is made.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import android.text.TextUtils;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

public class FileTransferDataObject {

    public enum FileTransferType {
        Incoming,
        Outgoing
    }

    public String accountId;

    public String address;
    public String filePath;
    public long fileSize;
    public FileTransferType type;
    public int handle = -1;
    public int progress = 0;

    public FileTransferDataObject(InstantMessage message) {
        String address = null;
        String accountId = null;
        String filePath = null;
        int handle = -1;
        FileTransferType type = null;
        // With a null message, progress stays -1, while the four-argument constructor uses 0;
        // handle is -1 in both cases.
        int progress = -1;
        long fileSize = 0;

        if(message != null) {
            filePath = message.getFilePath();
            // Any message type other than IncomingFileTransfer maps to Outgoing.
            type = message.getMessageType() == InstantMessage.EInstantMessageType.IncomingFileTransfer ? FileTransferType.Incoming : FileTransferType.Outgoing;
            handle = message.getFileTransferHandle();
            progress = message.getFileProgress();
            fileSize = message.getFileSize();

            // Account and address are filled only when the message has a session; otherwise both
            // stay null.
            ImSession session = message.getImSession();
            if(session != null) {
                accountId = session.getAccountId();
                address = session.getRemoteAddress();
            }
        }

        init(accountId, address, filePath, fileSize, type, handle, progress);
    }

    public FileTransferDataObject(String accountId, String address, String filePath, long fileSize, FileTransferType type, int handle, int progress) {
        init(accountId, address, filePath, fileSize, type, handle, progress);
    }

    public FileTransferDataObject(String accountId, String address, String filePath, FileTransferType type) {
        init(accountId, address, filePath, 0, type, -1, 0);
    }

    /**
     * The copied address already starts with "sip:", so init leaves it unchanged.
     */
    public FileTransferDataObject copy() {
        return new FileTransferDataObject(accountId, address, filePath, fileSize, type, handle, progress);
    }

    private void init(String accountId, String address, String filePath, long fileSize, FileTransferType type, int handle, int progress) {
        this.accountId = accountId;
        this.address = address;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.type = type;
        this.handle = handle;
        this.progress = progress;
        fixAddress();
    }

    /**
     * A null or empty address is kept as is; a bare value such as 1234 becomes sip:1234.
     */
    private void fixAddress() {
        if (!TextUtils.isEmpty(address)) {
            if (!address.startsWith("sip:"))
                address = "sip:" + address;
        }
    }
}
