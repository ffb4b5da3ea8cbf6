package com.lanvino.voip.ui.settings.core;

import android.app.Fragment;
import android.app.FragmentManager;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Base of the screens of the settings group: gives them the settings and accounts UI controllers.
 */
public abstract class AbstractSettingsScreen extends BaseScreen {

	public AbstractSettingsScreen(MainActivity activity) {
		super(activity);
	}

	protected ISettingsUiCtrlActions getSettingsUICtrl() {
		return getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
	}

	protected IAccountsUiCtrlActions getAccountsUICtrl() {
		return getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	/**
	 * Shows the fragment in a container of the screen's layout, which must be in the window.
	 */
	protected void showFragment(int containerId, Fragment fragment) {
		FragmentManager manager = getMainActivity().getFragmentManager();
		manager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
		manager.executePendingTransactions();
	}

	/**
	 * Removes the fragment, which stops it first.
	 */
	protected void removeFragment(Fragment fragment) {
		FragmentManager manager = getMainActivity().getFragmentManager();
		manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		manager.executePendingTransactions();
	}
}
