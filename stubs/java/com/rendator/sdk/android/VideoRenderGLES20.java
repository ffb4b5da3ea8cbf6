// Stands in for the SDK's GL video view; the loopback engine decodes no frames, so it counts none.

package com.rendator.sdk.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class VideoRenderGLES20 extends GLSurfaceView {

    private int rotation;
    private int mode;
    private int flipping;
    private int frames;
    private final long createdAt = System.currentTimeMillis();

    public VideoRenderGLES20( Context context ) {
        super( context );
    }

    public void setRenderingRotation( int rotation ) {
        this.rotation = rotation;
    }

    public void setRenderingMode( int mode ) {
        this.mode = mode;
    }

    public void setRenderingFlipping( int flipping ) {
        this.flipping = flipping;
    }

    /** Frames drawn per second since the view was made. */
    public float getFps() {
        long seconds = Math.max( 1, ( System.currentTimeMillis() - createdAt ) / 1000 );
        return frames / (float) seconds;
    }
}
