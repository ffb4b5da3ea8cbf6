/*
 * Connects the presence controller to the presence screens. The constructor takes the presence
 * controller's event interface and registers as its observer. UI calls such as updatePresence or
 * the buddy-request actions are forwarded to that interface, and controller callbacks are relayed
 * to attached IPresenceUIObserver instances through notifyObserver. Buddy-request counts also
 * drive the status bar notification, and a subscription request brings the main activity forward
 * and may wake the screen. onUiCtrlShutDown detaches the observer that the constructor attached.
 */
package com.lanvino.voip.uicontroller.presence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.List;

public class PresenceUICtrl extends SpecUICtrl<IPresenceUIObserver, IPresenceUIActions, IPresenceUIActions.EPresenceUIState>
		 							implements IPresenceCtrlObserver, IUIBaseType.PresenceInterface, IPresenceUIActions{
	
	final private static String LOG_TAG = PresenceUICtrl.class.getSimpleName();
	
	private UIController mUiController;
	/**
	 * Owner of the real controllers; the presence controller is reached through it both for its
	 * events and for its observable.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * Cached presence controller events; every getter and action below forwards to it.
	 */
	private IPresenceCtrlEvents mPresenceCtrl;
	
	public PresenceUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUiController = uiCtrl;
		mCtrl = ctrl;
		// The cast requires the presence controller's events to implement IPresenceCtrlEvents,
		// otherwise construction throws ClassCastException.
		mPresenceCtrl = (IPresenceCtrlEvents) mCtrl.getEvents().getPresenceCtrl().getEvents();
		mCtrl.getEvents().getPresenceCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IPresenceUIActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches from the same observable the constructor attached to, so no further presence
		// callbacks reach this object.
		mCtrl.getEvents().getPresenceCtrl().getObservable().detachObserver(this);
		mCtrl = null;
	}
	
	@Override
	public void onRemoteEndPresenceChanged(final String accId, final String remoteAddr, final Presence.EPresenceStatus presenceStatus, final String presenceNote) {
	    // Observers are notified right away and once more after a short delay on the main thread
	    Threading.executeOnMainThreadDelayed(new Runnable(){
	        @Override
	        public void run() {
	        	fireOnRemoteEndPresenceChanged(accId, remoteAddr, presenceStatus, presenceNote);
	        }
	    },100);
		// This immediate notification runs on whatever thread delivered the callback, while the
		// delayed one runs on the main thread 100 ms later.
		fireOnRemoteEndPresenceChanged(accId, remoteAddr, presenceStatus, presenceNote);
	}
	
	
	@Override
	public void onPresenceUpdate(final Presence presence) {
		fireOnPresenceUpdate(presence);
	}
	
	@Override
	public void onSubscriptionRequest() {
		// A subscription request only surfaces the UI; presence observers are not notified here.
		mUiController.bringMainActivityToForeground(null);
		wakeUpApplication();
	}
	
	@Override
	public void onBuddyRequestNumberChanged(final int newRequestsCounter, final int allRequestsCounter) {		
		fireOnBuddyRequestNumberChanged(newRequestsCounter, allRequestsCounter);
		// The notification is shown whenever there are unseen requests and removed only when no
		// requests remain: (2, 5) shows it, (0, 0) clears it, and (0, 3) leaves it as it was.
		if(newRequestsCounter > 0) {
			mUiController.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(true);
		} else if (allRequestsCounter == 0) {
			mUiController.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(false);
		}
	}
	
	@Override
	public Presence getPresence() {
		return mPresenceCtrl.getPresence();
	}
	
	@Override
	public void updatePresence(Presence presence) {
		mPresenceCtrl.updatePresence(presence, true);
	}
	
	@Override
	public void savePresenceToSettings(Presence presence) {
		mPresenceCtrl.savePresenceToSettings(presence);
	}
	
	@Override
	public boolean isPresenceChanged() {
		return mPresenceCtrl.isPresenceChanged();
	}
	
	@Override
	public List<BuddyRequest> getBuddyRequestsList() {
		return mPresenceCtrl.getBuddyRequestsList();
	}
	
	@Override
	public int getBuddyRequestsCount() {
		return mPresenceCtrl.getBuddyRequestsCount();
	}

	@Override
	public int getNewRequestsCount() {
		return mPresenceCtrl.getNewRequestsCount();
	}

	@Override
	public void setAllBuddyRequestsSeen() {
		mPresenceCtrl.setAllBuddyRequestsSeen();
	}

	@Override
	public void handleGenbandResponse(BuddyRequest request, IBuddyRequest.EGenbandResponseType type) {
		mPresenceCtrl.handleGenbandResponse(request, type);
	}

	@Override
	public void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType type) {
		mPresenceCtrl.handleXmppResponse(request, type);
	}

	@Override
	public void acceptAllBuddyRequests() {
		mPresenceCtrl.acceptAllBuddyRequests();
	}
	
	@Override
	public void declineAllBuddyRequests() {
		mPresenceCtrl.declineAllBuddyRequests();
	}
	
	@SuppressLint("Wakelock")
	private void wakeUpApplication () {
		PowerManager powerService = (PowerManager) mUiController.getContext().getSystemService(Context.POWER_SERVICE);
		if (!powerService.isScreenOn()) {
	        PowerManager.WakeLock wl = powerService.newWakeLock(
	        		                    PowerManager.ACQUIRE_CAUSES_WAKEUP | 
	        		                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
	        		                    LOG_TAG
	        		                    );
	        wl.acquire(3000L);
		}
	}
	
	private void fireOnRemoteEndPresenceChanged(final String accId, final String remoteAddr, final Presence.EPresenceStatus presenceStatus, final String presenceNote){
		// Each fire helper wraps one observer call in an INotificationAction so notifyObserver can
		// apply it to the observers; the final parameters let the anonymous class capture them.
		notifyObserver(new INotificationAction<IPresenceUIObserver>(){
			@Override
			public void execute(IPresenceUIObserver observer){
				observer.onRemoteEndPresenceChanged(accId, remoteAddr, presenceStatus, presenceNote);
			}
		});
	} 
	
	private void fireOnPresenceUpdate(final Presence presence){
		notifyObserver(new INotificationAction<IPresenceUIObserver>(){
			@Override
			public void execute(IPresenceUIObserver observer){
				observer.onPresenceUpdate(presence);
			}
		});
	}

	private void fireOnBuddyRequestNumberChanged(final int newRequestsCounter, final int allRequestsCounter){
		notifyObserver(new INotificationAction<IPresenceUIObserver>(){
			@Override
			public void execute(IPresenceUIObserver observer){
				observer.onBuddyRequestNumberChanged(newRequestsCounter, allRequestsCounter);
			}
		});
	}
}
