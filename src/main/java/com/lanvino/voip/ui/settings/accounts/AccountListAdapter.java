/*
 * Shows a copy of the accounts as list rows, and turns clicks and context menus into calls on the
 * accounts controllers. The copy is taken only by synchronizeViewWithData(), so every position
 * given by the list, menu or click indexes that copy. The rows change only once the caller has
 * synced the copy and called notifyDataSetChanged(). The primary account is found by asking the UI
 * controller on each row and each menu.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the account list: name, address and registration state, the primary account
 * marked. A click opens the account's details; the context menu enables, disables, makes
 * primary or deletes it.
 */
public class AccountListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	private static final String TAG = AccountListAdapter.class.getSimpleName();

	private final MainActivity mMainActivity;
	/**
	 * Owned by this adapter and changed only by clear-and-refill, so a new controller list shows
	 * only after the next sync.
	 */
	private final List<Account> mAccounts = new ArrayList<Account>();

	public AccountListAdapter(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	private IAccountsUiCtrlActions getAccountsUICtrl() {
		return mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	/**
	 * Reads the account list again; notifyDataSetChanged shows it.
	 */
	public void synchronizeViewWithData() {
		// Cleared first so that repeated syncs replace the rows instead of appending duplicates.
		mAccounts.clear();
		mAccounts.addAll(getAccountsUICtrl().getAccounts());
	}

	@Override
	public int getCount() {
		return mAccounts.size();
	}

	@Override
	public Account getItem(int position) {
		return mAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they aren't stable across syncs.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is safe to reuse because every field of the row is set again below.
		View view = convertView != null ? convertView : View.inflate(mMainActivity, R.layout.account_list_item, null);
		Account account = mAccounts.get(position);
		String name = account.getStr(EAccSetting.AccountName);
		// Compared by reference, so the row is marked only when the controller's primary account
		// is the very object held in the copy.
		if (account == getAccountsUICtrl().getPrimaryAccount()) {
			name = mMainActivity.getString(R.string.tPrimaryAccountName, name);
		}
		((TextView) view.findViewById(R.id.account_list_item_name)).setText(name);
		((TextView) view.findViewById(R.id.account_list_item_address)).setText(
				account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain));
		((ImageView) view.findViewById(R.id.account_list_item_status)).setImageResource(getStatusIcon(account));
		return view;
	}

	/**
	 * Disabled wins over any registration state. For example, an enabled Deregistered account gets
	 * the failed icon, and any status not listed shows the trying icon.
	 */
	private static int getStatusIcon(Account account) {
		if (!account.isEnabled()) {
			return R.drawable.account_status_disabled;
		}
		switch (account.getAccountStatus()) {
			case Registered:
				return R.drawable.account_status_registred;
			case RegisteredOutboundOnly:
				return R.drawable.account_status_registred_outgoing;
			case RegistrationFailed:
			case Deregistered:
				return R.drawable.account_status_registration_failed;
			default:
				return R.drawable.account_status_trying_to_register;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Account account = mAccounts.get(position);
		Log.d(TAG, "onItemClick " + account.getStr(EAccSetting.Nickname));
		// The details screen is keyed by the screen id plus the account's Nickname, the same value
		// that is logged.
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.AccountDetailsScreen.getScreenID(), account.getStr(EAccSetting.Nickname)));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu must come from an AdapterView backed by this adapter, since its menu info is
		// cast and its position indexes the copy.
		final Account account = mAccounts.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(account.getStr(EAccSetting.AccountName));
		// An enabled account offers Disable and, unless it is already primary, Set as primary. A
		// disabled one offers only Enable, so it can't be made primary from here. Delete is always
		// added last.
		if (account.isEnabled()) {
			menu.add(R.string.tDisableAccount).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Each action works on the Account captured when the menu was built, even if
					// the list is synced before the click.
					Controllers.get().accounts.disableAccount(account, true);
					return true;
				}
			});
			if (account != getAccountsUICtrl().getPrimaryAccount()) {
				menu.add(R.string.tSetAsPrimary).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						getAccountsUICtrl().setPrimaryAccount(account);
						return true;
					}
				});
			}
		} else {
			menu.add(R.string.tEnableAccount).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					getAccountsUICtrl().enableAccount(account);
					return true;
				}
			});
		}
		menu.add(R.string.tDeleteAccount).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				getAccountsUICtrl().removeAccount(account);
				return true;
			}
		});
	}
}
