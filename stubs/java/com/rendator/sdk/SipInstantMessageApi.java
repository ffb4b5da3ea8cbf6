// Stands in for the SDK's SIP instant messaging module of one account (MESSAGE between local accounts).

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipInstantMessageHandler;
import com.rendator.sdk.pb.Im;

import java.util.HashSet;
import java.util.Set;

/** Mime types: 1 text/plain, 2 text/html. Composing state 2 is active. */
public class SipInstantMessageApi extends ApiModule {

    private static final String[] MIME_TYPES = { "", "text/plain", "text/html" };

    private final SipAccount account;
    final HandlerSet<SipInstantMessageHandler> handlers = new HandlerSet<SipInstantMessageHandler>();
    private final Set<String> acceptedMimeTypes = new HashSet<String>();

    private SipInstantMessageApi( SipAccount account ) {
        this.account = account;
    }

    public static SipInstantMessageApi get( final SipAccount account ) {
        return (SipInstantMessageApi) account.getModule( SipInstantMessageApi.class, new ModuleBuilder<SipInstantMessageApi>() {
            @Override
            public SipInstantMessageApi build() {
                return new SipInstantMessageApi( account );
            }
        } );
    }

    public SipAccount getAccount() {
        return account;
    }

    public HandlerRegistration addHandler( SipInstantMessageHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipInstantMessageHandler handler ) {
        handlers.remove( handler );
    }

    public void acceptMimeType( int mimeType ) {
        acceptMimeType( mimeType( mimeType ) );
    }

    public synchronized void acceptMimeType( String mimeType ) {
        acceptedMimeTypes.add( mimeType );
    }

    private synchronized boolean accepts( String mimeType ) {
        return acceptedMimeTypes.contains( mimeType );
    }

    private static String mimeType( int mimeType ) {
        return mimeType > 0 && mimeType < MIME_TYPES.length ? MIME_TYPES[mimeType] : "application/octet-stream";
    }

    public SipInstantMessage sendMessage( String to, String content, int mimeType ) {
        return sendMessage( to, content, mimeType, "" );
    }

    /**
     * Reaches the enabled local account of that address, whose answer (acceptIncoming or
     * rejectIncoming) comes back as the success or failure event; any other address fails with 404.
     */
    public SipInstantMessage sendMessage( String to, String content, int mimeType, String messageType ) {
        final SipInstantMessage message = new SipInstantMessage( this );
        SipAccount target = LoopbackEngine.findSipAccount( to );
        SipInstantMessageApi targetApi = target == null ? null : get( target );
        String type = mimeType( mimeType );
        if ( targetApi == null ) {
            message.fail( 404, "Not Found" );
        }
        else if ( !targetApi.accepts( type ) ) {
            message.fail( 415, "Unsupported Media Type" );
        }
        else {
            final SipInstantMessage incoming = new SipInstantMessage( targetApi );
            incoming.sender = message;
            final Im.ImEvents.IncomingInstantMessageEvent event = new Im.ImEvents.IncomingInstantMessageEvent()
                    .setFrom( from() ).setContent( content ).setMimeType( type ).setMessageType( messageType == null ? "" : messageType );
            targetApi.handlers.post( new HandlerSet.Event<SipInstantMessageHandler>() {
                @Override
                public void on( SipInstantMessageHandler handler ) {
                    handler.onIncomingInstantMessageEvent( incoming, event );
                }
            } );
        }
        return message;
    }

    /** Tells the local account of that address that this one is composing; true when it was sent. */
    public boolean sendComposingMessage( String to, final int state, int idleTimeout, int refreshInterval ) {
        final SipInstantMessage message = new SipInstantMessage( this );
        SipAccount target = LoopbackEngine.findSipAccount( to );
        if ( target == null ) {
            handlers.post( new HandlerSet.Event<SipInstantMessageHandler>() {
                @Override
                public void on( SipInstantMessageHandler handler ) {
                    handler.onIsComposingMessageFailureEvent( message, new Im.ImEvents.IsComposingMessageFailureEvent() );
                }
            } );
            return true;
        }
        final SipInstantMessageApi targetApi = get( target );
        final SipInstantMessage incoming = new SipInstantMessage( targetApi );
        final Im.ImEvents.IsComposingMessageEvent event = new Im.ImEvents.IsComposingMessageEvent().setFrom( from() )
                .setIsComposingMessageState( state );
        targetApi.handlers.post( new HandlerSet.Event<SipInstantMessageHandler>() {
            @Override
            public void on( SipInstantMessageHandler handler ) {
                handler.onIsComposingMessageEvent( incoming, event );
            }
        } );
        handlers.post( new HandlerSet.Event<SipInstantMessageHandler>() {
            @Override
            public void on( SipInstantMessageHandler handler ) {
                handler.onIsComposingMessageSuccessEvent( message, new Im.ImEvents.IsComposingMessageSuccessEvent().setIsComposingMessageState( state ) );
            }
        } );
        return true;
    }

    private Im.NameAddress from() {
        return new Im.NameAddress().setAddress( LoopbackEngine.sipAddress( account ) ).setDisplayName( LoopbackEngine.displayName( account ) );
    }
}
