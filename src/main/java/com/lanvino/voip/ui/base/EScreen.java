/*
 * Lists every screen with a numeric ID, the class that implements it (null where there is none)
 * and a flag for caching its instance, and looks screens up by ID. A static block indexes all
 * constants by ID into SparseArrays when the enum loads, so getScreenByID is a direct lookup.
 * BaseScreen builds state keys from this ID, not from the ordinal, so declaration order does not
 * matter but IDs must stay distinct: a duplicate would overwrite the earlier constant in the
 * index.
 */
package com.lanvino.voip.ui.base;

import android.util.SparseArray;

import com.lanvino.common.uiframework.helpers.INamedInstance;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.calllog.CallLogListScreen;
import com.lanvino.voip.ui.calllog.screen.CallLogDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreenImpl;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.all.ContactListScreen;
import com.lanvino.voip.ui.contacts.buddies.AddXMPPBuddy;
import com.lanvino.voip.ui.contacts.buddies.BuddiesListScreen;
import com.lanvino.voip.ui.contacts.buddies.ViewVCardBuddy;
import com.lanvino.voip.ui.contacts.directory.BroadworksContactsScreen;
import com.lanvino.voip.ui.contacts.directory.LdapContactListScreen;
import com.lanvino.voip.ui.contacts.directory.LdapContactsViewScreen;
import com.lanvino.voip.ui.contacts.genband.GBAllContactListScreen;
import com.lanvino.voip.ui.contacts.genband.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contacts.genband.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contacts.genband.GBFriendsEditScreen;
import com.lanvino.voip.ui.contacts.groups.ContactAddToFavourites;
import com.lanvino.voip.ui.contacts.groups.ContactGroupsScreen;
import com.lanvino.voip.ui.contacts.groups.FavouritesListScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.lanvino.voip.ui.custom.CustomWebViewScreen;
import com.lanvino.voip.ui.helpers.WebViewScreen;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.im.list.ImListScreen;
import com.lanvino.voip.ui.im.misc.ImVCardScreen;
import com.lanvino.voip.ui.im.presence.ImStatusChangeScreen;
import com.lanvino.voip.ui.im.sms.ImSmsScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartInCallPhoneScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartPhoneScreen;
import com.lanvino.voip.ui.rogers.phone.dialer.DialerScreenRogers;
import com.lanvino.voip.ui.settings.about.AboutScreen;
import com.lanvino.voip.ui.settings.accounts.AccountListScreen;
import com.lanvino.voip.ui.settings.accounts.AccountTemplateListScreen;
import com.lanvino.voip.ui.settings.colors.picker.ColorPickerScreen;
import com.lanvino.voip.ui.settings.core.SettingsScreen;
import com.lanvino.voip.ui.settings.other.DeveloperScreen;
import com.lanvino.voip.ui.settings.other.HdaScreen;
import com.lanvino.voip.ui.settings.other.InAppBillingPremiumFeaturesMoreScreen;
import com.lanvino.voip.ui.settings.other.LicenseMoreScreen;
import com.lanvino.voip.ui.settings.preferences.AccountDetailsScreen;
import com.lanvino.voip.ui.settings.preferences.AdvancedSettingsScreen;
import com.lanvino.voip.ui.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.settings.screen.MainMoreScreen;
import com.lanvino.voip.ui.settings.share.ShareScreen;

/**
 * getName returns the constant's name, e.g. "DialerScreen", not its ID.
 */
public enum EScreen implements INamedInstance {

	/**
	 * A negative ID is a valid SparseArray key, so this entry is indexed like the rest.
	 */
	DummyScreen(-1, null),
	
    MainScreen(0, null),
	MainActivity(10, null),

	NavigationScreen(50, NavigationScreen.class),
	
	DetailsScreen(51, null),
	
	/**
	 * The class is picked once, when the enum is initialised, so the result of isRogersAny at that
	 * moment holds for the whole process.
	 */
	DialerScreen(92, Utils.isRogersAny() ? DialerScreenRogers.class : DialerScreen.class),
	
	eQuickStart(108, QuickStartPhoneScreen.class),
	eQuickStartInCall(109, QuickStartInCallPhoneScreen.class),
	
	WebViewScreen(120, WebViewScreen.class),
	
