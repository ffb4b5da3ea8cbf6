package com.lanvino.common.controller.phone;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import java.util.List;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
implements INetworkCtrlObserver
                , IPhoneCtrlCallStat
                , IPhoneCtrlEvents
                , ISettingsObserver
                , IVideoCtrlObserver
                , ICallStateObserver
                , ILogObserver
                , ICallManagerObserver
                , ITAPISessionObserver
{
	private final String LOG_TAG = PhoneController.class.getSimpleName();

	private IController mController;
	private Context mContext;
	private List<CallData> mCalls;
	private IPhoneCtrlEvents.EPhoneState mPhoneState;

	private SoundManager mSoundManager;
	private IAccountsCtrlActions mAccounts;
	private ISettingsCtrlActions mSettings;

	private CallManager mCallManager;
	private int MAX_CALLS;

	private boolean mNativeCallRinging, mNativeCallInProgress;
	private ActiveCallStats mCurrentCallStats;
	private boolean mPushToCell;
	private boolean mWaitingNative;

	private long mPreviousCallTime;
	private String mPreviousDialledNum;
	private boolean mRestoreDevice;
	private Handler mNativeForceHoldHandler;
	PowerManager.WakeLock incomingCallWakeLock;

	@Override
	public void OnCallStateChange(int callId) {
		CallData call = mCallManager.getCall(callId);
		ICallStateObserver.ECallStates newState = call.getCallState();
		ICallStateObserver.ECallStates prevState = call.getPrevCallState();
		Log.d(LOG_TAG, "OnCallStateChange: callId = " + call.getCallId() + " newState = " + newState + " oldState = " + prevState);
		Log.d(LOG_TAG, "OnCallStateChange: remoteUri = " + call.getRemoteUri() + " mWaitingNative=" + mWaitingNative + " mPushToCell=" + mPushToCell);
		if((call.getStatusCode() == 302) && ((!mSettings.genbandEnabled()) || (!mWaitingNative && !mPushToCell))) {
			Log.d(LOG_TAG,"Call has been forwarded, status code 302");
			return;
		}

		//reset mWaitingNative
		if(mWaitingNative && newState != ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
			mWaitingNative = false;
		}

		if (newState == ICallStateObserver.ECallStates.STATE_ATTEMPT_OUTCALL) {
			long now = SystemClock.elapsedRealtime();
			// ignore a repeated dial of the same number within 3 seconds
			if (mPreviousDialledNum.equals(call.getRemoteUri()) && now - mPreviousCallTime < 3000) {
				Log.d(LOG_TAG, "Skipping redundant Bria call " + call.getRemoteUri());
				return;
			}
			mPreviousDialledNum = call.getRemoteUri();
			mPreviousCallTime = now;
			call(call.getRemoteUri(), "", "", false, false, CallData.ECallType.Generic, CallData.ECallType.Generic, false, 1);
		} else if (newState == ICallStateObserver.ECallStates.STATE_INCOMING) {
			Log.d(LOG_TAG, "Incoming Call");
			if (mSettings.isBroadworksEnabled() && !mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
				call.setEnterpriseCall(((IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents()).isEnterpriseCallTimePeriod());
			}

			//forward the incoming call if call forwarding is set up
			if (mSettings.getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(mSettings.getStr(ESetting.ForwardToNumber))) {
				String forwardTo = applyDialPlan(mSettings.getStr(ESetting.ForwardToNumber), mAccounts.getPrimaryAccount());
				String remoteDomain = call.getRemoteDomain().trim();
				if (forwardTo.contains("@")) {
					if (!forwardTo.contains("sip")) {
						forwardTo = "sip:" + forwardTo;
					}
				} else {
					forwardTo = "sip:" + forwardTo + "@" + remoteDomain;
					if (remoteDomain.endsWith(">")) {
						forwardTo = forwardTo.substring(0, forwardTo.length() - 1);
					}
				}
				call.setForwardTo(forwardTo);
				mCallManager.callDisposition(call.getCallId(), ECallDispositionMode.callForward.ordinal(), forwardTo);
				return;
			}

			boolean rejectCall = false;
			int hangupCode = -1;
			if (mCalls.size() > MAX_CALLS) {
				Log.d(LOG_TAG, "Too many calls - Busy");
				rejectCall = true;
			}
			if (isAnyOtherCallInProgress(call.getCallId())) {
				Log.d(LOG_TAG, "decline incoming call");
				rejectCall = true;
			}
			if (mNativeCallInProgress) {
				Log.d(LOG_TAG, "native call in progress");
				rejectCall = true;
			}

			boolean doNotDisturb = false;
			Presence presence;
			if (mSettings.checkAppFeature(ESetting.FeatureImps) && mSettings.getBool(ESetting.ImPresence)
					&& (presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence()) != null
					&& presence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb) {
				Log.d(LOG_TAG, "Presence status is set to DND");
				rejectCall = true;
				doNotDisturb = true;
			}

			boolean writeLog = false;
			ECallDispositionMode mode = null;
			if (mSettings.genbandEnabled()) {
				Account primaryAccount = mAccounts.getPrimaryAccount();
				if (primaryAccount == null) {
					Log.e(LOG_TAG, "primaryAcc is null");
				} else if (!primaryAccount.getBool(EAccSetting.GenbandAccCCCDEnable)) {
					if (!primaryAccount.getBool(EAccSetting.GenbandAccPresentAllInCalls)) {
						int callingMode = primaryAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
						INetworkCtrlObserver.EConnType connType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
						if (connType != INetworkCtrlObserver.EConnType.CellLowSpeed && connType != INetworkCtrlObserver.EConnType.CellHighSpeed) {
							Log.d(LOG_TAG, "It's wifi network");
							if (primaryAccount.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
								callingMode = primaryAccount.getInt(EAccSetting.GenbandAccWifiCallingMode);
								if (callingMode != 1 && callingMode != 200) {
									rejectCall = true;
									hangupCode = 408;
								}
							}
						} else {
							Log.d(LOG_TAG, "It's cell network");
							boolean allowVoip = primaryAccount.getAllowVoipCallAcc() && mSettings.getBool(ESetting.AllowVoipCalls);
							if (!allowVoip || callingMode != 1 && callingMode != 200) {
								rejectCall = true;
								hangupCode = 408;
								writeLog = !allowVoip && callingMode == 200;
							}
						}
						Log.d(LOG_TAG, "OnCallStateChange: CCCD disabled. Calling Mode is  " + callingMode);
					} else {
						INetworkCtrlObserver.EConnType connType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
						if (connType == INetworkCtrlObserver.EConnType.CellLowSpeed || connType == INetworkCtrlObserver.EConnType.CellHighSpeed) {
							Log.d(LOG_TAG, "It's cell network");
							if (!primaryAccount.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)) {
								rejectCall = true;
								hangupCode = 408;
								writeLog = true;
							}
						}
					}
				} else if (!doNotDisturb) {
					mode = (ECallDispositionMode) primaryAccount.getEnum(EAccSetting.CallDisposition, ECallDispositionMode.class);
					Log.d(LOG_TAG, "OnCallStateChange: call disposition is " + mode.toString());
				}
			} else if (((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType() == IConnectivityCtrlObserver.EDataConType.eCell
					&& (!mAccounts.getAccount(call.getAccountNickname()).getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls))) {
				rejectCall = true;
			}

			if (!mSettings.getBool(ESetting.FeatureCallWaiting) && mCalls.size() > 1) {
				rejectCall = true;
			}
			if (mCurrentCallStats == null) {
				mCurrentCallStats = new ActiveCallStats(call.getCallId(), this);
			}
			updateCallDataAsync(call.getRemoteUser(), call);

			if (rejectCall && mode == null) {
				Log.d(LOG_TAG, "rejecting call...");
				call.setCallRejected(true);
				call.setDirection(1);
				updateCallDataAsync(call.getRemoteUser(), call);
				if (hangupCode > 0) {
					mCallManager.hangupCallByCode(call.getCallId(), hangupCode);
					if (writeLog) {
						writeCallLog(call);
					}
					call.setToWriteLog(false);
					return;
				}
				mCallManager.hangupCallBusy(call.getCallId());
				return;
			}

			if (mode != null) {
				// ordinal 0 is voicemail, 1 is redirect
				if (mode.ordinal() < 2) {
					call.setCallRedirected(mode.ordinal() == 1);
					call.setCallDispositionVM(mode.ordinal() == 0);
					if (disposeIncomingCall(call.getCallId(), mode, false)) {
						return;
					}
					Log.e(LOG_TAG, "Failed to proceed " + mode.toString());
				} else if (rejectCall) {
					Log.d(LOG_TAG, "rejecting call because not to push ...");
					call.setCallRejected(true);
					mCallManager.hangupCallBusy(call.getCallId());
					return;
				}
			}

			mCallManager.sendRinging(call.getCallId());
			Log.d(LOG_TAG, "mCalls size = " + mCalls.size());
			if (isSpeakerphoneOn()) {
				setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
				call.setSpeakerphoneMode(true);
			}
			if (Utils.getDeviceModel().equals("MC40N0")) {
				if (incomingCallWakeLock != null) {
					if (!incomingCallWakeLock.isHeld()) {
						Log.d(LOG_TAG, "Acquiring incoming wakelock");
						incomingCallWakeLock.acquire();
					} else {
						Log.d(LOG_TAG, "Incoming wakelock already held");
					}
				} else {
					Log.d(LOG_TAG, "Incoming wakelock N/A");
				}
			}
			fireOnKeyguardDisable();
			resetPhoneState(EPhoneState.eIncomingVoipCall);
			if (call.getCallType() != CallData.ECallType.INTERCOM_1TO1 || mCalls.size() > 1) {
				playRingtone(call.getRemoteUser());
			}
			fireOnPowerManagerActivate();
			fireOnIncomingCallUiNeeded();
			mSoundManager.requestAudioFocus();
		} else {
			boolean isCallRejected = false;
			// set when the call data below was handled without error
			boolean callDataValid;

			try{
				if (!call.isCallStartedEventSent() && newState == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					call.setCallStartedEventSent(true);
					Intent intent = new Intent();
					intent.setAction("cp.voip.callstatus.intent.action.CALL_START");

					intent.putExtra("CALLID", call.getCallId());
					intent.putExtra("CLID", call.getRemoteUri());
					intent.putExtra("DIRECTION", call.getDirection());

					Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call started");
					mContext.sendBroadcast(intent);

					if (call.isCallForwarded()) {
						updateCallDataAsync(call.getRemoteUser(), call);
					}
				}
				else if (newState == ICallStateObserver.ECallStates.STATE_DISCONNECTED && call.isCallStartedEventSent()) {
					call.setCallStartedEventSent(false);

					Intent intent = new Intent();
					intent.setAction("cp.voip.callstatus.intent.action.CALL_END");

					intent.putExtra("CALLID", call.getCallId());

					Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call ended");
					mContext.sendBroadcast(intent);
				}

				isCallRejected = call.getCallRejected();

				if (newState ==  ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					if (call.getCallAnswerTimestamp() == 0) {
						call.setCallAnswerTimestamp(System.currentTimeMillis());
						executePauses(call.getCallId());
					}

					final boolean forceWhileRinging = !mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
					if (forceWhileRinging && mNativeCallRinging || mNativeCallInProgress) {
						mNativeForceHoldHandler.postDelayed(new Runnable() {
							public void run() {
								boolean needCallHold = false;

								if (forceWhileRinging && mNativeCallRinging || mNativeCallInProgress) {
									Log.d(LOG_TAG, "Force holding newly established call due to native call in progress");

									if (!call.getOnHold()) {
										needCallHold = hold(call.getCallId(), false);
									}

									if (needCallHold) {
										for (CallData logCall : mCalls) {
											if (logCall.getCallId() == call.getCallId()) {
												logCall.setForcedHoldByNativeCall(true);
											}
										}
									}
								}
							}
						}, 2000);
					}

					if(mCurrentCallStats != null && mCurrentCallStats.getID() != call.getCallId()){
						mCurrentCallStats.finish();
						mCurrentCallStats = null;
					}
					if(mCurrentCallStats == null){
						mCurrentCallStats = new ActiveCallStats(call.getCallId(), this);
					}

					if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) && mSettings.getBool(ESetting.ImPresence) &&
						call.getPreCallPresence() == null && !mSettings.getBool(ESetting.FeaturePassivePresence) &&
						mSettings.checkAppFeature(ESetting.FeatureImps)) {
						Presence presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();
						if (presence != null && (presence.getStatus() == Presence.EPresenceStatus.eAvailable || presence.getStatus() == Presence.EPresenceStatus.eConnected)) {
							if(TextUtils.isEmpty(presence.getRealPresenceNote())){
								call.setPreCallPresence(presence);
								setPreCallPresence(presence);
								presence = new Presence(null, null);
								presence.setStatus(Presence.EPresenceStatus.eOnThePhone);
								((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(presence, false);
							}
						}
					}

					//auto start call recording
					boolean recordingEnabled = mSettings.getBool(ESetting.FeatureCallRecording);
					if(recordingEnabled && mSettings.getBool(ESetting.AutoRecordOnOff) && !call.isAutoRecordStarted() && mSettings.getBool(ESetting.CallRecordingEnabled)) {
						call.setAutoRecordStarted(true);
						turnOnCallRecording(4);
					}
				} else if (newState ==  ICallStateObserver.ECallStates.STATE_DISCONNECTED ) {
					if (call.getCallDisconnectTimestamp() == 0) {
						call.setCallDisconnectTimestamp(System.currentTimeMillis());
					}
					if(mCurrentCallStats != null && mCurrentCallStats.getID() == call.getCallId()){
						mCurrentCallStats.finish();
					}

					if (!mPushToCell) {
						if (mNativeCallInProgress && prevState == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
							mRestoreDevice = true;
						}
						if (mCalls.size() == 1) {
							fireOnKeyguardEnable();
						}
					} else {
						fireOnManualHandoff(true);
					}

				}
				callDataValid = true;
			}
			catch(Exception e){
				Log.e(LOG_TAG, "CallData error " + e);
				callDataValid = false;
			}

			if (!callDataValid && newState != ICallStateObserver.ECallStates.STATE_DISCONNECTED){
				Log.e(LOG_TAG, "Unable to find callId " + call.getCallId());
				call.setDuplicate(true);

				if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING) {
					for (CallData existingPendingCall : mCalls) {
						if (existingPendingCall.isCallBeingReplaced()) {
							//mark new as part of conference if the call it's replacing previously was
							Log.d(LOG_TAG, "Call " + existingPendingCall.getCallId() + " is being replaced by " + call.getCallId());
							call.setInConference(existingPendingCall.getInConference());
							break;
						}
					}
				}

				mWaitingNative = false;
			}

			if (isCallRejected) {
				Log.d(LOG_TAG,"got message for rejected call " + newState + "callId " + call.getCallId());
				if (newState == ICallStateObserver.ECallStates.STATE_DISCONNECTED){
					synchronized (mCalls) {
						List<CallData> in = shallowCloneList(mCalls);
						try {
							for (CallData cd : mCalls) {
								if (call.getCallId() == cd.getCallId()) {
									if (!mSettings.genbandEnabled() || call.getStatusCode() != 408) {
										writeCallLog(cd);
									}

									if (mCurrentCallStats != null && callId == mCurrentCallStats.getID()) {
										Log.d(LOG_TAG, "collectAnalyticsData for rejected call");
										collectAnalyticsData(call);
										sendVqMonReport(call);
										mCurrentCallStats = null;
									}
									removeCall(cd.getCallId(), in);
									Log.d(LOG_TAG, "Removed rejected call, mCalls size =" + mCalls.size());
								}
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "CallData error " + e);
						}
						if (in.size() != mCalls.size()) {
							mCalls = shallowCloneList(in);
						}
					}

					if (mCalls.size() == 0) {
						mSoundManager.releaseAudioFocus();
					}


					String nextCallRemoteUser = null;// check for any additional incoming call
					synchronized (mCalls) {
						for (CallData cd : mCalls) {
							switch (cd.getCallState()) {
								case STATE_EARLY:
								case STATE_INCOMING:
									if (1 == cd.getDirection() && !cd.getAnswered()) {
										nextCallRemoteUser = cd.getRemoteUser();
									}
							}
						}
					}


					if (null != nextCallRemoteUser) {
						playRingtone(nextCallRemoteUser);
					} else {
						stopRingtone();
					}
				}
				return;
			}
			else{
				// update call recording status on hold and resume
				if (mCalls.size() > 0 && mSettings.callRecordingEnabled()) {
					if (mCallManager.isPartOfActiveCallRecording(callId) && (newState == ECallStates.STATE_CONFIRMED || newState == ECallStates.STATE_ON_HOLD)) {
						boolean thisCallOnHold = false;
						if (call.getOnHold() || call.getRemoteHold()) {
							thisCallOnHold = true;
						}

						boolean isConference = isConferenceCall();
						if (isConference) {
							CallData secondCall = null;
							if (mCalls.get(0).getCallId() == call.getCallId()) {
								secondCall = mCalls.get(1);
							} else {
								secondCall = mCalls.get(0);
							}
							// during a conference call, pause only when both calls are on hold
							boolean anotherCallOnhold = false;
							if (secondCall.getOnHold() || secondCall.getRemoteHold()) {
								anotherCallOnhold = true;
							}
							int[] nativeIds = {callId, secondCall.getCallId()};
							if (mCallManager.isCallRecordingActive(nativeIds)) {
								if (thisCallOnHold && anotherCallOnhold) {
									mCallManager.pauseCallRecording(nativeIds, true);
								} else {
									// else resume
									mCallManager.resumeCallRecording(nativeIds, true);
								}
							}

						} else {
							//update the recording status one and only (mono) call
							int[] callIds = {callId};
							if (mCallManager.isCallRecordingActive(callIds)) {
								if (thisCallOnHold) {
									mCallManager.pauseCallRecording(callIds, true);
								} else {
									mCallManager.resumeCallRecording(callIds, true);
								}
							}
						}
					}
				}

				if(mCalls.size() > 1 && (newState == ECallStates.STATE_CONFIRMED || newState == ECallStates.STATE_ON_HOLD)){
					synchronized (mCalls) {
						try {
							for (CallData cd : mCalls) {
								ECallStates state = cd.getCallState();
								if (cd.getDirection() == 0 && (state == ECallStates.STATE_CALLING || state == ECallStates.STATE_EARLY)) {
									Log.d(LOG_TAG, "At least one pending outbound call with callid " + cd.getCallId());
									newState = ECallStates.STATE_CALLING;
								}
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "CallData error " + e);
						}
					}
				}

				if (newState == ICallStateObserver.ECallStates.STATE_CALLING) {
					mPhoneState = IPhoneCtrlEvents.EPhoneState.eRinging;
					if (prevState != null && prevState == newState) {
						fireOnCallDataUpdated(call);
					} else {
						fireOnPhoneStateChanged(mPhoneState);
					}

					updateCallDataAsync(call.getRemoteUser(), call);
				} else if (newState == ICallStateObserver.ECallStates.STATE_EARLY) {
					if (!TextUtils.isEmpty(call.getCallInfo())) {
						synchronized (mCalls) {
							for (CallData cd : mCalls) {
								if (call.getRemoteUri().contains(cd.getRemoteUser())) {
									cd.setCallInfo(call.getCallInfo());
								}
							}
						}
					}
					if (call.isCallForwarded()) {
						updateCallDataAsync(call.getRemoteUser(), call);
					}

					fireOnPhoneStateChanged(mPhoneState);
				} else if (newState == ICallStateObserver.ECallStates.STATE_CONNECTING) {

				} else if (newState == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					mPhoneState = IPhoneCtrlEvents.EPhoneState.eInCall;
					fireOnPhoneStateChanged(mPhoneState);

					// toggle the audio output once on devices that need it
					if (Utils.getDevice().getModel() == Device.EModel.ModelsNeedSpeakerToggle) {
						if (prevState != newState) {
							Log.d(LOG_TAG, "Perform a special operation");
							AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
							boolean originalSpeakerPhone = mgr.isSpeakerphoneOn();
							if (originalSpeakerPhone == false) {
								EPhoneAudioOutput oldOutput = getPhoneAudioOutput();
								setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
								setPhoneAudioOutput(oldOutput);
							} else {
								setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
								setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
							}
						}
					}
				} else if (newState == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
					mPhoneState = IPhoneCtrlEvents.EPhoneState.eInCall;
					fireOnPhoneStateChanged(mPhoneState);
				} else if (newState == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
					String nextCallRemoteUser = null;// check for any additional incoming call
					synchronized (mCalls) {
						for (CallData cd : mCalls) {
							switch (cd.getCallState()) {
								case STATE_EARLY:
								case STATE_INCOMING:
									if (1 == cd.getDirection() && !cd.getAnswered()) {
										nextCallRemoteUser = cd.getRemoteUser();
									}
							}
						}
					}
					if (null != nextCallRemoteUser) {
						playRingtone(nextCallRemoteUser);
					} else {
						stopRingtone();
					}

					mPhoneState = IPhoneCtrlEvents.EPhoneState.eCallEnded;
					setAutoRefreshCallStatistics(callId, false);
					copyLastCallData();
					CallData lastCall = getLastCall();

					if (lastCall != null) {
						if (lastCall.getStatusCode() == 486
								&& lastCall.getDirection() == 1
								&& !lastCall.getCallCancelled()) {
							cleanupQuietly(lastCall.getCallId());
							if (mCalls.size() > 2) {
								resetPhoneState(EPhoneState.eInCall);
							}
						}
						else if(!lastCall.isHangupRequested() && lastCall.getDirection()==0 && prevState != ECallStates.STATE_CONFIRMED) {
							mCallManager.startCallFailedRing();
						}
					}
					fireOnPhoneStateChanged(mPhoneState);
					idle(call.getCallId());
					if(mCalls.size() == 0){
						mSoundManager.releaseAudioFocus();
					}
				}
			}
		}

		if (mSettings.getBool(ESetting.FeatureProvisioning) && mSettings.getBool(ESetting.FeatureVQmon) && newState == ECallStates.STATE_CONFIRMED){
			mSettings.getInt(ESetting.VQmonAlertLqThreshold);
			mSettings.getInt(ESetting.VQmonAlertCqThreshold);
			mSettings.getInt(ESetting.VQmonAlertDelayThreshold);
			mSettings.getInt(ESetting.VQmonAlertBurstThreshold);
		}
	}

}
