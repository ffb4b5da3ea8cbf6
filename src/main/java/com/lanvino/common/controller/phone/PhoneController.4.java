package com.lanvino.common.controller.phone;
import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.device.Device;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
                         implements INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver,
                                    IVideoCtrlObserver, ICallStateObserver, ILogObserver, ICallManagerObserver,
                                    ITAPISessionObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private IController mController;

    // Controller's actions and events objects used frequently throughout the class
    private ISettingsCtrlActions mSettings;

    /**
     * Upper bound on mCalls size; a new dial is refused once the count reaches it.
     */
    private int MAX_CALLS;

    private EPhoneState mPhoneState;


    private boolean mNativeCallInProgress;

    // Dial data to be called upon successfully performed RECORD_AUDIO permission operation.
    private DialData mDialData;

    // Call Manager is primary tool for handling telephony
    private CallManager mCallManager;

    private SoundManager mSoundManager;

    // list of current calls
    private List<CallData> mCalls;

    private EPhoneAudioOutput mPhoneAudioOutput;

    private IAccountsCtrlActions mAccounts;

    private BriaError mBriaError;

    /**
     * Set only after a successful dial; used when call() gets an empty destination.
     */
    private String mLastGoodDialledUri;

    private List<String> mEmergencyNumberList;

    // special variable set when we are in progress of making an emergency call via native dialer
    private static String mCleanNumberToBeCalledWithNativeDialer;

    // number passed by user. Used to preserve user input if needed for call log
    private String mNumberForCallLog;

    private Context mContext;

    private boolean mPushToCell;

    private String lOutUri,lNormalizedNumber;


    /**
     * Returns 0 when the attempt fails, with mBriaError set (the enterprise-call path leaves it
     * set on failure). Returns 2 when the number was handed to the native dialer. Returns 1
     * otherwise: placed, waiting on a hold, waiting on a permission, or consumed by a diagnostic
     * code.
     */
    private int call(String aDestination, String aNickname, String aContactDisplayName, boolean aSetupVideo,
                     boolean aWholeUri, CallData.ECallType aIntercomCallType, CallData.ECallType aCallType, boolean aDialPlanOnly, int aCallingMode)
    {
        Log.d(LOG_TAG, "call " + aDestination + " using " + aNickname +
                (TextUtils.isEmpty(aContactDisplayName) ? "" : (" " + aContactDisplayName)));

        Log.d(LOG_TAG, "offerVideo " + aSetupVideo + " forGrab="+aWholeUri +
                " intercomCallType="+aIntercomCallType+
                " callingMode="+aCallingMode+
                " mPushToCell=" + mPushToCell);

        // Only tablet builds check the microphone permission here. The arguments are kept in
        // mDialData so the dial can be redone once the permission is granted, and 1 tells the
        // caller the attempt is pending.
        if(!PermissionHandler.checkPermission( mContext, Manifest.permission.RECORD_AUDIO)
           && Utils.isTabletApp())
        {
            PermissionHandler.notify(Manifest.permission.RECORD_AUDIO,
                                     120,
                                     Utils.getResourceString("tPermissionMicrophone"),
                                     true);
            mDialData = new DialData(aDestination, aNickname, aContactDisplayName,
                    aSetupVideo, aWholeUri, aIntercomCallType,
                    aCallType, aDialPlanOnly,
                    aCallingMode);
            return 1;
        }

        // These destinations run diagnostic actions instead of dialing. The native crash hooks do
        // not return from this method, so if they come back, the destination is dialed as usual.
        if (aDestination!=null) {
            if (aDestination.equals("*****27274#####")) {
                throw new RuntimeException("Test crash");
            } else if (aDestination.equals("*****6272741#####")) {
                NativeCrashHandler.testCrash1();
            } else if (aDestination.equals("*****6272742#####")) {
                NativeCrashHandler.testCrash2();
            } else if (aDestination.equals("*****6272743#####")) {
                NativeCrashHandler.testCrash3();
            } else if (aDestination.equals("*****277378#####")) {
                Log.assertTrue(false, LOG_TAG, "Test assertion");
                Toast.makeText(mContext, "Assertion failed", Toast.LENGTH_LONG).show();
                return 1;
            } else if (aDestination.equals("*****3867#####")) {
                Utils.createHeapDump();
                LogUtils.logMemoryInfo();
                LogUtils.logDebugInfo();
                LogUtils.logLoadedClasses();
                Toast.makeText(mContext, "Heap dump completed", Toast.LENGTH_LONG).show();
                return 1;
            }
        }


        cancelGenbandSpecificCall();

        // first check whether emergency numbers are filtered
        if (mSettings.getBool(ESetting.EmergencyNumbersFiltering)
            && Validator.isEmergencyNumber(mEmergencyNumberList, aDestination))
        {
            Log.d(LOG_TAG, aDestination + " is emergency number. " +Utils.hasTelephony());
            // Only reached if the emergency check accepted a null destination; null is never
            // dialed as an ordinary number.
            if (aDestination == null) { //don't try to dial null like generic number
                return 1;
            }
            else
            if (Utils.hasTelephony()) {
                Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is "+ aDestination);
                // process call through native app

                if(!PermissionHandler.checkPermission( Utils.getContext(), Manifest.permission.CALL_PHONE))
                {
                    // Kept in a static field so the permission result can still place the native
                    // call after the request is answered.
                    mCleanNumberToBeCalledWithNativeDialer = aDestination;
                    PermissionHandler.notify(Manifest.permission.CALL_PHONE,
                                             107,
                                             Utils.getResourceString("tCallPhonePermMissingExpl"),
                                             true);
                    return 1;
                }
                else {
                    directCallToNative(aDestination);
                }

                return 2;
            } else {
                // Without telephony the emergency number is dialed over VoIP like any other
                // destination.
                Log.d(LOG_TAG, "Processing Emergency call over VoIP");
            }
        }
        else if (Validator.isEmergencyNumber(mEmergencyNumberList, aDestination)){
            // With filtering off, dialing an emergency number forces the battery saver to Never,
            // both in memory and through a committed update transaction so it persists.
            if ((EBatterySaverMode) mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class) != EBatterySaverMode.Never) {
                mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                //store updated battery saver value
                SettingsCtrl.SettingsUpdateTransaction updateTransaction = mSettings.startUpdateTransaction();
                updateTransaction.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                updateTransaction.commitUpdates();
            }
        }

        Account primaryAccount = mAccounts.getPrimaryAccount();
        Account broadworksAccount = mAccounts.getAccount(mSettings.getStr(ESetting.BroadWorksAccountId));

        // Enterprise calls are used only when the primary account is the configured enterprise
        // account, matched by nickname. A destination without "@" gets the primary account's
        // domain appended, e.g. "1234" becomes "1234@" plus that domain.
        if (mSettings.isBroadworksEnabled() &&
            primaryAccount != null &&
            broadworksAccount != null &&
            primaryAccount.getStr(EAccSetting.Nickname).equals(broadworksAccount.getStr(EAccSetting.Nickname)) &&
            mSettings.getBool(ESetting.BroadWorksEnterpriseCall))
        {
			try {
				String extension = aDestination;
				if (!extension.contains("@")) {
					// add domain to call extension
					extension = aDestination + "@" + primaryAccount.getStr(EAccSetting.Domain);
				}
				((IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents())
						.callEnterpriseNumber(extension);
			}
			catch (BroadWorksException e) {
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
						-100,
						Utils.getResourceString("tBroadWorksServerIsBroken") + "\n" +
						Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted"));
				return 0;
            }
        }
        else
        {
            Log.d(LOG_TAG, "Default case.");
            String aDestinationAfterDialPlan;
            // An empty destination redials the last successfully dialed URI; with none stored the
            // attempt fails.
            if(aDestination.length() == 0) {
                if(mLastGoodDialledUri.length() <= 0) {
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("msgNoAddressAvailable"));
                    return 0;
                } else {
                    aDestinationAfterDialPlan = mLastGoodDialledUri;
                }
            } else {
                aDestinationAfterDialPlan = aDestination;
            }

            if(mSettings.genbandEnabled()) {
                // While a native call is in progress, every dial is refused unless push-to-cell is
                // on.
                if(mNativeCallInProgress && !mPushToCell) {
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("msgNativeCallInProgress"));
                    Log.w(LOG_TAG, "Can not proceed with the call! Pure native call is in progreess.");
                    return 0;
                }
            } else if(mNativeCallInProgress && !mPushToCell) {
                String  lGenbandAccClidRestrictCode;
                if( mSettings.genbandEnabled()) {
                    String nickname = "";
                    if (primaryAccount != null) {
                        nickname = primaryAccount.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                    }
                    lGenbandAccClidRestrictCode = nickname;
                } else {
                    lGenbandAccClidRestrictCode = mSettings.getStr(ESetting.GrabCallSipUri);
                }

                // In this branch only a whole-URI dial or a dial of the grab-call code itself may
                // go ahead during a native call; a null code is compared as "".
                if (!aWholeUri && !aDestinationAfterDialPlan.equals(lGenbandAccClidRestrictCode==null?"":lGenbandAccClidRestrictCode)) {
                    {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                                -100,
                                Utils.getResourceString("msgNativeCallInProgress"));
                        Log.w(LOG_TAG, "Can not proceed with the call! Native call is in progreess.");
                        return 0;
                    }
                }
            }

            int resGenbandSpecificCall = genbandSpecificCall(primaryAccount, aDestinationAfterDialPlan, aNickname, aContactDisplayName,
                                                             aSetupVideo, aWholeUri, aDialPlanOnly, aCallingMode);
            // A nonzero result means the helper took over: positive maps to 1, negative to 0; only
            // zero continues here.
            if (resGenbandSpecificCall != 0) {
                Log.d(LOG_TAG, "Genband specific call. resGenbandSpecificCall=" + resGenbandSpecificCall);
                return resGenbandSpecificCall > 0 ? 1 : 0;
            }


            if (mCalls.size() >= MAX_CALLS) {
                Log.d(LOG_TAG, "Too many calls");
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                        -100,
                        Utils.getResourceString("msgTooManyCalls"));
                return 0;
            }

            if (primaryAccount != null) {
                if (((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents())
                        .getConnectivityCtrl().getConnectionType() == IConnectivityCtrlObserver.EDataConType.eCell) {
                    // On cellular data both the account flag and the global setting must allow
                    // VoIP.
                    if (!primaryAccount.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)) {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                                -100,
                                Utils.getResourceString("msgVoipCallsNotAllowed"));
                        Log.w(LOG_TAG, "Can not proceed with the call! No VoIP calls over cell data network are allowed.");
                        return 0;
                    }
                }
            }

            List<CallData> foregroundCalls = new ArrayList<CallData>();
            Log.d(LOG_TAG, "mCalls size " +mCalls.size());
            int onCallId = -1;
            // Scans the current calls under the list lock. A confirmed call not on hold becomes
            // the call to hold before dialing, and if several qualify the last one wins. Any
            // pending outbound attempt aborts this dial. Ringing or early inbound calls are
            // rejected as busy.
            synchronized (mCalls) {
                try {
                    for (CallData mCall : mCalls) {
                        Log.d(LOG_TAG, "mCall id " + mCall.getCallId() + " state " + mCall.getCallState().getValue());
                        if (mCall.getCallState() == ECallStates.STATE_CONFIRMED) {
                            if (!mCall.getOnHold()) {
                                onCallId = mCall.getCallId();
                                foregroundCalls.add(mCall);
                            }
                        } else if (mCall.getCallState() == ECallStates.STATE_CALLING
                                || (mCall.getCallState() == ECallStates.STATE_EARLY && mCall.getDirection() == 0)) {
                            // skip pending outbound call attempts, we are doing one already
                            Log.d(LOG_TAG, "Ignoring outbound attempt while one is pending");
                            foregroundCalls.clear();
                            mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                                    -100,
                                    Utils.getResourceString("tOutgoingCallInProgress"));
                            return 0;
                        } else if (mCall.getDirection() == 1 && (mCall.getCallState() == ECallStates.STATE_INCOMING || mCall.getCallState() == ECallStates.STATE_EARLY)) {
                            Log.d(LOG_TAG, "Rejecting incoming call, since we are placing an outbound call");
                            mCallManager.hangupCallBusy(mCall.getCallId());
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "CallData error "+e);
                }
            }

            Account account = null;
            // With no nickname, the primary account is used if registered. Otherwise the first
            // active SIP account is used and also made primary.
            if(TextUtils.isEmpty(aNickname)) {
                // pick primary account
                Log.d(LOG_TAG, "aNickname is empty or null.");
                if(mAccounts.getPrimaryAccount() != null) {
                    Log.i(LOG_TAG, "Primary account exists");
                    if(mAccounts.getPrimaryAccount().getAccountStatus().isRegistered()) {
                        Log.i(LOG_TAG, "Primary account registered");
                        account = mAccounts.getPrimaryAccount();
                    }
                    else {
                        Log.i(LOG_TAG, "Primary account not registered, choosing a secondary account, if possible");
                        List<Account> activeAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
                        if(activeAccounts.size() != 0) {
                            Log.i(LOG_TAG, "Found secondary account making it Primary");
                            account = activeAccounts.get(0);
                            mAccounts.setPrimaryAccount(account);
                            Log.i(LOG_TAG,account.getStr(EAccSetting.Nickname) + " is no the Primary Account");
                        }
                    }
                }
                if(account == null) {
                    Log.e(LOG_TAG, "Primary account not found!");
                }
            }
            else { // pick corresponding account
                Log.d(LOG_TAG, "aNickname is " + aNickname);
                List<Account> accounts = mAccounts.getAccounts();
                for(Account acc:accounts){
                    Log.d(LOG_TAG, "Account " +acc.getStr(EAccSetting.Nickname)+", " +
                                   (acc.getAccountStatus().isRegistered() ? "registered" : "not registered").toString());
                    if(aNickname.equals(acc.getStr(EAccSetting.Nickname))) {
                        // A matching but unregistered account falls back to the first active SIP
                        // account, which is promoted to primary. The loop keeps going, so a later
                        // registered match can still replace it.
                        if(acc.getAccountStatus().isRegistered())
                        {
                            account = acc;
                            break;
                        }
                        else
                        {
                            //certain account is not registered, try to find the first available
                            List<Account> activeAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
                            if (activeAccounts.size() !=0) {
                                account = activeAccounts.get(0);
                                mAccounts.setPrimaryAccount(account);
                            }
                        }
                    }
                }
            }
            if(account == null) {
                // couldn't find the account or find available one
                Log.w(LOG_TAG,"Unable to retrieve account info "+aNickname);
                account = mAccounts.getPrimaryAccount();
                if(account == null) {
                    Log.e(LOG_TAG,"Primary account not found!");
                }
                // The primary fallback is rejected when it is missing or is neither registered nor
                // Deregistered. A Deregistered account passes here but is refused just below with
                // its own message.
                if(account == null || (account.getAccountStatus()!=EAccountStatus.Deregistered && !account.getAccountStatus().isRegistered())){
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("tNoActiveAccount"));
                    //Account havent be chosen, this is a dead end.
                    for (CallData c : foregroundCalls) {
                        Log.d(LOG_TAG, "call id " + c.getCallId() + " was held due to failed call (1)");
                    }
                    foregroundCalls.clear();
                    return 0;
                }
            }

            if(account.getAccountStatus() == EAccountStatus.Deregistered) {
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC
                        , -100
                        , Utils.getResourceString("tCannotPlaceCallMessage"));
                for (CallData c : foregroundCalls) {
                    Log.d(LOG_TAG, "call id " + c.getCallId() + " was held due to failed call (1)");
                }
                foregroundCalls.clear();
                return 0;
            }

            rearrangeCallingString(aDestinationAfterDialPlan, account, aDialPlanOnly);

            // Video is offered only if the account has video enabled, and the caller asked for it
            // or the account always offers it.
            final boolean doOfferVideo = mAccounts.isVideoEnabled(account) && (aSetupVideo || account.getBool(EAccSetting.AlwaysOfferVideo));

            sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VoiceCall);
            if (doOfferVideo) {
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VideoCall);
            }

            // ZTE workaround - setting volume to 0;
            boolean bChangeVolumes = false;
            int lVolumeAlarm = -1;
            int lVolumeDTMF = -1;
            int lVolumeMusic = -1;
            int lVolumeNotification = -1;
            int lVolumeRing = -1;
            int lVolumeSystem = -1;
            int lVolumeCall = -1;
            // Every stream volume is saved and each nonzero stream muted before dialing. They are
            // restored only when dial returns a valid id, and only streams that were nonzero, e.g.
            // ring at 5 is set to 0 here and back to 5 after a successful dial.
            if(Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE &&
               mContext != null) {
                bChangeVolumes = true;
                AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                lVolumeAlarm = am.getStreamVolume(AudioManager.STREAM_ALARM);
                lVolumeDTMF = am.getStreamVolume(AudioManager.STREAM_DTMF);
                lVolumeMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                lVolumeNotification = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                lVolumeRing = am.getStreamVolume(AudioManager.STREAM_RING);
                lVolumeSystem = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
                lVolumeCall = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                Log.d(LOG_TAG, "Volumes1: " +
                        lVolumeAlarm+" "+
                        lVolumeDTMF+" "+
                        lVolumeMusic+" "+
                        lVolumeNotification+" "+
                        lVolumeRing+" "+
                        lVolumeSystem+" "+
                        lVolumeCall);
                if(lVolumeAlarm > 0){
                    am.setStreamVolume(AudioManager.STREAM_ALARM,0,0);
                }
                if(lVolumeDTMF > 0){
                    am.setStreamVolume(AudioManager.STREAM_DTMF,0,0);
                }
                if(lVolumeMusic > 0){
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
                }
                if(lVolumeNotification > 0){
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,0,0);
                }
                if(lVolumeRing > 0){
                    am.setStreamVolume(AudioManager.STREAM_RING,0,0);
                }
                if(lVolumeSystem > 0){
                    am.setStreamVolume(AudioManager.STREAM_SYSTEM,0,0);
                }
                if(lVolumeCall > 0){
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,0,0);
                }
            }
            mSoundManager.requestAudioFocus();
            mSoundManager.setAudioOutput(mPhoneAudioOutput);


			// Keeps the URI before any prefix is added; the error text, the failed-call log entry
			// and the domain comparison all use this unprefixed form.
			String lOutUriWithoutClid = lOutUri;
            if(mSettings.genbandEnabled() && primaryAccount!=null){
                if(primaryAccount.getBool(EAccSetting.CallNumberDisplayBlocking)) {
                    String lGenbandAccClidRestrictCode = primaryAccount.getStr(EAccSetting.GenbandAccClidRestrictCode);
                    if (!TextUtils.isEmpty(lGenbandAccClidRestrictCode)) {
                        StringBuilder lStrBuilder = new StringBuilder();
                        int lPrefixLength = 0;
                        // Example: "sip:1234@host" with restrict code "PRE" becomes
                        // "sip:PRE1234@host"; a URI without "sip:" just gets the code in front.
                        if (lOutUri.startsWith("sip:")) {
                            lStrBuilder = lStrBuilder.append("sip:");
                            lPrefixLength = 4;
                        }
                        lStrBuilder = lStrBuilder.append(lGenbandAccClidRestrictCode)
                                .append(lOutUri = lOutUri.substring(lPrefixLength));
                        lOutUri = lStrBuilder.toString();
                        Log.i(LOG_TAG, "applying Genband Call Number Display Blocking for the outgoing call.");
                    } else {
                        Log.e(LOG_TAG, "GenbandClidRestrictCode is null or empty.");
                    }
                }
            }

            final String nickName = account.getStr(EAccSetting.Nickname);
            // final copies for use inside the listener
            final Account outboundAccount = account;
            // lOutUri and lNormalizedNumber are instance fields, not captured copies, so the
            // listener reads whatever they hold when it runs; only the values copied into finals
            // here are fixed at this point.
            final int heldCallId = onCallId;
            final boolean volAdjusted = bChangeVolumes;
            final int volAlarm = lVolumeAlarm;
            final int volDTMF = lVolumeDTMF;
            final int volMusic = lVolumeMusic;
            final int volNotification = lVolumeNotification;
            final int volRing = lVolumeRing;
            final int volSystem = lVolumeSystem;
            final int volCall = lVolumeCall;
			CallFeatureListener oncallfeatureListener = new CallFeatureListener() {
				@Override
				public void featureCompleted(CallFeatureEvent event) {
					// A negative id means the dial failed.
					int callId = mCallManager.dial(lOutUri, nickName, doOfferVideo, aCallType, aIntercomCallType);

					if(callId < 0) { // call exception or invalid argument
						Log.d(LOG_TAG,"Call Failed "+lOutUri);

						// The phone state goes back to idle only if no other call is still active.
						if(mCalls.size() == 0) { // first call
							resetPhoneState(EPhoneState.eIdle);
						}

						String msg ;
						// The failure message prefers the normalized number and falls back to the
						// unprefixed URI.
						if(lNormalizedNumber != null && lNormalizedNumber.length() > 0) {
							msg = String.format(Utils.getResourceString("tPhoneTabCallFailedUsingAcc"), lNormalizedNumber, nickName);
						} else {
							msg = String.format(Utils.getResourceString("tPhoneTabCallFailedUsingAcc"), lOutUriWithoutClid, nickName);
						}
						msg += "\n\n"+String.format(Utils.getResourceString("tTryPlaybackStream"),
								Utils.getResourceString("tPlaybackStream"),
								Utils.getResourceString("tAdvancedSettings"),
								Utils.getResourceString("tDeviceHardware"));
						mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC
								, -100
								,msg);
						// A failed attempt is still logged as a terminated outgoing entry with
						// zero duration and call id -1, so the user sees it in history.
						CommLog missedCall = new CommLog();
						missedCall.setCallDuration(0L);
						missedCall.setStatus(0);
						missedCall.setTime(new Date());
						missedCall.setCallStatus(ICommLog.ECallStatus.CALL_STATUS_TERMINATED);
						missedCall.setDirection(0);
						missedCall.setCallFilterType(LocalCallLogController.ECallLogFilterType.ALL);

						CallData callData = new CallData(-1, lOutUriWithoutClid);
						callData.setCallType(aIntercomCallType);
						callData.setAccountNickname(outboundAccount.getStr(EAccSetting.Nickname));
						callData.setCallState(ECallStates.STATE_CALLING);
						callData.setPrevCallState(callData.getCallState());
						callData.setDirection(0);
						if (TextUtils.isEmpty(aContactDisplayName)) {
							updateCallDataFromContacts(aDestinationAfterDialPlan, callData);
						} else {
							callData.setContactDisplayName(aContactDisplayName);
						}
						if (mNumberForCallLog != null) {
							callData.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
						}
						missedCall.setDisplayName(callData.getRemoteDisplayName());
						missedCall.setAccountNickname(callData.getAccountNickname());
						missedCall.setOrigCallId(callData.getCallId());
						//no recording file
						missedCall.setRecordingFile("");

						fireOnNewCommLog(missedCall);
					} else {
						if (volAdjusted) {
							AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
							if(volAlarm > 0){
								am.setStreamVolume(AudioManager.STREAM_ALARM,volAlarm,0);
							}
							if(volDTMF > 0){
								am.setStreamVolume(AudioManager.STREAM_DTMF, volDTMF, 0);
							}
							if(volMusic > 0){
								am.setStreamVolume(AudioManager.STREAM_MUSIC, volMusic, 0);
							}
							if(volNotification > 0){
								am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volNotification, 0);
							}
							if(volRing > 0){
								am.setStreamVolume(AudioManager.STREAM_RING, volRing, 0);
							}
							if(volSystem > 0){
								am.setStreamVolume(AudioManager.STREAM_SYSTEM, volSystem, 0);
							}
							if(volCall > 0){
								am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volCall, 0);
							}
							int lVolumeAlarm1 = am.getStreamVolume(AudioManager.STREAM_ALARM);
							int lVolumeDTMF1 = am.getStreamVolume(AudioManager.STREAM_DTMF);
							int lVolumeMusic1 = am.getStreamVolume(AudioManager.STREAM_MUSIC);
							int lVolumeNotification1 = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
							int lVolumeRing1 = am.getStreamVolume(AudioManager.STREAM_RING);
							int lVolumeSystem1 = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
							int lVolumeCall1 = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
							Log.d(LOG_TAG, "Volumes2: " +
									lVolumeAlarm1+" "+
									lVolumeDTMF1+" "+
									lVolumeMusic1+" "+
									lVolumeNotification1+" "+
									lVolumeRing1+" "+
									lVolumeSystem1+" "+
									lVolumeCall1);
						}

						CallData callData = mCallManager.getCall(callId);
						String domain = compareExtension(lOutUriWithoutClid, outboundAccount.getStr(EAccSetting.Domain));
						// The call held before dialing is tagged with the new call's id as the
						// call that forced the hold.
						if(heldCallId != -1) {
							CallData callData2 = mCallManager.getCall(heldCallId);
							if(callData2 != null) {
								callData2.setForcedHoldByVOIPCall(true);
								callData2.setForcedHoldByVOIPCallId(callId);
							}
						}
						// When an extension domain is found, the log number gets "@domain"; under
						// the build check below, numeric users stay bare.
						if(domain != null) {
							callData.setRemoteUserNoDialPlanApplied(callData.getRemoteUser()+"@"+domain);
							if (Utils.isPhytter() && Validator.isNumeric(callData.getRemoteUser())) {
								callData.setRemoteUserNoDialPlanApplied(callData.getRemoteUser());
							}
						}

						// Stores the possibly prefixed URI; an empty destination on a later call
						// redials exactly this string.
						mLastGoodDialledUri = lOutUri;
						// The number as typed by the user replaces the logged remote user, except
						// when the feature check on the remote user applies.
						if (mNumberForCallLog != null) {
							if (!genbandQSfeature(callData.getRemoteUser())) {
								callData.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
							}
						}

						// Presence switches to on-the-phone only when the app manages presence and
						// presence is active rather than passive. The user must be available or
						// connected with no custom note. The earlier presence is saved on the call
						// and the controller.
						if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) && mSettings.getBool(ESetting.ImPresence) &&
								!mSettings.getBool(ESetting.FeaturePassivePresence) &&
								mSettings.checkAppFeature(ESetting.FeatureImps)) {
							Presence presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();
							if(presence != null && (presence.getStatus()== Presence.EPresenceStatus.eAvailable || presence.getStatus() == Presence.EPresenceStatus.eConnected)) {
								if(TextUtils.isEmpty(presence.getRealPresenceNote())) {
									callData.setPreCallPresence(presence);
									setPreCallPresence(presence);
									Presence presence1 = new Presence(null, null);
									presence1.setStatus(Presence.EPresenceStatus.eOnThePhone);
									((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(presence1, false);
								}
							}
						}

						updateCallDataAsync(aDestinationAfterDialPlan, callData, aContactDisplayName);
						Log.d(LOG_TAG, "mCalls size =" + mCalls.size());
						mSoundManager.requestAudioFocus();
						fireOnPowerManagerActivate();
						// The phone state moves to ringing only after a successful dial.
						mPhoneState = EPhoneState.eRinging;
						fireOnPhoneStateChanged(mPhoneState);
					}
				}
			};
            // With an active call, the dial happens only inside the hold-completion callback, and
            // 1 is returned before any dial; a later dial failure surfaces only through mBriaError
            // and the comm log entry written by the listener.
            if(onCallId != -1) {
                if(!mCallManager.hold(onCallId, oncallfeatureListener)){
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("tErrorOnCall"));
                    return 0;
                }
                return 1;
            } else {
				// Without a call to hold, the listener runs synchronously with a null event, which
				// it never reads.
				oncallfeatureListener.featureCompleted(null);
            }
        }

        // Reached after the enterprise-call path and after a synchronous dial attempt, including
        // one where dial returned a negative id; failure there is reported through mBriaError, not
        // the return value.
        return 1;
    }

}
