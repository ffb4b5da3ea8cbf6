// Stands in for the SDK's file transfer: one sent or received file, by handle.

package com.rendator.sdk;

import com.rendator.sdk.handler.SipFileTransferHandler;
import com.rendator.sdk.pb.Filetransfer.FileTransferEvents.FileTransferEndedEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Status codes of the end: 200 the whole file arrived; otherwise the SIP code of the failure. */
public class SipFileTransfer {

    private final SipFileTransferApi api;
    private final File file;
    private final int handle = LoopbackEngine.newHandle();
    /** On a received transfer: the sender's, which learns the outcome. */
    SipFileTransfer sender;

    SipFileTransfer( SipFileTransferApi api, File file ) {
        this.api = api;
        this.file = file;
    }

    public int handle() {
        return handle;
    }

    public SipFileTransferApi getApi() {
        return api;
    }

    /** Writes the offered file's bytes to that path; both ends then learn how the transfer ended. */
    public void accept( String filePath ) {
        SipFileTransfer from = sender;
        sender = null;
        if ( from == null ) {
            return;
        }
        int code = 200;
        try {
            File target = new File( filePath );
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy( file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        catch ( IOException e ) {
            code = 500;
        }
        from.end( code );
        end( code );
    }

    /** Declines the offered file (603). */
    public void reject() {
        SipFileTransfer from = sender;
        sender = null;
        if ( from != null ) {
            from.end( 603 );
            end( 603 );
        }
    }

    void end( int statusCode ) {
        final FileTransferEndedEvent event = new FileTransferEndedEvent().setStatusCode( statusCode );
        api.handlers.post( new HandlerSet.Event<SipFileTransferHandler>() {
            @Override
            public void on( SipFileTransferHandler handler ) {
                handler.onFileTransferEndedEvent( SipFileTransfer.this, event );
            }
        } );
    }
}
