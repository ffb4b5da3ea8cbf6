// Stands in for the SDK handler interface SipVideoHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipVideo;
import com.rendator.sdk.pb.Video;

public interface SipVideoHandler {
    void onVideoDeviceListUpdatedEvent(SipVideo source, Video.VideoEvents.VideoDeviceListUpdatedEvent event);
    void onVideoCodecListUpdatedEvent(SipVideo source, Video.VideoEvents.VideoCodecListUpdatedEvent event);
}
