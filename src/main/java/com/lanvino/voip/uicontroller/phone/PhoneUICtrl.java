/*
 * Acts as the UI-side phone controller. It observes the phone, network, connectivity, settings
 * (CallSettings group only) and accounts-UI controllers, and turns their callbacks into
 * notifications for IPhoneUIObserver observers through notifyObserver. It also forwards dial,
 * transfer, headset, audio-fix and push/grab requests from the UI to the phone controller,
 * checking settings and account state first. It keeps the UI call state in mState, mapped from the
 * phone controller's state, and returns to the video-call screen after a secondary call. The
 * constructor must run first and onUiCtrlShutDown last, because shutdown detaches every observer
 * and clears the settings reference that most methods read.
 */
package com.lanvino.voip.uicontroller.phone;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The class is its own IPhoneUIEvents implementation (getUICtrlEvents returns this), so UI callers
 * and phone controller callbacks share one instance and one mState.
 */
public class PhoneUICtrl 
		extends
			SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState> 
		implements
			IConnectivityCtrlObserver,
			INetworkCtrlObserver, 
			IPhoneCtrlObserver,
			IUIBaseType.Phone,
			IAccountsUiCtrlObserver,
			IPhoneUIEvents,
			ISettingsUiObserver {
	
    private static final String LOG_TAG = PhoneUICtrl.class.getSimpleName();
	private Context mContext;
	// set once OnKeyguardDisable found the keyguard in restricted input mode
	private boolean mManageKeyguard = false;
	/**
	 * Created in the constructor and only checked for null afterwards; the keyguard callbacks test
	 * it before they act.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private KeyguardManager mKeyguardManager;
	/**
	 * Records whether observers were last told the network is poor, so onPoorNetworkQuality fires
	 * only on a change; it is cleared whenever a call ends or enters the in-call states.
	 */
	private boolean mPoorNetworkIndicatorShown = false;
	/**
	 * Set true just before pushToVoIP issues a grab call, and cleared by callGrabber and by a
	 * transition to eCallEnded.
	 */
	private boolean mPushedToVoIP = false;
	private boolean mbDestroyMainActIfUserMissesCall = false;
	private IUIController mUiCtrl;
	private IController mController;
	private IPhoneCtrlEvents mPhoneController;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IAccountsCtrlActions mAccountCtrl;
	private int mRequestedCallId = -1;
	/**
	 * Set when an incoming call interrupts a video call, and consumed when the phone returns to a
	 * single in-call state, so the video screen can come back.
	 */
	private boolean restoreIncallVideoState = false;

	/**
	 * Registers this instance with the phone, network and connectivity observables, the settings
	 * UI controller and the accounts UI observable, and starts in eIdle. Every later call method
	 * reaches the phone controller through mPhoneController and reads settings through
	 * mSettingsUiCtrl, so both must be set here.
	 */
	public PhoneUICtrl(IUIController aUiCtrl, IController aController) {
	    Log.d(LOG_TAG, "PhoneUICtrl Constructor");
	    mController		= aController;
	    mUiCtrl 		= aUiCtrl;
	    mContext 		= mUiCtrl.getContext();
	    // The phone controller's events object is cast once and kept; every call, transfer and
	    // query method below delegates to it.
	    mPhoneController= (IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents();
	    mController.getPhoneCtrl().getObservable().attachObserver(this);
	    mController.getNetworkCtrl().getObservable().attachObserver(this);
	    ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).
	        getConnectivityCtrl().getObservable().attachObserver(this);
	    
	    mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
	    // Subscribes only to the CallSettings group; onSettingsChanged ignores the change and
	    // settings are read again on each use.
	    mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.CallSettings});
	    
	    mState 			= EPhoneUIState.eIdle;
	    Log.d(LOG_TAG, "PhoneUICtrl Constructor calling setTBC");

	    // The field is still null at this point in the constructor, so this block always runs once
	    // and creates the keyguard lock with a fixed tag.
	    if (mKeyguardManager == null) {
	    	mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
	    	mKeyguardLock = mKeyguardManager.newKeyguardLock("com.lanvino.voip.uicontroller.phone.inCallKeyguard");
	    }
	    Log.d(LOG_TAG, "PhoneUICtrl Constructor complete");    
	    
	    // Used by getAccount and dialCSNumber; getAccount logs and returns null if it is missing.
	    mAccountCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
	    mUiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
				
	}
	
    @Override
    public IPhoneUIEvents getUICtrlEvents() { return this; }
	
	/**
	 * Detaches from the same observables the constructor attached, then clears mSettingsUiCtrl and
	 * tells observers about the shutdown. The settings-reading methods (state changes, dialing,
	 * push actions) dereference mSettingsUiCtrl, so they must not run after this.
	 */
	@Override
	public void onUiCtrlShutDown() {
      Log.d(LOG_TAG, "onUiShutdown()");
      mUiCtrl.getAccountsUICBase().getObservable().detachObserver(this);
      mController.getPhoneCtrl().getObservable().detachObserver(this);
      mController.getNetworkCtrl().getObservable().detachObserver(this);
      ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).
          getConnectivityCtrl().getObservable().detachObserver(this);
      mSettingsUiCtrl.detachObserver(this);
      mSettingsUiCtrl = null;
      fireOnShutdown();
	}
	
	@Override
	public void OnDisplayMessage(String message) {
	  INotificationsUiController ucEvents = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
	  
	  // If the status bar controller has no events object, the message is dropped without error.
	  if(ucEvents != null) {
	  	ucEvents.sendNewStatusMsg(message, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
	  }
	}
	
	/**
	 * Maps the five phone states one to one. A phone state outside these cases leaves the result
	 * null. eInCallVideo has no phone-level counterpart and is only set by this class.
	 */
	private EPhoneUIState mapStateToUiState(IPhoneCtrlEvents.EPhoneState s)
	{
	  EPhoneUIState state = null;
	   switch(s)
	   {
	   case eIdle:
		  state = EPhoneUIState.eIdle;
		  break;
	   case eInCall:
          state = EPhoneUIState.eInCall;
          break;
	   case eIncomingVoipCall:
	      state = EPhoneUIState.eIncomingVoipCall;
	      break;
	   case eRinging:
	      state = EPhoneUIState.eRinging;
	      break;
	   case eCallEnded:
	      state = EPhoneUIState.eCallEnded;
	      break;
	   }
	   return state;
	}

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState eNewPhoneState) {

		EPhoneUIState previousState = mState;
		// mState is remapped only when its underlying phone state differs from the new one, so a
		// UI state that already corresponds to the reported phone state is kept unchanged.
		if (mState.getPhoneState() != eNewPhoneState) {
			mState = mapStateToUiState(eNewPhoneState);
		} 

		Log.d(LOG_TAG, "Switched state from " 
				+ previousState + " to " + mState);

		/*
		 *  restore the video call UI when returning from a secondary incoming call screen
		 */
		if (previousState == EPhoneUIState.eInCallVideo 
				&& mState == EPhoneUIState.eIncomingVoipCall) {
			// Example: during a video call (eInCallVideo) a second call rings, so the state
			// becomes eIncomingVoipCall and the flag is set. When the phone reports eInCall with
			// exactly one call left, the else branch switches back to eInCallVideo and clears the
			// flag. With two calls still present the state stays eInCall and the flag stays set.
			restoreIncallVideoState = true;
		} else if (mState == EPhoneUIState.eInCall 
				&& getCallCount() == 1 
				&& restoreIncallVideoState){
			mState = EPhoneUIState.eInCallVideo;
			restoreIncallVideoState = false;
		} 

		// Observers hear about the state change here only when the UseNewWindowManager setting is
		// off; the same rule is applied to the video restore below.
		if (!mSettingsUiCtrl.getBool(ESetting.UseNewWindowManager))
			fireOnPhoneStateChanged(mState);
		
		// Clearing the flag at call start and end lets the next poor-quality report in a call
		// notify observers again.
		if (mState == EPhoneUIState.eCallEnded 
				|| mState == EPhoneUIState.eInCall 
				|| mState == EPhoneUIState.eInCallVideo)
			mPoorNetworkIndicatorShown = false;
		
		if(mState == EPhoneUIState.eCallEnded)
			mPushedToVoIP = false;
		
		// Handles the end of one leg of a video call. If list[0] is STATE_DISCONNECTED, the
		// remaining call is list[1]; otherwise it is list[0]. The video state is restored only for
		// a two-call list where the remaining call is not on hold.
		if (previousState == EPhoneUIState.eInCallVideo && mState == EPhoneUIState.eCallEnded) { // came from hosted video call
			ArrayList<CallData> callList = getCallListCopy();
			if (callList.size() == 2) { // when a secondary call is ended - show video call screen
				CallData first = callList.get(0);
				CallData second;
				if (first.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
					second = callList.get(1);
				} else {
					second = first;
					first = callList.get(1);
				}
			    // only show the video screen if the remaining call is not on hold
				if (!second.getOnHold()) {
					mState = EPhoneUIState.eInCallVideo;
					if (!mSettingsUiCtrl.getBool(ESetting.UseNewWindowManager))
						fireOnPhoneStateChanged(mState);
				}
			}
		}
		
		// Each transition that ends in eCallEnded runs regEventLogout, so a deregistration
		// reported during the call leads to a logout once the call is over.
		if(mState == EPhoneUIState.eCallEnded) {
            regEventLogout();
		}
	}

	@Override
	public void OnUIEventCallback(final int aaArgs, final Object aOpaque[]) {
	  // The callback may arrive on any thread; it is posted to the main thread so observers always
	  // run there.
	  Threading.executeOnMainThread(new Runnable() {
	    public void run() { fireOnUIEventCallback(aaArgs, aOpaque); }
	  });
	}

	@Override
	public EPhoneUIState getPhoneUIState() { return mState; }
	
	@Override
	public void OnPktLossInfo(int aLossRatio) { fireOnPktLossInfo(aLossRatio); }
	
	@Override
	public void onPoorNetworkQuality(boolean poor) {
		// Edge-triggered. For example, reports poor, poor, good notify observers twice: true on
		// the first, nothing on the second, false on the third.
		if(!mPoorNetworkIndicatorShown && poor) {
			fireOnPoorNetworkQuality(true);
			mPoorNetworkIndicatorShown = true;			
		} 
		else if(mPoorNetworkIndicatorShown && !poor) {
			fireOnPoorNetworkQuality(false);
			mPoorNetworkIndicatorShown = false;			
		}
	}
	
    @Override
    public void onCallQualityChanged(int quality) { fireOnCallQualityChanged(quality);  }
	
	@Override
	public void OnNewCommLog(ICommLog aCommLog) {
		fireOnNewCommLog(aCommLog);
	}

	@Override
	public void OnMissedCall() {
    	fireOnMissedCall();
	}

	@Override
	public void OnGoodQualityProven() {
		fireOnGoodQualityProven();
	}

	@Override
	public void OnPowerManagerActivate() {
		Log.d(LOG_TAG, "OnPowerManagerActivate()");
		// Activation brightens the screen; deactivation below only logs.
		setScreenToBright(true);
	}

	@Override
	public void OnPowerManagerDeactivate() {
		Log.d(LOG_TAG, "OnPowerManagerDeactivate()");
	}
	
	public void OnKeyguardEnable() {
		Log.d(LOG_TAG, "OnKeyguardEnable()");
		// Acts only after OnKeyguardDisable has set mManageKeyguard. Nothing in this class clears
		// that flag, so once set it stays set.
		if (mKeyguardLock == null || !mManageKeyguard) {
			return;
		}
		Log.d(LOG_TAG, "Releasing keyguard lock - disconected");
		// With the push feature on, the push controller is told the app is no longer in the
		// background.
		if (mSettingsUiCtrl.getBool(ESetting.FeaturePush)) {
			((IPushCtrlActions)mController.getPushCtrl().getEvents()).setIsBackground(false);
		}
		
	}
	
	
	public void OnKeyguardDisable() {
		Log.d(LOG_TAG, "OnKeyguardDisable()");
		// The flag is set only when the keyguard is currently in restricted input mode and a lock
		// object exists.
		boolean keyguardRestricted = mKeyguardManager.inKeyguardRestrictedInputMode();
		
		if (keyguardRestricted && mKeyguardLock != null) {
			Log.d(LOG_TAG, "Disabling keyguard lock");
			mManageKeyguard = true;
		}
	}
	
	public void onIncomingCallUiNeeded() {
	}

	public void OnManualHandoff(boolean aStartedFromNative) {
		Log.d(LOG_TAG, "OnManualHandoff(" + ((aStartedFromNative) ? "true" : "false") + ")");
		// Forces the UI back to eIdle whatever the argument. switchToState notifies observers
		// regardless of the UseNewWindowManager setting.
		switchToState(EPhoneUIState.eIdle);
	}
	
	@Override
	public ArrayList<CallData> getCallListCopy() {
		return mPhoneController.getCallListCopy();
	}

	@Override
	public int getCallCount() {
		return mPhoneController.getCallCount();
	}
	
    public void setScreenToBright(boolean aEnable) {
        // Without a main activity nothing changes. Otherwise the argument is inverted: true calls
        // darkenWholeScreen(false).
        if (mUiCtrl.getMainActivity() == null) {
        	Log.w(LOG_TAG, "MainActivity is null!");
        	return;
        }
        mUiCtrl.getMainActivity().darkenWholeScreen(!aEnable);
		Log.d(LOG_TAG, "Screen Bright is " + aEnable);
    }

	
	@Override
	public void idle(int aCallID) {
		mPhoneController.idle(aCallID);
	}

	@Override
	public CallData getLastCall() {
		return mPhoneController.getLastCall();
	}

	@Override
	public boolean call(String aNumber, String aDomain) {		
		boolean result = true;
		// With confirm-dialing on, the number is handed to observers to confirm, and true is
		// returned without dialing. Otherwise a result of 0 from the phone controller means
		// failure and any other value means success.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aNumber);
		} else if (0 == mPhoneController.call(aNumber, aDomain, "", CallData.ECallType.Generic)) {
			result = false;
		}
		return result;
	}
	
    @Override
    public boolean callWithCallingMode(String aNumber, String aDomain, String aCallingNumber, boolean aUseTls, boolean aWithVideo, 
    		boolean aEncryption, int aCallingMode) {
		return mPhoneController.call7Params(aNumber, aDomain, aCallingNumber, aUseTls, aWithVideo, 
				aEncryption, aCallingMode);
	}

    /**
     * Same rules as call, except the call type is PullCall.
     */
    private boolean pullCall(String aNumber, String aDomain) {        
        boolean result = true;        
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            fireOnSetPhoneNumber(aNumber);
        } else if (0 == mPhoneController.call(aNumber, aDomain, "", CallData.ECallType.PullCall)) {
            result = false;
        }
        return result;
    }
    
    @Override
	public boolean callVideo(String aNumber, String aDisplayName) {
        boolean result = false;
        // With confirm-dialing on, true is returned after handing the number to observers;
        // otherwise the controller's own boolean is returned.
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            fireOnSetPhoneNumber(aNumber);
            result = true;
        } else {
            result = mPhoneController.callVideo(aNumber, aDisplayName);
        }
        return result;
	}

    @Override
    public boolean callVideo(String aNumber, String aDisplayName, String aCallingNumber) {
        boolean result = false;
        // Same confirm-dialing rule as the two-argument callVideo, with the calling number passed
        // through.
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            fireOnSetPhoneNumber(aNumber);
            result = true;
        } else {
            result = mPhoneController.callVideo(aNumber, aDisplayName, aCallingNumber);
        }
        return result;
    } 
    
	@Override
	public boolean call(String aNumber, String aDisplayName,
			String aCallingNumber) {
		boolean result = true;
		// Same rule as call(number, domain): the phone controller's result of 0 is failure;
		// confirm-dialing returns true without dialing.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aNumber);
		} else if (0 == mPhoneController.call(aNumber, aDisplayName, aCallingNumber, CallData.ECallType.Generic)) {
			result = false;
		}
		return result;
    } 	

	@Override
	public void startTimerForPriDialer() {
		mPhoneController.startTimerForPriDialer();
	}
	
	@Override
    public boolean prefixCall(String aPrefix, String aNumber, String aDisplayName) {
		// The controller returns an int; any non-zero value is reported as success.
		return (mPhoneController.prefixCall(aPrefix, aNumber, aDisplayName) != 0);
	}
	
	@Override
	public void transfer(int aCallId, String aDialString, String aMode, boolean asTLS) {
		mPhoneController.transfer(aCallId, aDialString, aMode, asTLS);
	}
	
	@Override
	public String callVoiceMail(String aDisplayName) {
		return mPhoneController.callVoiceMail(aDisplayName);
	}
	
	@Override
	public boolean isNativeCallInProgress(){
		return mPhoneController.isNativeCallInProgress();
	}
	
    @Override
    public BriaError getLastError() {
        return mPhoneController.getLastError();
    }

    @Override
    public int getGenbandSpecificCallCode() {
        return mPhoneController.getGenbandSpecificCallCode();
        
    }

	@Override
	public String meetMeConference(String aDisplayName) {
	    boolean ok = false;
		// Dials only when the named account exists and is Registered. The target is the account's
		// meet-me SIP URI prefix with "QS" appended, so prefix "P" dials "PQS". It returns null on
		// success; otherwise it returns the controller's last error description, or a generic text
		// when there is none. This also happens when the account is not registered, so the error
		// returned may come from an earlier call.
		Account account = getAccount(aDisplayName);
		if ( account!=null && account.getAccountStatus().equals(EAccountStatus.Registered))  {
			String prefix = account.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
	        String strQuickStartDefaultNumber = "QS";
	        String uri = prefix + strQuickStartDefaultNumber;
	        ok = mPhoneController.call7Params(uri, aDisplayName, null, false, false, false, -1);
		} else {
		    Log.d(LOG_TAG, "Can not use  meet-me-conference while account is not registered!");
		}
		
        if(ok) {
            return null;
        } else {
            if(mPhoneController.getLastError() != null) {
                return mPhoneController.getLastError().getDescription(); // native error code if available
            } else {
                return "can not place call!"; // general failure reason
            }
        }
	}

	@Override
	public boolean isWiredHeadsetOn() {
		return mPhoneController.isWiredHeadsetOn();
	}
	
	@Override
    public boolean isHeadsetPlugged() {
        return mPhoneController.getWiredHeadsetIsPlugged();
    }

	@Override
	public void OnWiredHeadsetStateChanged(boolean aConnected) {
		fireOnWiredHeadsetStateChanged(aConnected);
	}

	@Override
	public void OnBluetoothStateChanged(boolean aConnected) {
		fireOnBlueToothStateChanged(aConnected);
	}

	@Override
	public boolean isBluetoothConnected() {
		return mPhoneController.isBluetoothConnected();
	}

	@Override
    public void switchToState(EPhoneUIState aState){
		// Unlike onPhoneStateChanged, this sets mState directly and always notifies observers.
		Log.d(LOG_TAG, "switch to " + aState.toString() + " state.");
		mState = aState;
		fireOnPhoneStateChanged(mState);
	}

	private EConnType getConnectionStatus(){
        // Returns null when there is no network controller. An Initial status is checked again
        // against the connectivity controller: a WiFi data connection turns it into Wifi, and any
        // other type keeps Initial.
        IRealCtrlBase<INetworkCtrlObserver,INetworkCtrlEvents> ctrl = mController.getNetworkCtrl();
        if(null != ctrl){
            EConnType con_type = ctrl.getEvents().getConnectionStatus();
            if(con_type == EConnType.Initial){
                Log.d(LOG_TAG, "Connection type is Initial. Double check");
                EDataConType eDataConType = ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).
                        getConnectivityCtrl().getConnectionType();
                Log.d(LOG_TAG, "eDataConType is " + eDataConType);
                if(eDataConType == EDataConType.eWiFi){
                    con_type = EConnType.Wifi;
                }
            }
            return con_type;
        }else{
            Log.e(LOG_TAG, "NetworkController not available!");
            return null;
        }
	}
	
	private boolean isDataConnectionAvailable(){
        // True only for Wifi, CellHighSpeed or CellLowSpeed; Initial, None or a null status all
        // give false.
        EConnType con_type = getConnectionStatus();
        boolean res_val = false;

        if(null != con_type){
            res_val |= con_type.equals(EConnType.Wifi);
            res_val |= con_type.equals(EConnType.CellHighSpeed);
            res_val |= con_type.equals(EConnType.CellLowSpeed);
        }
        return res_val;
	}

	@Override
	public boolean isVoIPOutgoingCallAvailable() {
		
		// Wifi always allows an outgoing VoIP call. Cellular allows one only when a primary
		// account exists and permits both 3G calls and VoIP calls. Any other connection, or a
		// missing primary account, gives false.
		boolean res_val = false;
		EConnType con_type = getConnectionStatus();

		if(null != con_type){
		  Log.d(LOG_TAG, "Connection type is " + con_type.toString());
		  if(con_type.equals(EConnType.Wifi)){
		    res_val = true;
		  }else if(con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)){
		      IAccountsCtrlActions accCtrl = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
		      
		      boolean bAllow3gCall = false;
		      boolean bAllowVoipCall = false;
		      Account emptyPrimaryACC = accCtrl.getPrimaryAccount();
		      if(null != emptyPrimaryACC){
		        bAllow3gCall = emptyPrimaryACC.getAllow3gCallAcc();
		        bAllowVoipCall = emptyPrimaryACC.getAllowVoipCallAcc();
		        res_val = bAllow3gCall && bAllowVoipCall;
		        Log.d(LOG_TAG, "Primary account " + emptyPrimaryACC.getStr(EAccSetting.AccountName));
		      }else{
		        Log.w(LOG_TAG, "Primary Account is null");
		      }
		  }
		}else{
		  Log.e(LOG_TAG, "con_type is null.");
		}
		return res_val;
	}
	
	@Override
	public boolean isCellServiceAvailable() {
		boolean res_val = false;
	    // False when there is no network controller; otherwise the controller's cell-service
	    // readiness is returned.
	    IRealCtrlBase<INetworkCtrlObserver,INetworkCtrlEvents> ctrl = mController.getNetworkCtrl();	    
	    if(null != ctrl){
	        res_val = ctrl.getEvents().isCellServiceReady();
		}else{
			Log.e(LOG_TAG, "NetworkController not available!");
		}
		return res_val;
	}

	@Override
	public String callGrabber(String aCallingNumber, boolean aPreferData) {
	    boolean ok = false;
	    // Resets the push-to-VoIP flag before choosing a route. The data route needs aPreferData,
	    // a data connection and an account found by aCallingNumber; it dials the account's
	    // grab-call SIP URI with the localized call-grabber label. Otherwise, if cell service is
	    // ready, it dials the primary account's circuit-switched number. With neither route it
	    // returns an error text. Success returns null.
	    mPushedToVoIP = false;
	    Account account = getAccount(aCallingNumber);
		String numbertToDial = null; 
		if( aPreferData && isDataConnectionAvailable() && null != account){
			if(null != mSettingsUiCtrl){
				String settingName = mContext.getString(R.string.tCallGrabberItem);
                numbertToDial = account.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                ok = mPhoneController.call7Params(numbertToDial, aCallingNumber, settingName, false, false, false, -1);
			}else{
				String error = "SettingsUiCtrl not available!";
			    Log.e(LOG_TAG, error);
			    return error;
			}
		}else if( isCellServiceAvailable()){
			ok = dialCSNumber(false);
		}else{
			String error = "Failed to establish callGrabber call!";
			Log.e(LOG_TAG, error);
			return error;
		}
        if(ok) {
            return null;
        } else {
             if(mPhoneController.getLastError() != null) {
                 return mPhoneController.getLastError().getDescription(); // native error code if available
             } else {
                 return "can not place call!"; // general failure reason
             }
        }
	}
	
    private Account getAccount(String aDisplayName) {
        // Returns null when the accounts controller is missing or the name is null or empty;
        // otherwise the account is looked up by display name.
        Account account = null;
        if (null == mAccountCtrl) {
            Log.e(LOG_TAG, "mAccountCtrl is null.");
        } else if (null == aDisplayName || aDisplayName.length() <= 0) {
            Log.e(LOG_TAG, "Invalid parameter value: aNickname is null or empty.");
        } else {
            account = mAccountCtrl.getAccount(aDisplayName);            
        }
        return account;
    }

	
	@Override
	public String pushToVoIP(String aDisplayName) {
	    // Each failed check below only overwrites reason, so the last failing check is the one
	    // reported; none of them stops the attempt. The grab call is still placed whenever a
	    // non-empty URI is found. For example, with no data connection but a valid URI and a
	    // successful grabCall, null is returned. When the call fails, an internal reason takes
	    // precedence over the controller's last error.
	    boolean ok = false;
	    
	    Account account = getAccount(aDisplayName);
        String reason = null;
        
	    if (null != account && account.getAccountStatus().equals(EAccountStatus.Registered)) {
	    } else {
	        reason = "No registered account.";
	        Log.w(LOG_TAG, reason);
	    }

	    boolean isGrabCallEnabled = false;

	    // When the Genband setting is enabled, grab-call enablement comes from the account's own
	    // flag (false without an account); otherwise it comes from the global setting.
	    if (mSettingsUiCtrl.genbandEnabled()) {
	        isGrabCallEnabled = (account != null) ? account.getBool(EAccSetting.GenbandAccGrabCallEnabled) : false;
	    } else {
	        isGrabCallEnabled =  mSettingsUiCtrl.getBool(ESetting.GrabCallEnabled);
	    }

	    if (null == account || !isGrabCallEnabled) {
	        reason = "GrabCall feature is not enabled! Can not grab call.";
	        Log.w(LOG_TAG, reason);
	    }

	    if (mSettingsUiCtrl.getBool(ESetting.GrabCallRequireNativeCall)
	            && !mPhoneController.isNativeCallInProgress()) {
		    reason = "No cell call is in progress. Can not make pushToVoIP action.";
		    Log.w(LOG_TAG, reason);
		}
	    
	    if( !isDataConnectionAvailable()){
	    	reason = "No data connection. Can not make pushToVoIP action.";
		    Log.w(LOG_TAG, reason);
	    }
	    String uri = "";
    	// The URI source follows the same Genband switch. Without an account the URI stays empty,
    	// which leads to the invalid-URI reason.
    	if(account != null) {
    		if (mSettingsUiCtrl.genbandEnabled())
    			uri = account.getStr(EAccSetting.GenbandAccGrabCallSipUri);
    		else
    			uri = mSettingsUiCtrl.getStr(ESetting.GrabCallSipUri);
    	}
    	
	    if (!TextUtils.isEmpty(uri)) {
		    // The flag is set before grabCall runs, so it stays true even if the grab call fails,
		    // until callGrabber or the end of a call clears it.
		    mPushedToVoIP = true;
	    	ok = mPhoneController.grabCall(uri, aDisplayName);
	    } else {
	    	reason = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
		    Log.e(LOG_TAG, reason);
	    }
	    
        if(ok) {
            return null;
        } else {
            if(reason != null) {
                return reason; // internal failure reason
            } else if(mPhoneController.getLastError() != null) {
                return mPhoneController.getLastError().getDescription(); // native error code if available
            } else {
                return "can not place call!"; // general failure reason
            }
        }
	}
	
	private boolean dialCSNumber(boolean aPushedToCell){
	    boolean ok = false;
		// Refuses while a native call is in progress, and needs a Registered primary account. ok
		// becomes true as soon as dialNative is invoked; its outcome is not checked. aPushedToCell
		// is passed through to the native dial.
		if (mPhoneController.isNativeCallInProgress()) {
            Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
		} else {
		    Account primary_account = (Account)mAccountCtrl.getPrimaryAccount();
		    if (null != primary_account && primary_account.getAccountStatus().equals(EAccountStatus.Registered)) {
		            String csNumber = primary_account.getStr(EAccSetting.GenbandAccGrabberCSNumber);
		            Log.i(LOG_TAG, "Calling circuit switched cell number " + csNumber);
		            mPhoneController.dialNative(csNumber, aPushedToCell);
		            ok = true;
		    } else {
		        Log.w(LOG_TAG, "Can not complete dialCSNumber. No valid primary account!");
		    }
		}
		return ok;
	}
	
	@Override
    public boolean pushToCell(String aDisplayName) {
        // The named account must be Registered and have push-to-cell enabled. The number dialed
        // then comes from the primary account through dialCSNumber, not from the named account.
        Account account = getAccount(aDisplayName);
        
        if (null == account || !account.getAccountStatus().equals(EAccountStatus.Registered)){
            Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
        } else {
            if (account.getBool(EAccSetting.GenbandAccEnablePushToCell)) {
                return dialCSNumber(true);
            } else {
                Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aDisplayName);
            }
        }
        return false;
    }
	
	@Override
    public boolean pullCall(String aDisplayName) {

        // Always returns true. It dials the primary account's handoff number as a PullCall,
        // passing aDisplayName in the domain position, and does nothing when there is no primary
        // account or the handoff number is null or empty.
        IAccountsCtrlActions accCtrl = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
        Account account = accCtrl.getPrimaryAccount();
        if (account != null) {
        	if (account.getHandOffNumber() != null && !account.getHandOffNumber().equals(""))
        		pullCall(account.getHandOffNumber(), aDisplayName);
        }
        return true;
    }
	
	@Override
	public boolean isPushedToCell() {
		return mPhoneController.isPushedToCell();
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> aSettings) {
	}


	/**
	 * Sent once from onUiCtrlShutDown, after all detachments.
	 */
	private void fireOnShutdown() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPhoneUIShutdown();
			}
        });
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Firer's
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void fireOnPhoneStateChanged(final EPhoneUIState aNewPhoneState) {
		// notifyObserver runs this action against the attached observers; the new state goes out
		// with a null second argument.
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPhoneStatusChanged(aNewPhoneState, null);
			}
		});
	}
	
	private void fireOnUIEventCallback(final int aaArgs, final Object aOpaque[]) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
			  aObserver.onUIEventCallback(aaArgs, aOpaque);
			}
		});
	}

	private void fireOnNewCommLog(final ICommLog aCommLog) {
	    notifyObserver(new INotificationAction<IPhoneUIObserver>() {
	        public void execute(IPhoneUIObserver aObserver) {
	            aObserver.onNewCommLog(aCommLog);
	        }
	    });
	}
	
	private void fireOnGoodQualityProven() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
		        aObserver.onGoodQualityProven();
			}
		});
	}
	
	private void fireOnPktLossInfo(final int aLossRatio) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onPktLossInfo(aLossRatio);
			}
		});
	}
	
	private void fireOnPoorNetworkQuality(final boolean isPoor) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
		        aObserver.onPoorNetworkQuality(isPoor);
			}
		});
	}	
	private void fireOnCallQualityChanged(final int quality) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onCallQualityChanged(quality);
            }
        });
    }
	private void fireOnWiredHeadsetStateChanged(final boolean aNewState){
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onWiredHeadsetStateChanged(aNewState);
			}
        });
	}
	
	private void fireOnBlueToothStateChanged(final boolean aNewState){
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onBlueToothStateChanged(aNewState);
			}
        });
	}
	
	private void fireOnCallDataUpdated(final CallData aCall){
		// Relays phone-controller call data updates unchanged; OnCallDataUpdated below is its only
		// caller.
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.OnCallDataUpdated(aCall);
			}
        });
	}
	
	private void fireOnMissedCall(){
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onMissedCall();
			}
        });
	}
	
	private void fireOnForceCallUi(){
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			public void execute(IPhoneUIObserver aObserver) {
				aObserver.onForceCallUi();
			}
        });
	}
	
	/**
	 * The audio-fix helpers delegate to the phone controller; onNoAudioFix below notifies
	 * observers directly, without a separate fire method.
	 */
	public boolean tryToFixAudio(CallData callData, EConnType ntkType) {
		return mPhoneController.tryToFixAudio(callData, ntkType);
	}
	
	public void doNotFixAudio(EConnType ntkType, String eventType) {
		mPhoneController.doNotFixAudio(ntkType, eventType);
	}
	
	public void onNoAudioFix(final CallData callData, final EConnType ntkType) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onNoAudioFix(callData, ntkType);
            }
        });
	}
	
	@Deprecated
	private void fireOnSetPhoneNumber(final String phoneNumber) {
	    // The choice is made per observer when the action runs: if any call exists, the number is
	    // offered as an added call, otherwise as a fresh number to dial. The call list is copied
	    // again for each observer.
	    notifyObserver(new INotificationAction<IPhoneUIObserver>() {
	        public void execute(IPhoneUIObserver aObserver) {
	            if (getCallListCopy().size() > 0) {
                    aObserver.onSetAddCallPhoneNumber(phoneNumber);
	            } else {
	                aObserver.onSetPhoneNumber(phoneNumber);
	            }
	        }
	    });
	}
	
    @Override
    public void onDataConnected(final EConnType con_type) {
        fireOnDataConnectionChanged(con_type);
    }
    
    @Override
    public void onDataDisconnected() {
        // A data disconnection is reported to observers as EConnType.None through the same
        // callback as a connection.
        fireOnDataConnectionChanged(EConnType.None);
    }
    
    @Override
    public void onConnectionLost(String networkName) {
	    // Shows a long toast with the localized connection-lost text followed by the network name.
	    CustomToast.makeCustText(mContext, mContext.getString(R.string.tConnectionLost) + ": " + networkName, Toast.LENGTH_LONG).show();     
    }

    private void fireOnDataConnectionChanged(final EConnType con_type) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onDataConnectionStatusChanged(con_type);
            }
        });
    }
    	
	public void regEventLogout() {
		
		// Scans every account. For each Deregistered account, it plays the IM notification sound
		// if the screen is off. Only the first such account, and only while idle or just after a
		// call, triggers logout and the regevent dialog; loggedOut stops repeats. During a call
		// only the sound plays, and the logout waits for the eCallEnded transition in
		// onPhoneStateChanged.
		Log.i(LOG_TAG, "regeventLogout is called.");
		
	    List<Account> accList = ((AccountsCtrl)mController.getAccountsCtrl()).getAccounts();
	    boolean loggedOut = false;
	    for(int i=0; i< accList.size(); i++) {
	    	Account acc = accList.get(i);
	    	Log.i(LOG_TAG, "acc status - " + acc.getAccountStatus());
	    	if(acc.getAccountStatus() == EAccountStatus.Deregistered){
	    		Log.i(LOG_TAG, "c state - " + mState);
	    		ProvisioningUiCtrl provisioningUICBase = (ProvisioningUiCtrl) mUiCtrl.getProvisioningUICBase();
	    		
	    		PowerManager pm = (PowerManager)mUiCtrl.getContext().getSystemService(Context.POWER_SERVICE);
                if (!pm.isScreenOn())
                    mUiCtrl.getImUICBase().getUICtrlEvents().playNotificationSound();
                
	    		
	    		// when not in a call: log out, show the regevent dialog and, if our own
	    		// package is on top while the main activity is stopped or paused, bring it to the foreground
	    		if(!loggedOut && (mState == EPhoneUIState.eIdle || mState == EPhoneUIState.eCallEnded)) {
	    			
	    			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    			// getRunningTasks(1) returns at most the most recent task; its top activity's
	    			// package is compared with this app's package.
	    			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	    			ComponentName componentInfo = taskInfo.get(0).topActivity;
	    			String runActivityName = componentInfo.getPackageName();
	    			String ownActivityName = mContext.getPackageName();
	    			

	    			provisioningUICBase.logOut();
                    provisioningUICBase.showRegeventDialog();
	    			loggedOut = true;

	    			// From Stopped or Paused the main activity is also brought to the foreground.
	    			if(mUiCtrl.getMainActivityState() == EActivityState.Stopped
                            || mUiCtrl.getMainActivityState() == EActivityState.Paused ) {
	    			    if(runActivityName.equals(ownActivityName))
	    			    mUiCtrl.bringMainActivityToForeground(null);
	    			}
	    		}
	    	}
	    }
	}

    public void onAccountStatusChanged(Account account) {
        // Any transition to Deregistered reruns the full account scan in regEventLogout, not just
        // a check of this account.
        if(account.getAccountStatus() == EAccountStatus.Deregistered){
        	 Log.i(LOG_TAG, "regeventlogout called from onAccountStatusChanged EAccountStatus = " + account.getAccountStatus());
        	regEventLogout();
        }
    }

	/**
	 * Primary-account, account-list and voicemail-number changes need no UI phone action.
	 */
	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChanges) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {}

	@Override
	public void OnCallDataUpdated(CallData aCall) {
		fireOnCallDataUpdated(aCall);
	}
	// IConnectivityCtrlObserver
	@Override
	public void onDataConnected(EDataConType aDataConType, IConnectivityEvents.ECellType aCellType, boolean aHasActivePhoneCall) {}

	/**
	 * These IConnectivityCtrlObserver callbacks are ignored; data connection changes reach
	 * observers through the INetworkCtrlObserver onDataConnected and onDataDisconnected pair
	 * instead.
	 */
	@Override
	public void onDataDisconnected_() {}
	
	@Override
	public void onDataSuspended(boolean aIsSuspended) {}

	@Override
	public void onCellModeChanged(boolean aIsCellMode) {}
	
	@Override
	public void onServiceStatusChanged(EServiceState aEServiceState) {
		// Service state changes go straight to the UI observers.
		fireOnServiceStatusChanged(aEServiceState);
	}
	private void fireOnServiceStatusChanged(final EServiceState status) {
	    notifyObserver(new INotificationAction<IPhoneUIObserver>() {
	        public void execute(IPhoneUIObserver aObserver) {
	            aObserver.onServiceStatusChanged(status);
	        }
	    });
	}
	
	///////////////////////////////////////////////////////////////////////////
	// IPhoneCtrlObserver
	///////////////////////////////////////////////////////////////////////////
	
	@Override
  public void OnNativeCallTerminated() {
	  // Native call termination is only relayed; mState is not changed here.
	  fireOnNativeCallTerminated();
  }
	
  private void fireOnNativeCallTerminated() {
    notifyObserver(new INotificationAction<IPhoneUIObserver>() {
		public void execute(IPhoneUIObserver aObserver) {
		  aObserver.onNativeCallTerminated();
	    }
    });
  }

  @Override
  public void OnVQmonServerPostFinished(boolean aSucceed, Exception aExp) {
    // VQmon results are only logged; a failure or exception has no further effect.
    if (aExp == null)
      Log.d(LOG_TAG, "VQmon POST had no exceptions");
    else
      Log.w(LOG_TAG, "VQmon POST had exception ", aExp);
    if (aSucceed)
      Log.d(LOG_TAG, "VQmon POST was a success");
    else
      Log.w(LOG_TAG, "VQmon POST failed");
  }

  @Override
  public String getFormattedNumber(String aNumber, boolean isInternational) {
	  // Number formatting is left entirely to the phone controller.
	  return mPhoneController.getFormattedNumber(aNumber, isInternational);
  }

  private void fireOnMicrophoneMuteChanged(){

    notifyObserver(new INotificationAction<IPhoneUIObserver>(){
        @Override
        public void execute(IPhoneUIObserver aObserver) {
            aObserver.onMicrophoneMuteStateChanged();
        }});
  } 
    
    @Override
    public void onMicrophoneMuteChanged() {
        // Only tells observers that the mute state changed; they must query the new state
        // themselves.
        fireOnMicrophoneMuteChanged();

    }

	@Override
	public void onForceCallUi() {
		// Relays the phone controller's request to show the call UI.
		fireOnForceCallUi();

	}
	
	public void onNativeDialedNumber(String aNumber) {
		// The native dial, callback, ringtone and audio-revert requests below pass straight to the
		// phone controller without checks.
		mPhoneController.onNativeDialedNumber(aNumber);
	}
	
	public void callBack(String aNumber) {
		mPhoneController.callBack(aNumber);
	}

	@Override
	public void muteRingtone() {
		mPhoneController.muteRingtone();
		
	}

    @Override
    public void revertFixAudio() {
        mPhoneController.revertFixAudio();
        
    }

}
