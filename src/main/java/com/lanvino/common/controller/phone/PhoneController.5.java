package com.lanvino.common.controller.phone;
import android.text.TextUtils;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;
import java.util.List;
import java.util.StringTokenizer;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
                             implements  INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver, IVideoCtrlObserver, ICallStateObserver,
                                         ILogObserver, ICallManagerObserver, ITAPISessionObserver                                         
{
	private IAccountsCtrlActions mAccounts;
	private BriaError mBriaError;
	private IController mController;
	private ISettingsCtrlActions mSettings;
    private final String LOG_TAG = PhoneController.class.getSimpleName();
	private String mNumberForCallLog;
	private String mPrevNumberForCallLog;
	private String lNormalizedNumber;
	private String lOutUri;
	private boolean mIsAboutToTransfer;
	private boolean mIsAboutToAddCall;
	private String pausesString;

	private boolean rearrangeCallingStringForCircuitSwitch(String fromLclUri, Account fromLclAccount)
	{
		boolean ret = false;
		lNormalizedNumber = "";
		lOutUri= "";
		String tmpFromLclUri = fromLclUri;
		
		// arrangePauses must run before the '@' split and the digit filter, because only the
		// result of this step is parsed further.
		tmpFromLclUri = arrangePauses(tmpFromLclUri);
		
		if (tmpFromLclUri.contains("@")){
			// URI - get username
			String[] uriComponents = tmpFromLclUri.split("@");
			if ((uriComponents.length > 0) && (uriComponents[0]!=null) && uriComponents[0].length() > 0){
				tmpFromLclUri = uriComponents[0];
			}
			else return ret;
		} 
		if (Validator.isNumeric(tmpFromLclUri) )
		{
			// phone number
			String cleannumber = "";
			for (int i = 0; i < tmpFromLclUri.length(); i ++)
			{ 
			    if (Character.isDigit(tmpFromLclUri.charAt(i)) == true) //If this character is a digit
			    { 
			        cleannumber = cleannumber + tmpFromLclUri.charAt(i);   //Append to cleannumber
			    }
			}
			// Keep the previous log number before overwriting it, so both values stay available.
			mPrevNumberForCallLog = mNumberForCallLog;
			mNumberForCallLog = cleannumber+pausesString;
			lNormalizedNumber = applyDialPlan(cleannumber, fromLclAccount);
			lOutUri+=lNormalizedNumber;
			ret = true;
		}
		return ret;	
	}
			
	/**
	 * Builds the outgoing SIP URI into lOutUri and the dial-plan number into lNormalizedNumber.
	 * Both fields are reset on entry, so callers must read them before the next call. The custom
	 * prefix is used only when fromTransfer is true.
	 */
	private void rearrangeCallingString(String fromLclUri, Account fromLclAccount, boolean fromTransfer){
		lNormalizedNumber = "";
		lOutUri= "";
		String customPrefixCallingNumber="";		
		if (fromTransfer)
		{
			customPrefixCallingNumber = mSettings.getStr(ESetting.CustomPrefixCallingNumber);
		}
		String tmpFromLclUri = fromLclUri; 
		tmpFromLclUri = arrangePauses(tmpFromLclUri);
		// indexOf > 0 sends a string with a leading '@' down the number path, not the URI path.
		if (tmpFromLclUri.contains("@") && tmpFromLclUri.indexOf("@") > 0) { // URI
			Log.d(LOG_TAG, "Calling URI " + tmpFromLclUri);
			if (tmpFromLclUri.startsWith("sip:")) {
				// The prefix goes after the scheme, so "sip:bob@host" with prefix "9" becomes
				// "sip:9bob@host".
				lOutUri = tmpFromLclUri.substring(0, 4)	+ customPrefixCallingNumber
						+ tmpFromLclUri.substring(4, tmpFromLclUri.length());
			} else {
				lOutUri = "sip:";
				lOutUri += tmpFromLclUri;
				StringTokenizer st = new StringTokenizer(tmpFromLclUri, "@");
				String user = "";
				String domain = "";
				try {
					user = st.nextToken();
					domain = st.nextToken();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing dialed number \""
							+ tmpFromLclUri + "\" " + e);
				}
				if (!Validator.containsCharacters(user)) {
					lNormalizedNumber = applyDialPlan(user, fromLclAccount);
					lOutUri = "sip:";
					lOutUri += customPrefixCallingNumber;
					lOutUri += lNormalizedNumber;
					lOutUri += "@";
					lOutUri += domain;

					if (Boolean.valueOf(fromLclAccount
							.getBool(EAccSetting.TelUri))) {
						lOutUri += ";user=phone";
					}
				} else {
					lOutUri = "sip:" + customPrefixCallingNumber + tmpFromLclUri;
				}
			}
			mPrevNumberForCallLog = mNumberForCallLog;
			// URI calls are logged as typed (after arrangePauses), with no prefix or dial plan
			// applied.
			mNumberForCallLog = tmpFromLclUri;
		} else {
			if (Validator.containsCharacters(tmpFromLclUri)) {
				// Alpha numerical support. "blah" -> blah@domain.example
				lNormalizedNumber = tmpFromLclUri;
				// When genbandQSfeature returns true, the call log numbers are left unchanged.
				if(!genbandQSfeature(lNormalizedNumber)){	
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = lNormalizedNumber+pausesString;
				}
			} else {
				// parse as number
				String cleannumber = "";
				for (int i = 0; i < tmpFromLclUri.length(); i++) {
					Character tmpChar = tmpFromLclUri.charAt(i);
					// Keeps digits and the listed dial symbols. Every other character is dropped
					// before the dial plan is applied.
					if (Character.isDigit(tmpChar)
							|| ("_+-*#.,@()pw /$:".indexOf(tmpChar) > -1)) {
						cleannumber += tmpFromLclUri.charAt(i);
					}
				}
				if(!genbandQSfeature(cleannumber)){	
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = cleannumber+pausesString;
				}
				lNormalizedNumber = applyDialPlan(cleannumber, fromLclAccount);
			}

			// Construct SIP URI

			String domain = fromLclAccount.getStr(EAccSetting.Domain);

			Boolean useTelURI = fromLclAccount.getBool(EAccSetting.TelUri);
			Log.d(LOG_TAG, "Using domain " + domain);

			// special case for Genband Application Server- MeetMe Conference
			if (isGenbandMeetMeConference(lNormalizedNumber)) {
				lOutUri = "sip:";
				// MeetMe settings come from the primary account, but the domain comes from
				// fromLclAccount. With no primary account or an empty conference URI, lOutUri
				// stays just "sip:".
				Account primaryAcc = mAccounts.getPrimaryAccount();
				if (primaryAcc != null) {
					String chairpersonPIN = primaryAcc.getStr(EAccSetting.ChairpersonPIN);
					String accessCode = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeAccessCode);
					String sipUri = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
					if (sipUri != null && sipUri.length() > 0) {
						lOutUri += sipUri;
						lOutUri += "@";
						lOutUri += domain;
						if (!TextUtils.isEmpty(accessCode)) {
							Log.d(LOG_TAG, "Meet Me Conference, appended access code");
							//Surround the URI in angle brackets and append parameters 
							lOutUri = "<" + lOutUri;
							lOutUri += ";accesscode=" + accessCode;
							lOutUri += ";chairpin=";
							if (!TextUtils.isEmpty(chairpersonPIN)) {
								Log.d(LOG_TAG, "Meet Me Conference, appended chair person PIN");
								lOutUri += chairpersonPIN;
							}
							lOutUri += ">";
						}				
					}
				} else {
					Log.w(LOG_TAG, "primary account is null");
				}
			} else {
				lOutUri = "sip:";
				lOutUri += customPrefixCallingNumber;			
				lOutUri += lNormalizedNumber;
				lOutUri += "@";
				lOutUri += domain;

				if (useTelURI) {
					lOutUri += ";user=phone";
				}
			}				
		}		
	}
	
	/**
	 * Dials mNumberForCallLog (the digits plus pausesString) rather than lOutUri, so the dial plan
	 * result is not what reaches the native dialer.
	 */
	private boolean placeCsCall(final String toLclUri) {
		boolean result = false;
		if (rearrangeCallingStringForCircuitSwitch(toLclUri, mAccounts.getPrimaryAccount())){
			dialNative(mNumberForCallLog, false);
			result = true;
		}
		return result;			
	}
	
	/**
	 * Returns true as soon as the request thread starts, not when the call connects. The result
	 * arrives later on the main thread.
	 */
	private boolean placeSsdCall(final String toLclUri) {
		boolean result = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		if (genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered) ) {
			// Settings are read on the calling thread, before the worker thread starts.
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreWamCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify);
			
			rearrangeCallingString(toLclUri, genbandAccount, false);
			// lOutUri is copied into a final local here because the field is overwritten by any
			// later rearrange call while the request runs.
			String tmpLclUri = lOutUri;
			final String recipientAddress = tmpLclUri.startsWith("sip:") ? tmpLclUri : "tel:" + tmpLclUri;
			
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					final ImrnResponseDO responseObj = new ImrnResponseDO();
					try {
						SingleStageDialingWamClient.placeCall(
								genbandAccount.getStr(EAccSetting.UserName) + "@" + genbandAccount.getStr(EAccSetting.Domain),
								genbandAccount.getStr(EAccSetting.Password),
								genbandAccount.getStr(EAccSetting.GenbandAccWamUrl), 
								genbandAccount.getStr(EAccSetting.GenbandAccImrnRealm),
								genbandAccount.getStr(EAccSetting.GenbandMobileDn),
								recipientAddress, 
								httpUserAgent, 
								ignoreWamCertVerify,
								responseObj);
						
					} catch (GenbandException e) {
						// A failed request leaves the IMRN null, so the main thread shows the
						// error with the HTTP status code.
						responseObj.setErrorDescription(e.getMessage());
					}
					
					Threading.executeOnMainThread(new Runnable() {
						
						@Override
						public void run() {

							if (responseObj.getImrn() != null) {
								String num="";
								if (responseObj.getImrn().startsWith("tel:")) {
									num = responseObj.getImrn().substring("tel:".length());
								}
								dialNative(num, false);
							} else {
								displayMessage(Utils.getResourceString("tCannotPlaceTheCall")+" (" + responseObj.getHttpStatusCode() + ")");
							}
						}
					});
				}
			};
			new Thread(task).start();
			result = true;
		} else {
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
		return result;
	}
	
	/**
	 * Returns false and sets mBriaError when there is no registered primary account or the mobile
	 * DN is empty. In those cases no thread is started. True means only that the request was
	 * started.
	 */
	private boolean placeClick2Call(String destinationAddress) {
		boolean result = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		final String recipientAddress = destinationAddress;
		if (genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered) ) {
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreSopiCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
			if (TextUtils.isEmpty(genbandAccount.getStr(EAccSetting.GenbandMobileDn))) {
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tClick2CallErrorMobileDnNumberFieldIsRequred"));
			} else {
				Runnable task = new Runnable() {
					
					@Override
					public void run() {
						try {
							Click2CallSopiClient.placeCall(
									genbandAccount.getStr(EAccSetting.UserName) + "@" + genbandAccount.getStr(EAccSetting.Domain),
									genbandAccount.getStr(EAccSetting.Password),
									genbandAccount.getStr(EAccSetting.GenbandAccSopiServer),
									genbandAccount. getStr(EAccSetting.GenbandMobileDn),
									recipientAddress, 
									httpUserAgent, 
									ignoreSopiCertVerify);
						} catch (final GenbandException e) {
							// Errors are shown on the main thread, because this runs on the worker
							// thread.
							Threading.executeOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									displayMessage(e.getMessage());
								}
							});
						}
					}
				};
				new Thread(task).start();
				result = true;
			}
		} else {
			mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
		return result;
	}
	
	@Override
	public boolean isAboutToTransfer() {
		return mIsAboutToTransfer;
	}

	@Override
	public void setAboutToTransfer(boolean isAboutToTransfer) {
		this.mIsAboutToTransfer = isAboutToTransfer;
	}

	@Override
	public boolean isAboutToAddCall() {
		return mIsAboutToAddCall;
	}

	@Override
	public void setAboutToAddCall(boolean isAboutToAddCall) {
		this.mIsAboutToAddCall = isAboutToAddCall;
	}

	@Override
	public boolean hold(int handle) {
		return hold(handle, false);
	}

	@Override
	public String getLastCalled() {
		String result = "";
		
		ICallMonitorActions callMonitorCtrl = (ICallMonitorActions)mController.getCallMonitorCtrl().getEvents();
		boolean isCallMonitorEnabled = mSettings.getBool(ESetting.FeatureCallMonitor);
		boolean isScaEnabled = mSettings.getBool(ESetting.FeatureSharedCallAppearance);
		if (isCallMonitorEnabled && isScaEnabled && !TextUtils.isEmpty(callMonitorCtrl.getSelectedScaMonitoredLine()) && callMonitorCtrl.getLastDialedNumber() != null) {
			result = callMonitorCtrl.getLastDialedNumber();
		} else {
			ICommLogCtrlEvents bwCommCtrl = (ICommLogCtrlEvents)mController.getBroadWorksCommLogCtrl().getEvents();
			if (mSettings.isBroadworksEnabled() && bwCommCtrl.getListSize() > 0 && bwCommCtrl.getLastDialedItem() != null) {
				result = bwCommCtrl.getLastDialedItem().getNumber();
			}
			if (result.length() <= 0) {
				// This overwrites mNumberForCallLog as a side effect. Anonymous local entries give
				// "".
				mNumberForCallLog = "";
				ICommLogCtrlEvents localCommCtrl = (ICommLogCtrlEvents)mController.getLocalCommLogCtrl().getEvents();
				
				if (localCommCtrl.getLastDialedItem() != null && !localCommCtrl.getLastDialedItem().isAnonymous()) {
					mNumberForCallLog = localCommCtrl.getLastDialedItem().getNumber();
				} 
				result = mNumberForCallLog;							
			}
		}
		return result;
	}

	/**
	 * Matches accUri against account nicknames, ignoring case. Returns null on success, otherwise
	 * a message to show.
	 */
	@Override
	public String callVoiceMail(String accUri) {
		List<Account> accList = mAccounts.getAccounts();
		
		Account acc = null;
		for (int i = 0; i < accList.size(); i++) {
			if (accUri.equalsIgnoreCase(accList.get(i).getStr(EAccSetting.Nickname))) {
				acc = accList.get(i);
				break;
			}
		}
		
		String errorDescription = null;
		if (acc == null) {
			Log.w(LOG_TAG, "Can't find account " + accUri);
			errorDescription = Utils.getResourceString("tNoActiveAccount");
		} else {
			String number = acc.getStr(EAccSetting.VMNumber);
			if (!TextUtils.isEmpty(number)) {
				int returnCode = call(number, accUri, "", CallData.ECallType.Generic);			
				// A return code of 0 from call means failure, so the error description is read
				// from getLastError.
				if (returnCode == 0) {
					errorDescription = getLastError().getDescription();
				}
			} else {
				errorDescription = String.format(Utils.getResourceString("tEnterThe"), Utils.getResourceString("tVMNumber"));
			}
		}
		return errorDescription;
	}
	
	@Override
	public BriaError getLastError() {
		return mBriaError;
	}
}
