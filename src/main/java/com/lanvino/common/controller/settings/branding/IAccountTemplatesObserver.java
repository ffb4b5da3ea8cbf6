/*
 * Callbacks for a template added, removed or changed; BrandingManager.initGuiKeys sends a change
 * callback for each template.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

public interface IAccountTemplatesObserver extends ISettingsCtrlObserver {

	void onAccTemplateAdded(AccTemplate template);

	void onAccTemplateRemoved(AccTemplate template);

	void onAccTemplateChanged(AccTemplate template);
}
