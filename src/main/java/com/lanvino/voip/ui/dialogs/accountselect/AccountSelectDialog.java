/*
 * Walks the provider's items in order, keeps each non-null account the filter passes, and shows
 * their account names as a single-choice list. The kept accounts sit in mAccounts in the same
 * order as the adapter's names, so a clicked row's position picks the matching account. A click
 * only reports that account, with this dialog, to the observer; nothing here dismisses the dialog.
 */
package com.lanvino.voip.ui.dialogs.accountselect;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts that pass a filter, the given one checked, and hands the one picked to its
 * observer.
 */
public class AccountSelectDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final List<Account> mAccounts = new ArrayList<Account>();
	private final IAccountSelectDialogObserver mObserver;

	public AccountSelectDialog(Context context, ISimpleDataProvider<Account> provider, IAccountsFilter filter,
			Account selected, IAccountSelectDialogObserver observer) {
		super(context);
		mObserver = observer;
		List<String> names = new ArrayList<String>();
		// Stays -1 when selected is null or is not among the kept accounts; then no row starts
		// checked.
		int checked = -1;
		for (int i = 0; i < provider.getItemsCount(); i++) {
			Account account = provider.getItemAt(i);
			if (account != null && filter.pass(account)) {
				// Compared by identity, not equals. The index is the list size before the add, so
				// the third kept account gets 2.
				if (account == selected) {
					checked = mAccounts.size();
				}
				mAccounts.add(account);
				names.add(account.getStr(EAccSetting.AccountName));
			}
		}
		setTitle(R.string.tAccounts);
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, names));
		if (checked >= 0) {
			list.setItemChecked(checked, true);
		}
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no observer, a click only moves the check mark.
		if (mObserver != null) {
			mObserver.onAccountSelected(this, mAccounts.get(position));
		}
	}
}
