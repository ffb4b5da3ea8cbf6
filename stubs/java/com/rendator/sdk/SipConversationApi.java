// Stands in for the SDK's call module of one account.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation.ConversationSettings;

import java.util.HashMap;
import java.util.Map;

public class SipConversationApi extends ApiModule {

    private final SipAccount account;
    final HandlerSet<SipConversationHandler> handlers = new HandlerSet<SipConversationHandler>();
    private final Map<Integer, SipConversation> conversations = new HashMap<Integer, SipConversation>();
    ConversationSettings defaultSettings = new ConversationSettings();

    private SipConversationApi( SipAccount account ) {
        this.account = account;
    }

    public static SipConversationApi get( final SipAccount account ) {
        return (SipConversationApi) account.getModule( SipConversationApi.class, new ModuleBuilder<SipConversationApi>() {
            @Override
            public SipConversationApi build() {
                return new SipConversationApi( account );
            }
        } );
    }

    public SipAccount getAccount() {
        return account;
    }

    public HandlerRegistration addHandler( SipConversationHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipConversationHandler handler ) {
        handlers.remove( handler );
    }

    public void setDefaultSettings( ConversationSettings settings ) {
        defaultSettings = settings;
    }

    public SipConversation newConversation() {
        return add( new SipConversation( this, false ) );
    }

    /** A conversation with a conference server: addParticipant(conference URI), then start(). */
    public SipConference newConference() {
        return (SipConference) add( new SipConference( this ) );
    }

    /** The wrapper that events carry for this handle, or null once the conversation has ended. */
    public SipConversation getConversation( int handle ) {
        synchronized ( conversations ) {
            return conversations.get( handle );
        }
    }

    SipConversation add( SipConversation conversation ) {
        synchronized ( conversations ) {
            conversations.put( conversation.handle(), conversation );
        }
        return conversation;
    }

    void remove( SipConversation conversation ) {
        synchronized ( conversations ) {
            conversations.remove( conversation.handle() );
        }
    }
}
