package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.types.SettingValue;

/**
 * The app features that need more than their branding flag. FeatureImps also needs a free or
 * trial licence or the purchased IM feature; FeatureVideo and FeatureAmrwb need the base
 * licence. A setting that depends on a feature that is not available is kept off.
 */
public class AppFeaturesManager {

	private static final ESetting[] FEATURES = {ESetting.FeatureVideo, ESetting.FeatureImps, ESetting.FeatureAmrwb};
	private static final ESetting[][] DEPENDANTS = {
			{ESetting.VideoEnabled, ESetting.VP8, ESetting.H264},
			{ESetting.ImPresence, ESetting.Sms},
			{ESetting.AMRWBCell, ESetting.AMRWBWifi}};

	private final IController mController;
	private final ISettingsReader<ESetting> mSettings;

	public AppFeaturesManager(IController controller, ISettingsReader<ESetting> settings) {
		mController = controller;
		mSettings = settings;
	}

	public boolean checkFeature(ESetting feature) {
		if (!mSettings.getBool(feature))
			return false;

		if (feature == ESetting.FeatureImps)
			return isOwned(EBillingItem.IMPSFeature);

		if (feature == ESetting.FeatureVideo || feature == ESetting.FeatureAmrwb)
			return isBaseLicensed();

		return true;
	}

	private boolean isOwned(EBillingItem item) {
		EBaseLicenseType base = LicenseUtil.getAppBaseLicenseType();
		if (base == EBaseLicenseType.eFree || base == EBaseLicenseType.eTrial)
			return true;

		return mController != null && ((IBillingCtrlActions) mController.getBillingCtrl().getEvents()).isPurchased(item);
	}

	private boolean isBaseLicensed() {
		return mController != null && ((ILicenseCtrlActions) mController.getLicenseCtrl().getEvents()).isLicensed(ELicenseType.eBaseLicense);
	}

	/**
	 * Turns value off when setting depends on a feature that is not available.
	 */
	public void valideateDependantSetting(ESetting setting, SettingValue value) {
		for (int i = 0; i < FEATURES.length; i++) {
			for (ESetting dependant : DEPENDANTS[i]) {
				if (dependant == setting && Boolean.TRUE.equals(value.convert(null, Boolean.class)) && !checkFeature(FEATURES[i]))
					value.assign(false);
			}
		}
	}

	/**
	 * Turns off every setting that depends on a feature that is not available.
	 */
	public void forceDependantSettingsValues(ISettings<ESetting> updates) {
		for (int i = 0; i < FEATURES.length; i++) {
			if (checkFeature(FEATURES[i]))
				continue;

			for (ESetting dependant : DEPENDANTS[i])
				if (updates.getBool(dependant))
					updates.set(dependant, false);
		}
	}
}
