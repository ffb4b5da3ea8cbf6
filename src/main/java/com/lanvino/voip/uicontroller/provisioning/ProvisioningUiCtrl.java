/*
 * Connects the provisioning controller to the provisioning screens. The constructor resolves the
 * provisioning controller and the settings and license UI controllers, then registers as
 * provisioning observer. It also seeds the controller with a GUI key map and user-profile
 * visibilities built from the settings GUI key map. Login actions are forwarded to the controller.
 * Login-state callbacks update this controller's UI state and are relayed to observers. Error
 * callbacks get a localized message before being relayed, except WipeData, which clears data and
 * ends the process.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.ccs.ProvisioningUiCcsMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

public class ProvisioningUiCtrl extends SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, 
											IProvisioningUiCtrlActions.EProvisioningUiState>
												implements IProvisioningCtrlObserver, IUIBaseType.Provisioning, IProvisioningUiCtrlActions {

	private IRealCtrlBase<IControllerObserver, IController> mController;
	private IUIController mUiController;
	private IProvisioningCtrlActions mProvCtrl;
	
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private ILicenseUiCtrlActions mLicenseUiCtrl;
	private ProvisioningUiMap mProvUiMap;
	
	public ProvisioningUiCtrl(IUIController ctrlUi, IRealCtrlBase<IControllerObserver, IController> controller) {
		mController = controller;
		mUiController = ctrlUi;
		mProvCtrl = (IProvisioningCtrlActions) mController.getEvents().getProvisioningCtrl().getEvents();

		// The settings and license UI controllers must already be available from the UI controller
		// when this one is built, since both are fetched here.
		mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		mLicenseUiCtrl = mUiController.getLicenseUICBase().getUICtrlEvents();
		mController.getEvents().getProvisioningCtrl().getObservable().attachObserver(this);
		// The CCS map is built from the settings GUI key map. Its key map and its user-profile
		// visibilities are then passed to the provisioning controller, in that order.
		mProvUiMap = new ProvisioningUiCcsMap(mSettingsUiCtrl.getGuiKeyMap());
		mProvCtrl.initializeGuiKeyMap(mProvUiMap.getMap());
		mProvCtrl.initializeUserProfileVisibilities(mProvUiMap.getUserProfileVisibilities());
	}

	@Override
	public IProvisioningUiCtrlActions getUICtrlEvents() {
		return this;
	}
	@Override
	public void onUiCtrlShutDown() {
		// Undoes the attach done in the constructor.
		mController.getEvents().getProvisioningCtrl().getObservable().detachObserver(this);
		mUiController = null;
	}
	
	@Override
	public void logIn(String user, String pass, String url, boolean store) {
		mProvCtrl.logIn(user, pass, url, store);
	}
	
	@Override
	public void logOut() {
		mProvCtrl.logOut();
	}
	
	@Override
	public EProvisioningLoginState getLoginState() {
		return mProvCtrl.getLoginState();
	}	
	
	@Override
	public void logLastProvisioningResponse() {
		mProvCtrl.logLastProvisioningResponse();
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		
		// Only these three login states map to a UI state. Any other value leaves mState unchanged
		// but is still forwarded to observers.
		switch (state) {
			case LoggedOut:
				mState = EProvisioningUiState.eLoggedOut;
				break;
			case TryingToLogin:
				mState = EProvisioningUiState.eTryingToLogin;
				break;
			case LoggedIn:
				mState = EProvisioningUiState.eLoggedIn;
				break;
		}
		final EProvisioningLoginState loginState = state;
		fireOnProvisioningLoginStateChanged(loginState);
	}
	
	@Override
	public void onProvisioningError(ProvisioningError e) {
		// WipeData ends the process: app data is cleared, a restart alarm is set with 3000 as its
		// argument, and System.exit stops the JVM, so observers never receive this error.
		if (e.getError() == EProvisioningError.WipeData) {
            Utils.clearAppData();
            BriaVoipService.Instance().setAlarmToRestartApp(3000);
            System.exit(0);
            return; // To ignore execution of code below.
        }
		
		switch (e.getError()) {

		case LicenseVerificationError:
			// Provide ELicenseVerificationError data
			ELicenseVerificationError msgCodeLicenseVer = (ELicenseVerificationError) e.getMoreDetails();
			e.setErrorMsg(mLicenseUiCtrl.getLicenseVerificationErrorMessage(msgCodeLicenseVer));
			break;
		case Unauthorized:
			e.setErrorMsg(LocalString.getStr(R.string.tProvUnauthorized));
			break;
		case ErrorContactingProvServer:
			e.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServer));
			break;
		case NoNetworkConnectivity:
			e.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServerNoNetwork));
			break;
		// Parsing failures and retrieval failures share the same message.
		case ErrorParsingProvResponse:
			e.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
			break;
		case RequiredFieldMissing:
			e.setErrorMsg(LocalString.getStr(R.string.tProvRequiredFieldMissing));
			break;
		case UnableToRetreiveProvData:
			e.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
			break;
		}
		
		// Errors with no case above keep whatever message they already carry; the same object, now
		// possibly with a new message, is passed to observers.
		final ProvisioningError error = e;
		fireOnProvisioningError(error);
	}
	
	private void fireOnProvisioningLoginStateChanged(final EProvisioningLoginState loginState) {
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(IProvisioningUiCtrlObserver observer) {
				observer.onProvisioningLoginStateChanged(loginState);
			}
		});
	}
	
	private void fireOnProvisioningError(final ProvisioningError error) {
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(IProvisioningUiCtrlObserver observer) {
				observer.onProvisioningError(error);
			}
		});
	}
	
	/**
	 * Unlike the other notifications, this one is triggered by a direct call rather than a
	 * controller callback, and it only logs and relays.
	 */
	public void showRegeventDialog() {
		Log.d("ProvisioningUiCtrl", "called ProvisioningUiCtrl::showRegeventDialog()");
		fireOnshowRegeventDialog();
	}
	
	private void fireOnshowRegeventDialog() {
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(IProvisioningUiCtrlObserver observer) {
				Log.d("ProvisioningUiCtrl", "fire an event: ProvisioningUiCtrl::fireOnshowRegeventDialog()::showRegeventDialog()");
				observer.showRegEventDialog();
			}
		});
	}

	@Override
	public void setSkippedLogin(boolean skipped) {
		// The skipped-login flag is kept by the provisioning controller; this class only forwards
		// it.
		mProvCtrl.setSkippedLogin(skipped);		
	}

	@Override
	public boolean getSkippedLogin() {
		return mProvCtrl.getSkippedLogin();
	}

}
