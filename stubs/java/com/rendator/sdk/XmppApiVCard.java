// Stands in for the SDK's XMPP vCard module of one account.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.XmppVCardHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class XmppApiVCard extends ApiModule {

    private final XmppAccount account;
    final HandlerSet<XmppVCardHandler> handlers = new HandlerSet<XmppVCardHandler>();
    private final Map<Integer, XmppVCard> cards = new HashMap<Integer, XmppVCard>();

    private XmppApiVCard( XmppAccount account ) {
        this.account = account;
    }

    public static XmppApiVCard get( final XmppAccount account ) {
        return (XmppApiVCard) account.getModule( XmppApiVCard.class, new ModuleBuilder<XmppApiVCard>() {
            @Override
            public XmppApiVCard build() {
                return new XmppApiVCard( account );
            }
        } );
    }

    public XmppAccount getAccount() {
        return account;
    }

    public HandlerRegistration addHandler( XmppVCardHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( XmppVCardHandler handler ) {
        handlers.remove( handler );
    }

    public Collection<XmppVCardHandler> getHandlers() {
        return handlers.copy();
    }

    public synchronized XmppVCard newVCard() {
        XmppVCard card = new XmppVCard( this );
        cards.put( card.handle(), card );
        return card;
    }

    public synchronized XmppVCard getVCard( int handle ) {
        return cards.get( handle );
    }
}
