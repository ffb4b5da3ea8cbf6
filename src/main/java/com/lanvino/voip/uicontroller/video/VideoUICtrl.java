/*
 * Connects the video controller to UI observers. The constructor fetches the video controller's
 * events interface and attaches itself as an observer of that controller. Each video callback it
 * then receives is passed on to the registered IVideoUICtrlObserver instances through
 * notifyObserver. onUiCtrlShutDown undoes the attach made in the constructor, so the two calls
 * form a pair.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * The 'video' UI controller.
 */
public class VideoUICtrl extends SpecUICtrl<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState>
	implements IVideoCtrlObserver, IUIBaseType.VideoInterface, IVideoUICtrlEvents {

	private UIController mUIController;
	/**
	 * Filled by a cast in the constructor, which throws ClassCastException if the controller's
	 * events object does not implement IVideoCtrlEvents.
	 */
	private IVideoCtrlEvents mVideoCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	public VideoUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUIController = uiCtrl;
		mCtrl = ctrl;
		// Get a reference to the video controller object
		mVideoCtrl = (IVideoCtrlEvents) mCtrl.getEvents().getVideoCtrl().getEvents();
		// Once attached, callbacks can arrive as soon as construction ends. The matching detach is
		// in onUiCtrlShutDown.
		mCtrl.getEvents().getVideoCtrl().getObservable().attachObserver(this);
	}
	
	@Override
	public IVideoUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches the same instance that the constructor attached.
		mCtrl.getEvents().getVideoCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onVideoStateChanged(VideoData.EVideoState eVideoState, VideoData videoData) {
		fireOnVideoStateChanged(eVideoState, videoData);
	}

	@Override
	public void onCaptureDevicesListUpdated() {
		// not needed so far.
	}

	@Override
	public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
		fireOnDeviceOrientationChanged(orientation);
	}

	private void fireOnVideoStateChanged(final VideoData.EVideoState eVideoState, final VideoData videoData) {
        // The arguments are final so the anonymous action can capture them and pass the same
        // values to each observer it is run against.
        notifyObserver(new INotificationAction<IVideoUICtrlObserver> () { public void execute(IVideoUICtrlObserver observer) { observer.onVideoStateChanged(eVideoState, videoData); } });
	}

	private void fireOnDeviceOrientationChanged(final VideoData.EOrientation orientation) {
        notifyObserver(new INotificationAction<IVideoUICtrlObserver> () { public void execute(IVideoUICtrlObserver observer) { observer.onDeviceOrientationChanged(orientation); } });
	}
}
