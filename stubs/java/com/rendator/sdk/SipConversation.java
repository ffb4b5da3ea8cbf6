// Stands in for the SDK's call (conversation): the loopback engine's call state machine.

package com.rendator.sdk;

import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents;
import com.rendator.sdk.pb.Conversation.ConversationStatistics;
import com.rendator.sdk.pb.Conversation.MediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * States: 1000 calling, 1020 ringing, 1040 connected, 1060 ended. Conversation types of new
 * incoming calls: 1200, or 1230 when the call replaces another. End reasons: 1100 hang-up, 1110
 * declined, 1120 cancelled, 1150 redirected, 1160 replaced. Transfer progress: 1320 success, 1330
 * failed, 1340 refused. Media types 1 audio, 2 video; directions 1 sendrecv, 2 sendonly, 3 recvonly,
 * 4 inactive; encryption 1 none, 2 SDES. All calls are guarded by LoopbackEngine.LOCK.
 */
public class SipConversation {

    private static final int CONNECTED = 1040;
    private static final int ENDED = 1060;
    private static final int PTIME_MS = 20;

    private final SipConversationApi api;
    private final int handle = LoopbackEngine.newHandle();
    private final boolean incoming;
    private int state;
    private String target = "";
    private String remoteAddress = "";
    private String remoteDisplayName = "";
    /** The other side when it is a local account; null when the engine plays the remote party. */
    private SipConversation peer;
    private final Map<Integer, MediaInfo> media = new HashMap<Integer, MediaInfo>();
    private final boolean[] mediaEnabled = { false, true, false };
    private boolean bestEffortEncryption;
    private boolean mediaChangePending;
    private long connectedAt;
    private final StringBuilder dtmf = new StringBuilder();
    private String sound;
    /** Set on a conversation that the engine made for a transfer: whom to report progress to, and which call it replaces. */
    private SipConversation transferor;
    private SipConversation replaces;
    private SipConversation transferRequest;

    SipConversation( SipConversationApi api, boolean incoming ) {
        this.api = api;
        this.incoming = incoming;
    }

    public int handle() {
        return handle;
    }

    public SipConversationApi getApi() {
        return api;
    }

    public Conversation.ConversationState getState() {
        synchronized ( LoopbackEngine.LOCK ) {
            return new Conversation.ConversationState().setConversationState( state );
        }
    }

    public void addParticipant( String address ) {
        target = address;
    }

    public void setMediaEnabled( int mediaType, boolean enabled ) {
        synchronized ( LoopbackEngine.LOCK ) {
            mediaEnabled[mediaType] = enabled;
        }
    }

    public void configureMedia( MediaInfo info ) {
        synchronized ( LoopbackEngine.LOCK ) {
            media.put( info.getMediaType(), info );
        }
    }

    public void setBestEffortMediaEncryption( boolean enabled ) {
        bestEffortEncryption = enabled;
    }

