/*
 * Builds the settings list screen, backs its ListView with a SettingsListAdapter and keeps that
 * list in step with billing, settings, call-management, E911, provisioning and SSM notifications.
 * Most notifications end in refreshListAdapter, which resynchronizes the adapter's data and then
 * redraws the list. Observers are attached in the constructor and detached in onDestroy, except
 * the SSM observer, which is only attached between onStart and onStop. The call-management, E911
 * and provisioning observables are used only when their feature setting is on.
 */
package com.lanvino.voip.ui.settings.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.good.gd.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SettingsScreen extends AbstractSettingsScreen 
		implements AdapterView.OnItemSelectedListener, ISsmControllerObserver, IBillingUiCtrlObserver, ICallManagementUICtrlObserver,
		IE911AddressManagementUICtrlObserver, IProvisioningUiCtrlObserverCallMgmt, ISettingsUiObserver

{
	/**
	 * The constructor uses this field right after super(activity), so it must already be populated
	 * by then.
	 */
	@Inject(id = R.id.settings_screen_list, back = ESetting.ColorSelection)
	private ListView mListView;
	
	private SettingsListAdapter mSettingsListAdapter;
	/**
	 * Looked up once by name in the constructor and read by isAboutAppendAppName.
	 */
	private IGuiKey mAboutAppendAppNameGuiKey;
	

	public SettingsScreen(MainActivity activity) {
		super(activity);
		
		// Only the SettingsData and CallForwarding groups are observed, so onSettingsChanged sees
		// changes from those groups only.
		getSettingsUICtrl().attachObserver(this, new ESettingGroup[]{ESettingGroup.SettingsData, ESettingGroup.CallForwarding});
		mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
		
		mSettingsListAdapter = new SettingsListAdapter(activity, this);
		// The adapter's data is synchronized before it is handed to the ListView, so the first
		// layout already shows current values.
		mSettingsListAdapter.synchronizeViewWithData();

		// The adapter handles its own item clicks, while selection events go to this screen's
		// onItemSelected.
		mListView.setOnItemClickListener(mSettingsListAdapter);
		mListView.setAdapter(mSettingsListAdapter);		
		mListView.setOnItemSelectedListener(this);
		
		//Observers that are necessary to update list entry strings when notified.
		getMainActivity().getUIController().getBillingUICBase().getObservable().attachObserver(this);
		// Each optional observable is attached only when its feature setting is on; onDestroy
		// repeats the same checks when detaching.
		if(getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement))
		{
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
		}
		if(getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address))
		{
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
		}
		if(getSettingsUICtrl().getBool(ESetting.FeatureProvisioning))
		{
			getMainActivity().getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
		}
		
		TextView tv = ((TextView)mToolbar.findViewById(R.id.screen_toolbar_title));
		tv.setText(R.string.tSettings);
		
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.settings_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.SettingsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}



	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Attached here and detached in onStop, so SSM updates reach this screen only while it is
		// started.
		Observables.get().ssm.attachObserver(this);
		
		
	}


	@Override
	protected void onStop() {
		super.onStop();
		
		if(mSettingsListAdapter != null) {
			// The null check guards the dismissal of any dialogs the adapter has open before the
			// screen stops.
			mSettingsListAdapter.dismissAllDialogs();
		}
		
		Observables.get().ssm.detachObserver(this);
		
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);
		
		// These detach calls use the same feature checks as the constructor, so each optional
		// observable is detached under the condition it was attached.
		if(getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement))
		{
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().detachObserver(this);
		}
		if(getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address))
		{
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
		}
		if(getSettingsUICtrl().getBool(ESetting.FeatureProvisioning))
		{
			getMainActivity().getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		
		refreshListAdapter();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}
	
	public void refreshListAdapter() {

			// Data is resynchronized first and notifyDataSetChanged comes second, so the ListView
			// redraws rows from updated values.
			mSettingsListAdapter.synchronizeViewWithData();
			mSettingsListAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Returns true only when the GUI visibility for the "AboutAppendAppName" key is Enabled; a
	 * null visibility, Hidden or any other value gives false.
	 */
	public Boolean isAboutAppendAppName() {
		EGuiVisibility guiVisibility = getSettingsUICtrl().getGuiVisibility(mAboutAppendAppNameGuiKey);
		if(guiVisibility != null && guiVisibility == EGuiVisibility.Enabled) {
			return true;
		}
		
		return false;
	}
	
	private void setupActiveRuleIndicator() {
		refreshListAdapter();
	}

	/**
	 * Observe: billing update.
	 */
	@Override 
	public void onItemPurchasedStateChange(EBillingItem itemId, boolean purchased) {

		Log.d("MoreTab.onItemPurchaseStateChanged", itemId.name() +", purchased: " + purchased);
		// G729Codec and BroadWorksFeature only refresh the list, IMPSFeature also changes GUI
		// visibilities, and any other item is only logged.
		if(itemId == EBillingItem.G729Codec) {
			refreshListAdapter();
		} else if(itemId == EBillingItem.IMPSFeature) {		
			
			refreshListAdapter();
			// The three messaging-related keys (messaging category, global IM presence, global
			// SMS) are looked up by their preference-key strings and set together. A purchase
			// makes all three Enabled and a loss makes all three Hidden, in a single
			// setGuiVisibilities call.
			Map<IGuiKey, EGuiVisibility> visibilities = new HashMap<IGuiKey, EGuiVisibility>();
			IGuiKeyMap map = getSettingsUICtrl().getGuiKeyMap();
			
			if(purchased) {
				visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Enabled);
            	visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Enabled);
            	visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Enabled);
            	
            	getSettingsUICtrl().setGuiVisibilities(visibilities);
            } else {
            	visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
            	visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
            	visibilities.put(map.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);
            	
            	getSettingsUICtrl().setGuiVisibilities(visibilities);
            }         
			
		}
		else if (itemId == EBillingItem.BroadWorksFeature){
		    Log.d("MoreTab.onItemPurchaseStateChanged", "FeatureBroadWorks updated.");
		    refreshListAdapter();
		}
		
	}

	@Override
	public void onBillingNotificationPending() {
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Only a visibility change or a call-forwarding change triggers a refresh; for example a
		// set containing just ForwardCalls refreshes the list, while a set containing only
		// ColorSelection does nothing.
		if(changedSettings.contains(ESetting.GuiVisibilities) || changedSettings.contains(ESetting.ForwardCalls)) {
			refreshListAdapter();
		}
		
	}

	@Override
	public void onActiveRuleUpdated(boolean active) {
		// The list is resynchronized first. Then, when a rule is active, every entry except the
		// current call-management item is refreshed; otherwise every entry is refreshed.
		setupActiveRuleIndicator();
		if(active)
		{
			mSettingsListAdapter.refreshAllExceptCurrent(getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().getCallManagementItem());
		}
		else
			mSettingsListAdapter.refreshAll();
		
	}

	@Override
	public void onRefreshWebview(CallManagementItem keypadType) {
		// Passes the requested call-management item straight to the adapter, which reloads that
		// item's web view.
		mSettingsListAdapter.refreshWebview(keypadType);
		
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		
	}
	
	@Override
	public void showRegEventDialog() {
		
	}

	@Override
	public void onE911AddressUpdated() {
		// Refreshes the web view of the item "call_management_911" after an address change; a
		// missing controller or item leaves the list untouched.
		ICallManagementUICtrlActions uicCtrl = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
		if (uicCtrl != null) {
			CallManagementItem currentItem = uicCtrl.getItem("call_management_911");
			if (currentItem != null) {
				mSettingsListAdapter.refreshWebview(currentItem);
			}
		}
	}

	public void onE911WebViewDisplayRequested() {
	}
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		// Only the LoggedOut state clears the adapter's web views; every other login state is
		// ignored.
		if (EProvisioningLoginState.LoggedOut == state) {
			mSettingsListAdapter.clearWebViews();
		}
	}

	@Override
	public void onSsmUpdate(SsmUpdate update) {		
		// Only updates whose SSM id is 0 refresh the list; updates with any other id are ignored.
		if(update.getSsmId()==0)	    
			refreshListAdapter();			
	}


}
