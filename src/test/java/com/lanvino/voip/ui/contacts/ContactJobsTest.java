/*
 * Robolectric tests of the main activity's contact screens that run on the setup of
 * MainActivityTest, whose setUp and tearDown this class calls through a held instance. The nested
 * AddressBook provider is registered under the contacts authority before that setup, and keeps
 * every row the app inserts. The tests read those rows back with row() and answer the few queries
 * the contact screens make from them. Each test shows or clicks into a screen in the details
 * container, types into its fields, presses save and idles the main looper. It then checks the
 * stored rows and the screen shown next. The favourite test also restarts the host to show that a
 * mark survives a restart.
 */
package com.lanvino.voip.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTest;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.unified.BuddyCreationHandler;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.good.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The contacts jobs from the contact screens of the main activity, over the service and the
 * loopback SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	/**
	 * The device address book: keeps the rows written; a raw contact's contact id is its own id.
	 * It answers the contact id of a raw contact and the contact of an id, with its name; other
	 * queries find nothing.
	 */
	public static class AddressBook extends ContentProvider {
		/**
		 * Every inserted value set, in the order of insertion; each is copied, so later changes to
		 * the caller's ContentValues leave the stored row unchanged.
		 */
		final List<ContentValues> mRows = new ArrayList<ContentValues>();

		public boolean onCreate() { return true; }

		public Uri insert(Uri aUri, ContentValues aValues) {
			mRows.add(new ContentValues(aValues));
			// The returned id is the row count after adding, whatever the table, so the first
			// insert gets id 1 and the second gets id 2.
			return ContentUris.withAppendedId(aUri, mRows.size());
		}

		public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aOrder) {
			// The first path segment names the table, for example "raw_contacts" for a uri ending
			// in raw_contacts/5.
			String table = aUri.getPathSegments().get(0);
			// A raw contact uri with an id, such as raw_contacts/5, answers one row with
			// contact_id 5, so a raw contact's contact id equals its own id.
			if (table.equals("raw_contacts") && aUri.getPathSegments().size() == 2) {
				MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id"});
				cursor.addRow(new Object[] {ContentUris.parseId(aUri)});
				return cursor;
			}
			// Keeps the last name row whose raw contact id equals the first selection argument;
			// with no arguments, no row matches.
			ContentValues name = null;
			for (ContentValues row : mRows)
				if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE)) && aArgs != null
						&& aArgs[0].equals(row.getAsString(ContactsContract.Data.RAW_CONTACT_ID)))
					name = row;
			// Only a data query that selects "contact_id = ?" and has a matching name row finds a
			// contact; any other query gets an empty cursor with the requested columns, or "_id"
			// when none were requested.
			if (!table.equals("data") || !"contact_id = ?".equals(aSelection) || name == null)
				return new MatrixCursor(aProjection == null ? new String[] {"_id"} : aProjection);
			MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "raw_contact_id", "_id", "display_name", "photo_id"});
			// Given and family names are joined by a space and trimmed, so "Ann" and "Lee" give
			// "Ann Lee".
			String displayName = (name.getAsString(StructuredName.GIVEN_NAME) + " " + name.getAsString(StructuredName.FAMILY_NAME)).trim();
			// The argument serves as the contact id, the raw contact id and the row id at once,
			// with no photo.
			cursor.addRow(new Object[] {aArgs[0], aArgs[0], aArgs[0], displayName, null});
			return cursor;
		}

		/**
		 * Returns the first row of that mime type in insertion order, or null; tests use it to
		 * read the first name or the first phone written.
		 */
		ContentValues row(String aMimeType) {
			for (ContentValues row : mRows)
				if (aMimeType.equals(row.getAsString(ContactsContract.Data.MIMETYPE)))
					return row;
			return null;
		}

		/**
		 * Deletes and updates change nothing and report zero rows.
		 */
		public int delete(Uri aUri, String aSelection, String[] aArgs) { return 0; }

		public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) { return 0; }

		public String getType(Uri aUri) { return null; }
	}

	/**
	 * Its setUp and tearDown frame each test here, and the favourite test calls them again to
	 * restart the app.
	 */
	private final MainActivityTest mHost = new MainActivityTest();
	private MainActivity mMain;
	private AddressBook mAddressBook;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Registered before the host setup, so the provider is already in place when the service
		// and controllers start.
		mAddressBook = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// the service and root controller over the native stand-ins, as the main activity test sets them up
		mHost.setUp();
	}

	@After
	public void tearDown() {
		mHost.tearDown();
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private void type(BaseScreen aScreen, int aId, String aText) {
		((EditText) aScreen.getScreenLayout().findViewById(aId)).setText(aText);
	}

	/** K3 then K2: a contact added from the contact list is written to the address book and shown. */
	@Test
	public void aContactAddedFromTheContactListIsWrittenAndShown() {
		mMain = MainActivityTest.openMainActivity();
		// The contact list is shown directly in the details container, without going through the
		// tabs.
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);
		shadowOf(Looper.getMainLooper()).idle();
		details().getScreenLayout().findViewById(R.id.contact_screen_add_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen edit = details();
		assertEquals(EScreen.ContactEditScreen, edit.getScreen());

		type(edit, R.id.contact_edit_first_name, "Ann");
		type(edit, R.id.contact_edit_last_name, "Lee");
		// A phone row must be added before its number field exists; the number goes into the first
		// child of the phones group.
		edit.getScreenLayout().findViewById(R.id.contact_edit_add_number).performClick();
		ViewGroup phones = (ViewGroup) edit.getScreenLayout().findViewById(R.id.contact_edit_phones);
		((EditText) phones.getChildAt(0).findViewById(R.id.contact_edit_phone_number)).setText("5551234");
		edit.getScreenLayout().findViewById(R.id.contact_edit_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Ann", mAddressBook.row(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.GIVEN_NAME));
		ContentValues phone = mAddressBook.row(Phone.CONTENT_ITEM_TYPE);
		assertEquals("5551234", phone.getAsString(Phone.NUMBER));
		// A number added on this row is stored with the mobile type.
		assertEquals(Phone.TYPE_MOBILE, (int) phone.getAsInteger(Phone.TYPE));

		BaseScreen view = details();
		// After saving, the details container shows the new contact, with its joined name and its
		// one number.
		assertEquals(EScreen.ViewContacts, view.getScreen());
		assertEquals("Ann Lee", ((TextView) view.getScreenLayout().findViewById(R.id.contacts_view_tvContactName)).getText().toString());
		ViewGroup numbers = (ViewGroup) view.getScreenLayout().findViewById(R.id.contacts_view_llPhoneContainer);
		assertEquals(1, numbers.getChildCount());
		assertEquals("5551234", ((TextView) numbers.getChildAt(0).findViewById(R.id.contact_phone_item_number)).getText().toString());
	}

	/** Opens the details of the address book's contact aId, as a tap on it does, and answers the screen's options menu. */
	private Menu openContact(int aId) {
		// Loads the full data of contact aId and sets it as the contact that the screens show,
		// then shows ViewContacts and idles so the options menu is built; returns Robolectric's
		// record of that menu.
		IContactsUICtrlEvents contacts = mMain.getUIController().getContactsUICBase().getUICtrlEvents();
		contacts.setContactForScreens(contacts.getFullContactData(aId));
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mMain).getOptionsMenu();
	}

	private static boolean isFavourite(Menu aMenu) {
		// The favourite item shows its state only by its icon, so this is true only when the icon
		// was built from btn_favourite_selected.
		return shadowOf(aMenu.findItem(R.id.miContactDetailsFav).getIcon()).getCreatedFromResId() == R.drawable.btn_favourite_selected;
	}

	/** K5: a contact marked favourite on its details stays one when reopened and after a restart; unmarked, it stays unmarked. */
	@Test
	public void aFavouriteMarkedOnTheDetailsIsKeptAfterARestart() throws Exception {
		ContentValues name = new ContentValues();
		// Raw contact id 1, so AddressBook gives it contact id 1 and openContact(1) finds "Ann
		// Lee".
		name.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
		name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, "Ann");
		name.put(StructuredName.FAMILY_NAME, "Lee");
		mAddressBook.insert(ContactsContract.Data.CONTENT_URI, name);
		mMain = MainActivityTest.openMainActivity();
		Menu menu = openContact(1);
		assertFalse(isFavourite(menu));
		mMain.onOptionsItemSelected(menu.findItem(R.id.miContactDetailsFav));
		// Switching to the dialer means the next openContact reads the mark from a newly shown
		// details screen rather than from the menu just used.
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
		assertTrue(isFavourite(openContact(1)));

		// Restarts the host; the provider object and its rows stay as they were, so the mark has
		// to survive the restart itself.
		mHost.tearDown();
		mHost.setUp();
		mMain = MainActivityTest.openMainActivity();
		menu = openContact(1);
		assertTrue(isFavourite(menu));
		mMain.onOptionsItemSelected(menu.findItem(R.id.miContactDetailsFav));
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
		assertFalse(isFavourite(openContact(1)));
	}

	/** B2: a SIP buddy added from the buddy creation flow keeps its extension and is subscribed as a buddy. */
	@Test
	public void aSipBuddyAddedFromTheBuddyCreationFlowBecomesABuddy() throws Exception {
		// Presence is turned on globally and for the account before the activity opens.
		Controllers.get().settings.set(ESetting.ImPresence, true);
		Account account = MainActivityTest.addSipAccount("alice");
		account.set(EAccSetting.IsIMPresence, true);
		mMain = MainActivityTest.openMainActivity();
		// Starts the add-buddy flow directly; with a SIP account the test expects it to open the
		// contact editor.
		new BuddyCreationHandler(mMain).handleAddBuddy();
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen edit = details();
		assertEquals(EScreen.ContactEditScreen, edit.getScreen());
		type(edit, R.id.contact_edit_first_name, "Bob");
		type(edit, R.id.contact_edit_extension, "bob");
		edit.getScreenLayout().findViewById(R.id.contact_edit_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("bob@example.test", ContactsDB.get().getExtensionWithDomainForUser(1));
		assertNotNull(Controllers.get().buddy.getBuddy("bob@example.test", account.getStr(EAccSetting.Nickname)));
		assertEquals(EScreen.ViewContacts, details().getScreen());
	}

	/** B1: an XMPP buddy added from the buddy creation flow joins the account's roster as a buddy. */
	@Test
	public void anXmppBuddyAddedOnTheAddBuddyScreenBecomesABuddy() throws Exception {
		Controllers.get().settings.set(ESetting.ImPresence, true);
		// With an XMPP account the same handler is expected to open eAddXMPPBuddy instead of the
		// editor.
		AccTemplate template = new AccTemplate("xalice", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccSetting.AccountName, "xalice");
		template.set(EAccSetting.UserName, "alice");
		template.set(EAccSetting.Domain, "example.test");
		final Account account = MainActivityTest.register(template);
		mMain = MainActivityTest.openMainActivity();
		new BuddyCreationHandler(mMain).handleAddBuddy();
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen add = details();
		assertEquals(EScreen.eAddXMPPBuddy, add.getScreen());
		type(add, R.id.add_xmpp_buddy_etUsername, "carl@example.test");
		type(add, R.id.add_xmpp_buddy_etDisplayName, "Carl");
		add.getScreenLayout().findViewById(R.id.b_save_xmpp_buddy).performClick();

		// The buddy is looked up by address and nickname through pump rather than at once, since
		// it may appear only after the save click returns.
		final String nickname = account.getStr(EAccSetting.Nickname);
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().buddy.getBuddy("carl@example.test", nickname) != null; }
		}));
	}
}
