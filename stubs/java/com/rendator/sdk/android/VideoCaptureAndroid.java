// Stands in for the SDK's camera capture state: capture runs only while the app is in front and the device interactive.

package com.rendator.sdk.android;

public final class VideoCaptureAndroid {

    private static boolean appForeground = true;
    private static boolean deviceInteractive = true;

    private VideoCaptureAndroid() {}

    public static synchronized void setAppFg( boolean foreground ) {
        appForeground = foreground;
    }

    public static synchronized void setDeviceInteractive( boolean interactive ) {
        deviceInteractive = interactive;
    }

    static synchronized boolean canCapture() {
        return appForeground && deviceInteractive;
    }
}
