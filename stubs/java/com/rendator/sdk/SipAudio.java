// Stands in for the SDK's audio module of one phone: codecs, devices, microphone and sounds.

package com.rendator.sdk;

import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SipAudio extends ApiModule {

    /** The engine's codecs: name, payload type, clock rate. */
    private static final Object[][] CODECS = {
            { "G.711 uLaw", 0, 8000 }, { "G.711 aLaw", 8, 8000 }, { "G.722", 9, 16000 }, { "G.729", 18, 8000 }, { "Opus", 120, 48000 } };

    private final SipPhone phone;
    private final HandlerSet<SipAudioHandler> handlers = new HandlerSet<SipAudioHandler>();
    private final List<Audio.AudioCodecInfo> codecs = new ArrayList<Audio.AudioCodecInfo>();
    private final boolean[] codecEnabled = new boolean[CODECS.length];
    private final int[] codecPriority = new int[CODECS.length];
    private final Set<Integer> sounds = new HashSet<Integer>();
    private Audio.AudioDeviceInfo captureDevice;
    private Audio.GainSettings gainSettings = new Audio.GainSettings();
    private boolean micMuted;
    private int dscp;
    private final int[] echoCancellation = new int[5];
    private final int[] noiseSuppression = new int[5];
    private final int[] vad = new int[5];

    protected SipAudio( SipPhone phone ) {
        this.phone = phone;
        for ( int i = 0; i < CODECS.length; i++ ) {
            codecs.add( new Audio.AudioCodecInfo().setId( i + 1 ).setCodecName( (String) CODECS[i][0] ).setPayloadType( (Integer) CODECS[i][1] ) );
            codecEnabled[i] = true;
            codecPriority[i] = CODECS.length - i;
        }
    }

    static SipAudio forPhone( SipPhone phone ) {
        return SipAudioAndroid.get( phone );
    }

    protected SipPhone getPhone() {
        return phone;
    }

    public HandlerRegistration addHandler( SipAudioHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipAudioHandler handler ) {
        handlers.remove( handler );
    }

    protected void post( HandlerSet.Event<SipAudioHandler> event ) {
        handlers.post( event );
    }

    public void queryCodecList() {
        final Audio.AudioEvents.AudioCodecListUpdatedEvent event = new Audio.AudioEvents.AudioCodecListUpdatedEvent();
        synchronized ( this ) {
            for ( Audio.AudioCodecInfo codec : codecs ) {
                event.addCodecInfo( codec );
            }
        }
        post( new HandlerSet.Event<SipAudioHandler>() {
            @Override
            public void on( SipAudioHandler handler ) {
                handler.onAudioCodecListUpdatedEvent( SipAudio.this, event );
            }
        } );
    }

    public void queryDeviceList() {
        final Audio.AudioEvents.AudioDeviceListUpdatedEvent event = new Audio.AudioEvents.AudioDeviceListUpdatedEvent();
        for ( Audio.AudioDeviceInfo device : devices() ) {
            event.addDeviceInfo( device );
        }
        post( new HandlerSet.Event<SipAudioHandler>() {
            @Override
            public void on( SipAudioHandler handler ) {
                handler.onAudioDeviceListUpdatedEvent( SipAudio.this, event );
            }
        } );
    }

    /** The audio devices of the platform; role 1 earpiece or wired headset, 2 speaker, 4 Bluetooth. */
    protected List<Audio.AudioDeviceInfo> devices() {
        List<Audio.AudioDeviceInfo> list = new ArrayList<Audio.AudioDeviceInfo>();
        list.add( new Audio.AudioDeviceInfo().setId( 1 ).setFriendlyName( "Earpiece" ).setRole( 1 ) );
        list.add( new Audio.AudioDeviceInfo().setId( 2 ).setFriendlyName( "SpeakerPhone" ).setRole( 2 ) );
        return list;
    }

    public synchronized void setCaptureDevice( Audio.AudioDeviceInfo device ) {
        captureDevice = device;
    }

    public void setMicMute( final boolean mute ) {
        synchronized ( this ) {
            micMuted = mute;
        }
        final Audio.AudioEvents.AudioDeviceVolumeEvent event = new Audio.AudioEvents.AudioDeviceVolumeEvent().setMicMuted( mute );
        post( new HandlerSet.Event<SipAudioHandler>() {
            @Override
            public void on( SipAudioHandler handler ) {
                handler.onAudioDeviceVolumeEvent( SipAudio.this, event );
            }
        } );
    }

    /** Plays a sound on the device of the given role; a missing file fails, a single play completes after one second. */
    public int playSound( int role, String uri, boolean repeat ) {
        final int handle = LoopbackEngine.newHandle();
        String path = uri == null ? "" : uri.startsWith( "file://" ) ? uri.substring( 7 ) : uri;
        if ( path.startsWith( "/" ) && !new File( path ).exists() ) {
            post( new HandlerSet.Event<SipAudioHandler>() {
                @Override
                public void on( SipAudioHandler handler ) {
                    handler.onPlaySoundFailureEvent( SipAudio.this, new Audio.AudioEvents.PlaySoundFailureEvent() );
                }
            } );
            return handle;
        }
        synchronized ( this ) {
            sounds.add( handle );
        }
        if ( !repeat ) {
            LoopbackEngine.postDelayed( new Runnable() {
                @Override
                public void run() {
                    boolean playing;
                    synchronized ( SipAudio.this ) {
                        playing = sounds.remove( handle );
                    }
                    if ( playing ) {
                        for ( SipAudioHandler handler : handlers.copy() ) {
                            handler.onPlaySoundCompleteEvent( SipAudio.this, new Audio.AudioEvents.PlaySoundCompleteEvent() );
                        }
                    }
                }
            }, 1000 );
        }
        return handle;
    }

    public synchronized void stopPlaySound( int handle ) {
        sounds.remove( handle );
    }

    public synchronized void setCodecEnabled( int codecId, boolean enabled ) {
        if ( codecId >= 1 && codecId <= CODECS.length ) {
            codecEnabled[codecId - 1] = enabled;
        }
    }

    public synchronized void setCodecPriority( int codecId, int priority ) {
        if ( codecId >= 1 && codecId <= CODECS.length ) {
            codecPriority[codecId - 1] = priority;
        }
    }

    public synchronized void setCodecPayloadType( int codecId, int payloadType ) {
        if ( codecId >= 1 && codecId <= CODECS.length ) {
            codecs.get( codecId - 1 ).setPayloadType( payloadType );
        }
    }

    /** The enabled codec of highest priority, which both ends of a local call share. */
    synchronized Conversation.AudioCodec negotiatedCodec() {
        int best = -1;
        for ( int i = 0; i < CODECS.length; i++ ) {
            if ( codecEnabled[i] && ( best < 0 || codecPriority[i] > codecPriority[best] ) ) {
                best = i;
            }
        }
        return best < 0 ? new Conversation.AudioCodec()
                : new Conversation.AudioCodec().setPlname( (String) CODECS[best][0] ).setPlfreq( (Integer) CODECS[best][2] );
    }

    public synchronized void setGainSettings( Audio.GainSettings settings ) {
        gainSettings = settings;
    }

    public synchronized void SetAudioDscp( int value ) {
        dscp = value;
    }

    public synchronized void setEchoCancellationMode( int role, int mode ) {
        echoCancellation[role % 5] = mode;
    }

    public synchronized void setNoiseSuppressionMode( int role, int mode ) {
        noiseSuppression[role % 5] = mode;
    }

    public synchronized void setVadMode( int role, int mode ) {
        vad[role % 5] = mode;
    }
}
