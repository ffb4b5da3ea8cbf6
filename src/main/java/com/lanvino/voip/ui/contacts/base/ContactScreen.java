/*
 * Builds the contact list screen from the contact_list_screen layout. The constructor wires a
 * BriaContactsListAdapter, which is given this screen, to the list, and routes the add, sync and
 * search-bar views to onClick. While the screen is started it observes the buddy and contact UI
 * controllers. Contact changes re-read the adapter's data, and buddy updates only redraw the rows.
 * getItemView builds each row, taking its views from createItemViews and its presence from
 * managePresence, both supplied by the subclass.
 */
package com.lanvino.voip.ui.contacts.base;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.BriaContactsListAdapter;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactsListItemViews;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

/**
 * Base of the legacy contact list screens (layout contact_list_screen): source filter bar, a
 * search bar revealed on demand, the contact list (tap views a contact, long press asks to delete
 * it), add and sync buttons. A subclass says which filters show, how a row shows presence and
 * how a delete is confirmed.
 */
public abstract class ContactScreen extends ContactBaseScreen
		implements View.OnClickListener, IBuddyUICtrlObserver, IContactsUICtrlObserver,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** The strings the screens look up through getStringId. */
	protected enum EStringIDs {
		/**
		 * getStringId has no case for this constant; it reaches the default branch, as would any
		 * other unmatched constant.
		 */
		E_ARE_YOU_SURE,
		EMENU_YES,
		EMENU_NO
	}

	/**
	 * Taken from the settings UI controller in the constructor and read for the brand tint colour
	 * and the NAB sync switch.
	 */
	protected ISettingsUiCtrlActions mSettingsUICtrl;

	private BriaContactsListAdapter mAdapter;
	/**
	 * Holds the last dialog opened by onItemLongClick, so onStop can close it if it is still
	 * showing; stays null until the first long press.
	 */
	private AlertDialog mDeleteDialog;

	public ContactScreen(MainActivity activity) {
		super(activity);
		mSettingsUICtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		mAdapter = new BriaContactsListAdapter(getMainActivity(), this);
		// getScreenLayout is used right after super(activity), so the layout from
		// getLayoutResourceId must already be in place by then.
		ListView list = (ListView) getScreenLayout().findViewById(R.id.contact_list_screen_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		// These three views send clicks to onClick, which this abstract class does not define, so
		// each concrete subclass has to implement it.
		getScreenLayout().findViewById(R.id.contact_screen_add_contact).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.sync_contacts).setOnClickListener(this);
		getScreenLayout().findViewById(R.id.search_box_groups_layout).setOnClickListener(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.contact_list_screen;
	}

	protected abstract String getLogTag();

	/**
	 * Gets the contact's id and its row position from onItemLongClick, which shows the returned
	 * dialog itself.
	 */
	protected abstract AlertDialog createDeleteContactDialog(int conId, int position);

	protected abstract ContactsListItemViews createItemViews();

	/**
	 * Called once for each bound row, after the name and photo are set.
	 */
	protected abstract void managePresence(ContactsListItemViews views, int position);

	/**
	 * Shows the filters that apply.
	 * @return the visibility of the filter bar
	 */
	protected abstract int updateFilterVisibilities();

	/**
	 * A subclass can override this to give other strings for the same keys.
	 */
	protected int getStringId(EStringIDs id) {
		switch (id) {
			case EMENU_YES:
				return R.string.tYes;
			case EMENU_NO:
				return R.string.tNo;
			default:
				return R.string.tAreYouSureDialog;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Observers are attached on each start and detached on each stop, so the callbacks below
		// reach only a started screen.
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		// The return value is used directly as a visibility, so it must be View.VISIBLE, INVISIBLE
		// or GONE.
		getScreenLayout().findViewById(R.id.contact_list_screen_filters).setVisibility(updateFilterVisibilities());
		// The screen does not observe anything while stopped, so the list is read again here to
		// pick up changes made in the meantime.
		mAdapter.reload();
	}

	@Override
	protected void onStop() {
		getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		if (mDeleteDialog != null && mDeleteDialog.isShowing())
			mDeleteDialog.dismiss();
		super.onStop();
	}

	/** Typing filters the list; the close button empties and hides the search bar. */
	protected void initElevatedSearch() {
		// Each call adds another watcher and listener, so a subclass should call this only once.
		getSearchBox().addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit passes the whole current text, not only the changed part, to the
				// adapter's search.
				searchContacts(s);
			}

			public void afterTextChanged(Editable s) {}
		});
		getSearchClose().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, so the adapter's search runs again with
				// an empty query.
				getSearchBox().setText("");
				hideSoftKeyboard();
				// The hide animation starts from the bar's centre. For a 400 by 56 bar that point
				// is (200, 28). A tap while the bar is hidden only clears the text.
				if (getSearchLayout().getVisibility() == View.VISIBLE)
					AnimationUtils.revealHideView(getSearchLayout(), new Point(getSearchLayout().getWidth() / 2, getSearchLayout().getHeight() / 2));
			}
		});
	}

	@Override
	public EditText getSearchBox() {
		// Overrides the base null, so this screen always reports a search field; the view is
		// looked up again on each call.
		return (EditText) getScreenLayout().findViewById(R.id.search_box_text);
	}

	protected View getSearchClose() {
		return getScreenLayout().findViewById(R.id.search_box_close);
	}

	protected View getSearchLayout() {
		return getScreenLayout().findViewById(R.id.search_box_search_bar);
	}

	@Override
	protected void searchContacts(CharSequence query) {
		mAdapter.search(query);
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mAdapter;
	}

	/** The active filter is shown in the brand tint, the others in the default text colour. */
	protected void recolorFilters(TextView active, TextView[] others) {
		for (TextView filter : others)
			filter.setTextColor(Color.GRAY);
		// The tint is stored as a setting string and turned into a colour value on each call.
		active.setTextColor(Coloring.get().decodeColor(mSettingsUICtrl.getStr(ESetting.ColorBrandTint)));
	}

	/** NAB sync where the feature is on, else the contacts are read again. */
	protected void handleContactSyncRequest() {
		if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
			getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.FOREGROUND);
		else
			Controllers.get().contacts.updateContactsInBackground();
	}

	/** The row of the contact, its views made by createItemViews and kept as its tag. */
	public View getItemView(ContactData contact, int position, View convertView) {
		// A recycled row keeps the ContactsListItemViews in its tag, so the view lookups run only
		// once for a new row.
		View row = convertView;
		ContactsListItemViews views;
		if (row == null) {
			row = View.inflate(getMainActivity(), R.layout.contact_list_item, null);
			views = createItemViews();
			views.photo = (ImageView) row.findViewById(R.id.contact_list_item_photo);
			views.name = (TextView) row.findViewById(R.id.contact_list_item_name);
			views.presence = (ImageView) row.findViewById(R.id.contact_list_item_presence);
			views.buddyNote = (TextView) row.findViewById(R.id.contact_list_item_note);
			row.setTag(views);
		} else {
			// Assumes that any convertView was made by the branch above; a row without that tag
			// fails the cast.
			views = (ContactsListItemViews) row.getTag();
		}
		views.name.setText(contact.getDisplayName());
		// The photo is set on every bind, so a recycled row does not keep the previous contact's
		// picture.
		if (contact.getPhoto() != null)
			views.photo.setImageBitmap(contact.getPhoto());
		else
			views.photo.setImageResource(R.drawable.default_avatar);
		managePresence(views, position);
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The contact is set on the UI controller before the screen switch, so the details screen
		// can read it when it opens.
		ContactFullInfo contact = new ContactFullInfo(mAdapter.getItem(position));
		getContactUICtrl().setContactForScreens(contact);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
				new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(getLogTag(), "delete asked for row " + position);
		mDeleteDialog = createDeleteContactDialog(mAdapter.getItem(position).getId(), position);
		mDeleteDialog.show();
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}

	@Override
	public void onBuddyListUpdated() {
		// Buddy changes only affect how rows look, so the rows are redrawn without reading the
		// contacts again.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onContactListChanged() {
		// Both contact callbacks read the whole list again from the contacts controller.
		mAdapter.reload();
	}

	@Override
	public void onContactDeleted() {
		mAdapter.reload();
	}
}
