/*
 * Keeps the SDK's video codec list and hands it to callers, holding their requests until the list
 * arrives. start registers this object as a video handler and asks for the codec list.
 * onVideoCodecListUpdatedEvent stores the list, retries a preferred resolution that could not be
 * applied earlier, then serves and clears the queued callbacks. stop unregisters and drops the
 * list and the queue.
 */
package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Video;

import java.util.ArrayList;
import java.util.List;

public class VideoManager implements SipVideoHandler {

	private List<Video.VideoCodecInfo> videoCodecs;

	private List<VideoCodecCallback> onCodecsReady = new ArrayList<VideoCodecCallback>();

	private SipVideoAndroid sipVideo;

	private IController controller;
	/**
	 * Starts true and becomes false only when setPreferedVideoLevel runs without a handler or
	 * codec list. The next codec list event then applies the level taken from the video controller
	 * settings.
	 */
	private boolean resolutionSet = true;

	/**
	 * Needs start to have run first, since it dereferences sipVideo. Queued callbacks are
	 * discarded without being called.
	 */
	public void destroy() {
		SdkLog.logArgs();
		sipVideo.removeHandler(this);
		sipVideo = null;
		videoCodecs = null;
		onCodecsReady.clear();
	}

	public void start() {
		controller = SipStackManager.getInstance().getController();
		sipVideo = SipVideoAndroid.get(PhoneHolder.get());
		sipVideo.addHandler(this);
		sipVideo.queryCodecList();
	}

	public void stop() {
		destroy();
		resolutionSet = true;
	}

	/**
	 * Applies the same resolution to every codec in the list, not only H264; the H264 check only
	 * logs that codec's id.
	 */
	public void setPreferedVideoLevel(int res) {
		if (sipVideo != null && videoCodecs != null) {
			for(Video.VideoCodecInfo info: videoCodecs) {
				if(TypeMapping.mapCodecType(info) == ECodecType.H264) {
					Log.i("VideoManager", "H264 codec Id = " + info.getId());
				}
				sipVideo.setPreferredResolution(info.getId(), res);
			}
		} else {
			Log.e("VideoManager", "Unable to set the preferred resolution");
			resolutionSet = false;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onVideoDeviceListUpdatedEvent(SipVideo sipVideo, Video.VideoEvents.VideoDeviceListUpdatedEvent videoDeviceListUpdatedEvent) {
	}

	@Override
	public void onVideoCodecListUpdatedEvent(SipVideo sipVideo, Video.VideoEvents.VideoCodecListUpdatedEvent videoCodecListUpdatedEvent) {
		videoCodecs = videoCodecListUpdatedEvent.getCodecInfoList();
		if(!resolutionSet) {
			Log.i("VideoManager", "Setting the preferred resolution");
			IVideoCtrlEvents eventIntf = (IVideoCtrlEvents)controller.getVideoCtrl().getEvents();
			setPreferedVideoLevel(eventIntf.getVideoLevelFromSettings());
			resolutionSet = true;
		}
		// Each queued callback is called once with the new list and then removed. Later requests
		// are answered directly by getCodecs from the stored list.
		for(VideoCodecCallback callback: onCodecsReady) {
			callback.onCodecsLoaded(videoCodecs);
		}
		onCodecsReady.clear();
	}

	/**
	 * If the list is already known, the callback runs at once on the caller's thread; otherwise it
	 * waits for the next codec list event.
	 */
	public void getCodecs(VideoCodecCallback callback) {
		if(videoCodecs != null){
			callback.onCodecsLoaded(videoCodecs);
		} else {
			onCodecsReady.add(callback);
		}
	}

	public interface VideoCodecCallback {

		void onCodecsLoaded(List<Video.VideoCodecInfo> codecs);
	}
}
