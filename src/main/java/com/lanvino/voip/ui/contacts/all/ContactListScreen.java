/*
 * Lists all contacts and acts as the hub for the contact filter tabs, each tab opening its own
 * screen in the details container. On creation, once the read-contacts permission is held, it
 * reads the device contact display and sort order, copies them into app settings and resorts the
 * list; without the permission the same step runs from onRequestPermissionsResult after a grant.
 * Which filter tabs show follows the feature settings, and the toolbar offers search and
 * add-contact. Deleting a contact through the confirm dialog also removes its buddy, triggers a
 * NabSync when that setting is on and updates the adapter's search results.
 */
package com.lanvino.voip.ui.contacts.all;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.good.gd.R;

public class ContactListScreen extends ContactScreen implements IPermissionCallback {
	
	protected static final String LOG_TAG = ContactListScreen.class.getSimpleName();

	private static final String PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS";
	/**
	 * Matched in onRequestPermissionsResult to run the device contact order setup after the
	 * read-contacts grant.
	 */
	private static final int REQUEST_CODE_PERM_READ_CONTANTS_CONTACTS_SCREEN = 103;
	
	/**
	 * Filter tabs injected from the layout by id; updateFilterVisibilities decides which are shown
	 * and sets this screen as click listener for the shown ones.
	 */
	@Inject(id = R.id.contacts_screen_filter_contacts, col = false) private TextView mSwitchToAllContacts;
	@Inject(id = R.id.contacts_screen_filter_buddies, col = false) private TextView mSwitchToBuddies;
	@Inject(id = R.id.contacts_screen_filter_broadworks, col = false) private TextView mSwitchToBroadWorks;
	@Inject(id = R.id.contacts_screen_filter_ldap, col = false) private TextView mSwitchToLdap;
	@Inject(id = R.id.contacts_screen_filter_fav, col = false) private TextView mSwitchToFavourites;
	@Inject(id = R.id.contacts_screen_filter_gen_friends, col = false) private TextView mSwitchToGenFriends;
	
	public ContactListScreen(MainActivity aMain) {
		super(aMain);
	}

