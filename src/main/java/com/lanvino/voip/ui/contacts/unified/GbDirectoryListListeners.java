/*
 * Turns taps on global directory rows into navigation and calls. A short tap converts the row's
 * entry to a ContactFullInfo, hands it to the contacts controller and opens the details screen in
 * its Genband directory mode. A long press remembers the entry and shows a two-item dialog; the
 * choice arrives in onClick, which either shows that entry or calls it. The remembered entry and
 * the dialog are the only state kept between calls.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.DialogInterface;
import android.view.View;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen.ContactViewScreenType;
import com.good.gd.R;

/**
 * Taps on the Genband global directory rows: a tap shows the entry on the contact details screen
 * (which offers to add it as a friend), a long press offers view and call.
 */
public class GbDirectoryListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener, DialogInterface.OnClickListener {

	private final MainActivity mMainActivity;
	private final AbstractRecyclerAdapter<GenbandContactDataObject, ?> mAdapter;
	private android.support.v7.app.AlertDialog mOptionsDialog;
	private GenbandContactDataObject mEntryForMenu;

	public GbDirectoryListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<GenbandContactDataObject, ?> adapter) {
		mMainActivity = mainActivity;
		mAdapter = adapter;
	}

	@Override
	public void onItemClick(View view, int position) {
		// showEntry does nothing when the position yields null.
		showEntry(mAdapter.getDataProvider().getItemAt(position));
	}

	private void showEntry(GenbandContactDataObject entry) {
		if (entry == null)
			return;
		ContactFullInfo info = GenbandContactDataConversion.getFriendsContactFullInfo(entry);
		// The type is set after conversion, so the info is tagged as a directory entry before any
		// screen reads it.
		info.setType(ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY);
		// The contact is handed to the controller first, so it is in place when the details screen
		// opens.
		mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(info);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.GenbandDirectory), true);
	}

	@Override
	public void onItemLongClick(View view, int position) {
		// Kept for onClick, which runs later when the user picks an item; it may be null if the
		// position yields none.
		mEntryForMenu = mAdapter.getDataProvider().getItemAt(position);
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mMainActivity);
		builder.setTitle(R.string.cl_context_header);
		// The item order fixes the meaning of which in onClick: index 0 views the entry, any other
		// index calls it.
		builder.setItems(new CharSequence[] {LocalString.getStr(R.string.cl_context_view), LocalString.getStr(R.string.tCallNumber)}, this);
		mOptionsDialog = builder.create();
		mOptionsDialog.show();
	}

	/** 0 views the entry, 1 calls its primary contact. */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		GenbandContactDataObject entry = mEntryForMenu;
		// Clearing the entry first means a second delivery for the same dialog finds null and does
		// nothing.
		mEntryForMenu = null;
		if (entry == null)
			return;
		if (which == 0)
			showEntry(entry);
		else
			mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(entry.getPrimaryContact(), entry.getAccountId(), entry.getDisplayName());
	}

	/**
	 * Closes the options dialog only while it is showing; the remembered entry is left as it is.
	 */
	public void dismissDialogs() {
		if (mOptionsDialog != null && mOptionsDialog.isShowing())
			mOptionsDialog.dismiss();
	}
}
