// Stands in for the SDK's pb.Filetransfer messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

/**
 * Plain mutable event holders whose setters store a value and return the same object; unset fields
 * read as empty or zero.
 */
public final class Filetransfer {
    private Filetransfer() {}
    public static final class FileTransferEvents {
        private FileTransferEvents() {}
        public static class IncomingFileTransferEvent {
            private String from = "";
            private String fileName = "";
            private long fileSize = 0;
            public String getFrom() { return this.from; }
            public IncomingFileTransferEvent setFrom(String value) { this.from = value; return this; }
            public String getFileName() { return this.fileName; }
            public IncomingFileTransferEvent setFileName(String value) { this.fileName = value; return this; }
            public long getFileSize() { return this.fileSize; }
            public IncomingFileTransferEvent setFileSize(long value) { this.fileSize = value; return this; }
        }
        public static class FileTransferEndedEvent {
            private int statusCode = 0;
            public int getStatusCode() { return this.statusCode; }
            public FileTransferEndedEvent setStatusCode(int value) { this.statusCode = value; return this; }
        }
    }
}