	/**
	 * The third argument turns on instance caching; constants built with two arguments never
	 * cache.
	 */
	@Deprecated BuddyListScreen(200, BuddiesListScreen.class, true),  
	ContactEditScreen(201,  ContactEditScreen.class),
	eAddXMPPBuddy(202, AddXMPPBuddy.class),
	eViewVCard(203, ViewVCardBuddy.class),
	@Deprecated AllContacts(204, ContactListScreen.class, true), 
	@Deprecated GBAllContacts(205, GBAllContactListScreen.class, true), 
	UnifiedContactsScreen(206, UnifiedContactsScreen.class, true),
	ViewContacts(207, ContactDetailsScreenImpl.class, true), 
	@Deprecated BroadworksContactsScreen(208, BroadworksContactsScreen.class),
	@Deprecated eGBFriendsContactListScreen(209, GBFriendsContactListScreen.class),
	@Deprecated eGBDirectoryContactListScreen(212, GBDirectoryContactListScreen.class),
	eEditGBFriendScreen(213, GBFriendsEditScreen.class),
	eViewLdapContact(216, LdapContactsViewScreen.class),
	@Deprecated LdapContactsScreen(217, LdapContactListScreen.class, true),
	eGroupsScreen(218, ContactGroupsScreen.class),
	@Deprecated FavouritesScreen(219, FavouritesListScreen.class),
	AddFavouritesScreen(220, ContactAddToFavourites.class),
		
	CallLogMainScreen(300, CallLogListScreen.class, true),
	CallLogDetailScreen(301, CallLogDetailsScreen.class, true),
	
	ImSessionScreen(400, ImListScreen.class, true),
	ImConversationScreen(401, ImConversationScreen.class),
	ImStatusChangeScreen(402, ImStatusChangeScreen.class),
	ImSmsScreen(403, ImSmsScreen.class),
	ImVCardScreen(404, ImVCardScreen.class),
	
	SettingsScreen(500, SettingsScreen.class, true),	
	/**
	 * Declared after SettingsScreen but with a lower ID; only the ID is used for lookup, so order
	 * is irrelevant.
	 */
	@Deprecated MainMoreScreen(499, MainMoreScreen.class, true),
	
	AccountListScreen(502, AccountListScreen.class),
	LicenseMoreScreen(503, LicenseMoreScreen.class),
	/**
	 * These entries share one class with LicenseMoreScreen but have their own IDs, so a lookup by
	 * ID still tells them apart.
	 */
	G729LicenceKey(507, LicenseMoreScreen.class),
	UpgradeToPremium(504, LicenseMoreScreen.class),
	InAppBillingPremiumFeaturesMoreScreen(505, InAppBillingPremiumFeaturesMoreScreen.class),
	AccountTemplateListScreen(506, AccountTemplateListScreen.class),
	PreferencesScreen(508, PreferencesScreen.class),
	AdvancedSettingsScreen(509, AdvancedSettingsScreen.class),
	AccountDetailsScreen(510, AccountDetailsScreen.class),
	ColorPickerScreen(512, ColorPickerScreen.class),
	
	HdaScreen(513, HdaScreen.class),
	DeveloperScreen(514, DeveloperScreen.class), 	
	
	ShareScreen(515, ShareScreen.class),
	AboutScreen(516, AboutScreen.class),

	CustomWebViewScreen(600, CustomWebViewScreen.class, true);
	
	/**
	 * Filled from values() in the static block; declared before it, so it is already non-null when
	 * the loop runs.
	 */
	private static SparseArray<EScreen> mScreens = new SparseArray<EScreen>();
	/**
	 * Parallel index from ID to implementing class, filled by the same loop.
	 */
	private static SparseArray<Class<?>> mScreens2 = new SparseArray<Class<?>>();
	private Class<?> mScreenClass;
	public Class<?> getScrClass() {
		return mScreenClass;
	}
	private int mScreenID;
	
	public int getScreenID() {
		return mScreenID;
	}

	private boolean mCacheScreenInstance;

	static {
		// Enum constants are built before static initialisers run, so values() already holds every
		// constant here.
		for (EScreen screen: EScreen.values()) {
			mScreens.put(screen.getScreenID(), screen);	
			mScreens2.put(screen.getScreenID(), screen.getScrClass());	
		}
	}
	
	/**
	 * Leaves mCacheScreenInstance at its default of false.
	 */
	private EScreen(int ID, Class<?> class1) {
		this.mScreenClass = class1;
		this.mScreenID = ID;
	}

	private EScreen (int ID, Class<?> class1, boolean aCacheScreenInstance) {
		mScreenID =  ID;
		mScreenClass = class1;
		mCacheScreenInstance = aCacheScreenInstance;
	}
	
	public boolean cacheScreenInstance() {
		return mCacheScreenInstance;
	}
	
	/**
	 * SparseArray.get returns null for an unknown key; e.g. 92 gives DialerScreen and 511 gives
	 * null, so callers must handle a missing screen.
	 */
	public static EScreen getScreenByID(int ID){
		return mScreens.get(ID);
	}

	@Override
	public String getName() {
		return name();
	}

}
