// Stands in for the SDK's Android video module: cameras from the platform, render targets by handle.

package com.rendator.sdk.android;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.rendator.sdk.ApiModule;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.pb.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipVideoAndroid extends SipVideo {

    private final SipPhoneAndroid phone;
    private int lastRenderTarget;
    private final Map<Integer, SurfaceView> renderTargets = new HashMap<Integer, SurfaceView>();
    private int localRenderTarget = -1;
    private int incomingRenderTarget = -1;
    private Video.VideoDeviceInfo captureDevice;
    private int captureOrientation;
    private boolean capturing;

    private SipVideoAndroid( SipPhoneAndroid phone ) {
        super( phone );
        this.phone = phone;
    }

    public static SipVideoAndroid get( final SipPhone phone ) {
        return (SipVideoAndroid) phone.getModule( SipVideoAndroid.class, new ApiModule.ModuleBuilder<SipVideoAndroid>() {
            @Override
            public SipVideoAndroid build() {
                return new SipVideoAndroid( (SipPhoneAndroid) phone );
            }
        } );
    }

    @Override
    protected List<Video.VideoDeviceInfo> devices() {
        List<Video.VideoDeviceInfo> list = new ArrayList<Video.VideoDeviceInfo>();
        for ( int i = 0; i < Camera.getNumberOfCameras(); i++ ) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( i, info );
            list.add( new Video.VideoDeviceInfo().setCameraIndex( i ).setOrientation( info.orientation ) );
        }
        return list;
    }

    /** A new GL surface, registered as a render target under a fresh handle. */
    public RenderSurface createRenderSurface() {
        RenderSurface surface = new RenderSurface( nextHandle(), new VideoRenderGLES20( phone.getContext() ) );
        synchronized ( this ) {
            renderTargets.put( surface.getHandle(), surface.getSurface() );
        }
        return surface;
    }

    private synchronized int nextHandle() {
        return ++lastRenderTarget;
    }

    public synchronized SurfaceView getRenderTarget( int handle ) {
        return renderTargets.get( handle );
    }

    public synchronized void unregisterRenderTarget( int handle ) {
        renderTargets.remove( handle );
        if ( localRenderTarget == handle ) {
            localRenderTarget = -1;
        }
        if ( incomingRenderTarget == handle ) {
            incomingRenderTarget = -1;
        }
    }

    public synchronized void setLocalVideoRenderTarget( int handle ) {
        localRenderTarget = handle;
    }

    public synchronized void setIncomingVideoRenderTarget( int handle ) {
        incomingRenderTarget = handle;
    }

    public synchronized void setCaptureDevice( Video.VideoDeviceInfo device ) {
        captureDevice = device;
    }

    public synchronized void setCaptureDeviceOrientation( int orientation ) {
        captureOrientation = orientation;
    }

    /** Capture runs only while the app is in front and the device interactive. */
    public synchronized void startCapture() {
        capturing = VideoCaptureAndroid.canCapture();
    }

    public synchronized void stopCapture() {
        capturing = false;
    }
}
