/*
 * Lists address-book contacts through ContactTabScreenListAdapter. A tap loads the full contact by
 * the row's id, marks it as a favourite and saves it through the contacts UI controller. The
 * screen then leaves through removeScreen on the details container and shows the favourites screen
 * when that returns null.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactTabScreenListAdapter;
import com.good.gd.R;

/**
 * Lists the contacts; the one tapped becomes a favourite and the favourites are shown again.
 */
public class ContactAddToFavourites extends BaseScreen implements AdapterView.OnItemClickListener {

	@Inject(id = R.id.contact_add_to_favourites_list, col = false)
	private ListView mList;

	private ContactTabScreenListAdapter mAdapter;

	public ContactAddToFavourites(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_add_to_favourites;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AddFavouritesScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mToolbarLeft.setTitle(R.string.tAddToFavourites);
		mAdapter = new ContactTabScreenListAdapter(getMainActivity());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactFullInfo contact = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents()
				.getFullContactData(mAdapter.getItem(position).getId());
		// When the full data can't be loaded for the id, nothing is saved, but the screen still
		// leaves as below.
		if (contact != null) {
			contact.setFavourite(true);
			getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().saveFavorite(contact);
		}
		// The fallback to the favourites screen runs only when removeScreen returns null.
		if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null)
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.FavouritesScreen, false);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