	@Override
	public EScreen getScreen() {
		
		return EScreen.AllContacts;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// The order setup runs only once read-contacts is held; otherwise it is deferred to
		// onRequestPermissionsResult.
		if (PermissionHandler.checkPermission(getMainActivity(), PERMISSION_READ_CONTACTS)) {
			initDeviceContactOrder(true);
		} else {
			PermissionHandler.requestPermission(getMainActivity(), PERMISSION_READ_CONTACTS, REQUEST_CODE_PERM_READ_CONTANTS_CONTACTS_SCREEN, 
					Utils.getResourceString("tPermissionContacts"), this);
		}
		
		mToolbarLeft.setTitle(R.string.tContacts);
		
		AnimationUtils.clear();
		initElevatedSearch();
		getScreenLayout().findViewById(R.id.search_box_search_bar).setVisibility(View.GONE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// ADJUST_PAN makes the soft keyboard pan the window instead of resizing it while this
		// screen is up; onStop puts back the unspecified mode.
		getMainActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes any open search before leaving, through the same close button the user would
		// press.
		getSearchClose().performClick();
		getMainActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && getSearchLayout().getVisibility() == View.VISIBLE) { // back closes an open search first
			getSearchClose().performClick();
			// Returning true consumes the back key, so only the search closes and the screen
			// stays.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// The contacts, buddies and LDAP tabs set the buddy controller's contact filter before
		// switching screens; the BroadWorks and favourites tabs switch without changing it.
		if (v.getId() == R.id.contacts_screen_filter_contacts) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.AllContacts, false);
		} else if (v.getId() == R.id.contacts_screen_filter_buddies) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.BuddyListScreen, false);
		} else if (v.getId() == R.id.contacts_screen_filter_broadworks) {
			hideSoftKeyboard();			
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.BroadworksContactsScreen, false);
		} else if (v.getId() == R.id.contacts_screen_filter_ldap) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eLdap);
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.LdapContactsScreen, false);
		} else if (v.getId() == R.id.contact_screen_add_contact) {
			startNewContactProcess();
		} else if (v.getId() == R.id.sync_contacts) {
			handleContactSyncRequest();
		} else if (v.getId() == R.id.search_box_groups_layout) {
			showGroupSelectionDialog();
		} else if (v.getId() == R.id.contacts_screen_filter_fav) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.FavouritesScreen, false);
		}
	}

	@Override
	public void onAccountStatusChanged(Account anAccount) {		
	}

	@Override
	public void onPrimaryAccountChanged(Account anAccount) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aInfo) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aMail) {
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aFilter) {
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aFilter) {		
	}

	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}

	@Override
	protected AlertDialog createDeleteContactDialog(
			final int conId, final int position) {	
		
		// Resolved once when the dialog is built, so the FeatureRogersNabSync value at that moment
		// decides whether a confirmed delete triggers a sync.
		final INabSyncUICtrlActions nabSyncUICtrlEvents = 
			    mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync) ? getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents(): null;
		
		return new AlertDialog.Builder(getMainActivity())
			.setMessage(getMainActivity().getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
			.setCancelable(false)
			.setPositiveButton(getMainActivity().getString( getStringId(EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
					// URI and account are read before deleteContact runs, so the buddy removal
					// below still has them.
					String uri = ContactsDB.get().getExtensionWithDomainForUser(conId);
					String acc = ContactsDB.get().getAccountForUser(conId);
					// All follow-up runs only when deletion succeeds, ending with the id removed
					// from the adapter's search results (boxed with Integer.valueOf so
					// remove(Object) is chosen, not remove by index) and the row at position
					// removed.
					if(getContactUICtrl().deleteContact(conId)) {
						if (getSearchBox().isShown()) {
							getSearchClose().performClick();
						}
						// Without an extension URI the buddy removal is skipped.
						if (uri != null)
							getBuddyUICtrl().removeBuddy(acc, uri);
						
						if(nabSyncUICtrlEvents != null) {
							nabSyncUICtrlEvents.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
						} 
						((BriaContactsListAdapter)getCurrentAdapter()).getSearchResults().remove(Integer.valueOf(conId));
						((BriaContactsListAdapter)getCurrentAdapter()).removeFromSearchResults(position);
					}
				}
			})
			.setNegativeButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).create();
	}
	
	/**
	 * Opens the edit screen for a new, empty contact
	 */
	private void startNewContactProcess() {
		
		ContactFullInfo contact = new ContactFullInfo();
		getContactUICtrl().setContactForScreens(contact);
				
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}


	@Override
	protected ContactsListItemViews createItemViews() {
		return new ContactsListItemViews();
	}

	@Override
	protected void managePresence(ContactsListItemViews views, int position) {
		// Presence is looked up by list position; icon and note are shown only when both a
		// presence and its status exist, otherwise both views are hidden.
		Presence presence = getContactUICtrl().getPresence(position);
		if (presence != null && presence.getStatus() != null) {			
			views.presence.setImageDrawable(presence.getStatus().getIcon());
			views.buddyNote.setText(presence.getPresenceNote());
			views.presence.setVisibility(View.VISIBLE);
			views.buddyNote.setVisibility(View.VISIBLE);
		} else{
			views.presence.setVisibility(View.GONE);
			views.buddyNote.setVisibility(View.GONE);
		}
	}

	@Override
	protected int updateFilterVisibilities() {
		// Returns View.GONE only when buddies, LDAP, favourites and BroadWorks are all off, which leaves
		// nothing besides all contacts. Otherwise it returns 0, which is View.VISIBLE.
		int res = 0;
		// With Genband on but IM presence off, the friends tab is hidden.
		if(mSettingsUICtrl.genbandEnabled() && 
				!mSettingsUICtrl.getBool(ESetting.ImPresence)){
			mSwitchToGenFriends.setVisibility(View.GONE);
		}
		
		mSwitchToAllContacts.setVisibility(View.VISIBLE);
		mSwitchToAllContacts.setOnClickListener(this);
		
		if (mSettingsUICtrl.getBool(ESetting.FeatureFavourites)) {
			mSwitchToFavourites.setVisibility(View.VISIBLE);
			mSwitchToFavourites.setOnClickListener(this);
		} else
			mSwitchToFavourites.setVisibility(View.GONE);
		
		if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence)) {
			mSwitchToBuddies.setVisibility(View.VISIBLE);
			mSwitchToBuddies.setOnClickListener(this);
		} else {
			mSwitchToBuddies.setVisibility(View.GONE);
			// Example: buddies hidden, LDAP off, favourites off and BroadWorks off; the
			// all-contacts tab is hidden too and the method returns early, skipping the LDAP and
			// BroadWorks tabs and the recoloring.
			if (!isLdapOn() && !mSettingsUICtrl.getBool(ESetting.FeatureFavourites) && !mSettingsUICtrl.broadWorksEnabled()) {
				mSwitchToAllContacts.setVisibility(View.GONE);
				return View.GONE;
			}
		}
		
		if (isLdapOn()) {
			mSwitchToLdap.setOnClickListener(this);
			mSwitchToLdap.setVisibility(View.VISIBLE);
		} else {
			mSwitchToLdap.setVisibility(View.GONE);
		}
		
		if(mSettingsUICtrl.broadWorksEnabled()) {
			mSwitchToBroadWorks.setVisibility(View.VISIBLE);
			mSwitchToBroadWorks.setOnClickListener(this);
		}
		
		recolorFilters(mSwitchToAllContacts, new TextView[] {mSwitchToBuddies, mSwitchToBroadWorks, mSwitchToLdap, mSwitchToFavourites, mSwitchToGenFriends});
		return res;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {		
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {		
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.miAddContact) {			
			ContactFullInfo contact = new ContactFullInfo();
			getContactUICtrl().setContactForScreens(contact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
		} else if (item.getItemId() == R.id.miSearch) {
			// Reveal origin sits 70% across the search layout and halfway down, e.g. a 1000 by 120
			// pixel layout gives center (700, 60).
			final int x = (int) ((float) getSearchLayout().getWidth() * 0.7f);
			final int y = getSearchLayout().getHeight() / 2;
			final Point center = new Point(x, y);
			AnimationUtils.revealShowView(getSearchLayout(), center);
			 showSoftKeyboard(getSearchBox());
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// Search always shows as a toolbar action, add-contact only if there is room.
		menu.add(0, R.id.miSearch, 0, R.string.tSearch).setIcon(recolorForToolbar(R.drawable.search_icon))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.id.miAddContact, 0, R.string.tAddContact).setIcon(recolorForToolbar(R.drawable.icon_add))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public void onExplanationDialogResult(int aRequestCode, boolean aIsIntended) {
	}	

	private void showGroupSelectionDialog(){
		Log.d(LOG_TAG, "groups clicked");
		getMainActivity().getScreenManager().showScreen(
				EScreenContainer.DetailsScreen, EScreen.eGroupsScreen);
	}
	
	private boolean isLdapOn() {
		return mSettingsUICtrl.ldapEnabled() && mSettingsUICtrl.getBool(ESetting.FeatureLdap);
	}
	
	private void initDeviceContactOrder(boolean forceResort) {
		boolean resort = false;
		// Defaults of 1 stay in the log lines when reading the system settings throws.
		int display = 1;
		int sort = 1;
		try {
	      // Settings.System.getInt without a default throws SettingNotFoundException when the key
	      // is absent, which sends control to the catch.
	      display = Settings.System.getInt(getMainActivity().getContentResolver(), "android.contacts.DISPLAY_ORDER");
	      sort = Settings.System.getInt(getMainActivity().getContentResolver(), "android.contacts.SORT_ORDER");
	      
	      int displayOrder = mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder);
	      int sortOrder = mSettingsUICtrl.getInt(ESetting.ContactSortOrder);
	      // A resort is needed when the device order differs from the stored one, e.g. stored
	      // display 1 and sort 1 against device display 2 and sort 1 gives true.
	      resort = (display != displayOrder || sort != sortOrder); 
	      mSettingsUICtrl.set(ESetting.ContactDisplayOrder, display);
	      mSettingsUICtrl.set(ESetting.ContactSortOrder, sort);

		} catch (Exception e) {
			Log.d(LOG_TAG, "Failed to get contact order setting - "+e);
			// When the device order can't be read, the contact order buttons are enabled.
			mSettingsUICtrl.set(ESetting.EnableContactOrderButtons, true);
		}
		Log.d(LOG_TAG, "Contact display order is " + display);
		Log.d(LOG_TAG, "Contact sort order is " + sort);
		// Reads the stored settings, not the locals, so after a failed read the previously stored
		// order still applies.
		Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder), 
					   mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
		
		// Both callers pass true, so on creation and after a grant the list is resorted whatever
		// the comparison gave.
		if(forceResort || resort) {
			getContactUICtrl().resortList();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the read-contacts request code is acted on, and only when the first result is a
		// grant; a denial leaves the order setup unrun.
		switch (requestCode) {
			case REQUEST_CODE_PERM_READ_CONTANTS_CONTACTS_SCREEN: 
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initDeviceContactOrder(true);
				}
				break;
		}
	}
}
