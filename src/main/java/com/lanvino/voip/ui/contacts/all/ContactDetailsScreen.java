/*
 * Shows the details of one contact and routes the user's actions on it. In onStart the screen
 * takes the contact from the contacts controller's hand-over slot, or else from the contact UI
 * controller, and reads an optional ContactViewScreenType from the screen key. It then fills the
 * name, a circle-cropped photo, the company, presence, the phone list, and the IM and email
 * buttons, and shows or hides each part by contact type and settings. mContact is the state shared
 * by the later menu, click, permission and presence callbacks, so those assume onStart has already
 * run. Click handlers pick accounts, ask for the write-contacts permission, or hand the contact on
 * through setContactForScreens before opening an IM, friend or edit screen. Subclasses supply
 * onEditContactClicked.
 */
package com.lanvino.voip.ui.contacts.all;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.discovery.ContactDiscoverySyncThread;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.contacts.wrappers.ContactPhoneAdapter;
import com.lanvino.voip.ui.contacts.wrappers.ContactScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact screen class to show a contact.
 * 
 */
public abstract class ContactDetailsScreen extends ContactBaseScreen implements OnClickListener, IPermissionCallback
{
	/**
	 * Kind of contact being shown, read from the screen key in onStart. Ldap and GenbandDirectory
	 * drop the normal edit menu item, and Ldap gets an add-to-native item in its place.
	 * GenbandDirectory also hides presence. With Genband on, GenbandFriend and GenbandDirectory
	 * make the back key open the contacts list filtered to friends.
	 */
	public enum ContactViewScreenType
	{
		Regular,
		Genband,
		GenbandDirectory,
		GenbandFriend,
		Ldap,
		Buddy,
		Favourite
	}

	private final static String TAG = ContactDetailsScreen.class.getSimpleName();
	
	/**
	 * Passed to PermissionHandler.requestPermission and matched again in
	 * onRequestPermissionsResult, so the add-to-native flow can resume once the permission is
	 * granted.
	 */
	private static final int WRITE_CONTACTS_REQUEST_CODE = 111;
	
	/**
	 * These controller handles are resolved from the main activity during field initialisation,
	 * which runs right after the superclass constructor returns, so they are already set when the
	 * constructor body and onStart use them.
	 */
	private ISettingsUiCtrlActions mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
	private IAccountsUiCtrlActions mAccountsUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();	
	private IImageUICtrlActions mImageUICtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
	
	/**
	 * Contact on display, assigned in onStart and read afterwards by the menu, click, RCS and
	 * presence handlers.
	 */
	private ContactFullInfo mContact;
	private ContactPhoneAdapter mAdapter;
	private ContactViewScreenType mContactType = ContactViewScreenType.Regular;
	private ContactScreenWrapper mScreen;
	/**
	 * Default avatar bitmap, used in onStart when the contact has no large photo. It stays null if
	 * the resource lookup in the constructor yields nothing.
	 */
	private Bitmap mDefaultImageDrawable;
	
	/**
	 * Set by showHideRcsFeatures. When true, the send-IM button carries the RCS icon and
	 * mapColoringViews leaves that icon untinted.
	 */
	private boolean rcsChat = false;

