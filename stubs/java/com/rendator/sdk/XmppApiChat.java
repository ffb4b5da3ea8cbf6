// Stands in for the SDK's XMPP one-to-one chat module of one account.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.XmppChatHandler;

public class XmppApiChat extends ApiModule {

    private final XmppAccount account;
    final HandlerSet<XmppChatHandler> handlers = new HandlerSet<XmppChatHandler>();

    private XmppApiChat( XmppAccount account ) {
        this.account = account;
    }

    public static XmppApiChat get( final XmppAccount account ) {
        return (XmppApiChat) account.getModule( XmppApiChat.class, new ModuleBuilder<XmppApiChat>() {
            @Override
            public XmppApiChat build() {
                return new XmppApiChat( account );
            }
        } );
    }

    public XmppAccount getAccount() {
        return account;
    }

    public HandlerRegistration addHandler( XmppChatHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( XmppChatHandler handler ) {
        handlers.remove( handler );
    }

    public XmppChat newChat() {
        return new XmppChat( this );
    }
}
