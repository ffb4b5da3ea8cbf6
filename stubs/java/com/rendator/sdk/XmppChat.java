// Stands in for the SDK's XMPP chat: messages, delivery and display receipts between local accounts.

package com.rendator.sdk;

import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.HashMap;
import java.util.Map;

/** Message handles are strings; delivery and display status 1 is success; composing state 2 is active. */
public class XmppChat {

    private final XmppApiChat api;
    private final int handle = LoopbackEngine.newHandle();
    private String target = "";
    private String threadId = "";
    /** The other account's side of this chat, when it is a local account. */
    private XmppChat peer;
    /** Received message handle to the sender's handle of the same message. */
    private final Map<String, String> received = new HashMap<String, String>();

    XmppChat( XmppApiChat api ) {
        this.api = api;
    }

    public int handle() {
        return handle;
    }

    public XmppApiChat getApi() {
        return api;
    }

    public void addParticipant( String jid ) {
        target = LoopbackEngine.addressKey( jid );
    }

    /** Opens the chat; the local account of the participant gets a new chat of its own. */
    public void start() {
        synchronized ( LoopbackEngine.LOCK ) {
            threadId = "thread-" + handle;
            XmppAccount other = LoopbackEngine.findXmppAccount( target );
            if ( other == null || peer != null ) {
                return;
            }
            final XmppChat chat = new XmppChat( XmppApiChat.get( other ) );
            chat.target = api.getAccount().bareJid();
            chat.threadId = threadId;
            chat.peer = this;
            peer = chat;
            chat.fire( new HandlerSet.Event<XmppChatHandler>() {
                @Override
                public void on( XmppChatHandler handler ) {
                    handler.onNewChat( chat, new XmppChatEvents.NewChatEvent() );
                }
            } );
        }
    }

    /** Returns the message handle; a local participant receives the message and its delivery is reported. */
    public String sendMessage( String text ) {
        synchronized ( LoopbackEngine.LOCK ) {
            final String message = String.valueOf( LoopbackEngine.newHandle() );
            final String messageId = "msg-" + message;
            final XmppChatEvents.SendMessageSuccessEvent sent = new XmppChatEvents.SendMessageSuccessEvent().setMessage( message )
                    .setMessageId( messageId ).setThreadId( threadId );
            fire( new HandlerSet.Event<XmppChatHandler>() {
                @Override
                public void on( XmppChatHandler handler ) {
                    handler.onSendMessageSuccess( XmppChat.this, sent );
                }
            } );
            if ( peer != null && peer.api.getAccount().isEnabled() ) {
                final XmppChat other = peer;
                String theirs = String.valueOf( LoopbackEngine.newHandle() );
                other.received.put( theirs, message );
                final XmppChatEvents.NewMessageEvent event = new XmppChatEvents.NewMessageEvent().setMessage( theirs ).setMessageId( messageId )
                        .setThreadId( threadId ).setFrom( api.getAccount().bareJid() ).setTo( other.api.getAccount().bareJid() )
                        .setMessageContent( text ).setTimestamp( System.currentTimeMillis() / 1000 );
                other.fire( new HandlerSet.Event<XmppChatHandler>() {
                    @Override
                    public void on( XmppChatHandler handler ) {
                        handler.onNewMessage( other, event );
                    }
                } );
                final XmppChatEvents.MessageDeliveredEvent delivered = new XmppChatEvents.MessageDeliveredEvent().setMessage( message )
                        .setFrom( target ).setMessageDeliveryStatus( 1 );
                fire( new HandlerSet.Event<XmppChatHandler>() {
                    @Override
                    public void on( XmppChatHandler handler ) {
                        handler.onMessageDelivered( XmppChat.this, delivered );
                    }
                } );
            }
            return message;
        }
    }

    /** Tells the sender that a received message was displayed. */
    public void notifyMessageDisplayed( String message, int status ) {
        synchronized ( LoopbackEngine.LOCK ) {
            final String senderMessage = received.remove( message );
            if ( senderMessage == null || peer == null ) {
                return;
            }
            final XmppChat other = peer;
            final XmppChatEvents.MessageDisplayedEvent event = new XmppChatEvents.MessageDisplayedEvent().setMessage( senderMessage )
                    .setFrom( api.getAccount().bareJid() ).setMessageDisplayStatus( status );
            other.fire( new HandlerSet.Event<XmppChatHandler>() {
                @Override
                public void on( XmppChatHandler handler ) {
                    handler.onMessageDisplayed( other, event );
                }
            } );
            fire( new HandlerSet.Event<XmppChatHandler>() {
                @Override
                public void on( XmppChatHandler handler ) {
                    handler.onNotifyMessageDisplayedSuccess( XmppChat.this, new XmppChatEvents.NotifyMessageDisplayedSuccessEvent() );
                }
            } );
        }
    }

    /** Tells a local participant that this side is composing (state 2); false when there is no one to tell. */
    public boolean setComposingMessage( int idleTimeout, int refreshInterval ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( peer == null ) {
                return false;
            }
            final XmppChat other = peer;
            other.fire( new HandlerSet.Event<XmppChatHandler>() {
                @Override
                public void on( XmppChatHandler handler ) {
                    handler.onIsComposingMessage( other, new XmppChatEvents.IsComposingMessageEvent().setState( 2 ) );
                }
            } );
            return true;
        }
    }

    private void fire( HandlerSet.Event<XmppChatHandler> event ) {
        api.handlers.post( event );
    }
}
