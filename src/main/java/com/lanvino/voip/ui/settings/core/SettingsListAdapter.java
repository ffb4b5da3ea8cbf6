/*
 * Builds and drives the settings menu list. synchronizeViewWithData rebuilds an ordered list of
 * row types from settings flags, GUI visibility config, license type and controller state. getView
 * draws each row from that list, and onItemClick maps the tapped row's type to a screen, an
 * activity, a call-management web view or sign-out. The constructor registers the adapter for
 * call-management and E911 updates when those features are on, and those callbacks pass through to
 * the web view controller to refresh its pages. Rows are addressed by index into the list, so
 * positions are only meaningful for the list built by the latest synchronize call.
 */
package com.lanvino.voip.ui.settings.core;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.settings.bw.ServiceMgtActivity;
import com.lanvino.voip.ui.settings.other.AboutDialog;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * List adapter and click handler for the settings rows; it also implements the call-management and
 * E911 observer interfaces, but those callbacks arrive only if the constructor attached it.
 */
public class SettingsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, ICallManagementUICtrlObserver, IE911AddressManagementUICtrlObserver{
	private static final String TAG = SettingsListAdapter.class.getSimpleName();

	/**
	 * Ordered row types; entry i is drawn at list position i. getCount, getView, getItemType and
	 * onItemClick all read it, so synchronizeViewWithData must fill it before the list is shown.
	 */
	private ArrayList<ESettingsListItemType> mItems = new ArrayList<ESettingsListItemType>();
	/**
	 * The activity is the source of every UI controller used here and the context for inflating
	 * rows and starting activities.
	 */
	private MainActivity mMainActivity;
	private SettingsScreen mSettingsScreen;
	/**
	 * Fetched once in the constructor; every call-management web view show, refresh and clear
	 * below goes through this controller.
	 */
	private IWebViewUICtrlEvents mWebViewUICtrl;
	/**
	 * Last dialog opened by the Help row; each Help tap replaces it, and dismissAllDialogs closes
	 * it.
	 */
	private Dialog mGoodAppKineticsDialog; // Good Dynamics
	private AboutDialog mAboutDialog;
	
