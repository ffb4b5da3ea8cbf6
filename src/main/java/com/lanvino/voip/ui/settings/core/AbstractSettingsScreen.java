package com.lanvino.voip.ui.settings.core;

import android.app.Fragment;
import android.app.FragmentManager;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Base of the screens of the settings group: gives them the settings and accounts UI controllers,
 * and shows the page of a screen that has one while the screen is started.
 */
public abstract class AbstractSettingsScreen extends BaseScreen {

	private Fragment mFragment;

	public AbstractSettingsScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	/**
	 * The page that the screen shows in its container (getFragmentContainerId) while it is
	 * started; none by default.
	 */
	protected Fragment createFragment() {
		return null;
	}

	protected int getFragmentContainerId() {
		return 0;
	}

	/**
	 * The page shown, or null while the screen is stopped.
	 */
	protected Fragment getFragment() {
		return mFragment;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mFragment = createFragment();
		if (mFragment != null) {
			showFragment(getFragmentContainerId(), mFragment);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mFragment != null) {
			removeFragment(mFragment);
			mFragment = null;
		}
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

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}
}
