/*
 * Searches an LDAP directory from a search field. Every edit of the field sends the whole text to
 * the LDAP controller as the directory search string. The list is not refreshed when the text
 * changes but when the controller reports an update. Those reports are observed only while the
 * screen is started and are passed to the adapter on the UI thread. The adapter reads the
 * controller's data provider. The account callbacks inherited from the base screen are left empty.
 */
package com.lanvino.voip.ui.contacts.directory;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.adapters.LdapListAdapter;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.unified.LdapListListeners;
import com.good.gd.R;

/**
 * The legacy LDAP directory: the search text is searched in the directory, a tap shows the entry.
 */
public class LdapContactListScreen extends ContactBaseScreen implements ILdapContactCtrlObserver {

	@Inject(id = R.id.ldap_contact_list_screen_list, col = false)
	private RecyclerView mList;

	/**
	 * Returned by getSearchBox, so code that asks the base screen for its search field gets this
	 * view.
	 */
	@Inject(id = R.id.ldap_contact_list_screen_search, col = false)
	private EditText mSearchBox;

	private LdapListAdapter mAdapter;

	public LdapContactListScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.ldap_contact_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.LdapContactsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mToolbarLeft.setTitle(R.string.tContactFilterDirectory);
		mList.setLayoutManager(new LinearLayoutManager(getMainActivity()));
		mAdapter = new LdapListAdapter(mList);
		mAdapter.setDataProvider(Controllers.get().ldapContact.getDataProvider());
		mAdapter.setOnItemClickListener(new LdapListListeners(getMainActivity(), mAdapter));
		mList.setAdapter(mAdapter);
		// Registered once in onCreate; registering it again would send each search more than once.
		mSearchBox.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A search is sent on every keystroke. Typing "ann" sends "a", then "an", then
				// "ann".
				searchContacts(s);
			}

			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Unlike the BroadWorks screen, nothing is reloaded on start; the list shows what the
		// provider already holds.
		Observables.get().ldapContact.attachObserver(this);
	}

	@Override
	protected void onStop() {
		Observables.get().ldapContact.detachObserver(this);
		super.onStop();
	}

	@Override
	public EditText getSearchBox() {
		return mSearchBox;
	}

	@Override
	protected void searchContacts(CharSequence query) {
		// toString is needed because the text can be an Editable, while the controller takes a
		// String.
		Controllers.get().ldapContact.setDirectorySearchString(query.toString());
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		// The list uses a RecyclerView adapter rather than a BaseAdapter, so this returns null and
		// callers must allow for that.
		return null;
	}

	@Override
	public void onDirectoryContactListUpdated() {
		// The update can come from any thread, so the adapter is notified only through the UI
		// thread.
		getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataChanged();
			}
		});
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	/**
	 * None of the four account callbacks does anything on this screen.
	 */
	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
}
