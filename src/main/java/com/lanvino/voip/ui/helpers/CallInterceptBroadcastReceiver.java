/*
 * Intercepts calls placed from the native dialer and reroutes them into the VoIP app. onReceive
 * reads the dialed number from the ordered broadcast's result data. It skips broadcasts marked
 * with the BRIA_FIRED extra, a number matching the one-shot static mIgnoreNumber, and emergency
 * numbers while filtering is on. It then checks the primary account and the CallIntercept setting:
 * "Always" starts BriaVoipService, "Ask" opens CallSelectActivity, and both clear the result data.
 * The controller references come only from the one-argument constructor; without them, onReceive
 * returns before the account check.
 */
package com.lanvino.voip.ui.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.customelements.internal.views.BriaQuickContactBadge;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class CallInterceptBroadcastReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = CallInterceptBroadcastReceiver.class.getSimpleName();
	
	/**
	 * onReceive leaves alone any broadcast whose extras hold true under this key, and both intents
	 * built below carry it as well.
	 */
	public static final String BRIA_FIRED = "ExtrasBroadcastKey";	
	/**
	 * Number let through once: a matching dialed number is not intercepted, and onReceive resets
	 * the field straight away. Being static, it is shared by every instance of this receiver.
	 */
	public static String mIgnoreNumber = ""; // out-dial interception
	
	private IUIController mUic = null;
	private ISettingsUiCtrlActions mSettingsUICtrl;
	private IPhoneUIEvents mPhoneUICtrl;
	
	public CallInterceptBroadcastReceiver () {
		Log.d(LOG_TAG, "Default constructor called");
	}
		
	/**
	 * Caches the settings and phone event interfaces. With null, all three fields stay null and
	 * onReceive returns before reaching the primary account.
	 */
	public CallInterceptBroadcastReceiver(IUIController uictrl) {
		if(uictrl != null) {
			mUic = uictrl;
			mSettingsUICtrl = mUic.getSettingsUICBase().getUICtrlEvents();
			mPhoneUICtrl = mUic.getPhoneUICBase().getUICtrlEvents();
		} else {
			Log.e(LOG_TAG, "Invalid reference to UIController! (uictrl = null)");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "onReceive() action = " + intent.getAction());
		
        Validator.compileSchemesPattern(context);
        
        // For ACTION_NEW_OUTGOING_CALL the result data holds the number being dialed; null means
        // the call was already cancelled.
        String dialed_number = getResultData();
        
        // true when the broadcast was fired from inside Bria
        boolean fromBria =
        	intent.getExtras().getBoolean(BRIA_FIRED);
        // Case-insensitive match, and a null dialed number never matches.
        boolean ignoredNumber = (dialed_number != null && dialed_number.equalsIgnoreCase(mIgnoreNumber))
        		                ? true 
        		                : false;
        if( ignoredNumber ) {
        	// Consuming the ignore number here makes it apply to a single broadcast only.
        	mIgnoreNumber = "";
        }
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) &&
           dialed_number != null &&
           !fromBria &&
           !ignoredNumber) {
        	
        	List<String> emergencyNumbers = null;
        	if(mSettingsUICtrl != null)  {
        		emergencyNumbers = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
        	}
        	
        	// Without a settings controller, filtering defaults to on, and isEmergencyNumber gets
        	// a null list.
        	boolean isEmergencyNumberFilteringOn = (mSettingsUICtrl != null ?
							        		mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering) : true);
            if(isEmergencyNumberFilteringOn && Validator.isEmergencyNumber(emergencyNumbers, dialed_number)) {
            	// Returning leaves the result data untouched, so the native dialer places the
            	// emergency call itself.
            	return; // Execution will continue automatically
            }
            
            if (mPhoneUICtrl != null) {
            	// Reported before the account and setting checks, so the phone controller hears of
            	// the number even when the call is not intercepted.
            	mPhoneUICtrl.onNativeDialedNumber(dialed_number);
            }
            
            Log.d(LOG_TAG, "ACTION_NEW_OUTGOING_CALL data = " + dialed_number);
            
            if(mUic == null)
            {
            	Log.e(LOG_TAG, "Missing reference to UIController! (mUic = null)");
            	return;
            }
            
            Account primaryAccount = 
                mUic.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            // Without an enabled primary account, the call is left to the native dialer.
            if (primaryAccount == null || !primaryAccount.isEnabled())
            {
                Log.e(LOG_TAG, "Primary account is not enabled");
            	return;
            }
            
            // Compared against enum names. Any value other than Always or Ask falls through with
            // the result data unchanged, so the native call proceeds.
            String callInterceptSetting = ((ISettingsUiCtrlActions)(mUic.getSettingsUICBase()
                .getUICtrlEvents())).getStr(ESetting.CallIntercept);

            if (callInterceptSetting.equals(EInterceptType.Always.name()))
            {
                Log.i(LOG_TAG, "Intercepting and starting service");

                Intent i = new Intent(context, BriaVoipService.class);
                i.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
                i.putExtra("number", dialed_number);
                i.putExtra("EXTRA_INTENT_SOURCE", 
                    LOG_TAG + "#1 intSrcThis=" + this);
                i.putExtra(CallInterceptBroadcastReceiver.BRIA_FIRED, true);
                context.startService(i);
                
                // Null result data cancels the native call, so only the VoIP call goes ahead.
                setResultData(null);
            }//Call Intercept Settings set to "Always"
            else if(callInterceptSetting.equals(EInterceptType.Ask.name()))
            {
                Log.i(LOG_TAG, "Ask to intercept");
                Intent nextActivity = new Intent(context, CallSelectActivity.class);
                nextActivity.setAction("com.lanvino.voip.action.CALL_ASK");
                nextActivity.putExtra("number", dialed_number);
                // A receiver has no activity task of its own, so the activity must start in a new
                // task.
                nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextActivity.putExtra("EXTRA_INTENT_SOURCE",
                    LOG_TAG + "#2 intSrcThis=" + this);
                nextActivity.putExtra(CallInterceptBroadcastReceiver.BRIA_FIRED, true);
                context.startActivity(nextActivity);

                // Cancels the native call while the user chooses in CallSelectActivity.
                setResultData(null);                
            }//Call Intercept Settings set to "Ask"
        } else {
       		// Reached for other actions, a null number, a broadcast marked with BRIA_FIRED, or the
       		// one-shot ignored number.
       		Log.w(LOG_TAG, "Not processed! " + getStringInfo(intent, dialed_number, fromBria));
        }
        
        // reapply the stored initial call intercept setting, if any
        if((BriaQuickContactBadge.initialValue != null)
           && (mSettingsUICtrl != null)) {
        	// Reached only when none of the early returns above fired, whichever intercept branch
        	// ran.
        	mSettingsUICtrl.set(ESetting.CallIntercept, BriaQuickContactBadge.initialValue);
        }
	}

	private String getStringInfo(Intent intent, String dialed_number, boolean fromBria) {
		return "Intent action: " + intent.getAction() + " | Dialed number: "
				+ dialed_number + " | Fired from Bria: " + fromBria;
	}
}
