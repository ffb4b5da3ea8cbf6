package com.lanvino.common.controller.video;

import android.view.SurfaceView;

/**
 * Calls into the video controller, keyed by video id where one applies, covering capture devices,
 * capture and remote surfaces, and device orientation.
 */
public interface IVideoCtrlEvents
{
	public boolean isSwapCapturingDeviceSupported();
	public void swapCapturingDevice(int videoId);
	public void setDeviceInteractiveState(boolean isOn);
	public void cameraPermissionResult(boolean granted);

	public VideoData getVideoData(int videoId);
	public boolean startCapturing(int videoId); //true if started successfully
	public void stopCapturing(int videoId);
	public SurfaceView getCapturingSurface();
	public SurfaceView getRemoteVideoSurface();

	public VideoData.EOrientation getDeviceOrientation();

	/**
	 * Reinitializes VideoController.
	 */
	public void reInit();

	/**
	 * removes video with specified id.
	 */
	void removeVideo(int videoId);
	/**
	 * adds video with specified id.
	 */
	void addVideo(int videoId);
	
	/**
	 * @return Video level read from settings
	 */
	public int getVideoLevelFromSettings();
	
	public void destroyRemoteVideoSurface();
}
