/*
 * Declares the callbacks an observer receives when the video state, the list of capture devices,
 * or the device orientation changes.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IVideoCtrlObserver extends IRealCtrlObserver {
    public void onVideoStateChanged(VideoData.EVideoState newVideoState, VideoData videoData);
    public void onCaptureDevicesListUpdated();
    public void onDeviceOrientationChanged(VideoData.EOrientation orientation);
}
