// Stands in for the SDK's render surface: a view and the handle it is registered under.

package com.rendator.sdk.android.ui;

import android.view.SurfaceView;

public class RenderSurface {

    private final int handle;
    private final SurfaceView surface;

    public RenderSurface( int handle, SurfaceView surface ) {
        this.handle = handle;
        this.surface = surface;
    }

    public int getHandle() {
        return handle;
    }

    public SurfaceView getSurface() {
        return surface;
    }
}
