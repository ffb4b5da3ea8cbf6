/*
 * Ties the collaboration feature into the controller lifecycle. onStartCtrl caches the settings
 * actions and the account and conference SDK APIs, and it must run before onReadyCtrl. onReadyCtrl
 * reads those fields and, when the feature is enabled, registers this object as the account event
 * handler. onDestroyCtrl drops that registration. The account and provisioning callbacks do
 * nothing yet; the account ones return 0.
 */
package com.lanvino.common.controller.collaboration;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipVccsAccountHandler;
import com.rendator.sdk.pb.VccsAccount;

public class CollaborationController
		extends RCtrlBase<ICollaborationObserver, ICollaborationActions>
		implements ICollaborationActions,
		/**
		 * Provision change notifications
		 */
		IProvisioningCtrlObserver,

		SipVccsAccountHandler
{
	private static final String TAG = CollaborationController.class.getSimpleName();

	private Context mContext;
	/**
	 * Cache dependency controllers for simplified access to functionalities.
	 */
	private ISettingsCtrlActions mSettings;
	
	private SipVccsAccountApi mVccsAccountApi;
	private SipVccsConferenceApi mVccsConferenceApi;
	private HandlerRegistration mHandlerRegistration;

	public CollaborationController(){
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {

		mContext = aContext;
		// Held so isFeatureEnabled can read the feature flag at any later point.
		mSettings = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
		mVccsAccountApi = SipVccsAccountApi.get(PhoneHolder.get());
		mVccsConferenceApi = SipVccsConferenceApi.get(PhoneHolder.get());
	}

	@Override
	public void onReadyCtrl()
	{
		if(isFeatureEnabled()) {

			// Subscribe for account handler events.
			mHandlerRegistration = mVccsAccountApi.addHandler(this);
		}
	}

	@Override
	public void onDestroyCtrl() {
		if (mHandlerRegistration != null) {
			mHandlerRegistration.removeHandler();
			// Cleared so a second destroy, or a destroy after the feature was disabled, does
			// nothing.
			mHandlerRegistration = null;
		}
	}

	//***********************************
	//	Actions
	//***********************************/

	@Override
	public ICollaborationActions getEvents() {
		return this;
	}


	public boolean isFeatureEnabled() {
		// Both SDK APIs must have been obtained and the collaboration setting must be on.
		return (mVccsAccountApi != null && mVccsConferenceApi != null &&
				mSettings.getBool(ESetting.FeatureCollaboration));
	}

	//*********************************************************
	// Handler methods for SipVccsAccountApi
	//*********************************************************

	@Override
	public int onAccountStateChanged(
			SipVccsAccountApi api,
			VccsAccount.VccsAccountStateChangedEvent event) {
		return 0;
	}

	@Override
	public int onError(SipVccsAccountApi api, VccsAccount.onErrorEvent event) {
		return 0;
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
	}
	
	@Override
	public void onProvisioningError(ProvisioningError aError) {
		
	}
}