	public SettingsListAdapter(MainActivity mainActivity, SettingsScreen settingsScreen)
	{
		super();
		mMainActivity = mainActivity;
		mSettingsScreen = settingsScreen;

		// The web view controller is resolved here rather than per call, so it must already exist
		// when the adapter is built.
		mWebViewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
		
		// Registration depends on the flag values at construction; nothing in this class attaches
		// the observer later, so turning the feature on afterwards does not route rule updates
		// here.
		if(((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureRogersCallManagement))
		{
			mMainActivity.getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
		}
		if(((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureRogersE911Address))
		{
			mMainActivity.getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
		}
	}
	
	public void synchronizeViewWithData()
	{
		ISettingsUiCtrlActions uiCtrlActions = (ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Raw map lookup: a GUI key missing from the map returns null, which is not Hidden, so
		// that row is still shown.
		Map guiVisibilities = ClientConfig.get().getGuiVisibilities();
		IGuiKeyMap guiKeyMap = ClientConfig.get().getGuiKeyMap();
				
		// Clearing first means repeated calls rebuild the same list instead of appending
		// duplicates. This method does not call notifyDataSetChanged itself.
		mItems.clear();
		
		// The web tab row needs both the feature flag and a non-empty WebUrl; when present it is
		// always the first row.
		if(uiCtrlActions.getBool(ESetting.FeatureShowWebTab)
				&& !TextUtils.isEmpty(uiCtrlActions.getStr(ESetting.WebUrl)))
		{
			mItems.add(ESettingsListItemType.EXTRA_ITEM);
		}

		if(guiVisibilities.get(guiKeyMap.getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden)
			mItems.add(ESettingsListItemType.ACCOUNTS);
		
		if (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey)) != EGuiVisibility.Hidden)
		{
			mItems.add(ESettingsListItemType.PREFS);
		}
		
		if(guiVisibilities.get(guiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey)) != EGuiVisibility.Hidden)
		{
			mItems.add(ESettingsListItemType.ADVANCED);
		}
		
		if(uiCtrlActions.broadWorksEnabled())
		{
		    mItems.add(ESettingsListItemType.BROADWORKS);
		}
		
		@SuppressWarnings("deprecation")
		EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType();
		// Only eFree and eAndroidMarket can add the in-app row, and only if billing is available
		// and the premium GUI key is not Hidden. eTrial only logs, and any other type matches no
		// case and adds nothing.
		switch(baseLicenseType)
		{	
			case eFree:
			case eAndroidMarket:
				if(BillingUtils.isBillingAvailable() && guiVisibilities.get(guiKeyMap.getGuiKey(R.string.PremiumFeatures_GuiKey)) != EGuiVisibility.Hidden)
				{	//IN-APP BILLING
					mItems.add(ESettingsListItemType.IN_APP);
				}
				break;
			case eTrial:
				Log.d("Free/Trial mode. No need for licensing options");
				break;
		}
		
		// The four call-management rows are added together in this fixed order. Their positions
		// shift with the optional rows before them: with only ACCOUNTS and PREFS earlier, DND is
		// at 2 and BLOCKED at 5.
		if(uiCtrlActions.getBool(ESetting.FeatureRogersCallManagement))
		{
			mItems.add(ESettingsListItemType.DND);
			mItems.add(ESettingsListItemType.FWD);
			mItems.add(ESettingsListItemType.RMN);
			mItems.add(ESettingsListItemType.BLOCKED);
		}
		
		if(uiCtrlActions.getBool(ESetting.FeatureRogersE911Address))
		{
			mItems.add(ESettingsListItemType.E911);
		}
		
		// Help needs three conditions at once: the hide flag off, its GUI key not Hidden, and web
		// help on, because the Help click only opens a web URL.
		if(!uiCtrlActions.getBool(ESetting.FeatureHideHelpScreen)
				&& guiVisibilities.get(guiKeyMap.getGuiKey(R.string.Help_GuiKey)) != EGuiVisibility.Hidden
				&& uiCtrlActions.getBool(ESetting.FeatureWebHelp))
		{
			mItems.add(ESettingsListItemType.HELP);
		}

		if (uiCtrlActions.remoteDebugEnabled())
		{
			mItems.add(ESettingsListItemType.HELP_DESK);
		}
		
		// ABOUT is the one row added with no condition, so the list is never empty after this
		// method runs.
		mItems.add(ESettingsListItemType.ABOUT);

		if(uiCtrlActions.getBool(ESetting.FeatureSocialMediaShare))
		{
			mItems.add(ESettingsListItemType.SHARE);		
		}
		
		if(uiCtrlActions.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu))
		{
			mItems.add(ESettingsListItemType.SIGN_OUT);
		}
		// Announcements need the feature enabled and an announcement currently available; the row
		// vanishes on the next rebuild once none is available.
		if (Controllers.get().settings.areSimplifiedServiceMessagesEnabled()) {
			if (Controllers.get().ssm.isAnnouncementAvailable()) {
				mItems.add(ESettingsListItemType.ANNOUNCMENTS);
			}
		}

		// The developer row needs both Utils build checks to be true and is always appended last.
		boolean showDebug = Utils.isEclipse() && Utils.isEclipseBuild();
		if (showDebug) {
			mItems.add(ESettingsListItemType.DEVELOPER);
		} else {
			mItems.remove(ESettingsListItemType.DEVELOPER);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ESettingsListItemType getItemType(int position)
	{
		return mItems.get(position);
	}
	
	/**
	 * Linear scan by identity. For a list [ACCOUNTS, PREFS, ABOUT], ABOUT gives 2 and a type not
	 * in the list gives -1.
	 */
	public int getPositionOfItemType(ESettingsListItemType item)
	{
		for(int i=0; i < mItems.size(); i++)
		{
			if(mItems.get(i) == item) 
				return i;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call and convertView is not reused, so each row starts
		// from the layout defaults and nothing from another item's row carries over.
		LinearLayout linearLayout = (LinearLayout) View.inflate(mMainActivity, R.layout.settings_screen_list_item, null);
		ESettingsListItemType item = mItems.get(position); 

		//divider off by default
		linearLayout.findViewById(R.id.settings_list_item_divider).setVisibility(View.GONE);
		linearLayout.findViewById(R.id.settings_list_item_content).setVisibility(View.VISIBLE);
		
		//set icon
		ImageView iconView = (ImageView) linearLayout.findViewById(R.id.settings_list_item_icon);
		// ShowIconsInSettings decides the icon; when false the icon view is set GONE so it takes
		// no space and the text moves left.
		boolean isByodBranding = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.ShowIconsInSettings);
		if(isByodBranding)
			iconView.setImageResource(item.getIconId());
		else
			iconView.setVisibility(View.GONE);
		
		setupBadge(linearLayout, item);
		
		TextView name = (TextView) linearLayout.findViewById(R.id.settings_list_item_name);
		// Comparing enum names is the same as comparing the constants. ABOUT's label depends on
		// the screen: plain "About" text, or the about-app string passed through branding.
		if(item.name().contentEquals(ESettingsListItemType.ABOUT.name()))
		{
			if(!mSettingsScreen.isAboutAppendAppName())
				name.setText(LocalString.getStr(R.string.tAbout));
			else
				name.setText(LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp)));
		}
		else if(((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureShowWebTab))
		{
			// With the web tab feature on, only EXTRA_ITEM takes its label from the WebName
			// setting; every other row keeps its own text.
			if (item.name().contentEquals(ESettingsListItemType.EXTRA_ITEM.name()))
				name.setText(((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.WebName));
			else
				name.setText(item.getText());
		}
		else
		{		
			name.setText(item.getText());
		}
		
		ImageView ruleChangeIcon = (ImageView) linearLayout.findViewById(R.id.settings_list_item_rule_icon);
		if(((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureRogersCallManagement))
		{
			ICallManagementUICtrlActions callManagementUICActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
			// Only DND, FWD and RMN show the rule icon; BLOCKED and the other rows keep the
			// layout's default for that view.
			if(item.name().contentEquals(ESettingsListItemType.DND.name())
					|| item.name().contentEquals(ESettingsListItemType.FWD.name())
					|| item.name().contentEquals(ESettingsListItemType.RMN.name()))
			{
				ruleChangeIcon.setVisibility(View.VISIBLE);
				// The inactive icon is set first, so a row stays inactive unless the checks below
				// prove its rule is active.
				ruleChangeIcon.setImageResource(R.drawable.icon_rmr_inactive);
				// The active icon needs both an active rule reported by the controller and the
				// matching item's isActive; the string ids are the same ones onItemClick uses.
				if(callManagementUICActions.hasActiveRule())
				{
					if(item.name().contentEquals(ESettingsListItemType.DND.name()))
					{
						if (callManagementUICActions.getItem("call_management_DoNotDisturb").isActive())
						{
							ruleChangeIcon.setImageResource(R.drawable.icon_rmr_active);
						}
					}
					else if (item.name().contentEquals(ESettingsListItemType.FWD.name()))
					{
						if (callManagementUICActions.getItem("call_management_CallForwarding").isActive())
							ruleChangeIcon.setImageResource(R.drawable.icon_rmr_active);
					}
					else if (item.name().contentEquals(ESettingsListItemType.RMN.name()))
					{
						if (callManagementUICActions.getItem("call_management_RingMyNumbers").isActive())
							ruleChangeIcon.setImageResource(R.drawable.icon_rmr_active);
					}
				}
			}
		}
		
		// Fonts are applied last so they reach every text view after its label and badge have been
		// set.
		Utils.applyFontsToAllChildViews(linearLayout, true);
		
		return linearLayout;
	}
	
	/**
	 * Sets the right-hand badge for ACCOUNTS, PREFS and ANNOUNCMENTS; other row types leave the
	 * badge at its layout default.
	 */
	private void setupBadge(final LinearLayout item, final ESettingsListItemType type) {

		final TextView badge = (TextView) item.findViewById(R.id.settings_list_item_badge);
		
		if(type == ESettingsListItemType.ACCOUNTS){	
			// Show Drawable bandge
			final boolean remoteSyncFlag = Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
			final boolean loggedFlag = Controllers.get().remoteSync.isLoggedIn();
			// checkSyncAccounts(false) returning false sets errorFlag, which hides the badge.
			final boolean errorFlag = !Controllers.get().remoteSync.checkSyncAccounts(false);

			// The indicator shows only when remote sync is on, the user is not logged in and the
			// account check passed; if the user is logged in or the check failed, the badge is
			// cleared and hidden.
			if (remoteSyncFlag && !loggedFlag && !errorFlag) {
				Drawable d = mMainActivity.getResources().getDrawable(R.drawable.tab_im_sync_indicator);
				// The badge is a square sized to Utils' pixel value for 20 dp.
				int res = (int) Utils.convertDpsToPixels(20);
		    	if (d != null) {
		    		d.setBounds(0, 0, res, res);
		    	}
		    	
		    	// setCompoundDrawables draws using the bounds set above. If d is null the
		    	// right-hand drawable is simply empty but the badge is still made visible.
		    	badge.setCompoundDrawables(null, null, d, null);
		    	badge.setVisibility(View.VISIBLE);
		    	
			} else {
				badge.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			    badge.setVisibility(View.GONE);
			}
		}
		
		else if(type == ESettingsListItemType.PREFS){
			
			// The short forward text appears only when call forwarding is on and a forward-to
			// number is set; a flag with an empty number shows no badge.
			if (Controllers.get().settings.getBool(ESetting.ForwardCalls)  && !Controllers.get().settings.getStr(ESetting.ForwardToNumber).isEmpty()) {
					
				// Show text badge
				badge.setText(R.string.tForwardCallsShort);
		    	badge.setVisibility(View.VISIBLE);
			}  
			
			else { 
				 // The text is reset as well as hidden, so the badge holds no stale text.
				 badge.setText("");
				 badge.setVisibility(View.GONE);
			}
			
		}
		
		else if(type == ESettingsListItemType.ANNOUNCMENTS){

			// The "!" badge stays until the controller reports the current announcement as read.
			if (!Controllers.get().ssm.isAnnouncementRead()) {
				// Show text badge
				badge.setText("!");
				badge.setVisibility(View.VISIBLE);
			} else {
				badge.setText("");
				badge.setVisibility(View.GONE);

			}

		}
		
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The position indexes mItems directly, so the click handling assumes the list has not
		// been rebuilt since the rows were drawn.
		ESettingsListItemType item = mItems.get(position);

		switch(item)
		{
			case EXTRA_ITEM:
			{
				ISettingsUiCtrlActions sets = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents());
				
				String url = sets.getStr(ESetting.WebUrl);
				String replaceString = sets.getStr(ESetting.ProvisioningUsername);
				
				// Every "loginusername" in the configured URL is replaced with the provisioning
				// username; for example "a?u=loginusername" with username "user1" becomes
				// "a?u=user1".
				url = url.replace("loginusername",replaceString);

				Intent intent = new Intent(mMainActivity, WebViewActivity.getIntentClass());
				Bundle extras = new Bundle();
				// WebViewActivity receives the final URL through the "webview_url" extra.
				extras.putString("webview_url", url);
				
				intent.putExtras(extras);
				mMainActivity.startActivity(intent);
				break;
			}
			case ACCOUNTS:
				Log.d("SettingsScreen", "onItemClick() Accounts");
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
				break;
			case PREFS:
				Log.d("SettingsScreen", "onItemClick() Preferences");
				// The analytics event is sent before the screen is shown, so it is recorded even
				// if navigation then fails.
				mSettingsScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessPreferenceSettings);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.PreferencesScreen);
				break;
			case ADVANCED:
				Log.d("SettingsScreen", "onItemClick() Advanced Settings");
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AdvancedSettingsScreen);	
				break;
			case DND:
			{
				Log.d("SettingsScreen", "onItemClick() Do Not Disturb webview");
				// Each call-management case fetches its item by string id, stores it as the
				// controller's current item, then shows it. Storing first matters because
				// onActiveRuleUpdated(true) reads that current item to skip refreshing the page
				// being viewed.
				ICallManagementUICtrlActions callManagementUICtrlActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem callManagementItem = callManagementUICtrlActions.getItem("call_management_DoNotDisturb");
				callManagementUICtrlActions.setCallManagementItem(callManagementItem);
				showWebScreen(callManagementItem);

				break;
			}
			case FWD:
			{
				Log.d("SettingsScreen", "onItemClick() Forward My Calls webview");
				ICallManagementUICtrlActions callManagementUICtrlActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem callManagementItem = callManagementUICtrlActions.getItem("call_management_CallForwarding");
				callManagementUICtrlActions.setCallManagementItem(callManagementItem);
				showWebScreen(callManagementItem);

				break;
			}
			case RMN:
			{
				Log.d("SettingsScreen", "onItemClick() Ring My Numbers webview");
				ICallManagementUICtrlActions callManagementUICtrlActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem callManagementItem = callManagementUICtrlActions.getItem("call_management_RingMyNumbers");
				callManagementUICtrlActions.setCallManagementItem(callManagementItem);
				showWebScreen(callManagementItem);
				break;
			}
			case E911:
			{
				Log.d("SettingsScreen", "onItemClick() e911 webview");
				ICallManagementUICtrlActions callManagementUICtrlActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem callManagementItem = callManagementUICtrlActions.getItem("call_management_911");
				callManagementUICtrlActions.setCallManagementItem(callManagementItem);
				showWebScreen(callManagementItem);
				break;
			}
			case BLOCKED:
			{
				Log.d("SettingsScreen", "onItemClick() block numbers webview");
				ICallManagementUICtrlActions callManagementUICtrlActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem callManagementItem = callManagementUICtrlActions.getItem("call_management_BlockNumbers");
				callManagementUICtrlActions.setCallManagementItem(callManagementItem);
				showWebScreen(callManagementItem);

				break;
			}
			case HELP_DESK:
				Log.d("SettingsScreen", "onItemClick() remote debug");

				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.HdaScreen);

