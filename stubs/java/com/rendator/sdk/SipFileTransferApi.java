// Stands in for the SDK's SIP file transfer module of one account: files between enabled local
// accounts.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipFileTransferHandler;
import com.rendator.sdk.pb.Filetransfer.FileTransferEvents.IncomingFileTransferEvent;

import java.io.File;

public class SipFileTransferApi extends ApiModule {

    private final SipAccount account;
    final HandlerSet<SipFileTransferHandler> handlers = new HandlerSet<SipFileTransferHandler>();

    private SipFileTransferApi( SipAccount account ) {
        this.account = account;
    }

    public static SipFileTransferApi get( final SipAccount account ) {
        return (SipFileTransferApi) account.getModule( SipFileTransferApi.class, new ModuleBuilder<SipFileTransferApi>() {
            @Override
            public SipFileTransferApi build() {
                return new SipFileTransferApi( account );
            }
        } );
    }

    public SipAccount getAccount() {
        return account;
    }

    public HandlerRegistration addHandler( SipFileTransferHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipFileTransferHandler handler ) {
        handlers.remove( handler );
    }

    /**
     * Offers the file at that path to the address. The enabled local account of that address is
     * offered it (onIncomingFileTransferEvent) and accepts or rejects it; for any other address
     * (404) or a file that can't be read (403) the transfer ends at once.
     */
    public SipFileTransfer sendFile( String to, String filePath ) {
        File file = new File( filePath );
        SipFileTransfer transfer = new SipFileTransfer( this, file );
        SipAccount target = LoopbackEngine.findSipAccount( to );
        if ( target == null || !file.canRead() ) {
            transfer.end( target == null ? 404 : 403 );
            return transfer;
        }
        final SipFileTransfer incoming = new SipFileTransfer( get( target ), file );
        incoming.sender = transfer;
        final IncomingFileTransferEvent event = new IncomingFileTransferEvent().setFrom( LoopbackEngine.sipAddress( account ) )
                .setFileName( file.getName() ).setFileSize( file.length() );
        incoming.getApi().handlers.post( new HandlerSet.Event<SipFileTransferHandler>() {
            @Override
            public void on( SipFileTransferHandler handler ) {
                handler.onIncomingFileTransferEvent( incoming, event );
            }
        } );
        return transfer;
    }
}
