// Stands in for the SDK's presence publication of one account: its status reaches the account's watchers.

package com.rendator.sdk;

import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.pb.Presence;

public class SipPresencePublication {

    private final SipPresenceApi api;
    private boolean published;

    SipPresencePublication( SipPresenceApi api ) {
        this.api = api;
    }


    /** Status is a canned status (1000 available ... 1600 offline); a disabled account fails with 503. */
    public void publish( int status, String note ) {
        if ( !LoopbackEngine.isEnabled( api.getAccount() ) ) {
            final Presence.PresenceEvents.PresencePublicationFailureEvent event = new Presence.PresenceEvents.PresencePublicationFailureEvent().setReason( 503 );
            api.publicationHandlers.post( new HandlerSet.Event<SipPresencePublicationHandler>() {
                @Override
                public void on( SipPresencePublicationHandler handler ) {
                    handler.onPublicationFailure( SipPresencePublication.this, event );
                }
            } );
            return;
        }
        published = true;
        api.publishedStatus = status;
        api.publicationHandlers.post( new HandlerSet.Event<SipPresencePublicationHandler>() {
            @Override
            public void on( SipPresencePublicationHandler handler ) {
                handler.onPublicationSuccess( SipPresencePublication.this, new Presence.PresenceEvents.PresencePublicationSuccessEvent() );
            }
        } );
        for ( SipPresenceSubscription watcher : api.watchersOfThis() ) {
            watcher.status( status, note, LoopbackEngine.sipAddress( api.getAccount() ) );
        }
    }

    /** Removes the published state: the watchers see the account offline (1600). */
    public void end() {
        if ( !published ) {
            return;
        }
        published = false;
        api.publishedStatus = 1600;
        api.publicationHandlers.post( new HandlerSet.Event<SipPresencePublicationHandler>() {
            @Override
            public void on( SipPresencePublicationHandler handler ) {
                handler.onPublicationRemove( SipPresencePublication.this, new Presence.PresenceEvents.PresencePublicationRemoveEvent() );
            }
        } );
        for ( SipPresenceSubscription watcher : api.watchersOfThis() ) {
            watcher.status( 1600, "", LoopbackEngine.sipAddress( api.getAccount() ) );
        }
    }
}