				break;
			case ABOUT:
				Log.d("SettingsScreen", "onItemClick() About");
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AboutScreen);
				break;
			case HELP:
				mSettingsScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
				Log.d("SettingsScreen", "onItemClick() Help");
				// Help acts only when web help is on and HelpServerUrl is not empty; otherwise the
				// tap just logs and sends analytics.
				ISettingsUiCtrlActions uiCtrlActionsHelp = (ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
				String helpServerUrl = uiCtrlActionsHelp.getStr(ESetting.HelpServerUrl);
				
				if (uiCtrlActionsHelp.getBool(ESetting.FeatureWebHelp) && !TextUtils.isEmpty(helpServerUrl)) {
					// Replace url ${langCode} with app's language code

					Locale current = mMainActivity.getResources().getConfiguration().locale;
					String language = current.getLanguage();
					// The placeholder becomes the app locale's language code:
					// "help/${langCode}/index" with an English locale becomes "help/en/index".
					helpServerUrl = helpServerUrl.replace("${langCode}", language);
					// Branding is applied after the language substitution, to the already
					// localized URL.
					helpServerUrl = LocalString.getBrandedString(helpServerUrl);
					Log.d("SettingsScreen", "Opening URL '" + helpServerUrl + "' in web browser");
					
		            // When this Utils check is true, the URL goes to a dialog built by
		            // AppKineticsHandler; if no handler app is found, an error dialog is shown
		            // instead. Either one is kept for dismissAllDialogs.
		            if (Utils.isGoodDynamicsBuild()) {
		    			try {
		    				mGoodAppKineticsDialog = AppKineticsHandler.createDialogForBrowserHandler(mMainActivity, helpServerUrl);
		    				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
		    			} catch (NoGoodServiceAppFoundException e) {
		    				mGoodAppKineticsDialog = AppKineticsHandler.createNotFoundErrorDialog(mMainActivity);
		    				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
		    			}
		            } else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpServerUrl));
						// Without NEW_TASK the browser could open inside this app's task; the
						// chooser lets the user pick which browser handles the URL.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						
						Intent browserChooser = Intent.createChooser(intent, LocalString.getStr(R.string.tIntentAppChooserTitle));
						mMainActivity.startActivity(browserChooser);
					}
				}
				break;
		
			case IN_APP: //IN-APP BILLING
				Log.d("SettingsScreen", "onItemClick() UpgradeToPremiumInApp");
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen);
				break;
					
			case BROADWORKS:
				Log.d("SettingsScreen", "onItemClick() BroadWorks");
				// A short toast is shown before ServiceMgtActivity starts, so the user gets
				// feedback while it loads.
				CustomToast.makeCustText(mMainActivity, R.string.tBroadWorksSettingsLoad, Toast.LENGTH_SHORT).show();
				Intent i = new Intent(mMainActivity, ServiceMgtActivity.class);
				mMainActivity.startActivity(i);								
				break;
		
			case SIGN_OUT:
				Log.d("SettingsScreen", "onItemClick() Sign Out");

				ISettingsUiCtrlActions settings = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents());
				// Setting FeatureProvisioning first makes the check below pass, so with the
				// provision-once flag sign-out always reaches logOut.
				if(settings.getBool(ESetting.FeatureProvisioningOnce))
				{
					settings.set(ESetting.FeatureProvisioning, true);
				}
				// With provisioning off, the Sign Out row does nothing beyond logging.
				if(settings.getBool(ESetting.FeatureProvisioning))
				{
					if(settings.getBool(ESetting.FeatureClearPasswordOnProvLogout))
					{
						// The password is cleared through a committed transaction before logOut,
						// so the empty value is already saved when the logout runs.
						SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
						transaction.set(ESetting.ProvisioningPassword, "");
						transaction.commitUpdates();
					}
					mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
				}
                
				break;
			case SHARE:
				Log.d("SettingsScreen", "onItemClick() SocialMediaShare");
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ShareScreen);
				break;
				
			case ANNOUNCMENTS:
				Log.d(TAG, "Entering Announcements tab.");

				String curAnnouncementLink = 
						Controllers.get().ssm.getCurrentAnnouncementLink();
				
				// The web view screen is keyed by its screen id and the current announcement link,
				// so each link maps to its own stored screen state.
				ScreenStateStorage.ScreenKey skey = new ScreenStateStorage.ScreenKey(EScreen.WebViewScreen.getScreenID(), 
						                       curAnnouncementLink);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, skey);
				
				break;

				case DEVELOPER:
					Log.d(SettingsListAdapter.class.getSimpleName(), "onItemClick() - eDeveloperOptions");
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DeveloperScreen);
					break;
					
			// Row types without a case here only log an error when tapped.
			default:
				Log.e("Error", "Unexpected enum value");
		}
	}
	
	/**
	 * The controller gets the activity as host for the web view that shows this item.
	 */
	private void showWebScreen(CallManagementItem item )
	{
		mWebViewUICtrl.showWebView(mMainActivity, item);
	}
	
	/**
	 * Reloads the web page for one item; it is used by the E911 and refresh callbacks below.
	 */
	public void refreshWebview(CallManagementItem item)
	{
		mWebViewUICtrl.refreshCallManagementWebView(item); 
	}	
	
	/**
	 * Refreshes every call-management page except the one for the given item.
	 */
	public void refreshAllExceptCurrent(CallManagementItem item)
	{
		mWebViewUICtrl.refreshAllCallManagementWebViewsExceptCurrent(item); 
	}
	
	public void refreshAll()
	{
		mWebViewUICtrl.refreshAllCallManagementWebViews();
	}
	
	public void clearWebViews()
	{
		mWebViewUICtrl.clearWebViews(mMainActivity); 
	}
	
	/**
	 * Closes whichever held dialogs are set; the references are kept after dismissal, so calling
	 * this twice dismisses the same dialogs again.
	 */
	public void dismissAllDialogs()
	{
		if(mAboutDialog != null){
			mAboutDialog.dismiss();
		}
		
		if(mGoodAppKineticsDialog != null){
			mGoodAppKineticsDialog.dismiss();
		}
	}
	
	@Override
	public void onE911AddressUpdated()
	{
		// Both the controller and the E911 item are null-checked, so a missing controller or item
		// makes this callback do nothing.
		ICallManagementUICtrlActions callManagementUCIActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
		if(callManagementUCIActions != null)
		{
			CallManagementItem callManagementSettingsItem = callManagementUCIActions.getItem("call_management_911");
			if(callManagementSettingsItem != null)
			{
				refreshWebview(callManagementSettingsItem);
			}
		}
	}
	
	/**
	 * Observer hook left empty; a display request for the E911 web view has no effect here.
	 */
	public void onE911WebViewDisplayRequested()
	{
	}
	
	@Override
	public void onActiveRuleUpdated(boolean refreshRules)
	{
		// true refreshes every page except the controller's current item, which onItemClick set
		// when the user opened it; false refreshes them all.
		if(refreshRules)
		{
			ICallManagementUICtrlActions callManagementUCIActions = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
			refreshAllExceptCurrent(callManagementUCIActions.getCallManagementItem());
		}
		else
		{
			refreshAll();
		}
	}
	
	@Override
	public void onRefreshWebview(CallManagementItem refreshItems)
	{
		// Passes the given item to refreshWebview without a null check.
		refreshWebview(refreshItems);
	}
}
