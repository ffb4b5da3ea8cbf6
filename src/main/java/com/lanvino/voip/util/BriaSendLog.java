/*
 * Drives the user-facing flow for uploading the app's log. uploadFile asks for confirmation. On
 * Yes it writes general info, network info, filtered settings, the last provisioning response and
 * the accounts into the log, closes the log files and starts a SendLog upload with this object as
 * its observer. The SendLog callbacks update the progress dialog and then report the outcome in an
 * alert dialog, or as an urgent status-bar message when there is no live activity. mAlertDialog
 * and mLogShown let showLogSuccess redisplay a result dialog that has not been acknowledged, and
 * logSettingsToLog can be called on its own to dump grouped settings with password values masked.
 */
package com.lanvino.voip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.good.gd.R;

import java.util.ArrayList;

public class BriaSendLog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener, ISendLogObserver {
	private static final String		LOG_TAG		    = BriaSendLog.class.getSimpleName();

	private Activity			   	mActivity			= null;
	private IUIController        mUiController		= null;
	private IDialogUiCtrlActions	mDialogController  = null;

    private SendLog					mSendLog			= null;
	private ProgressDialog			mProgressDialog     = null;
    private AlertDialog             mAlertDialog    	= null;
    
    /**
     * Set to this in the constructor and handed to each new SendLog created in uploadFile.
     */
    private ISendLogObserver		mSendLogObserver    = null;

    /**
     * Branded HTTP user agent, read once in the constructor and reused for every upload started by
     * this object.
     */
    private String               	mHttpUserAgent      = "";
    
	private INotificationsUiController mStatusBarController = null;
    /**
     * Set to true when OK is pressed on a result dialog and back to false each time a new result
     * dialog is shown. showLogSuccess only acts while it is false.
     */
    private boolean mLogShown = false;

	private boolean mSendSimplified = false;			// By default upload regular log (NOT simplified).
	private boolean mFeatureSimplifiedLog = false;		// value of ESetting.FeatureSimplifiedClientLog.

	
	/**
	 * Throws IllegalArgumentException when uiController is null, because both the dialog
	 * controller and the user-agent setting are read from it. The activity and the status-bar
	 * controller are stored without checks.
	 */
	public BriaSendLog(Activity activity, IUIController uiController, INotificationsUiController statusBarController ) {
		mActivity = activity;
		mUiController = uiController;
		mSendLogObserver = this;
		mStatusBarController = statusBarController;

		if (null == mUiController) {
			Log.w(LOG_TAG, "Throwing exception... uiController is null. mDialogUiCtrl cannot be initialized." );
			throw new IllegalArgumentException("Error: uiController is null, mDialogUiCtrl cannot be initialized!");
		}

		mDialogController = mUiController.getDialogUICBase().getUICtrlEvents();
		ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
		String userAgent = settings.getStr(ESetting.HttpUserAgent);
		userAgent = LocalString.getBrandedString(userAgent);		
		mHttpUserAgent = userAgent;
	}
	
	/**
	 * Simplified upload needs both the caller's request and ESetting.FeatureSimplifiedClientLog.
	 * For example, sendSimplified=true with the feature off still uploads the regular log.
	 */
	public BriaSendLog(Activity activity, IUIController uiController, INotificationsUiController statusBarController,
     			boolean sendSimplified) {
		this(activity, uiController, statusBarController);

		ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
		mFeatureSimplifiedLog = settings.getBool(ESetting.FeatureSimplifiedClientLog);

		mSendSimplified = sendSimplified && mFeatureSimplifiedLog;
	}
	
