/*
 * Connects the SMS sync controller and account status events to UI observers. The constructor
 * takes the controller's action interface and registers this object as an observer of both the
 * sync controller and the accounts UI controller; onUiCtrlShutDown undoes both registrations. UI
 * commands are passed to the controller and then announced to observers, and controller callbacks
 * are passed on as observer notifications. Sync restarts after a failure while the main activity
 * is Running, Started or Restarted, and when the account registers again, with mDeregistrationTime
 * enforcing a minimum delay after an outage.
 */
package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.util.Date;

public class SmsSyncUICtrl extends SpecUICtrl<ISmsSyncUICtrlObserver, 
												  ISmsSyncUICtrlEvents, 
												  ISmsSyncUICtrlEvents.ESmsSyncUIState> 
							   implements ISmsSyncCtrlObserver,
										  IUIBaseType.SmsSyncInterface,
	  									  IAccountsUiCtrlObserver,
	  									  ISmsSyncUICtrlEvents {

	private ISmsSyncCtrlActions mSmsSyncCtrlActions;
	private IController mCtrl;
	/**
	 * Time the account was first reported Disabled or RegistrationFailed, or null while no outage
	 * is pending; it is set only once per outage, so the 5-second wait counts from the start of
	 * the outage.
	 */
	private Date mDeregistrationTime;
	private IUIController mUICtrl;
	
	public SmsSyncUICtrl(IUIController uiCtrl, IController ctrl) {
		mUICtrl = uiCtrl;
		mCtrl = ctrl;
		// The cast requires the sync controller's events object to implement ISmsSyncCtrlActions,
		// otherwise construction throws ClassCastException.
		mSmsSyncCtrlActions = (ISmsSyncCtrlActions) mCtrl.getSmsSyncCtrl().getEvents();
		mCtrl.getSmsSyncCtrl().getObservable().attachObserver(this);
		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
	}
	
	@Override
	public ISmsSyncUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getSmsSyncCtrl().getObservable().detachObserver(this);
		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
	}

	@Override
	public void startSmsSync() {
		mSmsSyncCtrlActions.startSmsSync();
		// Observers hear that sync started as soon as the request is passed on, without waiting
		// for the controller to confirm it.
		fireOnSmsSyncStarted();
	}

	@Override
	public void pauseSmsSync() {
		mSmsSyncCtrlActions.pauseSmsSync();
		fireOnSmsSyncPaused();
	}
	
	@Override
	public boolean canRequestMoreMessages() {
		return mSmsSyncCtrlActions.canRequestMoreMessages();
	}
	
	@Override
	public void onSmsThreadsRetrieved(final SmsThreadsParsedResult aSmsThreadsRetrieved) {
	}

	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason n) {
		// Observers see the failure first, then sync is retried at once only if the main activity
		// is Running, Started or Restarted; in any other state nothing restarts it here.
		fireOnSmsSyncFailed();
		if (mUICtrl.getMainActivityState() == EActivityState.Running 
				|| mUICtrl.getMainActivityState() == EActivityState.Started
				|| mUICtrl.getMainActivityState() == EActivityState.Restarted)
			startSmsSync();
		
	}
	
	@Override
	public void onSmsSyncPaused() {
		fireOnSmsSyncPaused();

	}
	
	@Override
	public void onSmsSyncResumed() {
		fireOnSmsSyncStarted();
	}

	@Override
	public void onSmsSyncSucceeded() {
		fireOnSmsSyncSucceeded();
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// Disabled and RegistrationFailed both count as an outage, and a repeated report keeps the
		// earliest time.
		if ((aAccount.getAccountStatus() == EAccountStatus.Disabled
				|| aAccount.getAccountStatus() == EAccountStatus.RegistrationFailed)) {
			
			if (mDeregistrationTime == null)
				mDeregistrationTime = new Date();	

		} else if (aAccount.getAccountStatus() == EAccountStatus.Registered) {
			// Example: the account goes down at t=10.0 s and is Registered at t=12.0 s, giving
			// 2000 ms < 5000, so nothing starts and the time is kept; a later Registered report at
			// t>=15.0 s restarts sync and clears it.
			if (mDeregistrationTime != null) {
				// restart sync only once at least 5 seconds have passed since the account went down
				if ((new Date().getTime() - mDeregistrationTime.getTime() >= 5000L) ) {
					startSmsSync();
					mDeregistrationTime = null;
				}
			} else {
				// With no outage recorded, every Registered report starts sync immediately.
				startSmsSync();
			}
			
		} else if (aAccount.getAccountStatus() == EAccountStatus.Deregistered) {
			// A plain deregistration drops the pending outage, so the next Registered report
			// starts sync without the wait.
			mDeregistrationTime = null;
		}
	}


	/**
	 * Only status changes affect sync; the other account events are ignored.
	 */
	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVMail) {}

	@Override
	public void onMainActStopped() {
		// Goes through pauseSmsSync, so the controller is paused and observers are told.
		pauseSmsSync();
	}

	/**
	 * Each fire method wraps one observer callback in an INotificationAction and hands it to
	 * notifyObserver from SpecUICtrl.
	 */
	private void fireOnSmsSyncStarted() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {
				aObserver.onSmsSyncStarted();
			}
		});
	}

	private void fireOnSmsSyncPaused() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {
				aObserver.onSmsSyncPaused();
			}
		});
	}

	private void fireOnSmsSyncFailed() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {
				
				aObserver.onSmsSyncFailed();
			}
		});
	}

	private void fireOnSmsSyncSucceeded() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver aObserver) {				
				aObserver.onSmsSyncSucceeded();
			}
		});
	}
	
}
