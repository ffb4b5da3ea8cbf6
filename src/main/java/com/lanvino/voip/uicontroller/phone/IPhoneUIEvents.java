package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

/**
 * This interface represents all events that are available to UI from calls/CDR management module
 */
public interface IPhoneUIEvents extends IUICtrlEvents {

	/** This is available phone states,
	 *  it should be also mapped to IPhoneCtrlEvents.EPhoneState
	 */
	public enum EPhoneUIState implements IUIStateEnum{

		/**
		 * Several UI states share one controller state, so getPhoneState() is many-to-one and the
		 * UI state cannot be recovered from the controller state.
		 */
		eIdle					(IPhoneCtrlEvents.EPhoneState.eIdle),
		
		eInCall					(IPhoneCtrlEvents.EPhoneState.eInCall),
		/**
		 * Keypad and add-call screens are views of an active call, so they report eInCall like
		 * eInCall itself.
		 */
		eInCallKeypad			(IPhoneCtrlEvents.EPhoneState.eInCall),
		eInCallAdd				(IPhoneCtrlEvents.EPhoneState.eInCall),
		// TODO: decide what to do with it 
		@Deprecated
		eInCallVideo 			(IPhoneCtrlEvents.EPhoneState.eInCall),		
		
		eIncomingVoipCall		(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall),
		eRinging				(IPhoneCtrlEvents.EPhoneState.eRinging),
		
		eCallEnded				(IPhoneCtrlEvents.EPhoneState.eCallEnded),
		
		/**
		 * Quick-start variants report the plain controller states: eQuickStart maps to eIdle and
		 * eQuickStartInCall to eInCall.
		 */
		eQuickStart				(IPhoneCtrlEvents.EPhoneState.eIdle),
		eQuickStartInCall		(IPhoneCtrlEvents.EPhoneState.eInCall),
		;
		
		/**
		 * Set once in the constructor and never reassigned here, so each constant's mapping is
		 * fixed.
		 */
		private IPhoneCtrlEvents.EPhoneState mPhoneState;

		EPhoneUIState (IPhoneCtrlEvents.EPhoneState phoneState){
			mPhoneState = phoneState;
		}
		
		/** returns mapped phone state */
		public IPhoneCtrlEvents.EPhoneState getPhoneState(){
			return mPhoneState;
		}
		
		/**
		 * name() is final, so toString() always yields the constant's declared name even if a
		 * constant body overrides other methods.
		 */
		@Override
		public String toString(){
			return name();
		}
	}
		
   	/**
	 * Returns current UI state
	 */
	EPhoneUIState getPhoneUIState();
	
    public boolean isWiredHeadsetOn();

    public boolean isBluetoothConnected();

	int getGenbandSpecificCallCode();
	
	/**
	 * This actual UI call initiation call for UI
	 * @param number
	 * @param accountName
	 * @return
	 */
	boolean call(String number, String accountName);
	
	/**
	 * @param number
	 * @param accountName
	 * @param displayName
	 * @return
	 */
	boolean call(String number, String accountName, String displayName);
	
	/**
	 * Calls the voice mail of the given account
	 * @param accountName Name of account from Profile
	 * @return
	 */
	String callVoiceMail(String accountName);
	
	/**
	 * Same as callVoiceMail, but for the Call Grabber number instead
	 * @param accountName Name of account from Profile
	 * @param isEvent For Events with NOTIFY
	 * @return
	 */
	String callGrabber(String accountName, boolean isEvent);
	
	/**
	 * @param number
	 * @param accountName
	 * @return
	 */
	boolean callVideo(String number, String accountName);
	
	/**
	 * @param number
	 * @param accountName
	 * @param displayName
	 * @return
	 */
	boolean callVideo(String number, String accountName, String displayName);
	
	/**
	 * @param number
	 * @param accountName
	 * @param displayName
	 * @param isWebRTCCall
	 * @param hasVideo
	 * @return
	 */
	boolean callWithCallingMode(String number, String accountName, String displayName, boolean isWebRTCCall, boolean hasVideo, boolean isConference, int callingMode);
	
	ArrayList<CallData> getCallListCopy();
	
	int getCallCount();
	
	/**
	 * This method gets phone state and changes is if required
	 */
	void switchToState (EPhoneUIState state);
	
	/**
	 * This method resolves the case when user presses Back button
	 * on Call Progress screen (EInCallbyCall)
	 */
	void idle(int timeToShowOffSign);

	String getFormattedNumber(String number, boolean useBuiltInName);

	CallData getLastCall();
	
	BriaError getLastError();
	
	/**
	 * Starts the timer service again when user comes back to Application.
	 */
	public void startTimerForPriDialer();
	
	/**
	 * @param event
	 */
	public void onNativeDialedNumber(String event);
	
	/**
	 * Callback initiation should happen using this handler. It will process initiation which will help to recognize it is a callback. 
	 * @param entry
	 */
	void callBack(String entry);
	
	public boolean isHeadsetPlugged();

	public boolean isCellServiceAvailable();

	/**
	 * Initiate SIP call using number, prefix and account id.
	 */
	boolean prefixCall(String number, String prefix, String accountId);

	/**
	 * Common check for SIP and PSTN interfaces.
	 * Should return true if any of them are online and false in other case.
	 */
	public boolean isVoIPOutgoingCallAvailable();
	
	/**
	 * This return is set in case if we are trying to push native connection to VoIP.
	 */
	public boolean isPushedToCell();

	/**
	 * Try to push call to cell radio
	 * @param toNumber
	 * @return
	 */
	public boolean pushToCell (String toNumber);
	
	/**
	 * Try to push call to VoIP
	 * @param toNumber
	 */
	public String pushToVoIP (String toNumber);


	/**
	 * @return true if native call is in progress false another case.
	 */
	public boolean isNativeCallInProgress();
	
	public void regEventLogout();
	/**
	 *  mutes ringtone for incoming call
	 */
	public void muteRingtone();

	/** 
	 * Pulls call if failover call can be pulled.
	 * @return true if pull was done and false in another case.
	 */
	public boolean pullCall(String toNumber);
	
	public String meetMeConference(String meetMeConferenceData);

	//First digits of no-audio soft-fix methods
    public void doNotFixAudio(INetworkCtrlObserver.EConnType newNetwork, String lastKnownNumber);
    /**
     * These three calls and IPhoneUIObserver.onNoAudioFix share INetworkCtrlObserver.EConnType for
     * the new connection type.
     */
    public void revertFixAudio();
    public boolean tryToFixAudio(CallData callData, INetworkCtrlObserver.EConnType newNetwork);
    //Last digits of no-audio soft-fix methods

	/**
	* Transfers the given call to another number.
	* 
	* @param currentCallID the call to transfer.
	* @param number the destination where the call will be transferred.
	* @param accountName the Selected account used for the current Call.
	* @param delayCallTermination set to true if the current call should be ended later rather than right after the transfer.
	*/
	public void transfer(int currentCallID, String number, String accountName, boolean delayCallTermination);
}
