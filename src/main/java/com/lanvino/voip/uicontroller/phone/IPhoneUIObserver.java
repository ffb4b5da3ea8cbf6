package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * This interface represents All possible outbound events from CDR UIController to UI screens
 */
public interface IPhoneUIObserver extends IUICtrlObserver {

	/**
	 * This function notifies UI that current phone state changed and screens needs to be changed
	 * @param newState
	 */
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState newState, Object[] param);

	/**
	 * Callback to update call screens according to change in call data
	 * @param callData
	 */
	public void OnCallDataUpdated (CallData callData);
	
	/**
	 * @param eUIEventType
	 * @param args
	 */
	public void onUIEventCallback(int eUIEventType, Object[] args);
	
    /**
     * This function is notifying about wired headset state changed
     * @param isPlugged
     */
    public void onWiredHeadsetStateChanged(boolean isPlugged);

    /**
     * @param isConnected
     */
    public void onBlueToothStateChanged(boolean isConnected);
    
    /**
     * This method updates recent call info (count, name, destination)
     */
    public void onNewCommLog(ICommLog newLog);

	/**
	 * This function is notifying about missed calls
	 */
	public void onMissedCall();

	/**
	 * Uses the same EConnType as the no-audio methods in IPhoneUIEvents.
	 */
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connectionType);
	
	public void onForceCallUi();
	
	public void onSetPhoneNumber(String num);
	
	public void onPhoneUIShutdown();
	
	public void onMicrophoneMuteStateChanged();

	public void onNativeCallTerminated();
	
	public void onPoorNetworkQuality(boolean isPoor);

	public void onGoodQualityProven();

	public void onPktLossInfo(int pktLoss);
	
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType newConnection);

	/**
	 * The final modifier on an interface parameter has no effect on implementations, which may
	 * declare it either way.
	 */
	public void onSetAddCallPhoneNumber(final String num);
	
	public void onCallQualityChanged(int quality);

	/**
     * This function is notifying about connectivity service state
     * @param serviceState
     */
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceState);
}
