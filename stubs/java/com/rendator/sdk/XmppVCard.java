// Stands in for the SDK's vCard request: the vCard of a local account is made from its address.

package com.rendator.sdk;

import com.rendator.sdk.handler.XmppVCardHandler;
import com.rendator.sdk.pb.Xmppvcard;

public class XmppVCard {

    private final XmppApiVCard api;
    private final int handle = LoopbackEngine.newHandle();
    /** The last vCard fetched by this request. */
    private Xmppvcard.XmppVCardDetail detail;

    XmppVCard( XmppApiVCard api ) {
        this.api = api;
    }

    public int handle() {
        return handle;
    }

    public XmppApiVCard getApi() {
        return api;
    }

    /** An account that the engine doesn't have answers with an error. */
    public void fetchVCard( String jid ) {
        XmppAccount owner = LoopbackEngine.findXmppAccount( jid );
        if ( owner == null ) {
            api.handlers.post( new HandlerSet.Event<XmppVCardHandler>() {
                @Override
                public void on( XmppVCardHandler handler ) {
                    handler.onError( XmppVCard.this, new Xmppvcard.XmppVCardEvents.ErrorEvent() );
                }
            } );
            return;
        }
        String user = owner.getSettings().getUsername();
        Xmppvcard.XmppVCardDetail fetched = new Xmppvcard.XmppVCardDetail().setFormattedname( user )
                .setName( new Xmppvcard.XmppVCardDetail.Name().setGiven( user ) )
                .addEmailList( new Xmppvcard.XmppVCardDetail.Email().setUserid( owner.bareJid() ).setInternet( true ).setPref( true ) );
        synchronized ( this ) {
            detail = fetched;
        }
        final Xmppvcard.XmppVCardEvents.VCardFetchedEvent event = new Xmppvcard.XmppVCardEvents.VCardFetchedEvent()
                .setJid( owner.bareJid() ).setDetail( fetched );
        api.handlers.post( new HandlerSet.Event<XmppVCardHandler>() {
            @Override
            public void on( XmppVCardHandler handler ) {
                handler.onVCardFetched( XmppVCard.this, event );
            }
        } );
    }
}
