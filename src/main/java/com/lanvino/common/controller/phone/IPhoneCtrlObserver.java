/*
 * Callback contract through which the phone controller reports call, audio, device, network and UI
 * events to its listeners. It extends IRealCtrlObserver, and PhoneObserverAdapter gives an empty
 * body for each method, so a listener overrides only what it needs.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPhoneCtrlObserver extends IRealCtrlObserver {

	/**
	 * The argument is the state the phone is leaving.
	 */
	void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aOldState);

	void OnDisplayMessage(String aMsg);
	
	void OnPktLossInfo(int percent);
	
	void OnNewCommLog(ICommLog aComLog);

	void OnMissedCall();

	void OnGoodQualityProven();

	void OnPowerManagerActivate();
	
	void OnPowerManagerDeactivate();
	
	void OnKeyguardDisable();
	
	void OnKeyguardEnable();

	void OnBluetoothStateChanged(boolean aEnabled);
	
	void OnCallDataUpdated(CallData aCallData);

	void OnNativeCallTerminated();

	/**
	 * The flag tells which measure raised the warning: packet loss when true, call quality when
	 * false.
	 */
	void onPoorNetworkQuality(boolean aPktLossNotCallQuality);

	void onCallQualityChanged(int aStrength);

	void OnVQmonServerPostFinished(boolean success, final Exception exception);

	void onMicrophoneMuteChanged();

	void OnUIEventCallback(int aEvent, Object[] aData);

	void OnWiredHeadsetStateChanged(boolean aOn);

	void OnManualHandoff(boolean aOutdoorRequested);

	void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType);

	void onIncomingCallUiNeeded();

	void onForceCallUi();
}
