// Stands in for the SDK's XMPP roster of one account: items and presence subscriptions between local accounts.

package com.rendator.sdk;

import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.List;

public class XmppRoster {

    private final XmppApiRoster api;

    XmppRoster( XmppApiRoster api ) {
        this.api = api;
    }

    public XmppApiRoster getApi() {
        return api;
    }

    private String self() {
        return api.getAccount().bareJid();
    }

    public void addRosterItem( String jid, String displayName, List<String> groups ) {
        api.put( jid, displayName, groups, 0, 0 );
    }

    public void updateRosterItem( String jid, String displayName, List<String> groups ) {
        if ( !api.has( jid ) ) {
            api.fire( new HandlerSet.Event<XmppRosterHandler>() {
                @Override
                public void on( XmppRosterHandler handler ) {
                    handler.onXmppRosterUpdateFailedEvent( XmppRoster.this, new XmppRosterEvents.XmppRosterUpdateFailedEvent() );
                }
            } );
            return;
        }
        api.put( jid, displayName, groups, 0, 0 );
    }

    /** Removes the item; the subscriptions both ways end with it. */
    public void removeRosterItem( String jid ) {
        if ( api.remove( jid ) ) {
            XmppAccount other = LoopbackEngine.findXmppAccount( jid );
            if ( other != null ) {
                XmppApiRoster.get( other ).changeSubscription( self(), 0, XmppApiRoster.TO | XmppApiRoster.FROM );
            }
        }
    }

    /** Adds the item and asks the contact's account to let this one see its presence. */
    public void subscribePresence( String jid, String displayName, final String message, List<String> groups ) {
        api.put( jid, displayName, groups, 0, 0 );
        XmppAccount other = LoopbackEngine.findXmppAccount( jid );
        if ( other == null ) {
            return;
        }
        final XmppApiRoster otherApi = XmppApiRoster.get( other );
        otherApi.request( self(), true );
        final XmppRosterEvents.XmppRosterSubscriptionRequestEvent event = new XmppRosterEvents.XmppRosterSubscriptionRequestEvent()
                .setAddress( self() ).setMsg( message == null ? "" : message );
        otherApi.fire( new HandlerSet.Event<XmppRosterHandler>() {
            @Override
            public void on( XmppRosterHandler handler ) {
                handler.onXmppRosterSubscriptionRequestEvent( otherApi.createRoster(), event );
            }
        } );
    }

    public void acceptSubscriptionRequest( String jid ) {
        if ( !api.hasRequest( jid ) ) {
            return;
        }
        api.request( jid, false );
        api.put( jid, null, null, XmppApiRoster.FROM, 0 );
        XmppAccount other = LoopbackEngine.findXmppAccount( jid );
        if ( other != null ) {
            XmppApiRoster otherApi = XmppApiRoster.get( other );
            otherApi.changeSubscription( self(), XmppApiRoster.TO, 0 );
            otherApi.presenceOf( api.getAccount() );
        }
    }

    public void rejectSubscriptionRequest( String jid ) {
        api.request( jid, false );
    }

    /** Stops seeing the contact's presence; the contact is told. */
    public void unsubscribePresence( String jid ) {
        api.changeSubscription( jid, 0, XmppApiRoster.TO );
        XmppAccount other = LoopbackEngine.findXmppAccount( jid );
        if ( other != null ) {
            final XmppApiRoster otherApi = XmppApiRoster.get( other );
            otherApi.changeSubscription( self(), 0, XmppApiRoster.FROM );
            otherApi.fire( new HandlerSet.Event<XmppRosterHandler>() {
                @Override
                public void on( XmppRosterHandler handler ) {
                    handler.onXmppRosterUnsubscriptionRequestEvent( otherApi.createRoster(),
                            new XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent() );
                }
            } );
        }
    }

    /** Stops letting the contact see this account's presence. */
    public void cancelAcceptedSubscription( String jid, String reason ) {
        api.changeSubscription( jid, 0, XmppApiRoster.FROM );
        XmppAccount other = LoopbackEngine.findXmppAccount( jid );
        if ( other != null ) {
            XmppApiRoster.get( other ).changeSubscription( self(), 0, XmppApiRoster.TO );
        }
    }
}
