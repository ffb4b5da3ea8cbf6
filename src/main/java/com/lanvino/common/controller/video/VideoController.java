/*
 * Connects the app's call and settings layers to the video SDK. One VideoData per call is kept,
 * SDK media-status updates become video state changes, and camera capture and statistics polling
 * are started or stopped for the active call. onStartCtrl wires the settings, accounts and
 * call-manager observers, registers this object as the SDK video handler and queries the camera
 * list; onDestroyCtrl undoes that wiring. Capture start/stop and statistics polling go to the main
 * thread through reused runnables. A capture request that cannot run yet, for lack of camera
 * permission or of a device list, is parked in mStartCapturePendingCallId until the device list
 * event or the permission result arrives.
 */
package com.lanvino.common.controller.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EVideoFlippingMode;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.video.VideoData.ECameraFacing;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.ICallManagerObserver.ECallListChangeType;
import com.lanvino.common.sdkwrapper.ICallManagerObserver.EMediaType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.android.VideoCaptureAndroid;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation.ConversationStatistics;
import com.rendator.sdk.pb.Video;
import com.rendator.sdk.pb.Video.VideoDeviceInfo;
import com.rendator.sdk.pb.Video.VideoEvents.VideoCodecListUpdatedEvent;
import com.rendator.sdk.pb.Video.VideoEvents.VideoDeviceListUpdatedEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own IVideoCtrlEvents (getEvents returns this) and listens to settings, orientation,
 * call-manager and SDK video events.
 */