	/**
	 * Needs the screen layout from the superclass: the phone adapter is built over the layout's
	 * phone container with this screen as its callback owner, and the wrapper resolves the buttons
	 * that get this screen as their click listener. The default avatar bitmap is cached here so
	 * onStart does not look it up again.
	 */
	public ContactDetailsScreen(MainActivity activity)
	{
		super(activity);	
		
		View parent = getScreenLayout();
		LinearLayout llPhoneContainer = (LinearLayout) parent.findViewById(R.id.contacts_view_llPhoneContainer);
		mAdapter = new ContactPhoneAdapter(getMainActivity(), llPhoneContainer, ContactDetailsScreen.this);
		
		mScreen = new ContactScreenWrapper(getScreenLayout());
		mScreen.getSendIMButton().setOnClickListener(this);
		mScreen.getSendEmailButton().setOnClickListener(this);
		mScreen.getAddAsFriendButton().setOnClickListener(this);
		mScreen.getAddToNativeButton().setOnClickListener(this);
		
		mScreen.getSendIMButton().setTypeface(null, Typeface.NORMAL);
		mScreen.getSendEmailButton().setTypeface(null, Typeface.NORMAL);
		if(getMainActivity() != null && getMainActivity().getResources()!= null && getMainActivity().getResources().getDrawable(R.drawable.default_avatar) != null){
			// The cast assumes default_avatar decodes to a BitmapDrawable. The checks above only
			// cover a missing activity, missing resources or a missing drawable.
			mDefaultImageDrawable = ((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
		}
	}
	
	public ContactViewScreenType getContactViewScreenType()
	{
		return mContactType;
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.contact_details_screen;
	}
	
	/**
	 * Reached from the options menu item with id miContactDetailsEdit, which for Ldap contacts is
	 * labelled as add-to-native, with the contact currently shown.
	 */
	abstract public void onEditContactClicked(ContactFullInfo contact);

	@Override
	public EScreenGroup getScreenGroup(){
		return EScreenGroup.Contact;
	}
	
	@Override
	protected void onCreate()
	{	
		super.onCreate();
		
		mToolbarLeft.setTitle(R.string.tContactDetails);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStart()
	{
		// The first element of the instance id may be a ContactViewScreenType. If it is absent or
		// of another type, mContactType keeps its previous value, which is Regular on the first
		// start.
		ArrayList<Object> keyParams = getScreenKey().getScreenInstanceId();
		if(keyParams != null && !keyParams.isEmpty() && keyParams.get(0) instanceof ContactViewScreenType)
		{
			mContactType = (ContactViewScreenType) keyParams.get(0);
		}		

		// The hand-over slot is tried first and the UI controller's contact-for-screens second. If
		// both are null, onStart returns before super.onStart and before any view is filled.
		mContact = Controllers.get().contacts.getAboutToViewContact();
		if(mContact == null)
		{
			Log.e(TAG, "mContact from contact UI controller is NULL");
			mContact = getContactUICtrl().getContactForScreens(); 
			if(mContact == null) 
			{
				Log.e(TAG, "mContact from contact controller is NULL");
				return; //something wrong
			}
		}

		// Clearing the slot makes the hand-over one-shot. A later start without a fresh hand-over
		// falls back to the UI controller's contact instead of reusing this one.
		Controllers.get().contacts.setAboutToViewContact(null);
		
		mScreen.getContactNameInfo().setText(mContact.getDisplayNameForUI());
		
		boolean isPresence = mSettingsUiCtrl.getBool(ESetting.ImPresence);
		boolean isGenbandActive = mSettingsUiCtrl.genbandEnabled();

		Bitmap largePhoto = mContact.getLargePhoto();
		if (largePhoto == null)
			largePhoto = mDefaultImageDrawable;
		mScreen.getContactImage().setImageBitmap(largePhoto);
		String company = mContact.getCompany();
		
		// Reads back the bitmap that was just set and replaces it with a circle crop from the
		// image controller. The square image stays if there is no bitmap or cropping returns null.
		Drawable d = mScreen.getContactImage().getDrawable();
		if (d instanceof BitmapDrawable){
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			if (null != b) {
				Bitmap roundedBitmap = mImageUICtrl.cropToCircle(b);
				if (null != roundedBitmap) {
					mScreen.getContactImage().setImageBitmap(roundedBitmap);
				}
			}
		}
		
		if (!TextUtils.isEmpty(company))
		{
			mScreen.getCompany().setText(company);
			mScreen.getCompany().setVisibility(View.VISIBLE);
		}
		else
			mScreen.getCompany().setVisibility(View.GONE);

		// Presence needs the contact's extension with domain. With Genband on, the contact's own
		// presence is preferred and any buddy found for the URI is the fallback. Otherwise only a
		// SipBuddy's presence counts.
		Presence p = null;
		String remoteUri = mContact.getExtensionWithDomain();
		
		if (!TextUtils.isEmpty(remoteUri))
		{
			if(isGenbandActive)
			{
				p = mContact.getPresence();
				if (p == null)
				{
					Buddy b = getBuddyUICtrl().getBuddy(remoteUri, null);
					if (b != null)
					{
						p = b.getPresence(); 
					}
				}
			}
			else
			{
				Buddy buddy = getBuddyUICtrl().getBuddy(remoteUri, null);
				if (buddy instanceof SipBuddy)
				{
					p = buddy.getPresence();
				}
			}
		}
		
		// The icon and note are shown only when presence was found, the ImPresence setting is on
		// and this is not a Genband directory screen. Otherwise the toolbar subtitle is cleared as
		// well.
		if (p != null && isPresence && mContactType != ContactViewScreenType.GenbandDirectory)
		{
			mScreen.getPresenceImage().setImageDrawable(p.getStatus().getIcon());
			mToolbarLeft.setSubtitle(p.getPresenceNote());
			mScreen.getPresenceImage().setVisibility(View.VISIBLE);
		}
		else
		{
			mToolbarLeft.setSubtitle("");
			mScreen.getPresenceImage().setVisibility(View.GONE);
		}
		
		// Both add buttons start hidden, and add-to-native stays hidden in every branch below.
		// Add-as-friend becomes visible only for a Genband directory contact whose account exists
		// and has the personal address book setting on.
		mScreen.getAddToNativeButton().setVisibility(View.GONE);
		mScreen.getAddAsFriendButton().setVisibility(View.GONE);
		if(mContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY)
		{
			if (!TextUtils.isEmpty(mContact.getAccountId()))
			{
				Account acc = mAccountsUICtrl.getAccount(mContact.getAccountId());
				if(acc != null && acc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook)) //is Friend feature turned on for this account
					mScreen.getAddAsFriendButton().setVisibility(View.VISIBLE);
			}

			mScreen.getAddToNativeButton().setVisibility(View.GONE);
			mScreen.getPresenceImage().setVisibility(View.GONE);
		}
		else if(mContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP)
		{
			mScreen.getAddToNativeButton().setVisibility(View.GONE);
			mScreen.getPresenceImage().setVisibility(View.GONE);
		}
		else //neither directory nor LDAP entry
			mScreen.getAddAsFriendButton().setVisibility(View.GONE);

		// Keeps only phones whose main type is ePhoneNumber, then appends every softphone. For
		// example, two such phones and one softphone give a three-entry list in that order.
		ArrayList<PhoneNumber> validNumbers = new ArrayList<PhoneNumber>();
		for(PhoneNumber phone : mContact.getPhones())
		{
			if(phone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
				validNumbers.add(phone);
		}
		validNumbers.addAll(mContact.getSoftphones());
		
		// The phone section and its divider hide only when there is neither a SIP address nor any
		// listed number. A SIP address alone keeps them visible.
		int container_visibility = View.VISIBLE;		
		String softphoneNumber = mContact.getSipAddress();
		if (TextUtils.isEmpty(softphoneNumber) && validNumbers.size() <= 0)
		{
			container_visibility = View.GONE;
		}
		mScreen.getPhoneContainer().setVisibility(container_visibility);
		mScreen.getPhoneDivider().setVisibility(container_visibility);
		
		// A visible IM button needs an extension with domain plus either presence or Genband. The
		// ImPresence check below still overrides this: with remoteUri set, Genband on and
		// ImPresence off, visibility is VISIBLE here, but both IM views end up hidden.
		int visibility = View.GONE;
		if(!TextUtils.isEmpty(remoteUri) && (isPresence || isGenbandActive))
		{
			visibility = View.VISIBLE;
		}
		
		if (!mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
			mScreen.getSendIMButton().setVisibility(View.GONE);
			mScreen.getSendIM().setVisibility(View.GONE);
		} else {
			mScreen.getSendIMButton().setVisibility(visibility);
			mScreen.getSendIM().setVisibility(visibility);
		}
		// Recomputes RCS chat capability and the IM button icon with updateData false, because the
		// adapter has not been given its data yet at this point.
		showHideRcsFeatures(false);
		
		// The email button and its label show only for a non-empty address, and the button text is
		// the address itself.
		String email = mContact.getEmail();
		visibility = View.GONE;
		if (!TextUtils.isEmpty(email))
		{
			visibility = View.VISIBLE;
		}
		mScreen.getSendEmailButton().setVisibility(visibility);
		mScreen.getSendEMail().setVisibility(visibility);
		mScreen.getSendEmailButton().setText(email);

		// Falls back to "first last" when the display name is empty; for example, first name A and
		// last name B give "A B". With Genband on, the toolbar shows only the text before the
		// first "|", so "x|y" shows "x". The adapter still receives the full title.
		String fullTitle = mContact.getDisplayName();
		if(TextUtils.isEmpty(fullTitle))
		{
			fullTitle = String.format("%s %s", mContact.getFirstName(), mContact.getLastName());
		}
		if(isGenbandActive)
		{
			if(fullTitle.contains("|"))
			{
				String buddyName = fullTitle.substring(0, fullTitle.indexOf("|"));
				mToolbarLeft.setTitle(buddyName);
			}
			else
			{
				mToolbarLeft.setTitle(fullTitle);
			}
		}
		
		// If the discovery controller has a number for this contact id, it is appended as an
		// eDiscovery entry. Its label is the localised discovery label followed by the number in
		// parentheses, and its number is the AOR with the first "sip:" removed; for example,
		// "sip:100@host" becomes "100@host".
		ContactDiscoverySyncThread.Number discoveryNumber = ((IContactDiscoveryCtrlActions)BriaVoipService.Instance().GetController().getContactDiscoveryCtrl().getEvents()).getDiscoveryNumber(mContact.getId());
		if (discoveryNumber != null)
		{
			PhoneNumber numb = new PhoneNumber();
			numb.setMainType(PhoneNumber.EPhoneNumberType.eDiscovery);
			numb.setSubType(-666);
			String suffix = discoveryNumber.num;
			numb.setSubtypeLabel(getMainActivity().getResources().getString(R.string.tPhoneTypeDiscovery)+" ("+suffix+")");
			String number = discoveryNumber.aor.replaceFirst("sip:", "");
			numb.setNumber(number);
			validNumbers.add(numb);
		}
		
		// The adapter receives the final number list, the SIP address, the title and the contact,
		// and is then refreshed.
		mAdapter.assignData(validNumbers, softphoneNumber, fullTitle, mContact);
		mAdapter.refreshState();
		
		// The navigation screen is hidden while details are shown and shown again in onStop, so
		// the two calls must stay paired.
		NavigationScreen navScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if(navScreen != null)
			navScreen.hideNavigationScreen();
		
		// The superclass start runs last, after every view above has been filled.
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop()
	{	
		// Undoes onStart: the navigation screen is restored and the phone adapter is dismissed.
		super.onStop();		
		
		NavigationScreen navScreen = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if(navScreen != null)
			navScreen.showNavigationScreen();
		
		mAdapter.dismiss();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/** {@inheritDoc} */
	@Override	
	protected void onRefresh()
	{
		super.onRefresh();
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		// The favourite icon follows the current flag, and the item is added only when the
		// FeatureFavourites setting is on. The Ldap add-to-native item reuses the edit id, so both
		// items end in onEditContactClicked.
		Drawable favBtn = mContact.getFavourite() ? recolorForToolbar(R.drawable.btn_favourite_selected) : recolorForToolbar(R.drawable.btn_favourite);
		
		if(mSettingsUiCtrl.getBool(ESetting.FeatureFavourites))
		{
			menu.add(Menu.NONE, R.id.miContactDetailsFav, Menu.NONE, R.string.tContactDetailsFav)
			.setIcon(favBtn).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (mContactType != ContactViewScreenType.Ldap && mContactType != ContactViewScreenType.GenbandDirectory) 
			menu.add(Menu.NONE, R.id.miContactDetailsEdit, Menu.NONE, R.string.tContactDetailsEdit)
				.setIcon(recolorForToolbar(R.drawable.btn_update__contact_details)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		if (mContactType == ContactViewScreenType.Ldap)
			menu.add(Menu.NONE, R.id.miContactDetailsEdit, Menu.NONE, R.string.tAddToNative)
				.setIcon(recolorForToolbar(R.drawable.btn_update__contact_details)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId())
		{
			case R.id.miContactDetailsEdit:
			{
				onEditContactClicked(mContact);
				return true;
			}
			case R.id.miContactDetailsFav:
			{
				// Flips the flag and saves it through the contact UI controller. The menu is then
				// invalidated so onPrepareOptionsMenu rebuilds the item with the matching icon.
				mContact.setFavourite(!mContact.getFavourite());
				getContactUICtrl().saveFavorite(mContact);
				
				getMainActivity().getSupportActionBar().invalidateOptionsMenu();
				mToolbarLeft.invalidate();
				
				return true;
			}
			default: 
				return super.onOptionsItemSelected(item);
		}
	}

	
	/** {@inheritDoc} */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState)
	{	
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState)
	{		
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// The back key is always consumed here. The details container is replaced by the unified
		// contacts screen, filtered to friends for Genband friend or directory contacts when
		// Genband is on, and unfiltered otherwise.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{			
			getContactUICtrl().setGoToCallScreenOnBack(false); //next time go to the default back handler
			if(getContactUICtrl().isGoToCallScreenOnBack())
			{
				Log.e(TAG, "Unused IF branch, please remove!");
			}
			if(mSettingsUiCtrl.genbandEnabled())
			{
				ScreenStateStorage.ScreenKey screenKey = (mContactType == ContactViewScreenType.GenbandFriend || mContactType == ContactViewScreenType.GenbandDirectory) ? 
						new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS)
						:
						new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID());
				// The current details screen is removed from the container first, then the
				// contacts list is shown there under the chosen key.
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, false);
			}
			else
			{
				ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID());
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, false);
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		
		// The IM, mail and add controls get the brand tint, and the two add buttons also get the
		// default brand colour in Simple mode. When rcsChat is false, showHideRcsFeatures applies
		// the send-IM icon tint itself on data updates.
		addColorViewMapping(R.id.contacts_view_tvSendIM, ESetting.ColorBrandTint, null);	
		
		if (!rcsChat) //when rcs capable, the RCS icon is shown and needs no tint
			addColorViewMapping(R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
		
		addColorViewMapping(R.id.contacts_view_tvSendMail, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendMail, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
		
		addColorViewMapping(R.id.contacts_view_tvSendIM_bottom, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.contacts_view_ibSendIM_bottom, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
		
		addColorViewMapping(R.id.contacts_view_ibAddAsFriend, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.contacts_view_ibAddToNative, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.contacts_view_ibAddAsFriend, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple);
		addColorViewMapping(R.id.contacts_view_ibAddToNative, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple);
	}
	
	/**
	 * The session must not be null, since the log line dereferences it. It is stored as the last
	 * IM session in the IM UI controller before the conversation screen opens in the details
	 * container.
	 */
	public void onSendImClicked(ImSession session)
	{
		Log.d(TAG, "onSendImClicked("+session.getAccountId()+", "+session.getRemoteAddress()+")");
		
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
		
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}
	
	/**
	 * Follows the same path as onSendImClicked and opens the same conversation screen.
	 */
	public void onSendSmsClicked(ImSession session)
	{
		Log.d(TAG, "onSendSmsClicked("+session.getAccountId()+", "+session.getRemoteAddress()+")");
		
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
		
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}
	
	@Override
	public void onClick(View v)
	{
		// Prefers the contact's own account when it is registered and has IsIMPresence on;
		// otherwise it takes the first active IM account for the contact's domain. If no account
		// qualifies, a toast reports it. A qualifying account still needs an extension with
		// domain; the session is then started with the account's Nickname setting and tagged with
		// the contact's display name and id.
		if (v.getId() == R.id.contacts_view_ibSendIM)
		{
			Account imAccount = mAccountsUICtrl.getAccount(mContact.getAccountId());
			if (imAccount == null || !imAccount.isRegistered() || !imAccount.getBool(EAccSetting.IsIMPresence))
			{
				List<Account> accounts = mAccountsUICtrl.getActiveImAccountsForDomain(mContact.getDomain());
				if (accounts.size() != 0)
				{
					imAccount = accounts.get(0);
				}
			}
			
			if (imAccount != null && imAccount.isRegistered() && imAccount.getBool(EAccSetting.IsIMPresence)) {
				String remoteAddress = mContact.getExtensionWithDomain();
				String nickname = mContact.getDisplayNameForUI();
				
				if (!TextUtils.isEmpty(remoteAddress))
				{
					ImSession session= getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(imAccount.getStr(EAccSetting.Nickname), remoteAddress, ImSession.ESessionType.eIM);
					session.setNickname(nickname);
					session.setContactId(mContact.getId());
					onSendImClicked(session);
				}
				else
				{
					CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
				}
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
			}
		}
		else if(v.getId() == R.id.contact_edit_menu_addAsFriend)
		{
			getContactUICtrl().setContactForScreens(mContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
		}
		else if(v.getId() == R.id.contact_edit_menu_addToNative)
		{
			// If WRITE_CONTACTS is held, the edit screen opens at once. Otherwise the permission
			// is requested with an explanation text and this screen as callback, and the flow
			// resumes in onRequestPermissionsResult.
			if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) 
				addNewContactFromDirTab();
			else PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, WRITE_CONTACTS_REQUEST_CODE, getMainActivity().getString(R.string.tPermissionContacts), this);
		}
		else if (v.getId() == R.id.contacts_view_ibSendMail)
		{
			// Email is refused with a short toast when the Utils build check and the MDM
			// data-leakage policy both hold.
			if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
				CustomToast.makeCustText(getMainActivity(), R.string.tMdmDisabledFeature, Toast.LENGTH_SHORT).show();
			else
			sendEmail(mContact.getEmail());
		}
		else if(v.getId() == R.id.contacts_view_ibAddAsFriend)
		{
			// Scans the softphones and stops at the first one already a friend for the contact's
			// account. The already-exists message takes precedence over the offline check, and
			// only when neither applies is the friend edit screen opened with this contact.
			boolean freindExists = false;
			//Check if buddy already exists in my friend contacts
			if(mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty()){
				IGenbandContactUICtrlEvents ctrlEvents = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				for(PhoneNumber number : mContact.getSoftphones()){
					freindExists = ctrlEvents.isFriendContact(number.getNumber(), mContact.getAccountId());
					if(freindExists)
						break;
				}
			}
			
			if(freindExists) //contact already exists
			{
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
			}
			else if(Controllers.get().presence.getPresence().isStatusOffline()) //contact cannot be added while offline
			{
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tCantAddFriendWhileOfflineMsg), Toast.LENGTH_LONG).show();
			}
			else{
				getContactUICtrl().setContactForScreens(mContact);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
			}
		}
		else if(v.getId() == R.id.contacts_view_ibAddToNative)
		{
			// Scans the softphones against the native address book and stops at the first match. A
			// contact with no softphones always proceeds to the edit screen, which is opened with
			// the GENBAND edit type in its key.
			boolean exists = false;
			//Check if buddy already exists in my native addressbook
			if(mContact.getSoftphones() != null && !mContact.getSoftphones().isEmpty()){
				IContactsUICtrlEvents ctrlEvents = getContactUICtrl();
				for(PhoneNumber number : mContact.getSoftphones()){
					exists = ctrlEvents.isNumberExistingInContacts(number.getNumber());
					if(exists)
						break;
				}	
			}
			
			if(!exists){
				getContactUICtrl().setContactForScreens(mContact);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
						new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), ContactEditScreen.ContactEditScreenType.GENBAND)); 
			}else{
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tContactAlreadyExists), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only the write-contacts request is handled. The flow continues only if the first
			// result is granted; a denied or empty result does nothing.
			case WRITE_CONTACTS_REQUEST_CODE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					addNewContactFromDirTab();
				break;
		}
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean permissionGranted) {

	}

	private void addNewContactFromDirTab()
	{	
		// The contact is handed over through the UI controller before the edit screen opens, so
		// that screen can find it.
		getContactUICtrl().setContactForScreens(mContact);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen, false); 
	}
	
	public void onRemotePartyPresenceStatusChanged(String acc, String remoteURI, Presence.EPresenceStatus status, String presenceNote)
	{
		// Applies only when the URI equals the contact's extension with domain, and
		// TextUtils.equals also treats two nulls as equal. An empty note is replaced by the status
		// string. The image visibility is left unchanged, so an icon hidden in onStart stays
		// hidden.
		if(mContact != null && TextUtils.equals(remoteURI, mContact.getExtensionWithDomain())){
			if (TextUtils.isEmpty(presenceNote))
			{
				presenceNote = status.getString();
			}
			
			mScreen.getPresenceImage().setImageResource(status.getIconResourceId());
			if (!TextUtils.isEmpty(presenceNote))
			{
				mToolbarLeft.setSubtitle(presenceNote);
			}
			else
			{
				mToolbarLeft.setSubtitle("");
			}
		}
	}
	
	protected void showHideRcsFeatures(boolean updateData){
		// rcsChat is true only when the contact is flagged RCS capable and its extension reports
		// the Chat capability. With updateData true, the adapter is redrawn, its account chooser
		// is refreshed and, for non-RCS contacts, the IM icon is tinted again.
		rcsChat = getContactUICtrl().isContactRcsCapable(mContact.getId()) && 
				getContactUICtrl().checkRcsCapability(mContact.getExtensionWithDomain(), ERcsCapability.Chat);
		if(rcsChat){
			mScreen.getSendIMButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rcs_cap_im, 0);
		}
		else{
			mScreen.getSendIMButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.premium_features_imps, 0);
		}
		
		if(updateData){
			mAdapter.redraw();
			mAdapter.refreshAccountChooserDialog();
			
			if(!rcsChat){ //update icon coloring, since it is not handled through auto coloring
				ArrayList<ColoringData> data = new ArrayList<ColoringData>();
				data.add(new ColoringData(R.id.contacts_view_ibSendIM, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly));
				ColoringHelper.colorViews(getScreenLayout(), data);
			}
		}
	}
	
	private void sendEmail(String address) {
		// Sends a single-recipient ACTION_SEND intent straight from the main activity, without
		// wrapping it in a chooser.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
		
		getMainActivity().startActivity(i);
	}
}
