package com.lanvino.voip.uicontroller.widget;

import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.widget.SmartphoneAppWidgetProvider;

import java.util.Set;

/**
 * Keeps the home-screen widget in step with the running app: it tells the widget that the service
 * has started, and again whenever a setting that decides the IM tab changes, each time with
 * whether the IM tab is to be shown.
 */
public class WidgetUICtrl extends SpecUICtrl<IUICtrlObserver, IUICtrlEvents, IUIStateEnum>
						  implements ISettingsObserver, IUICtrlEvents {

	private static final String LOG_TAG = WidgetUICtrl.class.getSimpleName();

	private static final String ACTION_WIDGET_SMP_SETTINGS_CHANGED = "ACTION_WIDGET_SMP_SETTINGS_CHANGED";
	private static final String ACTION_WIDGET_SMP_UPDATE_AT_START = "ACTION_WIDGET_SMP_UPDATE_AT_START";

	private UIController mUiController;
	private ISettingsCtrlActions mSettingsCtrl;

	public WidgetUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUiController = uiCtrl;
		mSettingsCtrl = (ISettingsCtrlActions) ctrl.getEvents().getSettingsCtrl().getEvents();
		mSettingsCtrl.attachObserver(this, ESettingGroup.AppFeatures, ESettingGroup.MessagingSettings);
		sendToWidget(ACTION_WIDGET_SMP_UPDATE_AT_START);
	}

	@Override
	public IUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mSettingsCtrl.detachObserver(this);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		if (changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)
				|| changedSettings.contains(ESetting.Sms)) {
			sendToWidget(ACTION_WIDGET_SMP_SETTINGS_CHANGED);
		}
	}

	/** The IM tab is shown as the widget decides it before the service starts. */
	private void sendToWidget(String action) {
		boolean imps = mSettingsCtrl.getBool(ESetting.FeatureImps)
				&& (mSettingsCtrl.getBool(ESetting.ImPresence) || mSettingsCtrl.getBool(ESetting.Sms));
		Log.d(LOG_TAG, "sendToWidget: " + action + " IMPSFeature=" + imps);
		Intent intent = new Intent(mUiController.getContext(), SmartphoneAppWidgetProvider.class);
		intent.setAction(action);
		intent.putExtra("IMPSFeature", imps);
		mUiController.getContext().sendBroadcast(intent);
	}
}
