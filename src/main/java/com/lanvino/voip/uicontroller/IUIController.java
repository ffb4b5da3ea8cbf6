/*
 * Declares the contract for the app's central UI controller, extending IUIControllerBase. It
 * covers saving and restoring screen state by key, tracking the main activity and its state, and
 * moving the app between foreground and background. It also records which activity was started and
 * by whom, and handles notifications and DTMF tones. The rest is a set of getters for per-feature
 * controller interfaces nested in IUIBaseType.
 */
package com.lanvino.voip.uicontroller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.helpers.CallSelectActivity;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.settings.bw.ServiceMgtActivity;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;

public interface IUIController extends IUIControllerBase {

	/**
	 * Stores class and string representation of activities.
	 */
	public enum EBriaActivity {
		/**
		 * Each constant wraps the Activity class it launches; the class is fixed once, when the
		 * enum is first initialised.
		 */
		SPLASH(SplashScreenActivity.class), 
		MAIN(MainActivity.class),
		CALL_SELECT(CallSelectActivity.class),
		/**
		 * Unlike the other constants, this one takes its class from a call to
		 * WebViewActivity.getIntentClass() rather than a class literal, so a null result there
		 * would fail enum initialisation in the constructor.
		 */
		WEB(WebViewActivity.getIntentClass()),
		BROADWORKS(ServiceMgtActivity.class);

		private Class<? extends Activity> mClass;
		private String mName, mFullName;

		/**
		 * For MAIN this stores "MainActivity" as mName and "com.lanvino.voip.ui.MainActivity" as
		 * mFullName.
		 */
		EBriaActivity(Class<? extends Activity> cls) {
			mClass = cls;
			mName = mClass.getSimpleName();
			mFullName = mClass.getCanonicalName();
		}

		/**
		 * Returns the simple class name, so string use of SPLASH yields "SplashScreenActivity",
		 * not "SPLASH".
		 */
		@Override
		public String toString() {
			return mName;
		}
		
	}
	
	/**
	 * Takes the same key type that saveScreenState stores under.
	 */
	public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey aKey);

	public void saveScreenState(ScreenStateStorage.ScreenKey aKey, ScreenStateStorage.ScreenState aState);

	public Context getContext();

	public MainActivity getMainActivity();

	public void setMainActivity(MainActivity activity);

	public void apkGoesToBackground(boolean aClearLastActivity);

	public void apkGoesToForeground();

	public void showMainActivity(String aSenderPckName, Bundle aBundle);
	
	public void bringMainActivityToForeground(String aSenderPckName);

	public EActivityState getMainActivityState();
	
	public void setMainActivityState(EActivityState aState);

	/**
	 * Takes the same activity and string types that getLastActivity returns as a Pair.
	 */
	public void setStartedActivity(EBriaActivity aStartedActivity, String aSenderFullName);

	public Pair<EBriaActivity, String> getLastActivity();

	/**
	 * The id is a plain int, with no range given by this contract.
	 */
	public int getScreenClassId();

	public void setScreenClassId(int screenClassId);

	public SimpleNotification getNotificationsToShow();

	public void showNotification(int aIconResId, SimpleNotification aNotification);

	public void playDTMF(int digit);

	public void registerCallInterceptReceiver();
	

	//-------------------------- UI CONTROLLER GETTERS -----------------------------//
    public IUIBaseType.Accounts getAccountsUICBase();
    
    /**
     * Each getter below returns one feature's controller, typed by an interface nested in
     * IUIBaseType, so callers depend only on that interface.
     */
    public IUIBaseType.Contacts getContactsUICBase();
    
    public IUIBaseType.CommLog getLogUICBase();
    
    public IUIBaseType.GenbandContact getGenbandContactUICBase();
    
	public IUIBaseType.BWContact getBWContactUICBase();
	
	public IUIBaseType.BWServiceMgt getBWServiceMgtUICBase();
    
    public IUIBaseType.Phone getPhoneUICBase();
    
    public IUIBaseType.ImageInterface getImageUICBase();
    
    public IUIBaseType.Billing getBillingUICBase();
    
    public IUIBaseType.Provisioning getProvisioningUICBase();
    
    public IUIBaseType.RemoteDebug getRemoteDebugUICBase();
	
	public IUIBaseType.PresenceInterface getPresenceUICBase();

    public IUIBaseType.NabSyncInterface getNabSyncUICBase();

    public IUIBaseType.SmsSyncInterface getSmsSyncUICBase();
    
    public IUIBaseType.StatusBar getStatusBarUICBase();
    
    public IUIBaseType.BuddyInterface getBuddyUICBase();
    
    public IUIBaseType.PushInterface getPushUICBase();
    
	public IUIBaseType.MoreTab getMoreTabUICBase();
	
	public IUIBaseType.Settings getSettingsUICBase();
	
	public IUIBaseType.WebViewUI getWebViewUICBase();

	public IUIBaseType.LdapContact getLdapContactUICBase();

	public IUIBaseType.Im getImUICBase();

	public IUIBaseType.E911AddressManagement getE911AddressManagementUICBase();

	public IUIBaseType.AirWatchInterface getAirWatchUICBase();

	public IUIBaseType.CallManagementinterface getCallManagementUICBase();

	public IUIBaseType.RcsProvisionInterface getRcsProvisioningUICBase();
	
	public IUIBaseType.DialogInterface getDialogUICBase();
	
	public IUIBaseType.AnalyticsInterface getAnalyticsUICBase();
	
	/**
	 * Follows the same pattern as the getters above.
	 */
	public IUIBaseType.License getLicenseUICBase();
}
