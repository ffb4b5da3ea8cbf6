package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates the names of a provisioning response ("Account/Domain", "GuiData/...") to the
 * setting (ESetting), account setting (EAccSetting) or GUI key (IGuiKey) they set. A format's
 * subclass fills the map.
 */
public class ProvisioningMap {

	protected final Map<String, Object> mMap = new HashMap<String, Object>();

	/** The ESetting, EAccSetting or IGuiKey mapped to aName, or null when the name is unknown. */
	public Object get(String aName) {
		return mMap.get(aName);
	}

	public ESetting getSetting(String aName) {
		Object value = get(aName);
		return value instanceof ESetting ? (ESetting) value : null;
	}

	public EAccSetting getAccSetting(String aName) {
		Object value = get(aName);
		return value instanceof EAccSetting ? (EAccSetting) value : null;
	}

	public IGuiKey getGuiKey(String aName) {
		Object value = get(aName);
		return value instanceof IGuiKey ? (IGuiKey) value : null;
	}
}
