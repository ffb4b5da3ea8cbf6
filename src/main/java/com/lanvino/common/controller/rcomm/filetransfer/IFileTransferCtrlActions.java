package com.lanvino.common.controller.rcomm.filetransfer;

public interface IFileTransferCtrlActions {
}
