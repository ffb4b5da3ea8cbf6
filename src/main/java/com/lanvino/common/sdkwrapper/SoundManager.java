/*
 * Wraps the SDK audio object and the Android AudioManager for calls. After start() registers an
 * SDK handler and queries codecs and devices, each device-list event picks a capture device, maps
 * its role to a phone audio output and re-applies noise suppression, echo cancellation, VAD and
 * gain from the media settings. Changes to those settings arrive through onSettingsChanged and
 * re-run the matching setters, and codec requests made before the list arrives are queued until
 * the codec event fires. Audio focus, media buttons, speakerphone state, stream volume and
 * ringback tones go through AudioManager or the SDK play-sound call. start() must run before the
 * setters, which dereference mAudio, mSettingsCtrl, mController and mGainSettings.
 */
package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.MediaButtonReceiver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.handler.SipAudioHandler.SipAudioHandlerAdapter;
import com.rendator.sdk.pb.Audio.AudioCodecInfo;
import com.rendator.sdk.pb.Audio.AudioDeviceInfo;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioCodecListUpdatedEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceListUpdatedEvent;
import com.rendator.sdk.pb.Audio.GainSettings;
import com.rendator.sdk.pb.Audio.GainSettings.GainConfig;
import com.rendator.sdk.pb.Audio.GainSettings.SpeakerGainConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SoundManager implements OnAudioFocusChangeListener, ISettingsObserver {

    private static final String LOG_TAG = "SoundManager";
    /**
     * Hardware capability caches shared by all instances: -1 means not yet probed, 0 unavailable,
     * 1 available. Each is set on its first query and then reused.
     */
    private static int mIsAudioEffectAvailable = -1;
    private static int mIsAcousticEchoCancelerAvailable = -1;
    private static int mIsAutomaticGainControlAvailable = -1;
    private static int mIsNoiseSuppressorAvailable = -1;
    private static int mIsLowLatencyFeatureAvailable = -1;

	/**
	 * Callbacks from getCodecs that are waiting for the first codec list. The codec event invokes
	 * and clears them, and stop() clears them without invoking them.
	 */
	private final List<AudioCodecCallback> onCodecsReady = new ArrayList<SoundManager.AudioCodecCallback>();
	/**
	 * Null until the SDK reports codecs, and null again after stop(), which makes getCodecs queue
	 * callbacks once more.
	 */
	private List<AudioCodecInfo> codecs;
	/**
	 * Bound to the thread that constructs this object, so mute notifications posted here run on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	private List<AudioDeviceInfo> mAudioDevices;
	private final AudioManager mAudioManager;
	private final ComponentName mMediaButtonReceiver;
	private boolean mMicMuted = false;
	private boolean mSpeakerOn = false;
	/**
	 * Speakerphone state stored by saveSpkPhState and restored by changeSpkPhState.
	 */
	private boolean mSpeakerphoneBackgroundState = false;
	private SipAudioAndroid mAudio = null;
	private SipAudioHandlerAdapter mAudioHandler;
	private ISettingsCtrlActions mSettingsCtrl;
	private IController mController;
	private GainSettings mGainSettings;
    /**
     * Current capture device. The noise suppression, echo and VAD setters read its role, so it
     * must be set before they run.
     */
    private AudioDeviceInfo mAudioDevice;
	private boolean mHeadsetOn;
    /**
     * Device ids from the last device-list event. It is null until the first event, and
     * isNewDeviceAdded treats null as a new device being present.
     */
    private List<Integer> mPreviousAudioDevicesList;
    /**
     * The device that was active before the latest device-list event, compared with the current
     * list by id.
     */
    private AudioDeviceInfo mPreviousActiveAudioDevice;
    /**
     * Handle returned by playSound for the ringback. stopRingback sets it to -1 after stopping the
     * sound.
     */
    private int ringbackHandle;
    private boolean mIsVideoCall;
    /**
     * The settings controller this observer is attached to, so a repeated start() with the same
     * controller does not attach a second time.
     */
    private ISettingsCtrlActions mObservedSettingsCtrl;

    SoundManager() {
        // Registers this instance in MediaButtonReceiver's static field so media button events can
        // reach it. Logging effect support here also fills the static capability caches.
        mAudioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonReceiver = new ComponentName(Utils.getPackageName(), MediaButtonReceiver.class.getName());
        MediaButtonReceiver.mSoundManager = this;

        showHWAudioEffectsSupportedbyDevice();
    }

    public void start(){
        mController = SipStackManager.getInstance().getController();
        mSettingsCtrl = SipStackManager.getInstance().getSettingsCtrl();
        mAudio = SipAudioAndroid.get(PhoneHolder.get());
        mAudioHandler = new AudioHandlerAdapter();
        // The handler is added before the codec and device queries so their update events reach
        // AudioHandlerAdapter.
        mAudio.addHandler(mAudioHandler);
        mAudio.queryCodecList();
        mAudio.queryDeviceList();
        // Needs mAudio and mSettingsCtrl, which are assigned just above.
        setQosMediaAudioValue();
        if (mObservedSettingsCtrl != mSettingsCtrl) {
            mSettingsCtrl.attachObserver(this, ESettingGroup.MediaSettings);
            mObservedSettingsCtrl = mSettingsCtrl;
        }

        // Each start builds fresh gain settings. setGainMode then replaces the rx and tx configs
        // from settings, while the speaker config keeps its default until setMicGainLevel disables
        // it.
        mGainSettings = new GainSettings();
        mGainSettings.setRxConfig(new GainConfig());
        mGainSettings.setTxConfig(new GainConfig());
        mGainSettings.setSpkConfig(new SpeakerGainConfig());
        setGainMode();
    }

    public void stop(){
        // After this mAudio is null, so calls that use it without a null check, such as playSound
        // or the effect setters, need start() to run again first. Pending mute notifications are
        // dropped by the handler cleanup.
        mAudio.removeHandler(mAudioHandler);
        mAudio = null;
        mAudioDevices = null;
        codecs = null;
        onCodecsReady.clear();
        mMicMuted = false;
        mSpeakerOn = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Converts an output to the SDK role number; for example eSpeakerPhone gives 2. Outputs not
     * listed, such as eWiredHeadset or eDefault, give 0.
     */
    private int convertAudioOutputToRole(EPhoneAudioOutput aOutput) {
        int role = 0;
        switch (aOutput) {
            case eHandsetEarpiece:
                role = 1;
                break;
            case eSpeakerPhone:
                role = 2;
                break;
            case eBluetooth:
                role = 4;
                break;
            case eRingtone:
                role = 3;
                break;
        }
        return role;
    }

    /**
     * Returns the SDK handle needed later by stopSound; with loop true the sound repeats until
     * stopped.
     */
    public int playSound(EPhoneAudioOutput aOutput, String soundPath, boolean loop) {
        Log.d(LOG_TAG, "playSound otput: " + aOutput);
        return mAudio.playSound(convertAudioOutputToRole(aOutput), soundPath, loop);
    }

    public void stopSound(int handle){
        Log.d(LOG_TAG, "stopSound");
        mAudio.stopPlaySound(handle);
    }

	/*
	 * A wired headset is reported with the default role and a friendly name starting with "Wired".
	 */
    private boolean isWiredHeadset(AudioDeviceInfo aInfo) {
        if(aInfo.getRole() == 1 &&
                aInfo.getFriendlyName().startsWith("Wired")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * True only when there was an active device, no new Bluetooth or wired headset appeared, and
     * the old active id is missing from the current list. Example: active id 9, new list {7} gives
     * true.
     */
    private boolean isActiveDeviceRemoved() {
        if(mPreviousActiveAudioDevice == null) {
            return false;
        }
        if(isNewDeviceAdded()) {
            return false;
        } else {
            for (AudioDeviceInfo info : mAudioDevices) {
                if(mPreviousActiveAudioDevice.getId() == info.getId()) {
                    return false;
                }
            }

            return true;
        }

    }

    /**
     * The result depends only on the old active device still being listed and no new Bluetooth or
     * wired headset being added. Example: active id 9 and a new list {9, 12}, where 12 is a
     * speaker, gives true.
     */
    private boolean isInactiveDeviceRemoved() {
        if (isNewDeviceAdded()) {
            return false;
        } else {
            if (mPreviousActiveAudioDevice == null) {
                return false;
            } else {
                for (AudioDeviceInfo info : mAudioDevices) {
                    if(mPreviousActiveAudioDevice.getId() == info.getId()) {
                        return true;
                    }
                }
                return false;
            }
        }
    } 
    
    
    /**
     * Only role 4 devices and wired headsets count as new, so a new speaker or earpiece id returns
     * false. A null previous list, as on the first event, counts as a new device.
     */
    private boolean isNewDeviceAdded() {

            if(mPreviousAudioDevicesList == null) {
                return true;
            }
            for (AudioDeviceInfo info : mAudioDevices) {
                if (!mPreviousAudioDevicesList.contains(info.getId()) &&
                        (info.getRole() == 4 ||
                                isWiredHeadset(info))) {
                    return true;
                }
            }

            return false;
    }




	public AudioManager getAudioManager() {
		return mAudioManager;
	}

	public void setAudioCaptureDevice(AudioDeviceInfo audioDevice) {
		// A null device is logged and ignored, leaving the flags and effects unchanged.
		if(audioDevice == null){
			Log.e(LOG_TAG, "Missing Audio device");
			return;
		}
        // The effect setters below read mAudioDevice and mSpeakerOn, not the argument. mSpeakerOn
        // is updated by mapAudioStates first, so the effects match the new device.
        mapAudioStates(audioDevice);
        showHWAudioEffectsSupportedbyDevice();
        setNoiseSuppressionMode();
        setEchoCancellationMode();
        setVad();
        setGainMode();
        Log.i(LOG_TAG, "output device: " + audioDevice.getFriendlyName() + ", role: " + audioDevice.getRole());
        Log.i(LOG_TAG, "Audio capture device used is "+ mAudioDevice + " role = " + mAudioDevice.getRole());
    }

    /**
     * Role 1 becomes earpiece, or wired headset when the name starts with "Wired". Role 2 is
     * speakerphone and role 4 Bluetooth, and any other role maps to eDefault. The result is pushed
     * to the phone events.
     */
    private void mapAudioStates(AudioDeviceInfo info) {
        EPhoneAudioOutput mapped = EPhoneAudioOutput.eDefault;
        // Reset first so that only a role 2 device leaves the speaker flag set, and only a wired
        // headset the headset flag.
        mSpeakerOn = false;
        mHeadsetOn = false;
        switch (info.getRole()) {
            case 1:
                mapped = EPhoneAudioOutput.eHandsetEarpiece;
                if (info.getFriendlyName().startsWith("Wired")) {
                    mapped = EPhoneAudioOutput.eWiredHeadset;
                    mHeadsetOn = true;
                }
                break;
            case 2:
                mapped = EPhoneAudioOutput.eSpeakerPhone;
                mSpeakerOn = true;
                break;
            case 4:
                mapped = EPhoneAudioOutput.eBluetooth;
                break;
            default:
                break;
        }
        ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).setPhoneAudioOutputVariable(mapped);
    }


    public void setEchoCancellationMode() {
        // With echo cancellation on, the hardware canceller is turned on, or off when software AEC
        // is forced. With echo cancellation off, mode 0 is set for the device role.
        if (mSettingsCtrl.getBool(ESetting.EchoCancellation)) {

            // ForceSoftwareAEC only matters while EchoCancellation is on.
            if(mSettingsCtrl.getBool(ESetting.ForceSoftwareAEC)){
                mAudio.setHardwareEchoCancellationEnabled(false);
                Log.i(LOG_TAG, "SW Echo Cancelation enabled for: " + mAudioDevice + " role = " + mAudioDevice.getRole());
            } else {
                mAudio.setHardwareEchoCancellationEnabled(true);
            }
        } else {
            mAudio.setEchoCancellationMode(mAudioDevice.getRole(), 0);
        }
    }

    public void setNoiseSuppressionMode() {
        // The hardware path is used when software NS is not forced and the platform
        // NoiseSuppressor is available, and it passes mode 5. The software path picks a mode from
        // settings.
        if (mSettingsCtrl.getBool(ESetting.NoiseReduction)) {

            // -1 is only a starting value; the software branch always replaces it before use.
            int mode = -1;
            if(! mSettingsCtrl.getBool(ESetting.ForceSoftwareNS) && isNoiseSuppressorAvailable()){
                mAudio.setNoiseSuppressionMode(mAudioDevice.getRole(), 5);
                Log.i(LOG_TAG, "HW Noise suppression: is enabled ");
            } else {
                // The headset setting is used for wired headsets and also for earpiece, Bluetooth
                // and default outputs. The speaker setting is used only when mSpeakerOn is set.
                if (mHeadsetOn) {
                    mode = toNSMode(mSettingsCtrl.getInt(ESetting.NSModeHeadset), ESetting.NSModeHeadset);
                } else if (mSpeakerOn) {
                    mode = toNSMode(mSettingsCtrl.getInt(ESetting.NSModeSpeaker), ESetting.NSModeSpeaker);
                } else {
                    mode = toNSMode(mSettingsCtrl.getInt(ESetting.NSModeHeadset), ESetting.NSModeHeadset);
                }
                mAudio.setNoiseSuppressionMode(mAudioDevice.getRole(), mode);
                Log.i(LOG_TAG, "SW Noise suppression enabled for : " + mAudioDevice + " role = " + mAudioDevice.getRole() + " Mode is " + mode);
            }
        } else {
            // With NoiseReduction off, mode 0 is set for the current device role.
            mAudio.setNoiseSuppressionMode(mAudioDevice.getRole(), 0);
        }
    }

    private void setVad() {
        // Sends mode 1 when the Vad setting is on, else 0, for the current device role.
        if (mSettingsCtrl.getBool(ESetting.Vad)) {
            mAudio.setVadMode(mAudioDevice.getRole(), 1);
        } else {
            mAudio.setVadMode(mAudioDevice.getRole(), 0);
        }
    }

    /**
     * Passes the stored values 1 to 4 through unchanged, and turns any other value, including
     * negative ones, into 0. The setting argument does not change the result.
     */
    private int toNSMode(int nsMode, ESetting setting){
    	switch (nsMode) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
    		default:
    			return 0;
    	}
    }
    
    /**
     * Re-applies the effects for the current device. If mAudioDevice is still null,
     * setAudioCaptureDevice only logs an error.
     */
    public void setAudioDeviceParameters() {
    	setAudioCaptureDevice(mAudioDevice);
    }

	public boolean isWiredHeadsetOn() {
		return mAudioManager.isWiredHeadsetOn();
	}

	public void setDevice() {}

	/**
	 * Stream type taken from the SDK media manager settings. It is used for volume, mute and audio
	 * focus.
	 */
	public int getPlaybackStream() {
		return MediaManager.get(PhoneHolder.get()).getSettings().getNano().streamType;
	}

	public interface AudioCodecCallback {
		void onCodecsLoaded(List<AudioCodecInfo> codecs);
	}

	public void getCodecs(AudioCodecCallback callback) {
		// Answers at once when codecs are cached; otherwise the callback waits for the next codec
		// event. A callback added twice is called twice.
		if (codecs != null) {
			callback.onCodecsLoaded(codecs);
		} else {
			onCodecsReady.add(callback);
		}
	}

	public boolean isSpeakerphoneOn() {
		return mAudioManager.isSpeakerphoneOn();
	}

	public void setMicrophoneMute(boolean mute) {
		SdkLog.logArgs(mute);
		// Before start or after stop the call is ignored, and the cached mute state stays
		// unchanged.
		if (mAudio != null) {
			mAudio.setMicMute(mute);

			mMicMuted = mute;

			notifyMuteOnMainThread();
		}
	}

	public boolean isMicrophoneMuted() {
		return mMicMuted;
	}
	
	private void notifyMuteOnMainThread() {
		// Posting to mHandler delivers the controller notification on the handler's thread. The
		// null checks cover the case where no controller or phone control is set.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mController != null && mController.getPhoneCtrl() != null
						&& mController.getPhoneCtrl().getEvents() != null) {
					((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).onMicrophoneMuteChanged();
				}
			}
		});
	}

    /**
     * Receives SDK events for the device list, the codec list and the device mute state.
     */
    private class AudioHandlerAdapter extends SipAudioHandlerAdapter {
        @Override
        public void onAudioDeviceListUpdatedEvent(final SipAudio audio, AudioDeviceListUpdatedEvent event) {
            Log.i(LOG_TAG, "onAudioDeviceListUpdatedEvent");
            mAudioDevices = event.getDeviceInfoList();
            // With an empty list no device is chosen and mAudioDevice keeps its value, but the id
            // list below is still rebuilt as empty.
            if (mAudioDevices.isEmpty()) {
                Log.e(LOG_TAG, "Unable to retrieve mAudio device");
            } else {
                // The previous device is saved before mAudioDevice is cleared, because the removal
                // checks compare against it.
                mPreviousActiveAudioDevice = mAudioDevice;
                mAudioDevice = null;
                AudioDeviceInfo headset = null;
                AudioDeviceInfo bluetooth = null;
                AudioDeviceInfo speaker = null;
                // If several devices of one kind are listed, the last one wins.
                for (AudioDeviceInfo info : mAudioDevices) {
                    if (isWiredHeadset(info)) {
                        headset = info;
                    } else if (info.getRole() == 4) {
                        bluetooth = info;
                    }else if (info.getRole() == 2) {
                        speaker = info;
                    }
                }
                // if a device other than the active one has been removed, keep the active one
                if(isInactiveDeviceRemoved()){
                    for (AudioDeviceInfo info : mAudioDevices) {
                        if(mPreviousActiveAudioDevice.getId() == info.getId()) {
                            mAudioDevice = info;
                            break;
                        }
                    }
                }else {
                    // if the device is newly added, set it as the preferred device
                    if (bluetooth != null && (mPreviousAudioDevicesList == null || !mPreviousAudioDevicesList.contains(bluetooth.getId()))
                            || isActiveDeviceRemoved()) {
                        // Because of operator precedence, a removed active device also lands here
                        // even when bluetooth is null. In that case mAudioDevice stays null and
                        // the default choice below applies.
                        mAudioDevice = bluetooth;
                    } else if (headset != null && (mPreviousAudioDevicesList == null || !mPreviousAudioDevicesList.contains(headset.getId()))
                            || isActiveDeviceRemoved()) {
                        mAudioDevice = headset;
                    }
                }
                // set up the default audio device if the active one has not been
                if (mAudioDevice == null) {
                    // mSpeakerOn still reflects the previous device's mapping at this point.
                    // Example: speaker was active and the list holds an earpiece and a speaker, so
                    // the speaker is chosen; without a speaker the first listed device is used.
                    if (mSpeakerOn || mIsVideoCall) {
                        mAudioDevice =  (speaker != null) ? speaker : mAudioDevices.get(0);
                    } else {
                        mAudioDevice =  mAudioDevices.get(0);
                    }
                }
                // The SDK capture device is set first, and then setAudioCaptureDevice updates the
                // output flags and re-applies the effects for it.
                audio.setCaptureDevice(mAudioDevice);
                setAudioCaptureDevice(mAudioDevice);
                ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).setWiredHeadsetConnected(headset != null);
                ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).setBluetoothConnected(bluetooth != null);
            }

            // Storing the ids lets the next event tell new devices from old ones.
            mPreviousAudioDevicesList = new ArrayList<Integer>();
            for (AudioDeviceInfo info : mAudioDevices) {
                mPreviousAudioDevicesList.add(info.getId());
            }
        }

        @Override
        public void onAudioCodecListUpdatedEvent(SipAudio audio, AudioCodecListUpdatedEvent event) {
            // Caches the list and answers every queued request, then clears the queue so no
            // callback runs twice.
            codecs = event.getCodecInfoList();
            for (AudioCodecCallback callback : onCodecsReady) {
                callback.onCodecsLoaded(codecs);
            }
            onCodecsReady.clear();
        }

        @Override
        public void onAudioDeviceVolumeEvent(SipAudio audio, com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceVolumeEvent aEvent) {
            Log.i(LOG_TAG, "Old mute state is: " + mMicMuted + ", new state will be: " + aEvent.getMicMuted());
            // The SDK mute state replaces the local flag, so isMicrophoneMuted follows mutes from
            // either side.
            mMicMuted = aEvent.getMicMuted();

            notifyMuteOnMainThread();
        }
    }

    public void showHWAudioEffectsSupportedbyDevice() {
        Log.i(LOG_TAG, "HW AEC: " + (SoundManager.isAcousticEchoCancelerAvailable() ? "supported" : "unsupported"));
        Log.i(LOG_TAG, "HW NS: " + (SoundManager.isNoiseSuppressorAvailable() ? "supported" : "unsupported"));
        Log.i(LOG_TAG, "HW AGC: " + (SoundManager.isAutomaticGainControlAvailable() ? "supported" : "unsupported"));
        Log.i(LOG_TAG, "HW LowLatency: " + (SoundManager.isLowLatencyFeatureAvailable() ? "supported" : "unsupported"));
    }

    public static boolean isNoiseSuppressorAvailable() {
        // The class is looked up by reflection, so a missing class or any failure leaves the value
        // at 0. The flag is set to 0 before trying, so the probe runs only once.
        if(mIsNoiseSuppressorAvailable == -1) {
            mIsNoiseSuppressorAvailable = 0;
            try {
                Class<?> AudioFxClass = Class.forName("android.media.audiofx.NoiseSuppressor");
                Method isAvailable = AudioFxClass.getMethod("isAvailable");
                mIsNoiseSuppressorAvailable = (Boolean) isAvailable.invoke(null) ? 1 : 0;
            } catch (Exception e) {
            }
        }
        return mIsNoiseSuppressorAvailable == 1;
    }

    public static boolean isAutomaticGainControlAvailable() {
        // Same one-time reflective probe as for noise suppression, applied to
        // AutomaticGainControl.
        if(mIsAutomaticGainControlAvailable == -1) {
            mIsAutomaticGainControlAvailable = 0;
            try {
                Class<?> AudioFxClass = Class.forName("android.media.audiofx.AutomaticGainControl");
                Method isAvailable = AudioFxClass.getMethod("isAvailable");
                mIsAutomaticGainControlAvailable = (Boolean) isAvailable.invoke(null) ? 1 : 0;
            } catch (Exception e) {
            }
        }
        return mIsAutomaticGainControlAvailable == 1;
    }

    public static boolean isAcousticEchoCancelerAvailable() {
        // Same one-time reflective probe, applied to AcousticEchoCanceler.
        if(mIsAcousticEchoCancelerAvailable == -1) {
            mIsAcousticEchoCancelerAvailable = 0;
            try {
                Class<?> AudioFxClass = Class.forName("android.media.audiofx.AcousticEchoCanceler");
                Method isAvailable = AudioFxClass.getMethod("isAvailable");
                mIsAcousticEchoCancelerAvailable = (Boolean) isAvailable.invoke(null) ? 1 : 0;
            } catch (Exception e) {
            }
        }
        return mIsAcousticEchoCancelerAvailable == 1;
    }

    public static boolean isLowLatencyFeatureAvailable() {
        // Read once from the PackageManager low-latency feature flag and cached.
        if(mIsLowLatencyFeatureAvailable == -1) {
            mIsLowLatencyFeatureAvailable = 0;
            if (Utils.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)) {
                mIsLowLatencyFeatureAvailable = 1;
            }
        }
        return mIsLowLatencyFeatureAvailable == 1;
    }

    public void changeSpkPhState(boolean active, boolean currentState) {
        // With active true, the saved state is restored unless a native call is in progress. With
        // active false, currentState is applied directly.
        if (active) {
            if (!((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).isNativeCallInProgress()) {
                mAudioManager.setSpeakerphoneOn(mSpeakerphoneBackgroundState);
            }
        } else {
            mAudioManager.setSpeakerphoneOn(currentState);
        }
    }

    public void saveSpkPhState() {
        mSpeakerphoneBackgroundState =  mAudioManager.isSpeakerphoneOn();
    }

    public int getInCallStream() {
        int streamType = 0;
        // Goes through the singleton's SoundManager rather than this instance, and returns 0 when
        // there is none.
        SoundManager soundManager = SipStackManager.getInstance().getSoundManager();
        if (null != soundManager) {
            streamType = soundManager.getPlaybackStream();
        }
        Log.i(LOG_TAG, "ICS3: " + streamType);
        return streamType;
    }

	public void increaseVolume() {
		mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
	}

	public void decreaseVolume() {
		mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
	}

	public void setStreamMute(boolean aState) {
        // From API 23 the stream is muted with ADJUST_MUTE or ADJUST_UNMUTE; older versions use
        // setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(getInCallStream(), aState? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        } else {
            mAudioManager.setStreamMute(getInCallStream(), aState);
        }
	}
	
	public void setAudioOutput(EPhoneAudioOutput outputDevice)
	{
		Log.i(LOG_TAG, "setAudioOutput - "+mAudioManager.getMode()+ " "+outputDevice.name());
        // Ignored until a device list has arrived. The first device with the matching role is
        // used, and when none matches the current device stays.
        if (mAudioDevices != null) {
            int role = 1;

            // eWiredHeadset and every other output not named here use role 1, so the first role 1
            // device is chosen, whether it is an earpiece or a headset.
            switch (outputDevice) {
                case eSpeakerPhone:
                    role = 2;
                    break;
                case eBluetooth:
                    role = 4;
                    break;
                case eWiredHeadset:
                    role = 1;
                    break;
            }
            for (AudioDeviceInfo info : mAudioDevices) {
                if (info.getRole() == role) {
                    mAudioDevice = info;
                    mAudio.setCaptureDevice(mAudioDevice);
                    setAudioCaptureDevice(info);
                    break;
                }
            }
        }
	}

    @SuppressLint("InlinedApi")
    public void requestAudioFocus() {
        Log.v(LOG_TAG, "requestAudioFocus - " + getInCallStream());
        int res;
        // From KitKat, exclusive transient focus is requested; older versions request plain
        // transient focus.
        if (Utils.isCompatible(android.os.Build.VERSION_CODES.KITKAT)) {
            res = mAudioManager.requestAudioFocus(this,
                    getInCallStream(),
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            res = mAudioManager.requestAudioFocus(this, getInCallStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // 0 is AUDIOFOCUS_REQUEST_FAILED. The media button receiver and stream notification below
        // still run when focus was denied.
        if (res == 0) {
            Log.w(LOG_TAG, "Was not granted mAudio focus");
        }
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
        ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).onAudioStreamChanged(getInCallStream());
    }

    public void releaseAudioFocus() {
        Log.v(LOG_TAG, "Releasing Audio Focus");
        // Integer.MIN_VALUE tells the phone events that no in-call stream is active. The mode and
        // SDK state are then reset to normal.
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
        ((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).onAudioStreamChanged(Integer.MIN_VALUE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudio.setAudioState(SipAudioAndroid.AudioState.NORMAL);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.w(LOG_TAG, "onAudioFocusChange " + focusChange);

        // With no calls left, focus is released on any change. With calls active, only a permanent
        // loss triggers a new request, and other changes are only logged.
        if (((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getCallCount() < 1)
            releaseAudioFocus();
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            requestAudioFocus();
        }
    }

    public void setIsVideoCall(boolean isVideoCall) {
        mIsVideoCall = isVideoCall;
    }

    /**
     * Maps a linear gain to a target level: up to 0.25 gives -31, up to 0.5 gives -15, below 1.5
     * gives -3, and 1.5 or more gives 0. Example: 1.0 gives -3.
     */
    public int linear2dB(final float aMicrophoneGain) {
        if (aMicrophoneGain <= 0.25) {
            return -31;
        } else if (aMicrophoneGain <= 0.5) {
            return -15;
        } else if (aMicrophoneGain > 0.5 && aMicrophoneGain < 1.5) {
            return -3;
        } else {
            return 0;
        }
    }

    /**
     * Below 1.5 gives 1, below 2.0 gives 5, otherwise 10. Example: 1.8 gives 5.
     */
    public int linear2Compression(final float aMicrophoneGain) {
        if (aMicrophoneGain < 1.5) {
            return 1;
        } else if (aMicrophoneGain < 2.0) {
            return 5;
        } else {
            return 10;
        }
    }

    private void setQosMediaAudioValue() {
        if (mAudio != null) {
            // The DSCP value from settings is used only when Qos is on; otherwise 0 is sent.
            int dscp = mSettingsCtrl.getBool(ESetting.Qos) ? mSettingsCtrl.getInt(ESetting.QosRtpDscpValue) : 0;
            mAudio.SetAudioDscp(dscp);
        }
    }

    /**
     * Sets the mic and speaker gain from the current settings.
     */
    public void setGainMode() {
        int speakerTargetLeveldB = 0;
        int speakerCompressionGaindB = 0;
        int microphoneTargetLeveldB = 0;
        int microphoneCompressionGaindB = 0;
        // With AudioGainSet on, one master level sets both mic values: target -30 + 3 × master and
        // compression equal to master. Example: master 5 gives -15 dB and 5.
        if (mSettingsCtrl.getBool(ESetting.AudioGainSet)) {
            int master;
            if (mHeadsetOn) {
                master = mSettingsCtrl.getInt(ESetting.AudioGainHeadphone);
            } else if (((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone) {
                // Speakerphone uses a fixed master of 10, which gives a 0 dB target and a
                // compression of 10.
                master = 10;
            } else {
                master = mSettingsCtrl.getInt(ESetting.AudioGainMain);
            }
            microphoneTargetLeveldB = -30 + master * 3;
            microphoneCompressionGaindB = 0 + master * 1;
        } else {
            float microphoneGain = mSettingsCtrl.getFloat(ESetting.MicrophoneGain);

            microphoneTargetLeveldB = linear2dB(microphoneGain);
            microphoneCompressionGaindB = linear2Compression(microphoneGain);

            // On speakerphone the linear mic values are replaced by a 0 dB target and the
            // compression for gain 1.0, which is 1.
            if (((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone) {
                microphoneTargetLeveldB = 0;
                microphoneCompressionGaindB = linear2Compression(1.0f);
            }
        }

        float speakerGain = mSettingsCtrl.getFloat(ESetting.SpeakerGain);
        speakerTargetLeveldB = linear2dB(speakerGain);
        speakerCompressionGaindB = linear2Compression(speakerGain);

        // Speaker gain above 1.0 selects rx mode 3 and otherwise mode 0, with the same level
        // values. Example: 1.2 gives mode 3, -3 dB and compression 1.
        if (speakerGain > 1.0) {
            mGainSettings.setRxConfig(new GainConfig()
                    .setMode(3)
                    .setTargetLeveldB(speakerTargetLeveldB)
                    .setCompressionGaindB(speakerCompressionGaindB));
        } else {
            mGainSettings.setRxConfig(new GainConfig()
                    .setMode(0)
                    .setTargetLeveldB(speakerTargetLeveldB)
                    .setCompressionGaindB(speakerCompressionGaindB));
        }

        mGainSettings.setTxConfig(new GainConfig()
                .setMode(3)
                .setTargetLeveldB(microphoneTargetLeveldB)
                .setCompressionGaindB(microphoneCompressionGaindB));

        // The config is kept even when mAudio is null, and it is pushed on the next call.
        if (mAudio != null) {
            mAudio.setGainSettings(mGainSettings);
        }
    }

    public void setMicGainLevel(int level) {
        // Example: level 4 gives a -18 dB target and a compression of 4. Rx is reset to mode 0 and
        // the speaker config is disabled; setGainMode does not re-enable the speaker config.
        mGainSettings.setTxConfig(new GainConfig()
                .setMode(3)
                .setTargetLeveldB(-30 + level * 3)
                .setCompressionGaindB(0 + level * 1));
        mGainSettings.setRxConfig(new GainConfig()
                .setMode(0));
        mGainSettings.setSpkConfig(new SpeakerGainConfig().setEnabled(false));
        if (mAudio != null) {
            mAudio.setGainSettings(mGainSettings);
        }
    }

    public int getMicGainLevel() {
        int level;
        IPhoneCtrlEvents phoneCtrlEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        // Speakerphone shares the headphone gain setting with wired headsets, and Bluetooth has
        // its own.
        switch (phoneCtrlEvents.getPhoneAudioOutput()) {
            case eHandsetEarpiece:
            case eDefault:
                level = mSettingsCtrl.getInt(ESetting.AudioGainMain);
                break;
            case eSpeakerPhone:
            case eWiredHeadset:
                level = mSettingsCtrl.getInt(ESetting.AudioGainHeadphone);
                break;
            case eBluetooth:
                level = mSettingsCtrl.getInt(ESetting.AudioGainBluetooth);
                break;
            default:
                level = mSettingsCtrl.getInt(ESetting.AudioGainMain);
        }
        return level;
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Ignored while stopped, since every setter below uses mAudio.
        if (mAudio == null) {
            return;
        }
        // Only MicrophoneGain and SpeakerGain changes re-run setGainMode here.
        if (changedSettings.contains(ESetting.MicrophoneGain) || changedSettings.contains(ESetting.SpeakerGain)) {
            setGainMode();
        }
        
        if (changedSettings.contains(ESetting.Qos) || changedSettings.contains(ESetting.QosRtpDscpValue)) {
            setQosMediaAudioValue();
        }
        
        // Echo or noise setting changes re-apply noise suppression, echo cancellation, VAD and
        // gain for the current device.
        if (echoSettingsChanged(changedSettings) ||
        		nrSettingsChanged(changedSettings)) {
        	setAudioDeviceParameters();
        }
    }
    
    private boolean echoSettingsChanged(Set<ESetting> settings) {
    	return settings.contains(ESetting.AECMode)	||
						settings.contains(ESetting.AECModeHeadset)	||
						settings.contains(ESetting.AECModeSpeaker)			||
						settings.contains(ESetting.EchoCancellation);
    }
    
    private boolean nrSettingsChanged(Set<ESetting> settings) {
    	return settings.contains(ESetting.NoiseReduction);
    }

    public void startRingback() {
        Log.d(LOG_TAG, "startRingback");
        ERingbackToneType ringtone = (ERingbackToneType) mSettingsCtrl.getEnum(ESetting.RingbackTone, ERingbackToneType.class);
        int toneNumber;
        // UK selects tone 37, EU selects 38, and every other type selects 36.
        switch (ringtone) {
            case UK:
                toneNumber = 37;
                break;
            case EU:
                toneNumber = 38;
                break;
            default:
                toneNumber = 36;
        }

        IPhoneCtrlEvents mPhCtrlEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();

        // Plays the tone in a loop on the current output, for example "tone:38" for EU. The handle
        // is kept for stopRingback.
        ringbackHandle = SipStackManager.getInstance().getSoundManager().playSound(mPhCtrlEvents.getPhoneAudioOutput(), "tone:" + Integer.toString(toneNumber), true);
    }

    public void stopRingback() {
        Log.d(LOG_TAG, "stopRingback");
        // Stops only a handle that has not already been stopped; the handle is then set to -1 so a
        // second call just logs.
        if (ringbackHandle != -1) {
            Log.d(LOG_TAG, "stopRingback: Stop sound handle - " + ringbackHandle);
            SipStackManager.getInstance().getSoundManager().stopSound(ringbackHandle);
            ringbackHandle = -1;
        }else {
            Log.d(LOG_TAG, "stopRingback: Invalid handle, current handle = " + ringbackHandle);
            Log.d(LOG_TAG, "stopRingback: Clearing the ringback callid");
        }
    }
}
