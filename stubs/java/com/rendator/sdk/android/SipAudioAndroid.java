// Stands in for the SDK's Android audio module: devices come from the platform through AudioDeviceState.

package com.rendator.sdk.android;

import com.rendator.sdk.ApiModule;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.pb.Audio;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipAudioAndroid extends SipAudio {

    public enum AudioState { NORMAL }

    private final AudioDeviceState deviceState;
    private final Map<String, Integer> deviceIds = new HashMap<String, Integer>();
    private AudioState audioState = AudioState.NORMAL;
    private boolean g729AnnexB;
    private boolean hardwareEchoCancellation;
    private final Map<String, Boolean> lowLatencyPlayout = new HashMap<String, Boolean>();
    private int telephoneEventPayloadType = 101;

    private SipAudioAndroid( SipPhoneAndroid phone ) {
        super( phone );
        deviceState = AudioDeviceState.Instance( phone.getContext() );
        AudioDeviceState.addAudioDeviceChangedCallback( new Runnable() {
            @Override
            public void run() {
                queryDeviceList();
            }
        } );
    }

    public static SipAudioAndroid get( final SipPhone phone ) {
        return (SipAudioAndroid) phone.getModule( SipAudioAndroid.class, new ApiModule.ModuleBuilder<SipAudioAndroid>() {
            @Override
            public SipAudioAndroid build() {
                return new SipAudioAndroid( (SipPhoneAndroid) phone );
            }
        } );
    }

    /** Reads the playout list of AudioDeviceState, as the native engine does through JNI. */
    @Override
    protected List<Audio.AudioDeviceInfo> devices() {
        List<Audio.AudioDeviceInfo> list = new ArrayList<Audio.AudioDeviceInfo>();
        try {
            Method count = AudioDeviceState.class.getDeclaredMethod( "getPlayoutDeviceCount" );
            Method name = AudioDeviceState.class.getDeclaredMethod( "getPlayoutDeviceName", int.class );
            count.setAccessible( true );
            name.setAccessible( true );
            int devices = (Integer) count.invoke( deviceState );
            for ( int i = 0; i < devices; i++ ) {
                String device = (String) name.invoke( deviceState, i );
                int role = device.startsWith( AudioDeviceState.BLUETOOTH ) ? 4 : AudioDeviceState.SPEAKERPHONE.equals( device ) ? 2 : 1;
                list.add( new Audio.AudioDeviceInfo().setId( deviceId( device ) ).setFriendlyName( device ).setRole( role ) );
            }
        }
        catch ( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
        return list;
    }

    private synchronized int deviceId( String device ) {
        Integer id = deviceIds.get( device );
        if ( id == null ) {
            id = deviceIds.size() + 1;
            deviceIds.put( device, id );
        }
        return id;
    }

    public synchronized void setAudioState( AudioState state ) {
        audioState = state;
    }

    public synchronized void setG729AnnexBMode( boolean enabled ) {
        g729AnnexB = enabled;
    }

    public synchronized void setHardwareEchoCancellationEnabled( boolean enabled ) {
        hardwareEchoCancellation = enabled;
    }

    public synchronized void setLowLatencyAudioPlayoutByDevice( String model, boolean enabled ) {
        lowLatencyPlayout.put( model, enabled );
    }

    public synchronized void setTelephoneEventPayloadType( int payloadType ) {
        telephoneEventPayloadType = payloadType;
    }
}
