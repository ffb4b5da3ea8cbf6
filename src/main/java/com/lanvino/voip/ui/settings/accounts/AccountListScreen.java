/*
 * Settings screen that lists the configured accounts, or shows a "no accounts" panel with an add
 * button instead of the list, choosing between them in onStart. The constructor registers it with
 * the accounts and settings controllers, and onDestroy removes it. The remote-sync observer is
 * attached in onStart and detached in onStop. Both the panel button and the toolbar menu item lead
 * to handleAddAccount, which enforces the MaxAccounts limit and then opens template selection or
 * account creation. Changes to the add-button visibility settings or to the account set re-show
 * this screen when it is the current details screen, so its layout and menu are decided again.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.good.gd.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AccountListScreen extends AbstractSettingsScreen implements View.OnClickListener, IRemoteSyncCtrlObserver,
		IAccountsUiCtrlObserver, ISettingsUiObserver {
	private static final String		LOG_TAG	= AccountListScreen.class.getSimpleName();

	@Inject(back = ESetting.ColorSelection, id = R.id.account_list_full_list)
	private ListView				mListView;
	private AccountListAdapter		mListAdapter;
	/**
	 * When the add-account feature is switched off this button stays in the layout but is disabled
	 * and dimmed by the constructor.
	 */
	@Inject(back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack, fade = true, id = R.id.account_list_no_accounts_add, tag = 1)
	private Button mAddAccount;
	/**
	 * Exactly one of these two layouts is visible at a time; showNoAccountsLayout and
	 * hideNoAccountsLayout always switch both together.
	 */
	private ViewGroup mHasAccountsLayout;
	private ViewGroup mNoAccountsLayout;

	public AccountListScreen(final MainActivity mainActivity) {
		super(mainActivity);
		// Registered for the screen's whole lifetime and released only in onDestroy, unlike the
		// remote-sync observer, which follows start and stop.
		getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		// Only changes in the AppFeatures group reach onSettingsChanged.
		getSettingsUICtrl().attachObserver(this, new ESettingGroup[]{ESettingGroup.AppFeatures});
		mHasAccountsLayout = (ViewGroup)getScreenLayout().findViewById(R.id.account_list_has_accounts_layout);
		mNoAccountsLayout = (ViewGroup)getScreenLayout().findViewById(R.id.account_list_no_accounts_layout);
		mListAdapter = new AccountListAdapter(mainActivity);

		EGuiVisibility addAccountVisibility = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey));
		mAddAccount.setOnClickListener(this);
		// Either flag disables the button; in that case onStart also keeps the list layout, so the
		// dimmed button is normally not shown.
		if (getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) || addAccountVisibility == EGuiVisibility.Hidden) {
			mAddAccount.setClickable(false);
			mAddAccount.setFocusable(false);
			mAddAccount.setAlpha(0.5f);
		}
		mListView.setAdapter(mListAdapter);
		// The adapter handles both item clicks and context menus itself.
		mListView.setOnItemClickListener(mListAdapter);
		mListView.setOnCreateContextMenuListener(mListAdapter);
		TextView tvNoAccountsHeader = (TextView)getScreenLayout().findViewById(R.id.account_list_no_accounts_header);
		tvNoAccountsHeader.setText(LocalString.getStr(R.string.tThereAreNoActiveAccounts, LocalString.getStr(R.string.tAddAccount)));

		String deviceModel = Utils.getDeviceModel();
		Log.d(LOG_TAG, "Device model: " + deviceModel);
		//increasing text size for such devices
		String[] devicesList = { "GT-I9505", "GT-I9500", "PN0711000", "PN0714000", "PN0710000", "PN0712000", "PN0720000", "PN0740000", "HTC One" };
		// Needs an exact match on the trimmed model name; a null model keeps the default size.
		if (deviceModel != null && Arrays.asList(devicesList).contains(deviceModel.trim())) {
	    tvNoAccountsHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
    }
		TextView tvTitle = (TextView)mToolbar.findViewById(R.id.screen_toolbar_title);
		tvTitle.setText(R.string.tAccounts);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.account_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onCreate() {

		super.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Observables.get().remoteSync.attachObserver(this);
		if (getMainActivity() != null && getMainActivity().getScreenManager() != null) {
			// The adapter is refreshed from the account data before the layout is chosen.
			mListAdapter.synchronizeViewWithData();
			mListAdapter.notifyDataSetChanged();
			EGuiVisibility addAccountVisibility = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey));
			// Example: zero accounts, hide flag false and visibility not Hidden gives the
			// no-accounts panel. One or more accounts, or either hide setting, gives the list
			// layout, which can be empty.
			if (getAccountsUICtrl().getAccountsSize() != 0 || getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) || addAccountVisibility == EGuiVisibility.Hidden) {
				hideNoAccountsLayout();
			} else {
				showNoAccountsLayout();
			}

			// The cast assumes this container holds a NavigationScreen; it stays hidden until
			// onStop shows it again.
			NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
			navigationScreen.hideNavigationScreen();

			Utils.applyFontsToAllChildViews(mHasAccountsLayout, true);
			Utils.applyFontsToAllChildViews(mNoAccountsLayout, false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		Observables.get().remoteSync.detachObserver(this);
		// Returns to the list layout whenever the screen stops; onStart chooses the layout again
		// on the next start.
		hideNoAccountsLayout();
		NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		navigationScreen.showNavigationScreen();
	}

	@Override
	protected void onDestroy() {
		// Deregister as observer from Accounts
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		getSettingsUICtrl().detachObserver(this);
		// Detaching here as well as in onStop also covers a destroy that did not follow a stop.
		Observables.get().remoteSync.detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		recolorScreen();
	}

	@Override
	public void onSyncError(final int errorId, final String info) {
		// Any sync error, connect or disconnect invalidates the adapter so its rows are rebuilt;
		// the account data is not re-read here.
		mListAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onConnected() {
		mListAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onDisconnected() {
		mListAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onSyncAccountsDisabled() {
	}

	@Override
	public void onClick(View v) {
		// Only the add button registers this listener; any other id is just logged.
		switch (v.getId()) {
			case R.id.account_list_no_accounts_add:
				handleAddAccount();
				break;

			default:
				Log.e(LOG_TAG, "Unexpected button pressed on Accounts screen");
		}
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.miAddAccount) {
			handleAddAccount();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Back is consumed in the first two branches. When the force flag is set, Settings is
		// shown and then the dialer in Dial mode, and the flag is cleared so it affects one back
		// press only. With an empty Settings back stack, Settings is shown; otherwise the base
		// class decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			processed = true;
			ScreenManager screenManager = getMainActivity().getScreenManager();
			if (screenManager.getForceGoingBackToIdleScreen()) {
				screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen, false);
				ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key, false);
				screenManager.setForceGoingBackToIdleScreen(false);
			} else if (screenManager.getScreenBackStack(EScreenGroup.Settings).isEmpty()) {
				screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen, false);
			} else {
				processed = super.onKeyDown(keyCode, event);
			}
			return processed;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void handleAddAccount() {
		int accountListSize = getAccountsUICtrl().getAccountsSize();
		int maxAccounts = getSettingsUICtrl().getInt(ESetting.MaxAccounts);

		// Example: MaxAccounts 3 and 3 accounts shows the dialog with "3" formatted into the
		// message and opens no screen. Using >= also blocks adding when the count is already above
		// the limit.
		if (accountListSize >= maxAccounts) {

			AlertDialog	dialog = new AlertDialog.Builder(getMainActivity())
			.setTitle(LocalString.getStr(R.string.tLimitReached))
			.setMessage(String.format(
					LocalString.getStr(R.string.tLimitOfAccountsReached),
					maxAccounts))
			.setPositiveButton(LocalString.getStr(R.string.tOk), null)
			.setCancelable(false)
			.create();
			dialog.show();

		} else {

			List<AccTemplate> templates = getSettingsUICtrl().getAccountTemplates();

			// With the ITSP feature on, the template list is shown even when only one template
			// exists.
			if (!getSettingsUICtrl().getBool(ESetting.FeatureItsp) && templates.size() == 1) {
				// If only one template, skip the template selection screen
				AccTemplate accTemplate = templates.get(0);
				// The template is stored on the shared eCreateNew constant, so it stays there
				// until the next call sets another.
				EAccountAction.eCreateNew.setAccTemplate(accTemplate);
				getAccountsUICtrl().setAccountAction(EAccountAction.eCreateNew);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountDetailsScreen);
			} else if (getMainActivity() != null) {
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountTemplateListScreen);
			}
		}
	}

	private void showNoAccountsLayout() {
		mHasAccountsLayout.setVisibility(View.GONE);
		mNoAccountsLayout.setVisibility(View.VISIBLE);
	}

	private void hideNoAccountsLayout() {
		mNoAccountsLayout.setVisibility(View.GONE);
		mHasAccountsLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
		// do nothing
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
		// do nothing
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (shouldShowAddAccount()) {
			// The menu item appears only when accounts exist; with zero accounts the panel button
			// is the way to add one.
			menu.add(0, R.id.miAddAccount, 0, R.string.tAddAccount)
			.setIcon(recolorForToolbar(R.drawable.icon_add))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}
	
	/**
	 * True only when neither hide setting applies and at least one account exists, so it never
	 * duplicates the no-accounts panel.
	 */
	private boolean shouldShowAddAccount() {
		int accountListSize = getAccountsUICtrl().getAccountsSize();
		EGuiVisibility addAccountVisibility = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey));
		return getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) == false && addAccountVisibility != EGuiVisibility.Hidden && accountListSize != 0;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changes) {
		// Visibility changes re-show the screen so layout and menu are rebuilt. Because of the
		// else-if, a set that also contains FeatureRemoteSync gets only the re-show, not the
		// invalidation.
		if (changes.contains(ESetting.FeatureHideAddAccountButton) || changes.contains(ESetting.GuiVisibilities)) {
			// Acts only when this screen is the one in the details container; otherwise the next
			// onStart applies the new settings.
			if (getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.AccountListScreen) {
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
			}
		} else if (changes.contains(ESetting.FeatureRemoteSync)) {
			mListAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onAccountStatusChanged(Account acc) {
		// A status change re-reads the account data, whereas a primary-account change below only
		// redraws the existing rows.
		mListAdapter.synchronizeViewWithData();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPrimaryAccountChanged(Account acc) {
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
		/* nothing to do */
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accInfo) {
		// Re-showing rather than just notifying the adapter lets onStart switch between the list
		// and the empty panel as the account count changes.
		if (getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.AccountListScreen) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
		}
	}
}
