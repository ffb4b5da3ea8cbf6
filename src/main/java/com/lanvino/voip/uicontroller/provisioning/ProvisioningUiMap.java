/*
 * Base for maps from provisioning keys to GUI keys, plus per-profile GUI visibilities. The
 * constructor stores the GUI key map and calls the subclass's initMap to fill both maps.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;

import java.util.HashMap;
import java.util.Map;

public abstract class ProvisioningUiMap {
	protected Map<String, IGuiKey>mProvUiMap = new HashMap<String, IGuiKey>();
	protected Map<String, Map<IGuiKey, EGuiVisibility>> mUserProfileVisibilities = new HashMap<String, Map<IGuiKey, EGuiVisibility>>();
	
	protected IGuiKeyMap mGuiKeyMap;
	
	public ProvisioningUiMap(IGuiKeyMap guiKeyMap) {
		mGuiKeyMap = guiKeyMap;
		initMap();
	}
	
	public Map<String, IGuiKey> getMap() {
		return mProvUiMap;
	}
	
	public Map<String, Map<IGuiKey, EGuiVisibility>> getUserProfileVisibilities() {
		return mUserProfileVisibilities;
	}
	
	/**
	 * initMap runs from the base constructor, before subclass field initializers, so it may rely
	 * only on mGuiKeyMap and the two maps.
	 */
	protected abstract void initMap();
}
