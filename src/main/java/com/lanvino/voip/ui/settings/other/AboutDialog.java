package com.lanvino.voip.ui.settings.other;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.dialogs.CustomNotificDlg;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.Map;

public class AboutDialog {
	
    private static final String LOG_TAG = "AboutDialog";
    /**
     * Owning activity; it supplies the UI controllers, the inflation context and the context used
     * to launch link intents.
     */
    private MainActivity mMainActivity; 
	
	/**
	 * Settings controller cached by the constructor; it stays null if the lookup through the
	 * activity throws.
	 */
	private ISettingsUiCtrlActions mSettingsUICtrl;
	
	/**
	 * Branding keys looked up by name once at construction; isShowThisGui reports each as shown
	 * only when its visibility is Enabled.
	 */
	private IGuiKey mAboutAppendAppNameGuiKey;
	private IGuiKey mAboutCopyRightsLicensorsGuiKey;
	private IGuiKey mAboutCounterPathCopyRightsGuiKey;
	private IGuiKey mAboutThirdPartyCreditsGuiKey;
	private IGuiKey mCoBrandingLogo;
	
    
	/**
	 * The key lookups below dereference the cached controller, so they rely on the try block
	 * having resolved it.
	 */
	public AboutDialog(MainActivity parent){
		mMainActivity = parent;
		
		// Any failure along the activity-to-controller chain is logged rather than rethrown.
		try{
			mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		}catch(Exception e){
		    Log.w(LOG_TAG, "Main activity or some controller is null - dialog cannot be shown");
		};
		
		
		mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
		mAboutCopyRightsLicensorsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCopyRightsLicensors");
		mAboutCounterPathCopyRightsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutCounterPathCopyRights");
		mAboutThirdPartyCreditsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutThirdPartyCredits");
		
		mCoBrandingLogo = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");
		
	}
	
