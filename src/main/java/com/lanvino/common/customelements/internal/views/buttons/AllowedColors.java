/*
 * Lists the settings keys that a TwoStateButton color attribute may choose from. The button stores
 * a color as an integer index into this array and reads it back as a key, so the array order is
 * part of the attribute contract.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import com.lanvino.common.controller.settings.ESetting;

public class AllowedColors {
	
	/**
	 * Position is the attribute value. Index 0 is ColorBrandDefault, 2 is ColorSelection and 26 is
	 * ColorWhite. These three are the defaults the button uses, and the valid indices run from 0
	 * to 28.
	 */
	public static final ESetting[] SETTINGS = new ESetting[] {
			ESetting.ColorBrandDefault, 
			ESetting.ColorBrandTint,  
			ESetting.ColorSelection,  
			ESetting.ColorTabBar,  
			ESetting.ColorTabBarSelection, 
			ESetting.ColorNavBar, 
			ESetting.ColorAuxNavBar, 
			ESetting.ColorSearchBar, 
			ESetting.ColorSegControl, 
			ESetting.ColorTabNormal, 
			ESetting.ColorTabSelected, 
			ESetting.ColorPhoneCall, 
			ESetting.ColorPhoneNumberBackground, 
			ESetting.ColorPhoneNumberText, 
			ESetting.ColorPhoneBackground, 
			ESetting.ColorPhoneBackgroundExt, 
			ESetting.ColorPhoneBackgroundDividers, 
			ESetting.ColorPhoneText, 
			ESetting.ColorPhoneSelection, 
			ESetting.ColorCallKeypadBackground, 
			ESetting.ColorCallText, 
			ESetting.ColorCallBackground, 
			ESetting.ColorAboutText, 
			ESetting.ColorCallSelection, 
			ESetting.ColorFilterBar, 
			ESetting.ColorBlack,
			ESetting.ColorWhite, 
			ESetting.ColorTransparent, 
			ESetting.ColorHangup
	};
}
