/*
 * Loads the branded account templates as the selectable service providers and reports each refresh
 * outcome to the observer. refresh binds every template to the GUI key map before reporting.
 * scheduleRefresh posts the same work to the main thread, so the observer is then called there.
 */
package com.lanvino.common.controller.settings.itsp;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.List;

/**
 * The internet telephony service providers offered when an account is added: the branded account
 * templates, available when FeatureItsp is on.
 */
public class ItspManager {

	private static final String TAG = "ItspManager";

	private final ISettings<ESetting> mSettings;
	private final IGuiKeyMap mGuiKeyMap;
	private final IItspObserver mObserver;
	private final BrandingManager mBrandingManager;
	/**
	 * Set true by the first refresh made while FeatureItsp is on, even when no providers are
	 * found. It is never reset.
	 */
	private boolean mRefreshed = false;

	public ItspManager(ISettings<ESetting> settings, IGuiKeyMap guiKeyMap, IItspObserver observer, BrandingManager brandingManager) {
		mSettings = settings;
		mGuiKeyMap = guiKeyMap;
		mObserver = observer;
		mBrandingManager = brandingManager;
	}

	public boolean isRefreshed() {
		return mRefreshed;
	}

	public void scheduleRefresh() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	public void refresh() {
		EItspResult result;

		if (!mSettings.getBool(ESetting.FeatureItsp)) {
			result = EItspResult.Disabled;
		} else {
			List<AccTemplate> providers = mBrandingManager.getAccountTemplates(EAccTemplateType.Branded);
			// Each template gets the key map before the observer hears Success.
			for (AccTemplate provider : providers)
				provider.initGuiKeyMap(mGuiKeyMap);
			mRefreshed = true;
			// With FeatureItsp on, an empty template list gives NoProviders. With it off, the
			// templates are not read at all.
			result = providers.size() > 0 ? EItspResult.Success : EItspResult.NoProviders;
		}

		Log.d(TAG, "ITSP refresh: " + result);
		mObserver.onItspResult(result);
	}
}