	/**
	 * When logging is disabled it shows only a failure toast and returns false. Otherwise it
	 * returns true once the confirmation dialog is built, and the upload itself starts only when
	 * the user picks Yes, so true does not mean a log was sent.
	 */
	public boolean uploadFile() {
		boolean result = false;
		Log.d(LOG_TAG, "uploadFile() start");
		
		if( !AndroidLog.isLoggingEnabled() ) {
	        CustomToast.makeCustText(mActivity, R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
		}
		else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setTitle(LocalString.getStr(R.string.tSendingLogTitle))
	               .setMessage(LocalString.getStr(R.string.msgSendingLog))
	               .setCancelable(false)
	               .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
	                   // Order of steps: info, settings and accounts are written first, the
	                   // progress dialog is shown next, then both log files are closed, and
	                   // sendLog runs last.
	                   public void onClick(DialogInterface dialog, int id) {
	                       // Write general info, settings, the last provisioning response and accounts to the log before sending it.
	    				   LogUtils.logGeneralInfo();
	    				   logGoodSdkVersion();
						   LogUtils.logBaseNetworkInfo();
	                       ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
						   LogUtils.logAppSettingsToSimplifiedClientLog();	// Log app settings as a first group on a simplified client log.
	                       logSettingsToLog(settings);
	                       mUiController.getProvisioningUICBase().getUICtrlEvents().logLastProvisioningResponse();
	                       
	                       IAccountsUiCtrlActions accountsActions = mUiController.getAccountsUICBase().getUICtrlEvents();
	                       LogUtils.logAllAccounts(accountsActions.getAccounts());
	                       Account primaryAccount = accountsActions.getPrimaryAccount();
						   // Without a primary account, the upload is given the fixed values
						   // "default" and "domain" for username and domain.
						   String username = (primaryAccount == null ? "default" : primaryAccount.getStr(EAccSetting.UserName));
						   String domain   = (primaryAccount == null ? "domain" : primaryAccount.getStr(EAccSetting.Domain));

							mSendLog = new SendLog(username, domain, mHttpUserAgent, mSendSimplified );
							mSendLog.setObserver(mSendLogObserver);
							// The post URL, domain, user and credentials are passed only in
							// simplified mode. The regular upload is given only username, domain
							// and user agent.
							if (mSendSimplified) {
								String url = settings.getStr(ESetting.LogCustomerPostUrl);
								String domainId = settings.getStr(ESetting.LogCustomerDomain);
								String userId = settings.getStr(ESetting.LogCustomerUser);
								String postUserName = settings.getStr(ESetting.LogCustomerPostUsername);
								String postPassword = settings.getStr(ESetting.LogCustomerPostPassword);
								mSendLog.setParams4SimplifiedLog( url, domainId, userId, postUserName, postPassword);

							}
		                    showProgressDialog(mActivity);
		                    Log.closeFile();
		                    Log.closeSimplifiedFile();
		                    
		                    mSendLog.sendLog();
	                   }
	               })
	               .setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
	                   // Clearing mAlertDialog keeps showLogSuccess from bringing the confirmation
	                   // dialog back.
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
		                    mAlertDialog = null;
	                   }
	               });
	        mAlertDialog = builder.create();
	        // With no dialog controller, the dialog is built but not shown, and the method still
	        // returns true.
	        if( mDialogController != null )
	            mDialogController.show(mAlertDialog);
	        
	        Log.d(LOG_TAG, "uploadFile() end");
	        result = true;
		}

        return result;
	}

    /**
     * The dialog is cancelable, and its Cancel button is routed to onClick, which cancels the
     * running SendLog. onDetachedFromWindow nulls the field, so later callbacks skip a dialog that
     * is already gone.
     */
    private void showProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context) {
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                Log.d(LOG_TAG, "onDetachedFromWindow called");
                mProgressDialog = null;
            }
        };
        mProgressDialog.setMessage(LocalString.getStr(R.string.msgPreparingLogProgress));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setOnDismissListener(this);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this );
        
        if( mDialogController != null )
            mDialogController.show(mProgressDialog);
    }
    
    /**
     * Does nothing when the field is already null, for example after the dialog detached itself.
     * Otherwise it dismisses the dialog if visible and drops the reference.
     */
    private void dismissProgressDialog() {
        if( mProgressDialog != null ) {
            if( mProgressDialog.isShowing() )
                mProgressDialog.dismiss();
            
            mProgressDialog = null;
        }
    }
	
    public void activityPaused() {
    };
    public void activityStopped() {
    };
    
	@Override
    public void onCancel(DialogInterface dialog) {
        Log.d(LOG_TAG, "onCancel called");
    }

	@Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(LOG_TAG, "onDismiss called");
    }

	@Override
    public void onClick(DialogInterface dialog, int which) {
	    // Only the progress dialog's Cancel button acts here. Other dialogs routed to this
	    // listener are ignored, and the null check covers the case where no SendLog exists.
	    if( dialog == mProgressDialog && which == DialogInterface.BUTTON_NEGATIVE ) {
	        if( mSendLog != null )
	            mSendLog.cancel();
	    }
    }

	/**
	 * Switches the progress text from preparing to sending once the archive exists. This is
	 * skipped if the progress dialog is already gone.
	 */
	@Override
    public void onSendLogArchiveCreated() {
        // update progress dialog message
	    if( mProgressDialog != null )
	        mProgressDialog.setMessage(LocalString.getStr(R.string.msgSendingLogProgress));
    }

	@Override
    public void onSendLogArchiveCreationFailed() {
        dismissProgressDialog();
        
        createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), LocalString.getStr(R.string.msgPreparingLogFailed));
    }
	
	@Override
	public void onSendLogFailed() {
		onSendLogFailed(null);
	}

    @Override
    public void onSendLogFailed(String errorMsg) {
        dismissProgressDialog();

    	// A null or empty message falls back to the generic failure string. For example,
    	// onSendLogFailed() passes null, so msgSendingLogFailure is shown.
    	if (errorMsg == null || errorMsg.length() == 0) {
    		errorMsg = LocalString.getStr(R.string.msgSendingLogFailure);
    	}    	
        createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), errorMsg);
    }
	
	@Override
    public void onSendLogCanceled() {
        Log.d(LOG_TAG, "Send log cancelled");

        createNotificationDialog(LocalString.getStr(R.string.tSendingLogTitle), LocalString.getStr(R.string.msgSendingLogCancelled));
    }

	@Override
    public void onSendLogSuccess(String responseText) {

    	final String defLogSuccessMsg = LocalString.getStr(R.string.msgSendingLogSuccess);
		final String defLogSuccessMsg_2f = LocalString.getStr(R.string.msgSendingLogSuccessNoSimplified);
		boolean doubleFormatIsOn = mFeatureSimplifiedLog && !mSendSimplified;	// Send simplified log FALSE, but Feature=true.
		// responseText is put into each success string with String.format, the result is parsed as
		// HTML, and toString later turns it into plain text for the dialog.
		CharSequence msgLogSuccess = Html.fromHtml( String.format(defLogSuccessMsg, responseText));
		CharSequence msgLogSuccess2f = Html.fromHtml(String.format(defLogSuccessMsg_2f, responseText));
		
		// The alternate text is chosen when the simplified-log feature is on but this upload was
		// the regular one. With the three-argument constructor mFeatureSimplifiedLog stays false,
		// so the default text is used.
		msgLogSuccess  = doubleFormatIsOn  ?  msgLogSuccess2f  :  msgLogSuccess;
		
        dismissProgressDialog();            
        createNotificationDialog(LocalString.getStr(R.string.tSendingLogSuccessTitle), msgLogSuccess.toString());
    }
		
	/*
	* Create Notification Dialog. 
	*/
	public void createNotificationDialog(String title, String message) {
		// With no activity, or one that is finishing, the result goes to the status bar as an
		// urgent message, and mAlertDialog and mLogShown are left as they were.
		if (mActivity == null || mActivity.isFinishing()) {			
			mStatusBarController.sendNewUrgentMsg(title, message, StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(title).setMessage(message).setCancelable(false)
			.setPositiveButton(LocalString.getStr(R.string.tOk),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					mAlertDialog = null;					
					mLogShown = true;
				}
			});
			mAlertDialog = builder.create();
			if (mDialogController != null) {
				mDialogController.show(mAlertDialog);
			}
			// Resetting the flag after showing lets showLogSuccess bring this dialog back until OK
			// is pressed.
			mLogShown = false;
		}
	}		

	/*
	 * Shows the dialog if it was hidden when we returned to the UI
	 */
	public void showLogSuccess() {
		// Acts only on an unacknowledged dialog held in mAlertDialog. A visible one is hidden and
		// shown again through the dialog controller, and one that is not showing is shown.
		if (!mLogShown) {
			if(mAlertDialog != null && mAlertDialog.isShowing()) {
				mAlertDialog.hide();
				
				if( mDialogController != null )
					mDialogController.show(mAlertDialog);
			}
			
			if(mAlertDialog != null && !mAlertDialog.isShowing()) {            
				if( mDialogController != null )
					mDialogController.show(mAlertDialog);
			}
		}
	}
	
	/**
	 * Later result and confirmation dialogs are built on the activity set here, and a null
	 * activity sends results to the status bar.
	 */
	public void setActivityContext(Activity activity){
		mActivity = activity;
	}

	/**
	 * Output is one header line per group, then one "[Info] name:\t\tvalue" line per setting. The
	 * whole text is written to both the regular and the simplified log.
	 */
	public static void logSettingsToLog(ISettingsUiCtrlActions settings) {
		ArrayList<Pair<String, ESetting[]>> list = BriaSendLog.getAllSettingsByGroups(settings);
		StringBuilder out = new StringBuilder(100);

		if (list != null && !list.isEmpty()) {		 
			for (Pair<String, ESetting[]> pair : list) {
				String groupName = pair.first;
				ESetting[] setting = pair.second;

				if (!TextUtils.isEmpty(groupName)) {
					// Inserts a space before each uppercase letter that follows another character.
					// For example, VideoCodecSettings becomes "Video Codec Settings".
					groupName = groupName.replaceAll("(.)(\\p{Lu})", "$1 $2");
				}
				if (setting != null && setting.length > 0) {
					if (!TextUtils.isEmpty(groupName)) {
						out.append("--- " + groupName + " ---");
						out.append("\n");
					}
					
					for (ESetting eSetting : setting) {
						// GuiVisibilities is never printed, whatever group it appears in.
						if( eSetting.ordinal() == ESetting.GuiVisibilities.ordinal() )
							continue;
						
						String name = eSetting.name();
						String info = "";
						
						SettingValue settingValue = settings.getSettingValue(eSetting);
						if(settingValue != null) {
							info = settingValue.toString();
						}
						
						// A value is masked when the name contains Password but neither Clear nor
						// Remember, and the value is not empty. A name that also contains Remember
						// prints its real value, and an empty password prints as empty.
						if( name.contains("Password") && 
								!name.contains("Clear") && !name.contains("Remember") && 
								!TextUtils.isEmpty(info)) {
							// don't print passwords in the logs
							info = "****** ";
						}
						
						out.append("[Info] " + name + ":\t\t" + info);
						out.append("\n");
					}
				}
			}		
		}
		
		String logString = out.toString();
		Log.d(logString);
		Log.printlnSimplified(4, "", logString);
	}
	
	/**
	 * Groups are listed in ESettingGroup declaration order. Groups that printSettings rejects, or
	 * that have no settings, are left out, so the list can be empty but is not null.
	 */
	private static ArrayList<Pair<String, ESetting[]>> 
									getAllSettingsByGroups(ISettingsUiCtrlActions settings) {
		ArrayList<Pair<String, ESetting[]>> result = new ArrayList<Pair<String, ESetting[]>>();
		for (ESettingGroup eGroup : ESettingGroup.values()) {
			if( printSettings( eGroup, settings ) ) {
				String group = eGroup.name();
				ESetting[] array = settings.getSettingsByGroup(eGroup);

				if (array  == null || array.length == 0) {
					continue;
				}
				result.add(new Pair<String, ESetting[]>(group, array));
			}
		}
		return result;
	}	
	
	/**
	 * Groups not named in the switch stay true and are printed. The first block of listed groups
	 * is never printed, and the remaining cases depend on a feature flag, an enabling check, or
	 * whether a URL setting is empty.
	 */
	private static boolean printSettings(ESettingGroup group, ISettingsUiCtrlActions settings) {
		boolean result = true;
		switch (group) {
		case AccountsData:
		case AccountsSettings:	
		case AppFeatures:
		case CommLogData:
		case EulaData:
		case EulaSettings:
		case Billing:
		case GlobalSettings:
		case HelpSettings:
		case HttpSettings:
		case IMAPSyncSettings:
		case LicenseData: 
		case LicenseSettings:
		case MarketLicenseData:
		case OtherData:
		case TravStrategySettings:
		case TravStrategyData:
		case GenbandData:
		case AccountTemplatesData:
		case SipExtSettings:
			result = false;
			break;
		case BroadWorksData:
			result = settings.broadWorksEnabled();
			break;
		case ItspSettings:
			result = settings.getBool(ESetting.FeatureItsp);
			break;
		case MessagingSettings:
			result = settings.getBool(ESetting.FeatureImps);
			break;
		case PhytterData:
			result = !TextUtils.isEmpty(settings.getStr(ESetting.PhytterRegisterUrl));
			break;
		case ProvisioningSettings:
			result = settings.getBool(ESetting.FeatureProvisioning);
			break;
		case RogersData:
			// This case can only turn the default true into false, so the group is printed
			// whenever its URL setting is not empty.
			if (TextUtils.isEmpty(settings.getStr(ESetting.RogersPortalApiBaseURL))) result = false;
			break;
		case VideoCodecSettings:
		case VideoSettings:
			result = settings.getBool(ESetting.FeatureVideo);
			break;
		case LdapMapListData:
		case LdapSettings:
			result = settings.ldapEnabled();
			break;
		}
		
		return result;
	}

	/**
	 * Writes the SDK version line only when the build check passes, and tags it LogUtils rather
	 * than LOG_TAG.
	 */
	private void logGoodSdkVersion() {
		if (Utils.isGoodDynamicsBuild()) {
			Log.d("LogUtils", "[General info] Good SDK version : " + GoodLibraryWrapper.getGoodSdkVersion());
		}

	}
}
