/*
 * Manages the lifecycle of the SIP phone SDK and its five feature managers through one singleton
 * created when the class loads. init builds the phone through PhoneHolder with a handler for
 * errors and native logs, enables backgrounding and network-change support, and creates each
 * manager. setControllers must run before initMediaStack, reInitialize or updateLoggingLevels,
 * since all three read mSettingsCtrl. start and stop walk the managers in fixed orders, and stop
 * ends the phone last. reInitialize restarts only registration around a media settings update,
 * then reapplies the audio options.
 */
package com.lanvino.common.sdkwrapper;

import android.os.Build;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.WebRtcAudioUtils;
import com.rendator.sdk.handler.SipPhoneHandler;
import com.rendator.sdk.pb.Media;
import com.rendator.sdk.pb.Phone;

public class SipStackManager {

	private static final String LOG_TAG = SipStackManager.class.getSimpleName();

	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares the
	 * same managers and controllers.
	 */
	private static SipStackManager instance = new SipStackManager();

	public static SipStackManager getInstance() {
		return instance;
	}

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;

	private CallManager callManager;
	private RegistrationManager registrationManager;
	private SoundManager soundManager;
	private VideoManager videoManager;
	private MwiManager mwiManager;

	/**
	 * A manager is created only while its field is null, so calling init again after stop reuses
	 * the existing manager objects. callManager and mwiManager receive the registrationManager
	 * built just before them.
	 */
	public void init() throws StackInitException {
		Log.d(LOG_TAG, "Initializing the Sip Stack");
		PhoneHolder.init(Utils.getContext(), new SipPhoneHandler() {

			@Override
			public void onErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneErrorEvent event) {
				Log.w(LOG_TAG, event.getSourceModule() + ": " + event.getErrorText());
			}

			@Override
			public void onLogEvent(SipPhone phone, Phone.PhoneEvents.PhoneLogEvent event) {
				// Skip the most verbose messages of the resip subsystems
				if (event.getSubsystem() != null && event.getLevel() > 4) {
					String subsystem = event.getSubsystem().trim();
					if ("RESIP:DUM".equals(subsystem) || "RESIP:DNS".equals(subsystem)
							|| "RESIP:TRANSACTION".equals(subsystem) || "RESIP".equals(subsystem)) {
						return;
					}
				}
				Log.logNative(event.getLevel(), event.getLogMessage());
			}

			@Override
			public void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent event) {
				Log.w(LOG_TAG, event.getErrorText());
			}
		});
		Utils.loadCPLibraries();
		// Logging is turned on without checking any setting here; setControllers later replaces
		// this with the value derived from the settings.
		setLoggingEnabled(true);
		Log.d(LOG_TAG, "Enabling Background Support");
		PhoneHolder.get().enableBackgroundingSupport(PhoneHolder.get().handle());
		Log.d(LOG_TAG, "Enabling the Network Manager");
		PhoneHolder.get().enableNetworkChangeManager(PhoneHolder.get().handle());
		Log.d(LOG_TAG, "Initializing the Managers");
		if (soundManager == null) {
			soundManager = new SoundManager();
		}
		if (registrationManager == null) {
			registrationManager = new RegistrationManager();
		}
		if (callManager == null) {
			callManager = new CallManager(registrationManager);
		}
		if (videoManager == null) {
			videoManager = new VideoManager();
		}
		if (mwiManager == null)
			mwiManager = new MwiManager(registrationManager);
	}

	@SuppressWarnings("rawtypes")
	public void setControllers(IController controller) {
		mController = controller;
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
		boolean enable = Utils.canDisableLogs()
				? mSettingsCtrl.getBool(ESetting.VerboseLogging)
				: true;
		AndroidLog.setEnabled(enable);
		setLoggingEnabled(enable);
		updateLoggingLevels();
	}

	public void setLoggingEnabled(boolean enable) {
		Log.d(LOG_TAG, "setLoggingEnabled() value = "  + enable);
		PhoneHolder.get().setLoggingEnabled(enable);
	}

	/**
	 * Needs init to have created the managers. Registration starts first, and mwi and call
	 * managers are built on it; stop instead stops registration last.
	 */
	public void start() {
		Log.d(LOG_TAG, "Starting the Managers");
		registrationManager.start();
		mwiManager.start();
		videoManager.start();
		callManager.start();
		soundManager.start();
	}

	public void initMediaStack() throws StackInitException {
		Log.d(LOG_TAG, "Initializing the Media Stack");
		// The media stack is initialized only while it has no settings, so later calls keep the
		// first stream type. reInitialize pushes new settings through updateMediaSettings instead.
		if(MediaManager.get(PhoneHolder.get()).getSettings() == null) {
			Media.MediaStackSettings mediaSettings = new Media.MediaStackSettings();
			mediaSettings.setStreamType(mSettingsCtrl.getInt(ESetting.PlaybackStream));
			MediaManager.get(PhoneHolder.get()).initializeMediaStack(mediaSettings);
		}

		Boolean forceAudioTrackApi = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi);
		// On devices not blacklisted for OpenSL ES, low-latency playout is set to the inverse of
		// ForceAudioTrackApi. Blacklisted devices skip the call entirely.
		if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
			SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyAudioPlayoutByDevice(Build.MODEL, !forceAudioTrackApi);
		}
		Log.d(LOG_TAG, "SipStackManager audio api used is " + (forceAudioTrackApi ? "Audio Track" : "OpenSL ES"));
		SipAudioAndroid.get(PhoneHolder.get()).setG729AnnexBMode(false);
		SipAudioAndroid.get(PhoneHolder.get()).setTelephoneEventPayloadType(
				mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(LOG_TAG, "SipStackManager Telephony Event type is being set to" + mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(LOG_TAG, "SipStackManager initialized");
	}

	public ISettingsCtrlActions getSettingsCtrl() {

		return mSettingsCtrl;
	}

	public IAccountsCtrlActions getAccountsCtrl() {

		return mAccountsCtrl;
	}

	public IController getController() {

		return mController;
	}

	public void stop() {
		Log.d(LOG_TAG, "Stopping the managers");
		mwiManager.stop();
		videoManager.stop();
		callManager.stop();
		soundManager.stop();
		registrationManager.stop();
		try {
			// A fixed half-second pause between stopping the managers and disabling the phone
			// services. An interruption is only logged, and shutdown continues.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			Log.w(LOG_TAG, "Exception", ex);
		}
		Log.d(LOG_TAG, "Disabling Background Support");
		PhoneHolder.get().disableBackgroundingSupport(PhoneHolder.get().handle());
		Log.d(LOG_TAG, "Disabling the Network Manager");
		PhoneHolder.get().disableNetworkChangeManager(PhoneHolder.get().handle());
		setLoggingEnabled(false);
		Log.d(LOG_TAG, "Stopping the Sip Stack");
		PhoneHolder.get().end();
	}

	/**
	 * Registration is stopped before the new log levels and media settings are applied and started
	 * again afterwards. The call, sound, video and mwi managers keep running throughout.
	 */
	public void reInitialize() throws StackInitException {
		Log.d(LOG_TAG, "Re-initializing the SipStackManager");
		registrationManager.stop();
		updateLoggingLevels();

		boolean forceAudioTrackApi = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi);
		int playbackStream = mSettingsCtrl.getInt(ESetting.PlaybackStream);
		Media.MediaStackSettings mediaSettings = new Media.MediaStackSettings();
		mediaSettings.setStreamType(playbackStream);

		Log.d(LOG_TAG, "Updating the Media Stack settings");
		MediaManager.get(PhoneHolder.get()).updateMediaSettings(mediaSettings);

		registrationManager.start();

		if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
			SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyAudioPlayoutByDevice(Build.MODEL, !forceAudioTrackApi);
		}
		Log.d(LOG_TAG, "SipStackManager audio api used is " + (forceAudioTrackApi ? "Audio Track" : "OpenSL ES"));
		SipAudioAndroid.get(PhoneHolder.get()).setG729AnnexBMode(false);
		SipAudioAndroid.get(PhoneHolder.get()).setTelephoneEventPayloadType(
				mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(LOG_TAG, "SipStackManager Telephony Event type is being set to " + mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(LOG_TAG, "Re-init done");
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public CallManager getCallManager() {
		return callManager;
	}

	public RegistrationManager getRegistrationManager() {
		return registrationManager;
	}

	public VideoManager getVideoManager() {
		return videoManager;
	}

	public MwiManager getMwiManager() {
		return mwiManager;
	}

	/**
	 * Returns the same field as getSoundManager.
	 */
	public SoundManager getSoundMgr() {
		return soundManager;
	}

	public void updateLoggingLevels() {
		Log.d(LOG_TAG, "updateLoggingLevels");
		// MaxLogging takes precedence over VerboseLogging. Max gives SDK level 5, verbose alone
		// gives 4, and neither gives 3. Even at level 5, the handler in init still drops the
		// noisiest resip messages.
		if (mSettingsCtrl.getBool(ESetting.MaxLogging)) {
			PhoneHolder.get().setLogLevel(5);
			Log.d(LOG_TAG, "updateLoggingLevels MAX");
		} else if (mSettingsCtrl.getBool(ESetting.VerboseLogging)) {
			PhoneHolder.get().setLogLevel(4);
			Log.d(LOG_TAG, "updateLoggingLevels DEBUG");
		} else {
			PhoneHolder.get().setLogLevel(3);
			Log.d(LOG_TAG, "updateLoggingLevels INFO");
		}
	}

}
