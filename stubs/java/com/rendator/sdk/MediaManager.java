// Stands in for the SDK's media stack of one phone.

package com.rendator.sdk;

import com.rendator.sdk.pb.Media.MediaStackSettings;

public class MediaManager extends ApiModule {

    private MediaStackSettings settings;
    private boolean musicOnHold;

    private MediaManager() {}

    public static MediaManager get( SipPhone phone ) {
        return (MediaManager) phone.getModule( MediaManager.class, new ModuleBuilder<MediaManager>() {
            @Override
            public MediaManager build() {
                return new MediaManager();
            }
        } );
    }

    /** Null until initializeMediaStack. */
    public synchronized MediaStackSettings getSettings() {
        return settings;
    }

    public synchronized void initializeMediaStack( MediaStackSettings settings ) {
        this.settings = settings;
    }

    public synchronized void updateMediaSettings( MediaStackSettings settings ) {
        this.settings = settings;
    }

    public synchronized void setMoHEnabled( boolean enabled ) {
        musicOnHold = enabled;
    }
}