    /** Places the call to the participant. */
    public void start() {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state != 0 ) {
                return;
            }
            remoteAddress = "sip:" + LoopbackEngine.addressKey( target );
            changeState( 1000 );
            log( "calling " + remoteAddress );
            if ( !LoopbackEngine.isEnabled( api.getAccount() ) ) {
                endWith( 1100, 503, "Service Unavailable" );
                return;
            }
            SipMwiApi.called( api.getAccount(), target );
            dial();
        }
    }

    private void dial() {
        SipAccount callee = LoopbackEngine.findSipAccount( target );
        if ( callee != null ) {
            SipConversation other = ring( callee, LoopbackEngine.sipAddress( api.getAccount() ),
                    LoopbackEngine.displayName( api.getAccount() ), this, offered() );
            other.replaces = replaces;
            peer = other;
            other.announce( replaces == null ? 1200 : 1230, replaces == null ? 0 : replaces.handle );
        }
        else {
            peer = null;
            changeState( 1020 );
            LoopbackEngine.postDelayed( new Runnable() {
                @Override
                public void run() {
                    synchronized ( LoopbackEngine.LOCK ) {
                        if ( state == 1020 && peer == null ) {
                            connect();
                        }
                    }
                }
            }, LoopbackEngine.REMOTE_ANSWER_MS );
        }
    }

    /** Makes the callee's side of a call: an incoming conversation on that account. */
    private static SipConversation ring( SipAccount callee, String from, String fromName, SipConversation caller, List<MediaInfo> offer ) {
        SipConversationApi calleeApi = SipConversationApi.get( callee );
        SipConversation other = calleeApi.add( new SipConversation( calleeApi, true ) );
        other.peer = caller;
        other.remoteAddress = from;
        other.remoteDisplayName = fromName;
        other.target = from;
        other.state = 1000;
        other.pendingOffer = offer;
        return other;
    }

    private List<MediaInfo> pendingOffer;

    private void announce( int type, int replacedHandle ) {
        final ConversationEvents.NewConversationEvent event = new ConversationEvents.NewConversationEvent()
                .setConversationType( type ).setConversationToReplace( replacedHandle )
                .setLocalAddress( LoopbackEngine.sipAddress( api.getAccount() ) )
                .setRemoteAddress( remoteAddress ).setRemoteDisplayName( remoteDisplayName );
        for ( MediaInfo info : pendingOffer ) {
            event.addRemoteMediaInfo( info );
        }
        log( "incoming call from " + remoteAddress );
        fire( new HandlerSet.Event<SipConversationHandler>() {
            @Override
            public void on( SipConversationHandler handler ) {
                handler.onNewConversationEvent( SipConversation.this, event );
            }
        } );
    }

    public void sendRingingResponse() {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( incoming && state < CONNECTED && peer != null && peer.state < CONNECTED ) {
                state = 1020;
                peer.changeState( 1020 );
            }
        }
    }

    /** Answers an incoming call, or accepts the media change that the other side asked for. */
    public void accept() {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state == CONNECTED && mediaChangePending ) {
                mediaChangePending = false;
                mediaChanged();
                if ( peer != null ) {
                    peer.mediaChanged();
                }
            }
            else if ( incoming && state < CONNECTED && state != 0 ) {
                connect();
            }
        }
    }

    private void connect() {
        connectedAt = System.currentTimeMillis();
        changeState( CONNECTED );
        mediaChanged();
        if ( peer != null ) {
            peer.connectedAt = connectedAt;
            peer.changeState( CONNECTED );
            peer.mediaChanged();
        }
        for ( SipConversation side : new SipConversation[] { this, peer } ) {
            if ( side != null && side.transferor != null ) {
                side.transferor.transferProgress( 1320, 200 );
                side.transferor = null;
            }
            if ( side != null && side.replaces != null && side.incoming ) {
                SipConversation replaced = side.replaces;
                side.replaces = null;
                replaced.endWith( 1160, 0, "" );
                if ( replaced.peer != null ) {
                    replaced.peer.endWith( 1100, 0, "" );
                }
            }
        }
    }

    public void reject() {
        reject( 486 );
    }

    public void reject( int sipResponseCode ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( incoming && state < CONNECTED ) {
                endWith( 1110, sipResponseCode, "Declined" );
                if ( peer != null ) {
                    peer.endWith( 1110, sipResponseCode, "Declined" );
                }
            }
        }
    }

    /** Sends an incoming call on to another address; the caller's side follows the redirection. */
    public void redirect( String targetAddress, String reason ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( incoming && state < CONNECTED ) {
                SipConversation caller = peer;
                endWith( 1150, 302, reason );
                if ( caller != null ) {
                    caller.target = targetAddress;
                    caller.remoteAddress = "sip:" + LoopbackEngine.addressKey( targetAddress );
                    caller.dial();
                }
            }
        }
    }

    /** Hangs up, or cancels a call that has not been answered. */
    public void end() {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state == ENDED ) {
                return;
            }
            if ( incoming && state < CONNECTED && state != 0 ) {
                reject( 486 );
                return;
            }
            boolean connected = state == CONNECTED;
            endWith( connected ? 1100 : 1120, connected ? 0 : 487, "" );
            if ( peer != null ) {
                peer.endWith( connected ? 1100 : 1120, connected ? 0 : 487, "" );
            }
        }
    }

    private void endWith( int reason, int sipResponseCode, String text ) {
        if ( state == ENDED ) {
            return;
        }
        state = ENDED;
        if ( incoming && connectedAt == 0 && ( reason == 1110 || reason == 1120 ) ) {
            SipMwiApi.messageLeft( api.getAccount() );
        }
        if ( transferor != null ) {
            transferor.transferProgress( 1330, sipResponseCode == 0 ? 487 : sipResponseCode );
            transferor = null;
        }
        final ConversationEvents.ConversationEndedEvent event = new ConversationEvents.ConversationEndedEvent()
                .setEndReason( reason ).setSipResponseCode( sipResponseCode ).setSignallingEndReason( text == null ? "" : text )
                .setCallQualityReport( connectedAt == 0 ? "" : qualityReport() );
        log( "ended, reason " + reason + ( sipResponseCode == 0 ? "" : ", " + sipResponseCode ) );
        fire( new HandlerSet.Event<SipConversationHandler>() {
            @Override
            public void on( SipConversationHandler handler ) {
                handler.onConversationEndedEvent( SipConversation.this, event );
            }
        } );
        LoopbackEngine.post( new Runnable() {
            @Override
            public void run() {
                api.remove( SipConversation.this );
            }
        } );
    }

    /** After configureMedia: offers the new media (for example hold, direction 2 or 4) to the other side. */
    public void sendMediaChangeRequest() {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state != CONNECTED ) {
                return;
            }
            if ( peer == null ) {
                mediaChanged();
                return;
            }
            peer.mediaChangePending = true;
            final ConversationEvents.ConversationMediaChangeRequestEvent event = new ConversationEvents.ConversationMediaChangeRequestEvent();
            for ( MediaInfo info : offered() ) {
                event.addRemoteMediaInfo( info );
            }
            peer.fire( new HandlerSet.Event<SipConversationHandler>() {
                @Override
                public void on( SipConversationHandler handler ) {
                    handler.onConversationMediaChangeRequestEvent( peer, event );
                }
            } );
        }
    }

    public void startDtmfTone( int tone, boolean playLocally ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state == CONNECTED ) {
                dtmf.append( "0123456789*#ABCD".charAt( Math.max( 0, Math.min( 15, tone ) ) ) );
                log( "DTMF sent: " + dtmf );
            }
        }
    }

    /** Plays a sound file into the call, in place of the microphone, until stopPlaySound. */
    public void playSound( String uri, boolean repeat ) {
        sound = uri;
    }

    public void stopPlaySound() {
        sound = null;
    }

    /** Blind transfer: asks the other side to call the target. */
    public void transfer( String targetAddress ) {
        transfer( targetAddress, null );
    }

    /** Attended transfer: asks the other side to call the party of another call, replacing that call. */
    public void transfer( SipConversation replaced ) {
        transfer( replaced.remoteAddress, replaced );
    }

    private void transfer( String targetAddress, SipConversation replaced ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state != CONNECTED ) {
                transferProgress( 1330, 481 );
                return;
            }
            SipConversation replacedOther = replaced == null ? null : replaced.peer;
            if ( peer != null ) {
                final SipConversation request = peer.api.add( new SipConversation( peer.api, false ) );
                request.target = targetAddress;
                request.transferor = this;
                request.replaces = replacedOther;
                peer.transferRequest = request;
                final ConversationEvents.TransferRequestEvent event = new ConversationEvents.TransferRequestEvent()
                        .setTransferTargetAddress( "sip:" + LoopbackEngine.addressKey( targetAddress ) )
                        .setTransferTargetDisplayName( replaced == null ? "" : replaced.remoteDisplayName )
                        .setTransferTargetConversation( request.handle );
                final SipConversation transferee = peer;
                transferee.fire( new HandlerSet.Event<SipConversationHandler>() {
                    @Override
                    public void on( SipConversationHandler handler ) {
                        handler.onTransferRequestEvent( transferee, event );
                    }
                } );
                return;
            }
            // the engine's remote party accepts and calls the target
            SipAccount local = LoopbackEngine.findSipAccount( targetAddress );
            if ( local != null ) {
                SipConversation other = ring( local, remoteAddress, remoteDisplayName, null, offered() );
                other.transferor = this;
                other.replaces = replacedOther;
                other.announce( replacedOther == null ? 1200 : 1230, replacedOther == null ? 0 : replacedOther.handle );
            }
            else {
                LoopbackEngine.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        synchronized ( LoopbackEngine.LOCK ) {
                            transferProgress( 1320, 200 );
                        }
                    }
                }, LoopbackEngine.REMOTE_ANSWER_MS );
            }
        }
    }

    /** Calls the transfer target that the other side asked for (the conversation named in the request event). */
    public void acceptIncomingTransferRequest() {
        synchronized ( LoopbackEngine.LOCK ) {
            // on the transferee's call, or on the conversation that the request event names
            SipConversation request = transferRequest != null ? transferRequest : transferor != null && state == 0 ? this : null;
            transferRequest = null;
            if ( request != null ) {
                request.start();
            }
        }
    }

    public void rejectIncomingTransferRequest() {
        synchronized ( LoopbackEngine.LOCK ) {
            // on the transferee's call, or on the conversation that the request event names
            SipConversation request = transferRequest != null ? transferRequest : transferor != null && state == 0 ? this : null;
            transferRequest = null;
            if ( request != null && request.transferor != null ) {
                request.api.remove( request );
                request.transferor.transferProgress( 1340, 603 );
            }
        }
    }

    private void transferProgress( int type, int sipResponseCode ) {
        final ConversationEvents.TransferProgressEvent event = new ConversationEvents.TransferProgressEvent()
                .setProgressEventType( type ).setSipResponseCode( sipResponseCode );
        fire( new HandlerSet.Event<SipConversationHandler>() {
            @Override
            public void on( SipConversationHandler handler ) {
                handler.onTransferProgressEvent( SipConversation.this, event );
            }
        } );
    }

    public void refreshConversationStatistics( boolean audio, boolean video, boolean jitterBuffer ) {
        synchronized ( LoopbackEngine.LOCK ) {
            if ( state != CONNECTED ) {
                return;
            }
            final ConversationEvents.ConversationStatisticsUpdatedEvent event = new ConversationEvents.ConversationStatisticsUpdatedEvent();
            long elapsed = System.currentTimeMillis() - connectedAt;
            ConversationStatistics stats = event.getConversationStatistics();
            stats.getNano().callQuality = 1;
            for ( MediaInfo info : negotiated( this, other() ) ) {
                boolean isAudio = info.getMediaType() == 1;
                if ( isAudio ? !audio : !video ) {
                    continue;
                }
                int interval = isAudio ? PTIME_MS : 33;
                int sent = sends( info.getMediaDirection() ) ? (int) ( elapsed / interval ) : 0;
                // what the other side sent: nothing of audio when the engine's remote party sends none
                boolean farEndSends = receives( info.getMediaDirection() ) && !( isAudio && peer == null && LoopbackEngine.remoteSendsNoAudio );
                int received = farEndSends ? (int) ( elapsed / interval ) : 0;
                int payload = isAudio ? info.getAudioCodec().getPlfreq() / 1000 * PTIME_MS : 1000;
                ConversationStatistics.StreamDataCounters counters = new ConversationStatistics.StreamDataCounters()
                        .setPacketsSent( sent ).setBytesSent( sent * payload ).setPacketsReceived( received ).setBytesReceived( received * payload );
                ConversationStatistics.Endpoint endpoint = new ConversationStatistics.Endpoint().setIpAddress( "127.0.0.1" )
                        .setPort( rtpPort( isAudio ) );
                if ( isAudio ) {
                    int rFactor = 93;
                    int mos = (int) Math.round( 10 * ( 1 + 0.035 * rFactor + 7e-6 * rFactor * ( rFactor - 60 ) * ( 100 - rFactor ) ) );
                    ConversationStatistics.XRVoipMetrics metrics = new ConversationStatistics.XRVoipMetrics().setRfactor( rFactor )
                            .setMOSLQ( mos ).setMOSCQ( mos );
                    stats.addAudioChannels( new ConversationStatistics.AudioStatistics().setEncoder( info.getAudioCodec() )
                            .setDecoder( info.getAudioCodec() ).setStreamDataCounters( counters ).setXRvoipMetrics( metrics ) );
                    stats.addRemoteAudioChannels( new ConversationStatistics.RemoteAudioStatistics().setEndpoint( endpoint )
                            .setXRvoipMetrics( metrics ) );
                    if ( jitterBuffer ) {
                        event.getJitterBufferStatistics().addAudioChannels(
                                new Conversation.JitterBufferStatistics.AudioJitterBufferStatistics().setCurrentBufferSizeMs( 2 * PTIME_MS ) );
                    }
                }
                else {
                    stats.addVideoChannels( new ConversationStatistics.VideoStatistics().setEncoder( info.getVideoCodec() )
                            .setDecoder( info.getVideoCodec() ).setStreamDataCounters( counters ) );
                    stats.addRemoteVideoChannels( new ConversationStatistics.RemoteVideoStatistics().setEndpoint( endpoint ) );
                }
            }
            fire( new HandlerSet.Event<SipConversationHandler>() {
                @Override
                public void on( SipConversationHandler handler ) {
                    handler.onConversationStatisticsUpdatedEvent( SipConversation.this, event );
                }
            } );
        }
    }

    private int rtpPort( boolean audio ) {
        int min = audio ? api.defaultSettings.getMinRtpPortAudio() : api.defaultSettings.getMinRtpPortVideo();
        return ( min > 0 ? min : 50000 ) + 4 * handle + ( audio ? 0 : 2 );
    }

    private String qualityReport() {
        return "CallDurationMs=" + ( System.currentTimeMillis() - connectedAt ) + " DTMF=" + dtmf;
    }

    private void changeState( int newState ) {
        state = newState;
        final ConversationEvents.ConversationStateChangedEvent event = new ConversationEvents.ConversationStateChangedEvent()
                .setConversationState( newState ).setRemoteAddress( remoteAddress ).setRemoteDisplayName( remoteDisplayName );
        fire( new HandlerSet.Event<SipConversationHandler>() {
            @Override
            public void on( SipConversationHandler handler ) {
                handler.onConversationStateChangedEvent( SipConversation.this, event );
            }
        } );
    }

    private void mediaChanged() {
        final ConversationEvents.ConversationMediaChangedEvent event = new ConversationEvents.ConversationMediaChangedEvent()
                .setLocalHold( isHold( configured( 1 ).getMediaDirection() ) )
                .setRemoteHold( peer != null && isHold( peer.configured( 1 ).getMediaDirection() ) );
        for ( MediaInfo info : negotiated( this, other() ) ) {
            event.addLocalMediaInfo( info );
        }
        for ( MediaInfo info : negotiated( other(), this ) ) {
            event.addRemoteMediaInfo( info );
        }
        fire( new HandlerSet.Event<SipConversationHandler>() {
            @Override
            public void on( SipConversationHandler handler ) {
                handler.onConversationMediaChangedEvent( SipConversation.this, event );
            }
        } );
    }

    /** The other side; when the engine plays it, a party that takes every offered stream, sending and receiving. */
    private SipConversation other() {
        if ( peer != null ) {
            return peer;
        }
        SipConversation remote = new SipConversation( api, !incoming );
        for ( int type = 1; type <= 2; type++ ) {
            remote.mediaEnabled[type] = mediaEnabled[type];
            remote.media.put( type, new MediaInfo().setMediaType( type ).setMediaDirection( 1 ).setMediaEncryptionOptions(
                    new Conversation.MediaEncryptionOptions().setMediaEncryptionMode( configured( type ).getMediaEncryptionOptions().getMediaEncryptionMode() ) ) );
        }
        return remote;
    }

    private MediaInfo configured( int type ) {
        MediaInfo info = media.get( type );
        return info != null ? info : new MediaInfo().setMediaType( type ).setMediaDirection( 1 )
                .setMediaEncryptionOptions( new Conversation.MediaEncryptionOptions().setMediaEncryptionMode( 1 ) );
    }

    private List<MediaInfo> offered() {
        List<MediaInfo> list = new ArrayList<MediaInfo>();
        for ( int type = 1; type <= 2; type++ ) {
            if ( mediaEnabled[type] ) {
                list.add( configured( type ) );
            }
        }
        return list;
    }

    /** The streams both sides have on, seen from one side: it sends what it sends and the other receives. */
    private static List<MediaInfo> negotiated( SipConversation side, SipConversation other ) {
        List<MediaInfo> list = new ArrayList<MediaInfo>();
        for ( int type = 1; type <= 2; type++ ) {
            if ( !side.mediaEnabled[type] || !other.mediaEnabled[type] ) {
                continue;
            }
            int mine = side.configured( type ).getMediaDirection();
            int theirs = other.configured( type ).getMediaDirection();
            int direction = direction( sends( mine ) && receives( theirs ), receives( mine ) && sends( theirs ) );
            int myMode = side.configured( type ).getMediaEncryptionOptions().getMediaEncryptionMode();
            int theirMode = other.configured( type ).getMediaEncryptionOptions().getMediaEncryptionMode();
            int mode = myMode == theirMode ? Math.max( 1, myMode ) : 1;
            MediaInfo info = new MediaInfo().setMediaType( type ).setMediaDirection( direction )
                    .setMediaEncryptionOptions( new Conversation.MediaEncryptionOptions().setMediaEncryptionMode( mode ) );
            SipPhone phone = side.api.getAccount().getPhone();
            if ( type == 1 ) {
                info.setAudioCodec( SipAudio.forPhone( phone ).negotiatedCodec() );
            }
            else {
                info.setVideoCodec( SipVideo.forPhone( phone ).negotiatedCodec() );
            }
            list.add( info );
        }
        return list;
    }

    private static boolean sends( int direction ) {
        return direction == 1 || direction == 2;
    }

    private static boolean receives( int direction ) {
        return direction == 1 || direction == 3;
    }

    private static int direction( boolean send, boolean receive ) {
        return send ? ( receive ? 1 : 2 ) : ( receive ? 3 : 4 );
    }

    private static boolean isHold( int direction ) {
        return direction == 2 || direction == 4;
    }

    private void fire( HandlerSet.Event<SipConversationHandler> event ) {
        api.handlers.post( event );
    }

    private void log( String message ) {
        LoopbackEngine.log( api.getAccount().getPhone(), "conversation", "conversation " + handle + ": " + message );
    }
}