public class VideoController
        extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents>
        implements ISettingsObserver, IVideoCtrlEvents, VideoOrientationManager.IOrientationChangedListener, ICallManagerObserver, SipVideoHandler {

    /**
     * Delay handed to Threading when posting a capture start or stop.
     */
    private static final int START_CAPTURE_DELAY = 300;
    /**
     * Interval between repeated statistics requests once polling runs; the first request after
     * video starts uses 10 instead.
     */
    private static final int QOS_STATS_DELAY = 800;
    private final String LOG_TAG = VideoController.class.getSimpleName();

    private VideoOrientationManager mOrientationManager;
    /**
     * One entry per call, added and removed in onCallListChanged and searched linearly by call id
     * in getVideoData.
     */
    private ArrayList<VideoData> mVideoDataList = new ArrayList<VideoData>();
    private RenderSurface mRemoteVideoSurface;
    private RenderSurface mCapturingSurface;
    /**
     * Non-null only while the local preview surface is registered with the SDK; create and destroy
     * use it as their guard.
     */
    private Integer mCapturingSurfaceHandle = null;
    /**
     * Same rule as mCapturingSurfaceHandle, for the incoming-video surface.
     */
    private Integer mRemoteVideoSurfaceHandle = null;
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    private CallManager mCallManager;

    /**
     * Lets one Runnable instance be posted again and again with new arguments; each setArgs call
     * overwrites what an already queued run will read.
     */
    public abstract class RunnableArg implements Runnable {
        Object[] mArgs;
        public void setArgs(Object... args) {
            mArgs = args;
        }
    }

    private RunnableArg mStartStopCapturingRunnable = new RunnableArg() {
        @Override
        public void run() {
            // mArgs[0] is the start flag; mArgs[1], a call id, is only set and read on the start
            // path, because stopCapturing passes a single argument.
            if ((Boolean) mArgs[0]) {
                VideoData videoData = getVideoData((Integer) mArgs[1]);
                if (videoData != null) {
                    // Selects the camera matching the call's preferred facing before starting; if
                    // the call is unknown, capture starts on whichever device was last set.
                    setCaptureDevice(videoData);
                }
                SipVideoAndroid.get(PhoneHolder.get()).startCapture();
            } else {
                SipVideoAndroid.get(PhoneHolder.get()).stopCapture();
            }
        }
    };

    private IController mController;
    /**
     * Null until a device-list event arrives with camera permission and at least one device, and
     * reset to null when permission is missing; startCapturing reads null as "list not known yet".
     */
    private ArrayList<CaptureDevice> mCaptureDevices = null;

    /**
     * Compared by reference in setCaptureDevice, so the SDK is told only when the selected object
     * changes.
     */
    private CaptureDevice mCaptureDevice;
    /**
     * Call id waiting for capture to start; cleared by stopCapturing, cameraPermissionResult and
     * the device-list event.
     */
    private Integer mStartCapturePendingCallId = null;
    /**
     * Call id whose statistics are being polled; stopUpdatingVideoStats sets it to -1.
     */
    private int mActiveVideoCallId;

    @SuppressLint("NewApi")
    private class CaptureDevice {

        private Video.VideoDeviceInfo mDeviceInfo;
        private ECameraFacing mFacing;

        public CaptureDevice(Video.VideoDeviceInfo deviceInfo) {
            mDeviceInfo = deviceInfo;

            // Any facing other than front is recorded as Back.
            if (getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFacing = ECameraFacing.Front;
            } else {
                mFacing = ECameraFacing.Back;
            }
        }

        public Video.VideoDeviceInfo getDeviceInfo() {
            return mDeviceInfo;
        }

        public ECameraFacing getFacing() {
            return mFacing;
        }

        /**
         * Builds a new CameraInfo on each call and fills it through the android.hardware.Camera
         * API.
         */
        public Camera.CameraInfo getCameraInfo() {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mDeviceInfo.getCameraIndex(), cameraInfo);
            return cameraInfo;
        }
    }

    @Override
    public void onStartCtrl(IController controller, Context context) {
        Log.d(LOG_TAG, "VideoController()");

        mController = controller;
        mSettingsCtrl = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
        mSettingsCtrl.attachObserver(this,
                new ESettingGroup[]{ESettingGroup.VideoSettings, ESettingGroup.MediaSettings});

        mAccountsCtrl = (IAccountsCtrlActions) controller.getAccountsCtrl().getEvents();

        // For one device model, video is switched off in settings each time the controller starts.
        if (Utils.getDeviceModel().equals("GT-S7560M"))
            mSettingsCtrl.set(ESetting.VideoEnabled, Boolean.valueOf(false));

        mCallManager = SipStackManager.getInstance().getCallManager();
        mCallManager.attachObserver(this);

        SipVideoAndroid.get(PhoneHolder.get()).addHandler(this);
        // Without permission the camera list is not queried here, so mCaptureDevices stays null
        // and startCapturing takes its no-device-list path.
        if (hasCameraPermission()) {
            SipVideoAndroid.get(PhoneHolder.get()).queryDeviceList();
        }

        // A missing stored level falls back to Automatic; getVideoLevelFromSettings and
        // onSettingsChanged use the same fallback.
        EVideoQualityLevel storedLevel = (EVideoQualityLevel) mSettingsCtrl.getEnum(
                ESetting.VideoQualityLevel, EVideoQualityLevel.class);
        EVideoQualityLevel level =
                storedLevel == null ? EVideoQualityLevel.Automatic : storedLevel;
        setDeviceResolution(level);

        mOrientationManager = new VideoOrientationManager(mController.getContext(), this);
        // No capture device is selected yet, so setCaptureDeviceOrientation returns early here;
        // the angle is applied when setCaptureDevice runs.
        setDeviceOrientation(mOrientationManager.getOrientation());
        mOrientationManager.enableListener();

        setQosMediaVideoValue();

    }

    @Override
    public void onReadyCtrl() {
        // Only logged; capture and state handling do not consult this value.
        boolean enabled = mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo)
                && mSettingsCtrl.getBool(ESetting.VideoEnabled);
        Log.d(LOG_TAG, "Video enabled: " + enabled);
    }

    @Override
    public void onDestroyCtrl() {

        Log.d(LOG_TAG, "shutDown()");

        mOrientationManager.disableListener();
        // Drops any queued capture start or stop so it cannot run after shutdown.
        Threading.removeCallbacks(mStartStopCapturingRunnable);
        destroyRemoteVideoSurface();
        destroyCapturingSurface();
        Threading.removeCallbacks(mUpdateVideoStatsRunnable);
        SipVideoAndroid.get(PhoneHolder.get()).removeHandler(this);
        mCallManager.detachObserver(this);
        mCallManager = null;
        mSettingsCtrl.detachObserver(this);
        // Polling stops only if a call is being polled; stopUpdatingVideoStats also removes the
        // statistics callback.
        if (mActiveVideoCallId != -1)
            stopUpdatingVideoStats(mActiveVideoCallId);

    }

    private void setDeviceResolution(EVideoQualityLevel level) {
        // The SDK receives the level's integer value, the same one getVideoLevelFromSettings
        // returns.
        SipStackManager.getInstance().getVideoManager().setPreferedVideoLevel(level.getIntValue());
    }

    public IVideoCtrlEvents getEvents() {
        return this;
    }

    /**
     * Returns the first entry with this call id; an unknown id is logged as an error and yields
     * null.
     */
    public VideoData getVideoData(int callId) {
        for (final Iterator<VideoData> it = mVideoDataList.iterator(); it.hasNext();) {
            VideoData vd = it.next();
            if (vd.getCallId() == callId) {
                return vd;
            }
        }
        Log.e(LOG_TAG, "getVideoData - video data not found for call id: " + callId);
        return null;
    }

    /**
     * The Inited state set here is what onMediaStatusUpdated later treats as rejected video if the
     * media turns INACTIVE or NONE while neither side holds.
     */
    public void addVideo(int callId) {
        VideoData videoData = getVideoData(callId);
        videoData.setState(EVideoState.Inited);
        videoData.setSendLocalVideo(true);
        mCallManager.startVideoStream(callId);
    }

    public void removeVideo(int callId) {
        // The stream is stopped first; the local flag is then cleared on the call's VideoData.
        mCallManager.stopVideoStream(callId);
        getVideoData(callId).setSendLocalVideo(false);
    }

    /**
     * Called by VideoOrientationManager; the new angle goes to the capture device first, then
     * observers are told.
     */
    public void onOrientationChanged(EOrientation orientation) {
        setDeviceOrientation(orientation);
        fireOnDeviceOrientationChanged(orientation);
    }

    /**
     * Three outcomes: with permission and a known device list, a delayed start is posted and true
     * is returned; with permission but no list, the call id is parked and true is returned;
     * without permission, the id is parked, the user is notified and false is returned.
     */
    public boolean startCapturing(int callId) {
        if (hasCameraPermission()) {
            Log.d(LOG_TAG, "startCapturing - camera permision granted");
            if (mCaptureDevices != null) {
                // A start for call 7 stores {true, 7}, so the posted runnable selects call 7's
                // camera before starting.
                mStartStopCapturingRunnable.setArgs(true, callId);
                Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mStartStopCapturingRunnable,
                        START_CAPTURE_DELAY);
            } else {
                Log.d(LOG_TAG, "startCapturing - querry device list");
                mStartCapturePendingCallId = callId;
                // Hands PhoneHolder a granted CAMERA result with request code 123; the parked call
                // id is later picked up by onVideoDeviceListUpdatedEvent.
                PhoneHolder.get().onRequestPermissionsResult(123,
                        new String[] {
                                Manifest.permission.CAMERA
                        }, new int[] {
                                PackageManager.PERMISSION_GRANTED
                        });
            }
        } else {
            Log.d(LOG_TAG, "startCapturing - camera permision denied");
            mStartCapturePendingCallId = callId;
            fireOnCameraPremissionMissing();
            return false;
        }
        return true;
    }

    /**
     * The callId argument is not used: capture is device-wide, so this stops it for every call.
     */
    public void stopCapturing(int callId) {
        // Clearing the parked id keeps a later permission result or device-list event from
        // starting capture again.
        mStartCapturePendingCallId = null;
        mStartStopCapturingRunnable.setArgs(false);
        Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mStartStopCapturingRunnable,
                START_CAPTURE_DELAY);
    }

    /**
     * Created lazily; mirroring is applied again on each call because the capture device may have
     * changed since the surface was made.
     */
    public SurfaceView getCapturingSurface() {
        if (mCapturingSurface == null)
            createCapturingSurface();

        updateForontCameraMirroring();

        return mCapturingSurface.getSurface();
    }

    /**
     * Always makes a new surface; an already registered one is unregistered first.
     */
    public SurfaceView createCapturingSurface() {

        if (mCapturingSurfaceHandle != null)
            destroyCapturingSurface();

        Log.d(LOG_TAG, "createCapturingSurface");

        mCapturingSurface = SipVideoAndroid.get(PhoneHolder.get()).createRenderSurface();
        mCapturingSurfaceHandle = mCapturingSurface.getHandle();
        // Registers the surface as the local render target, so the SDK draws the capture preview
        // into it.
        SipVideoAndroid.get(PhoneHolder.get()).setLocalVideoRenderTarget(mCapturingSurfaceHandle);

        // The tag is the prefix plus the handle: handle 5 gives "capture5".
        mCapturingSurface.getSurface().setTag("capture" + mCapturingSurfaceHandle);

        updateForontCameraMirroring();
        return mCapturingSurface.getSurface();
    }

    public void destroyCapturingSurface() {
        if (mCapturingSurfaceHandle != null) {
            Log.d(LOG_TAG, "destroyCapturingSurface");
            SipVideoAndroid.get(PhoneHolder.get()).unregisterRenderTarget(mCapturingSurfaceHandle);
            // The preview target is gone, so capture is stopped as well.
            SipVideoAndroid.get(PhoneHolder.get()).stopCapture();
            mCapturingSurfaceHandle = null;
            mCapturingSurface = null;
        }
    }

    /**
     * Acts only once both a device and a registered surface exist; it is called from
     * setCaptureDevice and from surface creation, so whichever of the two happens last applies it.
     */
    private void updateForontCameraMirroring() {
        // if capture device is front camera - set mirror mode on surface
        if (mCaptureDevice != null && mCapturingSurfaceHandle != null) {
            SurfaceView surface =
                    SipVideoAndroid.get(PhoneHolder.get()).getRenderTarget(mCapturingSurfaceHandle);
            // Only the GLES20 renderer is given a flipping mode; other surface types are left as
            // they are.
            if (surface != null && surface instanceof VideoRenderGLES20) {
                if (mCaptureDevice.mFacing == ECameraFacing.Front) {
                    ((VideoRenderGLES20) surface)
                            .setRenderingFlipping(EVideoFlippingMode.Horizontal.ordinal());
                } else {
                    ((VideoRenderGLES20) surface)
                            .setRenderingFlipping(EVideoFlippingMode.None.ordinal());
                }
            }
        }
    }

    /**
     * Toggles the facing stored on the call's VideoData, then reselects; with one camera,
     * setCaptureDevice falls back to the first device and makes no SDK call if that device is
     * already selected.
     */
    public void swapCapturingDevice(int callId) {
        VideoData videoData = getVideoData(callId);
        if (videoData.getCameraFacing() == ECameraFacing.Front)
            videoData.setCameraFacing(ECameraFacing.Back);
        else
            videoData.setCameraFacing(ECameraFacing.Front);

        setCaptureDevice(videoData);
    }

    public boolean isSwapCapturingDeviceSupported() {
        // Swapping needs at least two cameras in the known list.
        return mCaptureDevices != null && mCaptureDevices.size() > 1;
    }

    /**
     * Picks the first device with the wanted facing, else the first in the list, and updates the
     * SDK only on change; mirroring and orientation are always reapplied, because both depend on
     * facing.
     */
    private void setCaptureDevice(VideoData videoData) {

        if (mCaptureDevices == null || mCaptureDevices.isEmpty()) {
            Log.w(LOG_TAG, "setCaptureDevice - No capture devices detected");
            return;
        }

        CaptureDevice captureDevice = null;
        for (CaptureDevice device : mCaptureDevices) {
            if (device.getFacing() == videoData.getCameraFacing()) {
                captureDevice = device;
                break;
            }
        }

        if (captureDevice == null) {
            captureDevice = mCaptureDevices.get(0);
            Log.i(LOG_TAG,
                    "setCaptureDevice - Could not find "
                            + videoData.getCameraFacing().name().toLowerCase(Locale.getDefault())
                            + " camera, using "
                            + captureDevice.getFacing().name().toLowerCase(Locale.getDefault())
                            + " camera instead");
        }

        // Each device-list event builds new CaptureDevice objects, so after one even the same
        // camera counts as a change here.
        if (mCaptureDevice == null || mCaptureDevice != captureDevice) {
            mCaptureDevice = captureDevice;
            SipVideoAndroid.get(PhoneHolder.get()).setCaptureDevice(mCaptureDevice.getDeviceInfo());
        }

        updateForontCameraMirroring();
        setCaptureDeviceOrientation(mOrientationManager.getOrientation().getDegrees());

    }

    /**
     * Created lazily, like the capture surface, but no mirroring is applied to incoming video.
     */
    public SurfaceView getRemoteVideoSurface() {
        if (mRemoteVideoSurface == null)
            createRemoteVideoSurface();
        return mRemoteVideoSurface.getSurface();
    }

    public SurfaceView createRemoteVideoSurface() {

        if (mRemoteVideoSurfaceHandle != null)
            destroyRemoteVideoSurface();

        Log.d(LOG_TAG, "createRemoteVideoSurface");

        mRemoteVideoSurface = SipVideoAndroid.get(PhoneHolder.get()).createRenderSurface();
        mRemoteVideoSurfaceHandle = mRemoteVideoSurface.getHandle();
        // Registers the surface as the target for incoming video.
        SipVideoAndroid.get(PhoneHolder.get()).setIncomingVideoRenderTarget(
                mRemoteVideoSurfaceHandle);

        mRemoteVideoSurface.getSurface().setTag("remote" + mRemoteVideoSurfaceHandle);
        return mRemoteVideoSurface.getSurface();
    }

    public void destroyRemoteVideoSurface() {
        // Unlike the capture surface, destroying this one leaves capture running.
        if (mRemoteVideoSurfaceHandle != null) {
            Log.d(LOG_TAG, "destroyRemoteVideoSurface");
            SipVideoAndroid.get(PhoneHolder.get()).unregisterRenderTarget(mRemoteVideoSurfaceHandle);
            mRemoteVideoSurfaceHandle = null;
            mRemoteVideoSurface = null;
        }
    }

    private void setDeviceOrientation(EOrientation orientation) {
        setCaptureDeviceOrientation(orientation.getDegrees());
    }

    /**
     * Combines the device angle with the sensor mount angle from the SDK device info, then
     * corrects for facing and model before passing the result to the SDK.
     */
    private void setCaptureDeviceOrientation(int deviceAngle) {
        if (mCaptureDevice == null)
            return;

        int orient;

        Log.i(LOG_TAG, "setCaptureDeviceOrientation - captureDevice.getOrientation() = "
                + mCaptureDevice.getDeviceInfo().getOrientation());

        if (Utils.isTabletApp()) {
            // On tablets 270 is added first: device angle 0 becomes 270 before the sensor angle is
            // added.
            orient = deviceAngle + 270;
        } else
            orient = deviceAngle;

        // Example: a phone at angle 90 with a sensor mounted at 270 gives (90 + 270) % 360 = 0.
        orient = (orient + mCaptureDevice.getDeviceInfo().getOrientation()) % 360;

        // For this one model, the two 0/180 swaps cancel, so only a front camera at 90 or 270
        // changes: 90 becomes 270, and a back camera at 90 stays 90.
        if (Utils.getDeviceModel().equals("Passport")) {
            if (orient % 180 == 0) {
                orient = orient + 180;
                if (orient >= 360)
                    orient = orient - 360;
            }

            if (mCaptureDevice.getFacing() == ECameraFacing.Front && (orient == 90 || orient == 270)) {
                if (orient == 90)
                    orient = 270;
                else if (orient == 270)
                    orient = 90;
            } else {
                if (orient == 0)
                    orient = 180;
                else if (orient == 180)
                    orient = 0;
            }
        } else {
            // For a back camera, 0 and 180 are flipped here and flipped again below, so they end
            // unchanged; only a front camera has 0 and 180 swapped, as in the 0 example above
            // becoming 180.
            if (mCaptureDevice.getFacing() == ECameraFacing.Back) {
                if (orient % 180 == 0) {
                    orient = orient + 180;
                    if (orient >= 360)
                        orient = orient - 360;
                }
            }

            if (orient == 0)
                orient = 180;
            else if (orient == 180)
                orient = 0;
        }

        Log.i(LOG_TAG, "setCaptureDeviceOrientation - VideoOrientation: " + orient);

        SipVideoAndroid.get(PhoneHolder.get()).setCaptureDeviceOrientation(orient);
        Log.i(LOG_TAG, "setCaptureDeviceOrientation - After captureDevice.getOrientation() = "
                + mCaptureDevice.getDeviceInfo().getOrientation() + " orient = " + orient);
    }

    public EOrientation getDeviceOrientation() {
        return mOrientationManager.getOrientation();
    }

    /**
     * Reads the stored level with the Automatic fallback and returns the integer sent to the SDK.
     */
    public int getVideoLevelFromSettings() {
        EVideoQualityLevel storedLevel = (EVideoQualityLevel) mSettingsCtrl.getEnum(
                ESetting.VideoQualityLevel, EVideoQualityLevel.class);
        EVideoQualityLevel level =
                storedLevel == null ? EVideoQualityLevel.Automatic : storedLevel;
        return level.getIntValue();
    }

    @Override
    public void onCallListChanged(int index, ECallListChangeType changeType) {

        if (changeType == ECallListChangeType.Add) {
            VideoData videoData = new VideoData(index);

            CallData call = mCallManager.getCall(index);
            Account acc = ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents())
                    .getAccount(call.getAccountNickname());
            if (null != acc) {
                if (call.getCallType() == ECallType.INTERCOM_1TO1 || call.getCallType() == ECallType.INTERCOM_1TOMANY)
                    videoData.setSendLocalVideo(false);
                else
                    videoData.setSendLocalVideo(acc.getBool(EAccSetting.AutoSendVideo));
            } else {
                Log.w(LOG_TAG, "onCallListChanged - could not get account for call with id: " + index); 
            }
            
            // Local video already initialised in the SDK overrides the above, intercom calls
            // included, marking the call Inited and sending.
            if(call.isVideoLocalInited())
            {
                videoData.setState(EVideoState.Inited);
                videoData.setSendLocalVideo(true);
            }
                
            mVideoDataList.add(videoData);

        } else if (changeType == ECallListChangeType.Remove) {
            // Entries for the removed id are dropped (i-- rechecks the shifted slot), and any
            // other call still Started or Inited keeps capture running; e.g. removing call 1 while
            // call 2 is Started leaves capture on.
            boolean activeDetected = false;
            for (int i = 0; i < mVideoDataList.size(); i++) {
                if (mVideoDataList.get(i).getCallId() == index) {
                    mVideoDataList.remove(i);
                    i--;
                } else if (mVideoDataList.get(i).getState() == EVideoState.Started
                        || mVideoDataList.get(i).getState() == EVideoState.Inited) {
                    activeDetected = true;
                }

            }
            if (!activeDetected) {
                Log.d(LOG_TAG, "onCallListChanged Not sending video so stopcapturing");
                stopCapturing(index);
            }

        } else {
            Log.w(LOG_TAG, "onCallListChanged - unknown change type: " + changeType.name());
        }
    }

    @Override
    public void onMediaStatusUpdated(int callId, EMediaType type) {
        // Only video updates are handled; unknown calls and accounts with video disabled are
        // ignored.
        if (type == EMediaType.Video) {

            CallData call = mCallManager.getCall(callId);
            VideoData videoData = getVideoData(callId);
            if (videoData == null) {
                Log.w(LOG_TAG, "onMediaStatusUpdated - video data not found for call id: " + callId); 
                return;
            }

            Account account = mAccountsCtrl.getAccount(call.getAccountNickname());
            if (!mAccountsCtrl.isVideoEnabled(account))
                return;

            switch (call.getVideoMediaStatus()) {
                case ACTIVE:
                    // A repeated ACTIVE only logs, so capture and observers are not triggered
                    // twice.
                    if (videoData.getState() != EVideoState.Started) {
                        videoData.setState(EVideoState.Started);
                        fireOnVideoStateChanged(EVideoState.Started, videoData);
                    } else {
                        Log.w(
                                LOG_TAG,
                                "onMediaStatusUpdated updated media state but we already in EVideoState.Started state");
                    }
                    break;
                case ACTIVE_HOLD:
                    Log.w(LOG_TAG, "onMediaStatusUpdated ACTIVE_HOLD");
                    if (videoData.getState() != EVideoState.Paused) {
                        videoData.setState(EVideoState.Paused);
                        fireOnVideoStateChanged(EVideoState.Paused, videoData);
                    }
                    break;
                case INACTIVE:
                    if (videoData.getState() != EVideoState.Stopped) {
                        Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE");
                        // Inited with no hold on either side is taken as rejection: the stream is
                        // stopped and the call is flagged rejected before it is marked Stopped.
                        if(videoData.getState() == EVideoState.Inited && !call.getOnHold() && !call.getRemoteHold())
                        {
                            removeVideo(callId);
                            videoData.setVideoRejected(true);
                        }
                        videoData.setState(EVideoState.Stopped);
                        fireOnVideoStateChanged(EVideoState.Stopped, videoData);
                    }
                    break;
                case INACTIVE_HOLD:
                    Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE_HOLD");
                    break;
                case NONE:
                    Log.w(LOG_TAG, "onMediaStatusUpdated NONE");
                    // NONE is ignored while the call is calling or early; otherwise it is handled
                    // like INACTIVE.
                    if (call.getCallState() != ECallStates.STATE_CALLING
                            && call.getCallState() != ECallStates.STATE_EARLY) {
                        if (videoData.getState() != EVideoState.Stopped) {
                            if(videoData.getState() == EVideoState.Inited && !call.getOnHold() && !call.getRemoteHold())
                            {
                                removeVideo(callId);
                                videoData.setVideoRejected(true);
                            }
                            videoData.setState(EVideoState.Stopped);
                            fireOnVideoStateChanged(EVideoState.Stopped, videoData);
                        }
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "!!!!onMediaStatusUpdated unknown state");
                    break;
            }
        }

    }

    /**
     * Capture is changed only for the phone controller's active call: Started with local sending
     * outside a conference starts it, unless a start is already parked, and any other state stops
     * it.
     */
    private void fireOnVideoStateChanged(final EVideoState newState, final VideoData videoData) {

        Log.i(LOG_TAG, "fireOnVideoStateChanged - new video state: " + newState.name());

        CallData ac =
                ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getActiveCall();
        if (ac != null && ac.getCallId() == videoData.getCallId()) { // Call is active
            // Camera is not started in conference calls
            if (newState == EVideoState.Started && videoData.getSendLocalVideo()
                    && !((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).isConferenceCall()) {
                if (mStartCapturePendingCallId == null) {
                    startCapturing(ac.getCallId());
                }
            } else {
                stopCapturing(ac.getCallId());
            }
        }

        // Every call, active or not, moves polling: Started points it at this call after a delay
        // of 10; other states stop it if this call is the one polled.
        if (newState == EVideoState.Started) {
            updateVideoStats(videoData.getCallId(), 10);
        } else {
            stopUpdatingVideoStats(videoData.getCallId());
        }

        notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
            @Override
            public void execute(IVideoCtrlObserver observer) {
                observer.onVideoStateChanged(newState, videoData);
            }
        });
    }

    private void fireOnDeviceOrientationChanged(final EOrientation newOrientation) {
        notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
            @Override
            public void execute(IVideoCtrlObserver observer) {
                observer.onDeviceOrientationChanged(newOrientation);
            }
        });
    }

    private void fireOnCameraPremissionMissing() {
        // Request code 104 and the resource text go to PermissionHandler, which asks the user for
        // CAMERA.
        PermissionHandler.notify(Manifest.permission.CAMERA,
                104, Utils.getResourceString("tCameraPermissionMissingText"), true);
    }

    /**
     * Does nothing unless a call is parked; the id is cleared before startCapturing so that call
     * can park it again.
     */
    public void cameraPermissionResult(boolean granted) {
        if (mStartCapturePendingCallId != null) {

            final int callId = mStartCapturePendingCallId;
            mStartCapturePendingCallId = null;

            final VideoData vdata = getVideoData(callId);
            if (vdata == null)
                return;

            if (granted) {
                boolean captureStarted = startCapturing(callId);
                // Local sending follows whether the start was accepted, and observers get the
                // unchanged state so they can refresh.
                vdata.setSendLocalVideo(captureStarted);
            } else {
                vdata.setSendLocalVideo(false);
            }

            notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
                @Override
                public void execute(IVideoCtrlObserver observer) {
                    observer.onVideoStateChanged(vdata.getState(), vdata);
                }
            });
            return;
        }
    }

    public void onSettingsChanged(Set<ESetting> changedSettings) {

        // The branches exclude each other: a set that contains VideoQualityLevel skips the QoS
        // branch.
        if (changedSettings.contains(ESetting.VideoQualityLevel)) {
            EVideoQualityLevel storedLevel = (EVideoQualityLevel) mSettingsCtrl.getEnum(
                    ESetting.VideoQualityLevel, EVideoQualityLevel.class);
            EVideoQualityLevel level =
                    storedLevel == null ? EVideoQualityLevel.Automatic : storedLevel;
            setDeviceResolution(level);
        } else if (changedSettings.contains(ESetting.VideoEnabled)
                || changedSettings.contains(ESetting.FeatureVideo)
                || changedSettings.contains(ESetting.SendLandscape)) {

        } else if (changedSettings.contains(ESetting.Qos)
                || changedSettings.contains(ESetting.QosRtpDscpValue)) {
            setQosMediaVideoValue();
        }

    }

    /**
     * Requests statistics for mActiveVideoCallId and schedules itself again every QOS_STATS_DELAY
     * while that id is not -1; results arrive in onCallStatisticsUpdated.
     */
    private Runnable mUpdateVideoStatsRunnable = new Runnable() {

        @Override
        public void run() {
            mCallManager.updateCallStatistics(mActiveVideoCallId);
            if (mActiveVideoCallId != -1)
                updateVideoStats(mActiveVideoCallId, QOS_STATS_DELAY);
        }
    };

    @Override
    public void onCallStatisticsUpdated(int callId, ConversationStatistics stats) {

        CallData call = mCallManager.getCall(callId);
        VideoData vData = getVideoData(callId);

        if (call == null || vData == null)
            return;

        // Only the polled call is processed.
        if (callId != mActiveVideoCallId)
            return;

        if (stats.getVideoChannelsCount() > 0) {
            // The received-byte counter of the first video channel goes to VideoData; when it
            // reports true, the current state is re-fired, which also reschedules polling.
            if (vData.updateVideoRxData(stats.getVideoChannels(0).getStreamDataCounters()
                    .getBytesReceived())) {
                fireOnVideoStateChanged(vData.getState(), vData);
            }
        }

        // Only logged.
        boolean videoInfoValid =  call.getCallState() == ECallStates.STATE_CONFIRMED && vData.getState() == EVideoState.Started;
        Log.d(LOG_TAG, "Video stats updated! Video is " + (videoInfoValid ? "" : "not ") + "started");

    }

    @Override
    public void onActiveRichConversationChanged(ActiveRichConversation conversation) {}

    @Override
    public void reInit() {
        // Only the remote surface is rebuilt on reinit; the capture surface is kept.
        destroyRemoteVideoSurface();
    }

    @Override
    public void setDeviceInteractiveState(boolean enabled) {
        VideoCaptureAndroid.setDeviceInteractive(enabled);

    }

    @Override
    public void onVideoDeviceListUpdatedEvent(SipVideo sender,
            VideoDeviceListUpdatedEvent reportDeviceFeaturesEvent) {
        Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - num devices: " + reportDeviceFeaturesEvent.getDeviceInfoList().size()); 
        if (hasCameraPermission()) {
            Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision granted");

            List<VideoDeviceInfo> captureDevices = reportDeviceFeaturesEvent.getDeviceInfoList();
            if (captureDevices == null || captureDevices.size() == 0) {
                Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - no capturing devices returned form SDK"); 
            } else {
                mCaptureDevices = new ArrayList<CaptureDevice>();
                for (VideoDeviceInfo device : captureDevices) {
                    mCaptureDevices.add(new CaptureDevice(device));
                }

                // Verify if startCapture function was call before queryDeviceList return...
                if (mStartCapturePendingCallId != null) {
                    // The list is now non-null, so startCapturing posts the start without parking
                    // again, and clearing the id afterwards is safe.
                    startCapturing(mStartCapturePendingCallId);
                    mStartCapturePendingCallId = null;
                }
            }
        } else {
            Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision denied");
            mCaptureDevices = null;
        }

        notifyObserver(new INotificationAction<IVideoCtrlObserver>() {

            @Override
            public void execute(IVideoCtrlObserver observer) {
                observer.onCaptureDevicesListUpdated();
            }
        });

    }

    @Override
    public void onVideoCodecListUpdatedEvent(SipVideo sender,
            VideoCodecListUpdatedEvent videoCodecListUpdatedEvent) {}

    private void setQosMediaVideoValue() {
        SipVideo video = SipVideoAndroid.get(PhoneHolder.get());
        if (video != null) {
            // DSCP is the configured value when Qos is on, else 0; skipped if the SDK object is
            // null.
            video.SetVideoDscp(mSettingsCtrl.getBool(ESetting.Qos) ? mSettingsCtrl
                    .getInt(ESetting.QosRtpDscpValue) : 0);
        } 
    }

    private void updateVideoStats(int callId, int delay) {

        // Only one call is polled at a time: this overwrites any earlier polled id and replaces
        // the queued run.
        mActiveVideoCallId = callId;
        Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mUpdateVideoStatsRunnable, delay);

    }

    private void stopUpdatingVideoStats(int callId) {

        // Stops only if this call is the one polled, so ending another call leaves the active poll
        // running.
        if (mActiveVideoCallId == callId) {
            mActiveVideoCallId = -1;
            Threading.removeCallbacks(mUpdateVideoStatsRunnable);
        }

    }

    private boolean hasCameraPermission() {
        return PermissionHandler.checkPermission(mController.getContext(),
                Manifest.permission.CAMERA);
    }
}
