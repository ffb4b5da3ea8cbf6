package com.lanvino.voip.ui.contacts.unified;

import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen.ContactViewScreenType;

/**
 * A tap on an LDAP directory row shows the entry on the contact details screen, which offers to
 * add it to the address book.
 */
public class LdapListListeners implements OnRecyclerItemClickListener {

	private final MainActivity mMainActivity;
	private final AbstractRecyclerAdapter<LdapContactDataObject, ?> mAdapter;

	public LdapListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<LdapContactDataObject, ?> adapter) {
		mMainActivity = mainActivity;
		mAdapter = adapter;
	}

	@Override
	public void onItemClick(View view, int position) {
		LdapContactDataObject entry = mAdapter.getDataProvider().getItemAt(position);
		if (entry == null)
			return;
		mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
				.setContactForScreens(LdapContactDataConversion.getDirectoryContactFullInfo(entry));
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.Ldap), true);
	}

	/** The LDAP rows open no dialog of their own. */
	public void dismissDialogs() {
	}
}
