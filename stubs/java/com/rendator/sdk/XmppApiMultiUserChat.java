// Stands in for the SDK's XMPP group chat module of one account.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.XmppMultiUserChatHandler;

import java.util.Collection;

public class XmppApiMultiUserChat extends ApiModule {

    private final XmppAccount account;
    final HandlerSet<XmppMultiUserChatHandler> handlers = new HandlerSet<XmppMultiUserChatHandler>();

    private XmppApiMultiUserChat( XmppAccount account ) {
        this.account = account;
    }

    public static XmppApiMultiUserChat get( final XmppAccount account ) {
        return (XmppApiMultiUserChat) account.getModule( XmppApiMultiUserChat.class, new ModuleBuilder<XmppApiMultiUserChat>() {
            @Override
            public XmppApiMultiUserChat build() {
                return new XmppApiMultiUserChat( account );
            }
        } );
    }

    public XmppAccount getAccount() {
        return account;
    }

    public HandlerRegistration addHandler( XmppMultiUserChatHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( XmppMultiUserChatHandler handler ) {
        handlers.remove( handler );
    }

    public Collection<XmppMultiUserChatHandler> getHandlers() {
        return handlers.copy();
    }

    public XmppMultiUserChat newChat() {
        return new XmppMultiUserChat( this );
    }
}
