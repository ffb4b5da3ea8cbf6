// Stands in for the SDK's instant message: one sent or received message, by handle.

package com.rendator.sdk;

import com.rendator.sdk.handler.SipInstantMessageHandler;
import com.rendator.sdk.pb.Im;

public class SipInstantMessage {

    private final SipInstantMessageApi api;
    private final int handle = LoopbackEngine.newHandle();
    /** On a received message: the sender's message, which learns the answer. */
    SipInstantMessage sender;

    SipInstantMessage( SipInstantMessageApi api ) {
        this.api = api;
    }

    public int handle() {
        return handle;
    }

    public SipInstantMessageApi getApi() {
        return api;
    }

    public void acceptIncoming() {
        final SipInstantMessage message = sender;
        sender = null;
        if ( message != null ) {
            message.api.handlers.post( new HandlerSet.Event<SipInstantMessageHandler>() {
                @Override
                public void on( SipInstantMessageHandler handler ) {
                    handler.onOutgoingInstantMessageSuccessEvent( message, new Im.ImEvents.OutgoingInstantMessageSuccessEvent() );
                }
            } );
        }
    }

    public void rejectIncoming( int sipResponseCode, String reason ) {
        SipInstantMessage message = sender;
        sender = null;
        if ( message != null ) {
            message.fail( sipResponseCode, reason );
        }
    }

    void fail( int sipResponseCode, String reason ) {
        final Im.ImEvents.OutgoingInstantMessageFailureEvent event = new Im.ImEvents.OutgoingInstantMessageFailureEvent()
                .setSignalingStatusCode( sipResponseCode ).setSignalingResponseText( reason == null ? "" : reason );
        api.handlers.post( new HandlerSet.Event<SipInstantMessageHandler>() {
            @Override
            public void on( SipInstantMessageHandler handler ) {
                handler.onOutgoingInstantMessageFailureEvent( SipInstantMessage.this, event );
            }
        } );
    }
}
