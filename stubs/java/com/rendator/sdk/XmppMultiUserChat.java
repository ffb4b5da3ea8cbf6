// Stands in for the SDK's XMPP group chat: rooms kept by the engine, shared by the local accounts that join them, with
// their history; the server's group chat service is conference.<domain>.

package com.rendator.sdk;

import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Xmppmultiuserchat;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmppMultiUserChat {

    /** Members of each room, by room JID. */
    private static final Map<String, List<XmppMultiUserChat>> rooms = new HashMap<String, List<XmppMultiUserChat>>();
    /** What was said in each room, by room JID: the history that a later join gets. */
    private static final Map<String, List<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>> said = new HashMap<String, List<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>>();

    private final XmppApiMultiUserChat api;
    private String room = "";
    private String nickname = "";
    private boolean joined;

    XmppMultiUserChat( XmppApiMultiUserChat api ) {
        this.api = api;
    }

    public XmppApiMultiUserChat getApi() {
        return api;
    }

    /**
     * The server's group chat service, conference.<domain>, answers once the login has been
     * reported: the report is queued from the round after it, so handlers that the login adds get it.
     */
    static void reportService( final XmppAccount account ) {
        LoopbackEngine.post( new Runnable() {
            @Override
            public void run() {
                if ( !account.isEnabled() ) {
                    return;
                }
                final XmppMultiUserChat chat = XmppApiMultiUserChat.get( account ).newChat();
                final XmppMultiUserChatEvents.ServiceAvailabilityEvent event = new XmppMultiUserChatEvents.ServiceAvailabilityEvent()
                        .setAvailable( true ).setService( "conference." + account.bareJid().substring( account.bareJid().indexOf( '@' ) + 1 ) );
                chat.fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                    @Override
                    public void on( XmppMultiUserChatHandler handler ) {
                        handler.onServiceAvailability( chat, event );
                    }
                } );
            }
        } );
    }

    /** Joins the room, which is made by its first member; a nickname already in the room is refused. */
    public void join( String roomJid, String nick, String password, String historyRequest, List<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> history ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( joined ) {
                return;
            }
            room = LoopbackEngine.addressKey( roomJid );
            List<XmppMultiUserChat> members = rooms.get( room );
            if ( members == null ) {
                members = new ArrayList<XmppMultiUserChat>();
                rooms.put( room, members );
            }
            for ( XmppMultiUserChat member : members ) {
                if ( member.nickname.equals( nick ) ) {
                    final XmppMultiUserChatEvents.MultiUserChatErrorEvent error = new XmppMultiUserChatEvents.MultiUserChatErrorEvent()
                            .setType( 409 ).setError( "Nickname in use" );
                    fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                        @Override
                        public void on( XmppMultiUserChatHandler handler ) {
                            handler.onMultiUserChatError( XmppMultiUserChat.this, error );
                        }
                    } );
                    return;
                }
            }
            nickname = nick;
            joined = true;
            final XmppMultiUserChatEvents.MultiUserChatReadyEvent ready = new XmppMultiUserChatEvents.MultiUserChatReadyEvent()
                    .setRoom( room.contains( "@" ) ? room.substring( 0, room.indexOf( '@' ) ) : room );
            final XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent state = new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent()
                    .setState( new Xmppmultiuserchat.RoomState().setName( room.contains( "@" ) ? room.substring( 0, room.indexOf( '@' ) ) : room )
                            .setIsReady( true ).setIsCreatedBySelf( members.isEmpty() ).setIsOpen( true ).setIsPublic( true ) );
            fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                @Override
                public void on( XmppMultiUserChatHandler handler ) {
                    handler.onMultiUserChatReady( XmppMultiUserChat.this, ready );
                    handler.onMultiUserChatRoomStateChanged( XmppMultiUserChat.this, state );
                }
            } );
            for ( XmppMultiUserChat member : members ) {
                member.participant( this, true );
                participant( member, true );
            }
            members.add( this );
            for ( XmppMultiUserChatEvents.MultiUserChatNewMessageEvent line : history( room, historyRequest ) ) {
                hear( line );
            }
        }
    }

    /** The room's lines that a join asks for: "message:N" the last N, "seconds:N" those of the last N seconds, else all. */
    private static List<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent> history( String room, String request ) {
        List<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent> lines = new ArrayList<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>();
        if ( said.containsKey( room ) ) {
            lines.addAll( said.get( room ) );
        }
        String[] ask = request == null ? new String[0] : request.split( ":" );
        if ( ask.length == 2 && ask[0].equals( "message" ) ) {
            return lines.subList( Math.max( 0, lines.size() - Integer.parseInt( ask[1] ) ), lines.size() );
        }
        if ( ask.length == 2 && ask[0].equals( "seconds" ) ) {
            long since = System.currentTimeMillis() / 1000 - Long.parseLong( ask[1] );
            for ( int i = lines.size() - 1; i >= 0; i-- ) {
                if ( lines.get( i ).getTimestamp() < since ) {
                    lines.remove( i );
                }
            }
        }
        return lines;
    }

    /** Invites a local account: it gets a chat of its own for the room, with the invitation. */
    public void invite( String jid, String reason ) {
        synchronized ( LoopbackEngine.LOCK ) {
            XmppAccount other = LoopbackEngine.findXmppAccount( jid );
            if ( other == null ) {
                final XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent declined = new XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent()
                        .setJid( LoopbackEngine.addressKey( jid ) );
                fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                    @Override
                    public void on( XmppMultiUserChatHandler handler ) {
                        handler.onMultiUserChatInvitationDeclined( XmppMultiUserChat.this, declined );
                    }
                } );
                return;
            }
            final XmppMultiUserChat chat = new XmppMultiUserChat( XmppApiMultiUserChat.get( other ) );
            final XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event = new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent()
                    .setRoom( room ).setJid( api.getAccount().bareJid() ).setReason( reason == null ? "" : reason );
            chat.fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                @Override
                public void on( XmppMultiUserChatHandler handler ) {
                    handler.onMultiUserChatInvitationReceived( chat, event );
                }
            } );
        }
    }

    public void leave( String reason ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( !joined ) {
                return;
            }
            joined = false;
            List<XmppMultiUserChat> members = rooms.get( room );
            members.remove( this );
            for ( XmppMultiUserChat member : members ) {
                member.participant( this, false );
            }
            fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                @Override
                public void on( XmppMultiUserChatHandler handler ) {
                    handler.onLocalUserLeft( XmppMultiUserChat.this, new XmppMultiUserChatEvents.LocalUserLeftEvent() );
                }
            } );
        }
    }

    /** Returns the message handle; every other member of the room receives the message. */
    public int sendMessage( String plain, String html ) {
        synchronized ( LoopbackEngine.LOCK ) {
            final int message = LoopbackEngine.newHandle();
            if ( !joined ) {
                fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                    @Override
                    public void on( XmppMultiUserChatHandler handler ) {
                        handler.onSendMessageFailure( XmppMultiUserChat.this, new XmppMultiUserChatEvents.SendMessageFailureEvent().setMessage( message ) );
                    }
                } );
                return message;
            }
            String messageId = "muc-" + message;
            XmppMultiUserChatEvents.MultiUserChatNewMessageEvent line = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent()
                    .setMessageId( messageId ).setNickname( nickname ).setPlain( plain ).setTimestamp( System.currentTimeMillis() / 1000 );
            if ( !said.containsKey( room ) ) {
                said.put( room, new ArrayList<XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>() );
            }
            said.get( room ).add( line );
            for ( XmppMultiUserChat member : rooms.get( room ) ) {
                if ( member != this ) {
                    member.hear( line );
                }
            }
            final XmppMultiUserChatEvents.SendMessageSuccessEvent sent = new XmppMultiUserChatEvents.SendMessageSuccessEvent().setMessage( message )
                    .setMessageId( messageId );
            fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                @Override
                public void on( XmppMultiUserChatHandler handler ) {
                    handler.onSendMessageSuccess( XmppMultiUserChat.this, sent );
                }
            } );
            return message;
        }
    }

    /** Hands a line of the room to this member, under a message handle of its own. */
    private void hear( XmppMultiUserChatEvents.MultiUserChatNewMessageEvent line ) {
        final XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent()
                .setMessage( LoopbackEngine.newHandle() ).setMessageId( line.getMessageId() ).setNickname( line.getNickname() )
                .setPlain( line.getPlain() ).setTimestamp( line.getTimestamp() );
        fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
            @Override
            public void on( XmppMultiUserChatHandler handler ) {
                handler.onMultiUserChatNewMessage( XmppMultiUserChat.this, event );
            }
        } );
    }

    private void participant( XmppMultiUserChat member, boolean added ) {
        final String nick = member.nickname;
        if ( added ) {
            fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                @Override
                public void on( XmppMultiUserChatHandler handler ) {
                    handler.onParticipantAdded( XmppMultiUserChat.this, new XmppMultiUserChatEvents.ParticipantAddedEvent().setNickname( nick ) );
                }
            } );
        }
        else {
            fire( new HandlerSet.Event<XmppMultiUserChatHandler>() {
                @Override
                public void on( XmppMultiUserChatHandler handler ) {
                    handler.onParticipantRemoved( XmppMultiUserChat.this, new XmppMultiUserChatEvents.ParticipantRemovedEvent().setNickname( nick ) );
                }
            } );
        }
    }

    private void fire( HandlerSet.Event<XmppMultiUserChatHandler> event ) {
        api.handlers.post( event );
    }
}