	/**
	 * The settings controller is fetched again here instead of using the cached field, so this
	 * call reflects the activity's current controller chain.
	 */
	public void showAboutDialog(){
	    
	    ISettingsUiCtrlActions settingsUICEvents = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		
    	String title = LocalString.getStr(R.string.tAbout);
    	
    	//Append: use the branded application name in the title
    	if(isAboutAppendAppName()){
    		title = LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp));
    	}

		
    	String text1;
 		
		{
			// Example: with version 5.2 this yields "Version 5.2"; unless simple version info is
			// on, the next lines extend it to "Version 5.2 Release" plus a line "Built on <date>
			// (SDK <platform>)".
			text1 = LocalString.getStr(R.string.tVersion) + " " + Utils.getFullVersion();
		}
		
		
		
		if(!settingsUICEvents.getBool(ESetting.FeatureSimpleVersionInfo)) {
			// The char ' ' followed by a String concatenates rather than adding numerically, so a
			// space precedes the Debug or Release word.
			text1 += ' ' + (Utils.isDebug() ? LocalString.getStr(R.string.tDebug) : LocalString.getStr(R.string.tRelease)) + '\n'; 
			text1 += LocalString.getStr(R.string.tBuiltOn) + " " + Utils.getBuildDate() +  " (SDK " + Utils.getBuildPlatform() + ")";
		}

    	
    	String text2 = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" + 
    				   LocalString.getStr(R.string.tCopyright) + '\n' +
    				   Utils.getLongVendorName() + '\n' +
    				   LocalString.getStr(R.string.tLicensors) + '\n' +
    				   LocalString.getStr(R.string.tAllRights) + "\n\n";
    	
    	// Only the co-branding key turns on the powered-by image; the later overrides change the
    	// text but not this flag.
    	boolean isShowPoweredByLogo = false;
    	//Customizable Text
    	if(isShowThisGui(getCoBrandingLogo())){
    		text2 = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n";
    		isShowPoweredByLogo = true;
    	}
    	if(isShowThisGui(getAboutCounterPathCopyRightsGuiKey())){
    		text2 = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n";    		
    	}
    	if(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureGenband)) {
    		text2 = LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" +
    				LocalString.getBrandedString(LocalString.getStr(R.string.tGenbandAboutCopyrightContent)) +"\n\n";
    	}
    	if(isShowThisGui(getAboutCopyRightsLicensorsGuiKey())){
    		text2 = 	LocalString.getStr(R.string.tCopyrightCredits) + "\n\n" + 
    					LocalString.getBrandedString(LocalString.getStr(R.string.tBrandedAboutCopyrightContent)) + "\n\n";
    	
    	}
    	
	    
	    // A key absent from the map yields null, which is not Hidden, so an unconfigured codec
	    // setting still counts as visible and gets credited.
	    Map<IGuiKey, EGuiVisibility> guiVisibilities = settingsUICEvents.getGuiVisibilities();
	    IGuiKeyMap guiKeyMap = settingsUICEvents.getGuiKeyMap();
	    
	    // A codec is credited when its setting is not hidden or when it is enabled
	    boolean isILBCWifiVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.ILBC_Wifi_PrefKey)) != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.ILBCWifi);
        boolean isILBCCellVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.ILBC_PrefKey))      != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.ILBCCell);
	    
        boolean isSILKNBWifiVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.SILK_Wifi_PrefKey)) != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.SILKNBWifi);
        boolean isSILKWBWifiVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.SILKWB_Wifi_PrefKey)) != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.SILKWBWifi);
        boolean isSILKHDWifiVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.SILKHD_Wifi_PrefKey)) != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.SILKHDWifi);
	    boolean isSILKNBCellVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.SILK_PrefKey))      != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.SILKNBCell);
	    boolean isSILKWBCellVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.SILKWB_PrefKey))      != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.SILKWBCell);
        boolean isSILKHDCellVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.SILKHD_PrefKey))      != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.SILKHDCell);
	    
	    boolean isVP8Visible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.VP8_PrefKey))          != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.VP8);
	    
        boolean isOpusWifiVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey)) != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.OPUSFBWifi);
        boolean isOpusCellVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.OPUSFB_PrefKey))      != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.OPUSFBCell);

        
        boolean isGSMWifiVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.GSM_Wifi_PrefKey))    != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.GSMWifi);
	    boolean isGSMCellVisible = (guiVisibilities.get(guiKeyMap.getGuiKey(R.string.GSM_PrefKey))         != EGuiVisibility.Hidden) || settingsUICEvents.getBool(ESetting.GSMCell);
    	

		// Example: with the license type shown, this reads app name, "(<type> version)", a blank
		// line, then text1; hiding the license type drops only the middle line.
		String notificationText =		 Utils.getLongApplicationName() + '\n' + 
	    					 (settingsUICEvents.getBool(ESetting.FeatureHideLicenseType) ? 
                                             ""
                                             : "(" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + " version)\n") +
                                             '\n' +
	    					 text1; 

    	//Customizable Text
    	if(isShowThisGui(getAboutThirdPartyCreditsGuiKey())){
    		text2 = 	LocalString.getStr(R.string.tThirdPartyCredits) + ":\n\n";
    	}
    	
    	// The tunnel library credit is added only when its feature flag is set; the credits that
    	// follow are appended regardless of settings.
    	if(settingsUICEvents.getBool(ESetting.FeatureTsmTunnel))
    	{
	    	text2 += "libtsc\n" +
	    	         "nnTSC130 (Build 275)\n" +
	    	         "Copyright (c) 2011-2013 Acme Packet, Inc.\n" +
	    	         LocalString.getStr(R.string.tAllRights) + "\n\n";
    	}
    	
	    	text2 += "libyuv\n" +
	    			 "Copyright (c) 2011 The LibYuv Project Authors.\n" +
	    			 LocalString.getStr(R.string.tAllRights) + '\n';            
    	         
            text2 += "\nlibSRTP\n" +
                     "Copyright (c) 2001-2006 Cisco Systems, Inc.\n" +
                     LocalString.getStr(R.string.tAllRights) + '\n';
                     

            text2 += "\nOpenSSL 1.0.1.s\n" +
                     "Copyright (c) 1998-2015 The OpenSSL Project.\n" +
                     LocalString.getStr(R.string.tAllRights) + '\n' +
                     "Copyright (c) 1995-1998 Pat Example (pat@mail.example)\n" +
                     LocalString.getStr(R.string.tAllRights) + '\n';
           
    	
    	// Each codec credit is appended once when either its Wi-Fi or cellular variant is visible
    	// or enabled.
    	if(isILBCWifiVisible|| isILBCCellVisible) {
    		
    	
    		text2 += "\niLBC\n" +
    			  	 "Copyright (c) 1999-2005 Global IP Sound Inc.\n" +
    			  	 LocalString.getStr(R.string.tAllRights) + '\n';
	    
    	}
    	
    	if(isGSMWifiVisible || isGSMCellVisible){
    		
        	
        	text2 += "\nGSM Codec 06.10\n" +
	    			 "Copyright 1992, 1993, 1994 by Robin Sample and Casey Sample\n" +
	    			 "Technische Universitaet Berlin\n";    		
    	
    	}
    	
    	
    	// One SILK entry covers all six narrowband, wideband and HD variants across both networks.
    	if(isSILKNBCellVisible ||
           isSILKWBCellVisible || isSILKHDCellVisible ||
           isSILKNBWifiVisible || isSILKWBWifiVisible || isSILKHDWifiVisible) {
    		
        	
        	text2 += "\nSILK Codec 1.0.9\n" +
	    			 "Copyright (c) 2006-2011, Skype Limited.\n" +
	    			 LocalString.getStr(R.string.tAllRights) + '\n';
	    
    	}
	    
        
        if(isOpusWifiVisible || isOpusCellVisible) {
            text2 += "\nOpus Codec 1.0.1\n" +
                     "Copyright (c) 2010-2011, Xiph.org Foundation, Skype Limited.\n" +
                     LocalString.getStr(R.string.tAllRights) + '\n';
        }
        
	    
	     
	    if( isVP8Visible )
	    {
        	
        	text2 += "\nVP8 Codec 1.1.0\n" +
		    			 "Copyright (c) 2010 The WebM project authors.\n" +
		    			 LocalString.getStr(R.string.tAllRights) + '\n';   		
	    
	    }

	     
	     text2 +=
             "\n" +
	    		 LocalString.getStr(R.string.tAbout_WebSocket) + '\n';
	     
    	if(isShowThisGui(getAboutCounterPathCopyRightsGuiKey()) || isShowThisGui(getCoBrandingLogo())){
    		text2 +=  '\n' + LocalString.getStr(R.string.tAboutCounterPathCopyRights)+	'\n';
    	}   
   		

   		
   		// URLs are trimmed so that settings holding only whitespace count as empty and produce no
   		// link in showNotificationDialog.
   		showNotificationDialog(
    			title,
    			notificationText,
    			text2,
    			settingsUICEvents.getStr(ESetting.AboutUrl1).trim(),
    			settingsUICEvents.getStr(ESetting.AboutUrl2).trim(),
    			NotificationDialog.ETextType.eSimpleHtml,
    			isShowPoweredByLogo);
        
	}
	
	
	/**
	 * The type argument is accepted but not read here; content1 and content2 are set as plain
	 * text.
	 */
	public void showNotificationDialog(String title, String content1, String content2, String url1, 
    		final String url2, NotificationDialog.ETextType type, boolean isShowPoweredbyImage){		
		
		View dlgView = View.inflate(getMainActivity(), R.layout.about_dlg, null);
		
		// Loads the runtime-branded About logo into the header image, with the bundled company
		// logo as the fallback.
		RemoteBitmapUtils.insertRuntimeBranded(
				(ImageView)dlgView.findViewById(R.id.about_dialog_logo), 
				ESetting.RuntimeBrandingAboutLogo, 
				R.drawable.company_logo);
		
		// The powered-by image is visible by default in the layout handling here and is removed
		// with GONE, so it takes no space when not requested.
		ImageView poweredBy = (ImageView)dlgView.findViewById(R.id.ivPoweredBy_aboutDlg);
		if(!isShowPoweredbyImage){
			poweredBy.setVisibility(View.GONE);
		}
		
		TextView line1 = (TextView)dlgView.findViewById(R.id.tvText1_aboutDlg);
		line1.setText(content1);
		TextView line2 = (TextView)dlgView.findViewById(R.id.tvText2_aboutDlg);
		line2.setText(content2);

    	if(!TextUtils.isEmpty(url1)){
    		TextView tvAboutUrl1Link = (TextView)dlgView.findViewById(R.id.tvAboutUrl1Link);
    		// A non-empty label resource replaces the raw URL with link-styled label text;
    		// otherwise the URL itself is shown and auto-linked.
    		if(!TextUtils.isEmpty(getMainActivity().getString(R.string.tAboutUrl1Label))) {

    		    Spanned url1Spanned = Html.fromHtml("<html><a href=\"\">" + getMainActivity().getString(R.string.tAboutUrl1Label));
				tvAboutUrl1Link.setText(url1Spanned);
    		} else {
    			tvAboutUrl1Link.setText(url1);
    			tvAboutUrl1Link.setAutoLinkMask(Linkify.WEB_URLS);
    		}

    		// The view is made visible only inside this branch, so an empty url1 leaves the link
    		// view as the layout defines it.
    		tvAboutUrl1Link.setVisibility(View.VISIBLE);
    		
    		// Final copies let the anonymous listener capture the URL and activity.
    		final String a1 = url1;
    		final Activity ac1 = getMainActivity();
    		
    		tvAboutUrl1Link.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Clicking opens the configured URL in an external viewer whichever text form
					// is displayed; NEW_TASK lets it start outside this activity's task.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(a1));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					ac1.startActivity(i);
				}
			});
    		
    	}

    	// Same handling as the first link, using the second label resource and URL.
    	if(!TextUtils.isEmpty(url2)){

    		TextView tvAboutUrl2Link = (TextView)dlgView.findViewById(R.id.tvAboutUrl2Link);
    		
    		if(!TextUtils.isEmpty(getMainActivity().getString(R.string.tAboutUrl2Label))) {
    		    Spanned url2Spanned = Html.fromHtml("<html><a href=\"\">" + getMainActivity().getString(R.string.tAboutUrl2Label));
    		    tvAboutUrl2Link.setText(url2Spanned);
    		} else {
    			tvAboutUrl2Link.setText(url2);
    			tvAboutUrl2Link.setAutoLinkMask(Linkify.WEB_URLS);
    		}

    		tvAboutUrl2Link.setVisibility(View.VISIBLE);
    		
    		
    		final String a2 = url2;
    		final Activity ac2 = getMainActivity();
    		
    		tvAboutUrl2Link.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(a2));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					ac2.startActivity(i);
				}
			});
    		
    	}

    	

        // A new dialog replaces any earlier reference, so dismiss acts only on the dialog from the
        // most recent show.
        mCustomNotificationDialog = new CustomNotificDlg(getMainActivity());
        mCustomNotificationDialog.setContentView(dlgView);
        mCustomNotificationDialog.setTitle(title);
        // Display goes through the dialog controller rather than calling show on the dialog
        // directly; dismiss uses the same controller.
        getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mCustomNotificationDialog);

	}
	
	
	/**
	 * Returns true only when the append-name key's visibility is exactly Enabled; Disabled, Hidden
	 * or a missing visibility all give false.
	 */
	public Boolean isAboutAppendAppName(){
		EGuiVisibility guiVisibility = getSettingsUICtrl().getGuiVisibility(getAboutAppendAppNameGuiKey());
		if((guiVisibility != null) 
				&& (guiVisibility == EGuiVisibility.Enabled))
			return true;
		else
			return false;
	}
	
	/**
	 * Same Enabled-only test for any key; a null key or an unknown visibility yields false rather
	 * than an exception here.
	 */
	public Boolean isShowThisGui(IGuiKey guiKey){
		EGuiVisibility guiVisibility = getSettingsUICtrl().getGuiVisibility(guiKey);
		if((guiVisibility != null) 
				&& (guiVisibility == EGuiVisibility.Enabled))
			return true;
		else
			return false;
	}
	
    /**
     * Set by showNotificationDialog and left in place after dismissal.
     */
    private CustomNotificDlg mCustomNotificationDialog;
    
    /**
     * Does nothing if no dialog has been shown yet.
     */
    public void dismiss(){
        if( mCustomNotificationDialog != null )
            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss( mCustomNotificationDialog );
    }
	

	public MainActivity getMainActivity(){
		return mMainActivity;
	}
	public ISettingsUiCtrlActions getSettingsUICtrl(){
		return mSettingsUICtrl;
	}
	public IGuiKey getAboutAppendAppNameGuiKey(){
		return mAboutAppendAppNameGuiKey;
	}
	public IGuiKey getAboutCopyRightsLicensorsGuiKey(){
		return mAboutCopyRightsLicensorsGuiKey;
	}
	public IGuiKey getAboutCounterPathCopyRightsGuiKey(){
		return mAboutCounterPathCopyRightsGuiKey;
	}
	public IGuiKey getAboutThirdPartyCreditsGuiKey(){
		return mAboutThirdPartyCreditsGuiKey;
	}
	public IGuiKey getCoBrandingLogo(){
		return mCoBrandingLogo;
	}
}
