// Stands in for the SDK's presence subscription: outgoing (watching an address) or incoming (being watched).

package com.rendator.sdk;

import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;
import com.rendator.sdk.pb.Presence;

/** Types: 1300 incoming, 1310 outgoing. States: 1410 pending, 1420 active, 1430 terminated. */
public class SipPresenceSubscription {

    private final SipPresenceApi api;
    private final int handle = LoopbackEngine.newHandle();
    private final boolean incoming;
    private String target = "";
    private Presence.PresenceSubscriptionSettings settings = new Presence.PresenceSubscriptionSettings();
    /** The other end of a subscription between local accounts. */
    private SipPresenceSubscription peer;
    private int state;

    SipPresenceSubscription( SipPresenceApi api, boolean incoming ) {
        this.api = api;
        this.incoming = incoming;
    }

    public int handle() {
        return handle;
    }

    public SipPresenceApi getApi() {
        return api;
    }

    public void addParticipant( String address ) {
        target = address;
    }

    public void applySubscriptionSettings( Presence.PresenceSubscriptionSettings settings ) {
        this.settings = settings;
    }

    /** Subscribes: the local account of the address gets the request (type 1300); any other address ends the subscription. */
    public void start() {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( incoming || state != 0 ) {
                return;
            }
            final String from = LoopbackEngine.sipAddress( api.getAccount() );
            fire( new HandlerSet.Event<SipPresenceSubscriptionHandler>() {
                @Override
                public void on( SipPresenceSubscriptionHandler handler ) {
                    handler.onNewPresenceSubscriptionEvent( SipPresenceSubscription.this,
                            new Presence.PresenceEvents.NewPresenceSubscriptionEvent().setSubscriptionType( 1310 ).setRemoteAddress( target ) );
                }
            } );
            changeState( 1410 );
            SipAccount watched = LoopbackEngine.findSipAccount( target );
            if ( watched == null ) {
                ended( 404 );
                return;
            }
            final SipPresenceSubscription other = new SipPresenceSubscription( SipPresenceApi.get( watched ), true );
            other.peer = this;
            other.target = from;
            other.state = 1410;
            peer = other;
            SipPresenceApi.addWatcher( this );
            other.fire( new HandlerSet.Event<SipPresenceSubscriptionHandler>() {
                @Override
                public void on( SipPresenceSubscriptionHandler handler ) {
                    handler.onNewPresenceSubscriptionEvent( other,
                            new Presence.PresenceEvents.NewPresenceSubscriptionEvent().setSubscriptionType( 1300 ).setRemoteAddress( from ) );
                }
            } );
        }
    }

    /** Accepts an incoming subscription and sends the first status. */
    public void accept( int status, String note ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( incoming && peer != null && state == 1410 ) {
                changeState( 1420 );
                peer.changeState( 1420 );
                notify( status, note );
            }
        }
    }

    public void reject( int sipResponseCode ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( incoming && peer != null && state == 1410 ) {
                ended( sipResponseCode );
                peer.ended( sipResponseCode );
            }
        }
    }

    /** Sends the status to the watcher of an accepted incoming subscription. */
    public void notify( int status, String note ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( incoming && peer != null && state == 1420 ) {
                peer.status( status, note, LoopbackEngine.sipAddress( api.getAccount() ) );
            }
        }
    }

    public void end() {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state != 0 && state != 1430 ) {
                ended( 0 );
                if ( peer != null ) {
                    peer.ended( 0 );
                }
            }
        }
    }

    boolean isPendingWatcher( String watched, String watcher ) {
        return !incoming && state == 1410 && LoopbackEngine.addressKey( target ).equals( watched )
                && LoopbackEngine.addressKey( LoopbackEngine.sipAddress( api.getAccount() ) ).equals( watcher );
    }

    /** The presence server's answer to this pending subscription: accepted with the watched account's status, or refused (403). */
    void authorize( boolean allow ) {
        if ( allow ) {
            peer.accept( peer.api.publishedStatus, "" );
        }
        else {
            peer.reject( 403 );
        }
    }

    boolean isActiveWatcherOf( String address ) {
        return !incoming && state == 1420 && LoopbackEngine.addressKey( target ).equals( address );
    }

    void status( int status, String note, String entity ) {
        String text = note == null ? "" : note;
        Presence.StatusUpdate update = new Presence.StatusUpdate();
        update.getNano().note = text;
        final Presence.PresenceEvents.IncomingPresenceStatusEvent event = new Presence.PresenceEvents.IncomingPresenceStatusEvent()
                .setStatus( status ).setStatusUpdate( update ).setXml( pidf( entity, status, text ) );
        fire( new HandlerSet.Event<SipPresenceSubscriptionHandler>() {
            @Override
            public void on( SipPresenceSubscriptionHandler handler ) {
                handler.onIncomingPresenceStatusEvent( SipPresenceSubscription.this, event );
            }
        } );
    }

    private static String pidf( String entity, int status, String note ) {
        String escaped = note.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity
                + "\"><tuple id=\"t1\"><status><basic>" + ( status == 1600 ? "closed" : "open" ) + "</basic></status>"
                + ( escaped.isEmpty() ? "" : "<note>" + escaped + "</note>" ) + "</tuple></presence>";
    }

    private void changeState( final int newState ) {
        state = newState;
        fire( new HandlerSet.Event<SipPresenceSubscriptionHandler>() {
            @Override
            public void on( SipPresenceSubscriptionHandler handler ) {
                handler.onPresenceSubscriptionStateChangedEvent( SipPresenceSubscription.this,
                        new Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent().setSubscriptionState( newState ) );
            }
        } );
    }

    private void ended( int reason ) {
        state = 1430;
        SipPresenceApi.removeWatcher( this );
        final Presence.PresenceEvents.PresenceSubscriptionEndedEvent event = new Presence.PresenceEvents.PresenceSubscriptionEndedEvent()
                .setEndReason( reason ).setRetryTime( 0 );
        fire( new HandlerSet.Event<SipPresenceSubscriptionHandler>() {
            @Override
            public void on( SipPresenceSubscriptionHandler handler ) {
                handler.onPresenceSubscriptionEndedEvent( SipPresenceSubscription.this, event );
            }
        } );
    }

    private void fire( HandlerSet.Event<SipPresenceSubscriptionHandler> event ) {
        api.subscriptionHandlers.post( event );
    }
}
