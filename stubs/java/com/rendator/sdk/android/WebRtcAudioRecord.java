// Stands in for the SDK's audio capture: whether the capture device is held open.

package com.rendator.sdk.android;

public final class WebRtcAudioRecord {

    private static boolean holdDeviceOpen;

    private WebRtcAudioRecord() {}

    public static synchronized boolean GetHoldDeviceOpen() {
        return holdDeviceOpen;
    }
}
