/*
 * Exposes login and login-state queries to its own observers by forwarding them to the
 * provisioning controller. It also turns provisioning login-state callbacks and errors into
 * integer codes passed to onLoginResponse. onStartCtrl must run first: it stores the controller,
 * caches the provisioning actions and attaches this object as a provisioning observer, so login
 * and isLoggedIn dereference null fields before then. onDestroyCtrl detaches the same observer
 * again.
 */
package com.lanvino.common.controller.featurex;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;

/*
 * ACTIONS -> featurex object
 * CALLBACK -> featurex object
 */
public class FeatureXController extends RCtrlBase<IFeatureXCtrlObserver, IFeatureXCtrlActions>
		implements IFeatureXCtrlActions, IProvisioningCtrlObserver {
	
	/**
	 * Set in onStartCtrl and used again in onDestroyCtrl to reach the same provisioning observable
	 * for detaching.
	 */
	private IController mController;
	/**
	 * Provisioning actions obtained once at start; login and isLoggedIn both delegate to them.
	 */
	private IProvisioningCtrlActions mProvisioningCtrl;
	
	//=====================================================================================================================
	// CONSTRUCTION
	//=====================================================================================================================	
	
	@Override
	public IFeatureXCtrlActions getEvents() {return (IFeatureXCtrlActions)this;}	
	
	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mProvisioningCtrl = (IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents();
		mController.getProvisioningCtrl().getObservable().attachObserver(this); // see onProvisioningLoginStateChanged()
	}

	@Override
	public void onReadyCtrl() {
		
	}
		
 	@Override
	public void onDestroyCtrl() {
 		// Mirrors the attach in onStartCtrl; without it provisioning would keep delivering login
 		// callbacks to this controller after it is destroyed.
 		mController.getProvisioningCtrl().getObservable().detachObserver(this);
	}
 	
 	//=====================================================================================================================
	// FEATUREX API (Actions)
	//=====================================================================================================================

 	@Override
	public void login(String username, String pass, String server, boolean rememberPass) {
		// No result comes back here; provisioning state changes reach observers through
		// onProvisioningLoginStateChanged.
		mProvisioningCtrl.logIn(username,  pass,  server,  rememberPass);
	}

	@Override
	public boolean isLoggedIn() {
		// Only LoggedIn counts, so TryingToLogin and LoggedOut both give false.
		return mProvisioningCtrl.getLoginState() == EProvisioningLoginState.LoggedIn;
	}
 	
 	//=====================================================================================================================
 	// LOGIN RELATED CALLBACK (Observer)
 	//=====================================================================================================================
	
	/**
	 * Notifies the observers of a login status change
	 * (1 = logged in, 2 = trying to log in, 3 = logged out).
	 */
	void fireOnLoginResponse(final int response) {
		// The action is handed to notifyObserver of RCtrlBase; the parameter is declared final so
		// the anonymous class can capture it.
		notifyObserver(new INotificationAction<IFeatureXCtrlObserver>() {
	        @Override
	        public void execute(IFeatureXCtrlObserver observer) {
	        	observer.onLoginResponse(response);
	        }
		});
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState newState) {
		// LoggedIn maps to 1, TryingToLogin to 2 and LoggedOut to 3, and any other state sends
		// nothing; a null state throws NullPointerException at the switch.
		switch(newState) {
		case LoggedIn:
			fireOnLoginResponse(1);
			break;
		case LoggedOut:
			fireOnLoginResponse(3);
			break;
		case TryingToLogin:
			fireOnLoginResponse(2);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onProvisioningError(ProvisioningError error) {
		// Any provisioning error other than WipeData is reported as logged out
		if(error.getError() != EProvisioningError.WipeData)
			fireOnLoginResponse(3);
	}

}
