/*
 * Callbacks a UI-side listener receives when the video state or the device orientation changes,
 * each carrying the new value.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IVideoUICtrlObserver extends IUICtrlObserver {
	// <<< State changes
	public void onVideoStateChanged(VideoData.EVideoState eVideoState, VideoData videoData);
	public void onDeviceOrientationChanged(VideoData.EOrientation orientation);
}
