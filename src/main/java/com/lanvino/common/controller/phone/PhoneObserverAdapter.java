/*
 * Empty implementation of IPhoneCtrlObserver in which every callback does nothing. A listener can
 * extend it and override only the events it cares about instead of implementing the whole
 * interface.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;

public class PhoneObserverAdapter implements IPhoneCtrlObserver {

	@Override
	public void OnDisplayMessage(String aMsg) {}

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aOldState) {}

	@Override
	public void OnUIEventCallback(int aEvent, Object[] aData) {}

	@Override
	public void OnPktLossInfo(int aPercent) {}

	@Override
	public void OnNewCommLog(ICommLog aComLog) {}
	
	@Override
	public void OnMissedCall() {}

	@Override
	public void OnGoodQualityProven() {}

	@Override
	public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType) {}

	@Override
	public void OnPowerManagerActivate() {}

	@Override
	public void OnPowerManagerDeactivate() {}

	@Override
	public void OnKeyguardDisable() {}

	@Override
	public void OnKeyguardEnable() {}

	@Override	
	public void onIncomingCallUiNeeded() {}

	/**
	 * The flag is the value the interface names aOutdoorRequested; only the parameter name differs
	 * here.
	 */
	@Override
	public void OnManualHandoff(boolean aAutomatic) {}

	@Override
	public void OnWiredHeadsetStateChanged(boolean aOn) {}

	@Override
	public void OnBluetoothStateChanged(boolean aOn) {}

	/**
	 * The flag is the value the interface names aPktLossNotCallQuality: true for packet loss,
	 * false for call quality.
	 */
	@Override
	public void onPoorNetworkQuality(boolean aPoor) {}

	@Override
	public void onCallQualityChanged(int aStrength) {}

	@Override
	public void OnCallDataUpdated(CallData aCallData) {}

	@Override
	public void OnNativeCallTerminated() {}

	/**
	 * Not declared in IPhoneCtrlObserver, so callers need a PhoneObserverAdapter reference to
	 * reach it. Subclasses may override it like the other hooks.
	 */
	public void OnVQmonAlert(int id, int count, int emodel, String msg) {}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception exception) {}

	@Override
	public void onMicrophoneMuteChanged() {}

	@Override
	public void onForceCallUi() {}
}
