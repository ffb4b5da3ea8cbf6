// Stands in for the SDK's video module of one phone: codecs, cameras and resolution.

package com.rendator.sdk;

import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;

import java.util.ArrayList;
import java.util.List;

public class SipVideo extends ApiModule {

    private static final Object[][] CODECS = { { "H.264", 125 }, { "VP8", 100 } };
    /** Width and height of the preferred resolutions 0 to 4. */
    private static final int[][] RESOLUTIONS = { { 176, 144 }, { 352, 288 }, { 640, 480 }, { 1280, 720 }, { 1920, 1080 } };

    private final SipPhone phone;
    private final HandlerSet<SipVideoHandler> handlers = new HandlerSet<SipVideoHandler>();
    private final List<Video.VideoCodecInfo> codecs = new ArrayList<Video.VideoCodecInfo>();
    private final boolean[] codecEnabled = new boolean[CODECS.length];
    private final int[] codecPriority = new int[CODECS.length];
    private final boolean[][] hardwareAcceleration = new boolean[CODECS.length][2];
    private int resolution = 2;
    private int dscp;

    protected SipVideo( SipPhone phone ) {
        this.phone = phone;
        for ( int i = 0; i < CODECS.length; i++ ) {
            codecs.add( new Video.VideoCodecInfo().setId( i + 1 ).setCodecName( (String) CODECS[i][0] ).setPayloadType( (Integer) CODECS[i][1] ) );
            codecEnabled[i] = true;
            codecPriority[i] = CODECS.length - i;
        }
    }

    static SipVideo forPhone( SipPhone phone ) {
        return SipVideoAndroid.get( phone );
    }

    protected SipPhone getPhone() {
        return phone;
    }

    public HandlerRegistration addHandler( SipVideoHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipVideoHandler handler ) {
        handlers.remove( handler );
    }

    public void queryCodecList() {
        final Video.VideoEvents.VideoCodecListUpdatedEvent event = new Video.VideoEvents.VideoCodecListUpdatedEvent();
        synchronized ( this ) {
            for ( Video.VideoCodecInfo codec : codecs ) {
                event.addCodecInfo( codec );
            }
        }
        handlers.post( new HandlerSet.Event<SipVideoHandler>() {
            @Override
            public void on( SipVideoHandler handler ) {
                handler.onVideoCodecListUpdatedEvent( SipVideo.this, event );
            }
        } );
    }

    public void queryDeviceList() {
        final Video.VideoEvents.VideoDeviceListUpdatedEvent event = new Video.VideoEvents.VideoDeviceListUpdatedEvent();
        for ( Video.VideoDeviceInfo device : devices() ) {
            event.addDeviceInfo( device );
        }
        handlers.post( new HandlerSet.Event<SipVideoHandler>() {
            @Override
            public void on( SipVideoHandler handler ) {
                handler.onVideoDeviceListUpdatedEvent( SipVideo.this, event );
            }
        } );
    }

    /** The cameras of the platform. */
    protected List<Video.VideoDeviceInfo> devices() {
        return new ArrayList<Video.VideoDeviceInfo>();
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

    public synchronized void SetCodecEncodingHardwareAccelerationEnabled( int codecId, boolean enabled ) {
        if ( codecId >= 1 && codecId <= CODECS.length ) {
            hardwareAcceleration[codecId - 1][0] = enabled;
        }
    }

    public synchronized void SetCodecDecodingHardwareAccelerationEnabled( int codecId, boolean enabled ) {
        if ( codecId >= 1 && codecId <= CODECS.length ) {
            hardwareAcceleration[codecId - 1][1] = enabled;
        }
    }

    public synchronized void setPreferredResolution( int codecId, int resolution ) {
        this.resolution = Math.max( 0, Math.min( RESOLUTIONS.length - 1, resolution ) );
    }

    public synchronized void SetVideoDscp( int value ) {
        dscp = value;
    }

    /** The enabled codec of highest priority, at the preferred resolution. */
    synchronized Conversation.VideoCodec negotiatedCodec() {
        int best = -1;
        for ( int i = 0; i < CODECS.length; i++ ) {
            if ( codecEnabled[i] && ( best < 0 || codecPriority[i] > codecPriority[best] ) ) {
                best = i;
            }
        }
        return best < 0 ? new Conversation.VideoCodec()
                : new Conversation.VideoCodec().setPlname( (String) CODECS[best][0] ).setWidth( RESOLUTIONS[resolution][0] )
                        .setHeight( RESOLUTIONS[resolution][1] ).setMaxFramerate( 30f ).setHadwareAccelerated( hardwareAcceleration[best][0] );
    }
}
