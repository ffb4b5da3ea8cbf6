/*
 * Builds a multiple-choice list of group names, with the localized all-contacts label at index 0
 * followed by the controller's groups. Each name found in the controller's groups-for-display is
 * checked. OK collects the checked names in list order and passes them to setGroupsForDisplay. It
 * then leaves through removeScreen, or shows the contact list when that returns null.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.good.gd.R;

import java.util.ArrayList;

/**
 * Picks the contact groups whose contacts the contact list shows ("all contacts" first); OK hands
 * the checked groups to the contacts controller and goes back.
 */
public class ContactGroupsScreen extends BaseScreen implements View.OnClickListener {

	@Inject(id = R.id.contact_groups_screen_list, col = false)
	private ListView mList;

	/**
	 * The row order matches this list, so list positions index into it both when rows are checked
	 * and when they are read back.
	 */
	private ArrayList<String> mGroups;

	public ContactGroupsScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_groups_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eGroupsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mToolbarLeft.setTitle(R.string.tContactGroups);
		mGroups = new ArrayList<String>();
		mGroups.add(LocalString.getStr(R.string.tAllContactsGroup));
		mGroups.addAll(Controllers.get().contacts.getContactGroups());
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_multiple_choice, mGroups));
		ArrayList<String> shown = Controllers.get().contacts.getGroupsForDisplay();
		// Matching is by name. With groups Work and Family and shown groups [Work], only row 1 is
		// checked; row 0 is checked only when the localized all-contacts label is itself in the
		// shown list.
		for (int i = 0; i < mGroups.size(); i++)
			mList.setItemChecked(i, shown.contains(mGroups.get(i)));
		getScreenLayout().findViewById(R.id.contact_groups_screen_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> checked = new ArrayList<String>();
		// When checked, the all-contacts label is stored like any group name. If nothing is
		// checked, an empty list is passed.
		for (int i = 0; i < mGroups.size(); i++) {
			if (mList.isItemChecked(i))
				checked.add(mGroups.get(i));
		}
		Controllers.get().contacts.setGroupsForDisplay(checked);
		// The fallback to the contact list runs only when removeScreen returns null.
		if (getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null)
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts, false);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
