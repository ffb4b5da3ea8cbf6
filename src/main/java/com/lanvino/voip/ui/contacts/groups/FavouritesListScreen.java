/*
 * Shows the display names of the controller's favourites in a plain text list. mFavourites holds
 * the matching ContactData in the same order, so a row position indexes into it for both taps and
 * long presses. reload rebuilds both lists from the controller. It runs on each onStart, so
 * favourites added on the add screen appear on return, and it also runs after a removal. A tap
 * sets the full contact as the contact for the screens and opens the contact view in Favourite
 * mode.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.good.gd.R;

import java.util.ArrayList;

/**
 * The legacy favourites list: a tap shows the contact, a long press takes it out of the
 * favourites, the button adds one.
 */
public class FavouritesListScreen extends BaseScreen implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	@Inject(id = R.id.favourites_list_screen_list, col = false)
	private ListView mList;

	/**
	 * This list is kept parallel to the adapter's strings; changing one without the other breaks
	 * the position lookups.
	 */
	private final ArrayList<ContactData> mFavourites = new ArrayList<ContactData>();
	private ArrayAdapter<String> mAdapter;

	public FavouritesListScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.favourites_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.FavouritesScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mToolbarLeft.setTitle(R.string.tContactDetailsFav);
		mAdapter = new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		getScreenLayout().findViewById(R.id.favourites_list_screen_button).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		reload();
	}

	private void reload() {
		mFavourites.clear();
		// A null favourites list leaves the screen empty. getFavourites is called once for the
		// null check and again to copy.
		if (Controllers.get().contacts.getFavourites() != null)
			mFavourites.addAll(Controllers.get().contacts.getFavourites());
		mAdapter.clear();
		for (ContactData favourite : mFavourites)
			mAdapter.add(favourite.getDisplayName());
		mAdapter.notifyDataSetChanged();
	}

	private IContactsUICtrlEvents getContactUICtrl() {
		return getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The contact for the screens is set before showScreen opens the view with the Favourite
		// type.
		getContactUICtrl().setContactForScreens(getContactUICtrl().getFullContactData(mFavourites.get(position).getId()));
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Favourite));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press unmarks the contact and saves it, then reloads so the row disappears.
		// Returning true consumes the long press, so no tap follows it. When the full data can't
		// be loaded, only the reload happens.
		ContactFullInfo contact = getContactUICtrl().getFullContactData(mFavourites.get(position).getId());
		if (contact != null) {
			contact.setFavourite(false);
			getContactUICtrl().saveFavorite(contact);
		}
		reload();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The add screen is shown on top of this one; this screen's onStart reloads the list when
		// it comes back.
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddFavouritesScreen);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
