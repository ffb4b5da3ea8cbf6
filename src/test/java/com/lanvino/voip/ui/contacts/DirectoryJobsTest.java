package com.lanvino.voip.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.LdapManager;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTest;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.good.gd.R;
import com.lanvino.common.uireusable.adapters.BuddyRequestsListAdapter;
import com.lanvino.common.util.broadworks.xml.ShadowXml;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipPresenceApi;
import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.pb.Presence.PresenceEvents;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

/** The directory and buddy jobs from the contacts tab of the main activity: the LDAP directory, buddy lists. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

	private final MainActivityTest mHost = new MainActivityTest();
	private MainActivity mMain;
	/**
	 * Set only by the LDAP tests and null otherwise, which tearDown checks before shutting it
	 * down.
	 */
	private InMemoryDirectoryServer mLdap;

	@Before
	public void setUp() throws Exception {
		mHost.setUp();
	}

	@After
	public void tearDown() {
		mHost.tearDown();
		// true also closes any connections still open.
		if (mLdap != null)
			mLdap.shutDown(true);
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/**
	 * Clicks the tab at ENavigation.Contacts' ordinal; the letter scroller's width must be set to
	 * zero before idling, so that the layout pass run by the idle sees it.
	 */
	private void openContactsTab() {
		((ViewGroup) mMain.findViewById(R.id.navigation_screen_tabs)).getChildAt(ENavigation.Contacts.ordinal()).performClick();
		// the host's text measures don't grow with the text size: the letter index, laid out with no width, stops its sizing at once
		details().getScreenLayout().findViewById(R.id.unified_contacts_screen_letter_scroller).getLayoutParams().width = 0;
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the contacts tab of the main activity, then its directory tab, and types aText in the search box. */
	private RecyclerView searchDirectory(String aText) {
		openContactsTab();
		details().getScreenLayout().findViewById(R.id.unified_contacts_screen_directory_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) details().getScreenLayout().findViewById(R.id.search_elevated_box)).setText(aText);
		// Idling for 1500 ms of looper time runs any search that the typing schedules with a
		// delay; only then are the results read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return (RecyclerView) details().getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view);
	}

	/** Types aText in the edit text preference aKey of the advanced settings page. */
	private void typePreference(int aKey, String aText) {
		// The advanced settings page must be showing, since the preference is found through the
		// fragment in advanced_settings_container by the key string of aKey.
		PreferenceFragment page = (PreferenceFragment) mMain.getFragmentManager().findFragmentById(R.id.advanced_settings_container);
		((EditTextPreference) page.findPreference(mMain.getString(aKey))).setText(aText);
	}

	/**
	 * L1: the LDAP server typed on the advanced settings page is searched from the directory tab,
	 * its entry opens, and after the contacts permission is granted it is added to the address book
	 * with its name and work number.
	 */
	@Test
	public void aNameSearchedOnTheDirectoryTabIsFoundInLdapAndAddedToTheContacts() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		// Port 0 lets the system pick a free port, which is read back later with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		mLdap = new InMemoryDirectoryServer(config);
		mLdap.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
		// Only Ann has a telephone number and mail, and of the two names only "Ann Lee" holds
		// "An", so the search expects one row.
		mLdap.add("dn: uid=ann,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann Lee",
				"sn: Lee", "givenName: Ann", "displayName: Ann Lee", "telephoneNumber: 5550101", "mail: ann@example.test");
		mLdap.add("dn: uid=bob,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Roe",
				"sn: Roe", "givenName: Bob", "displayName: Bob Roe");
		mLdap.startListening();
		Controllers.get().settings.set(ESetting.BroadWorksEnabled, false);
		// The same AddressBook as the contact tests, registered here so it receives the contact
		// that is saved.
		ContactJobsTest.AddressBook addressBook = Robolectric.setupContentProvider(ContactJobsTest.AddressBook.class, ContactsContract.AUTHORITY);

		mMain = MainActivityTest.openMainActivity();
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AdvancedSettingsScreen);
		shadowOf(Looper.getMainLooper()).idle();
		typePreference(R.string.LdapServer_PrefKey, "127.0.0.1:" + mLdap.getListenPort());
		typePreference(R.string.LdapRootDN_PrefKey, "dc=example,dc=test");
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen);
		final RecyclerView list = searchDirectory("An");
		// pump's answer is not asserted; the exact count check that follows fails if no rows
		// arrive.
		MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return list.getAdapter() != null && list.getAdapter().getItemCount() > 0; }
		});
		assertEquals(1, list.getAdapter().getItemCount());
		// The list creates no child views until it is measured and laid out; 360 by 640 leaves
		// room for the rows.
		list.measure(0, 0);
		list.layout(0, 0, 360, 640);
		assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.ldap_list_name1)).getText().toString());

		list.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EScreen.ViewContacts, details().getScreen());
		assertEquals("Ann Lee", ((TextView) details().getScreenLayout().findViewById(R.id.contacts_view_tvContactName)).getText().toString());

		// "Add to contacts" asks for the contacts permission first
		mMain.onOptionsItemSelected(shadowOf(mMain).getOptionsMenu().findItem(R.id.miContactDetailsEdit));
		// Grants exactly the permissions asked for and reports the grant back with the same
		// request code, as the system would once the user allows it.
		String[] asked = shadowOf(mMain).getLastRequestedPermission().requestedPermissions;
		shadowOf(mMain.getApplication()).grantPermissions(asked);
		mMain.onRequestPermissionsResult(shadowOf(mMain).getLastRequestedPermission().requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen edit = details();
		assertEquals(EScreen.ContactEditScreen, edit.getScreen());
		assertEquals("Ann", ((EditText) edit.getScreenLayout().findViewById(R.id.contact_edit_first_name)).getText().toString());
		edit.getScreenLayout().findViewById(R.id.contact_edit_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lee", addressBook.row(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.FAMILY_NAME));
		ContentValues phone = addressBook.row(Phone.CONTENT_ITEM_TYPE);
		assertEquals("5550101", phone.getAsString(Phone.NUMBER));
		// The entry's telephoneNumber is stored as a work number, not a mobile one.
		assertEquals(Phone.TYPE_WORK, (int) phone.getAsInteger(Phone.TYPE));
	}

	/** A directory entry's office number is its work number, and its mobile number stays the mobile one. */
	@Test
	public void theOfficeNumberOfAnEntryIsNotTakenForItsMobileNumber() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// With no schema the server checks no attributes, so otherTelephone can be stored on this
		// entry.
		config.setSchema(null);
		mLdap = new InMemoryDirectoryServer(config);
		mLdap.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
		mLdap.add("dn: uid=cal,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: cal", "cn: Cal Poe", "sn: Poe",
				"givenName: Cal", "displayName: Cal Poe", "mobile: 5550102", "otherTelephone: 5550103");
		mLdap.startListening();
		Controllers.get().settings.set(ESetting.BroadWorksEnabled, false);
		// The settings are written directly, not through the page, and the search below goes
		// through the controller without any screen.
		Controllers.get().settings.set(ESetting.LdapServer, "127.0.0.1:" + mLdap.getListenPort());
		Controllers.get().settings.set(ESetting.LdapRootDN, "dc=example,dc=test");
		// the directory keeps the settings of the service it first served, an earlier test's
		Field manager = LdapManager.class.getDeclaredField("mInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		Controllers.get().ldapContact.setDirectorySearchString("Cal");
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() throws Exception { return Controllers.get().ldapContact.getDirectoryListSize() > 0; }
		}));
		// mobile is read as the mobile number and otherTelephone as the business number, so
		// neither is taken for the other.
		assertEquals("5550102", Controllers.get().ldapContact.getDirectoryContactItem(0).getMobile());
		assertEquals("5550103", Controllers.get().ldapContact.getDirectoryContactItem(0).getBusinessPhoneNumber());
	}

	@Test
	public void aServerWhoseCertificateIsNotCheckedIsSearchedOverLdaps() throws Exception {
		// A self-signed certificate in a temporary JKS key store; the server's SSLUtil gets the
		// key manager and no trust manager.
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("DirectoryJobsTest", "JKS");
		SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null), null);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		// An LDAPS listener on a free port, using a socket factory built from that certificate.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, serverSsl.createSSLServerSocketFactory(), null));
		mLdap = new InMemoryDirectoryServer(config);
		mLdap.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
		mLdap.add("dn: uid=dee,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: dee", "cn: Dee Fox", "sn: Fox",
				"givenName: Dee", "displayName: Dee Fox");
		mLdap.startListening();
		Controllers.get().settings.set(ESetting.BroadWorksEnabled, false);
		Controllers.get().settings.set(ESetting.LdapServer, "127.0.0.1:" + mLdap.getListenPort());
		Controllers.get().settings.set(ESetting.LdapRootDN, "dc=example,dc=test");
		Controllers.get().settings.set(ESetting.LdapEncryption, "ldaps");
		// With encryption "ldaps" and the strategy "never", the test expects a search against the
		// self-signed server to return a row.
		Controllers.get().settings.set(ESetting.LdapCertStrategy, "never");
		Field manager = LdapManager.class.getDeclaredField("mInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		Controllers.get().ldapContact.setDirectorySearchString("Dee");
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() throws Exception { return Controllers.get().ldapContact.getDirectoryListSize() > 0; }
		}));
	}

	/** Opens the main activity and logs in as aUser through its provisioning dialog. */
	private void logInThroughTheDialog(String aUser) {
		mMain = MainActivityTest.openMainActivity();
		// The provisioning login dialog is expected to be the latest dialog once the activity
		// opens.
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.provisioning_login_username)).setText(aUser);
		((EditText) login.findViewById(R.id.provisioning_login_password)).setText("pass1");
		login.findViewById(R.id.provisioning_login_login_btn).performClick();
	}

	/**
	 * W1: after a provisioning login with BroadWorks on, the directory tab lists the enterprise
	 * directory of the XSI server (both on this machine), searches it and calls an entry.
	 */
	@Test
	@Config(shadows = ShadowXml.class)
	public void theBroadWorksDirectoryLoadsAfterAProvisioningLoginAndCallsAnEntry() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 leaves the system default.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange aExchange) throws IOException {
				String path = aExchange.getRequestURI().getPath();
				String answer = null;
				// The login answer reports success, turns the directory feature on, points the
				// directory server back at this same server's port, and gives one SIP account
				// "dave" at example.test with its directory extension enabled.
				if (path.equals("/login")) {
					answer = "<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response><core_data_list>"
							+ "<data name=\"FeatureBroadWorks\" value=\"true\"/>"
							+ "<data name=\"BroadWorksXsiServer\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "\"/>"
							+ "<account_list><account protocol=\"sip\"><data name=\"accountName\" value=\"dave\"/><data name=\"username\" value=\"dave\"/>"
							+ "<data name=\"domain\" value=\"example.test\"/><ext_list><ext name=\"broadworks\" enabled=\"true\"/></ext_list>"
							+ "</account></account_list></core_data_list></cpc_mobile>";
				} else if (path.endsWith("/user/dave@example.test/directories/Enterprise")) {
					answer = "<Enterprise xmlns=\"http://schema.broadsoft.com/xsi\"><startIndex>1</startIndex><numberOfRecords>2</numberOfRecords>"
							+ "<totalAvailableRecords>2</totalAvailableRecords><enterpriseDirectory>"
							+ "<directoryDetails><userId>ann@office.test</userId><firstName>Ann</firstName><lastName>Lee</lastName><number>5550101</number></directoryDetails>"
							+ "<directoryDetails><userId>bob@office.test</userId><firstName>Bob</firstName><lastName>Roe</lastName><number>5550102</number></directoryDetails>"
							+ "</enterpriseDirectory></Enterprise>";
				}
				// An unknown path gets 404 with no body; -1 as the length tells HttpServer that no
				// body follows.
				byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
				aExchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				aExchange.getResponseBody().write(body);
				aExchange.close();
			}
		});
		server.start();
		try {
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
			// The provisioning URL points at /login on this same server.
			Controllers.get().settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:" + server.getAddress().getPort() + "/login");
			logInThroughTheDialog("dave");
			assertTrue(MainActivityTest.pump(10000, new Callable<Boolean>() {
				// Both directory entries have loaded after the login.
				public Boolean call() { return Controllers.get().broadworksContacts.getListSize() == 2; }
			}));

			final RecyclerView list = searchDirectory("ann");
			assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
				public Boolean call() { return list.getAdapter().getItemCount() == 1; }
			}));
			list.measure(0, 0);
			list.layout(0, 0, 360, 640);
			list.getChildAt(0).performClick();
			android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			menu.getListView().performItemClick(null, 1, 1);
			assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
				public Boolean call() { return Controllers.get().phone.getCallCount() == 1; }
			}));
			assertTrue(Controllers.get().phone.getCallListCopy().get(0).getRemoteUri().contains("ann@office.test"));
			Controllers.get().phone.hangup(Controllers.get().phone.getCallListCopy().get(0).getCallId());
			assertTrue(MainActivityTest.pump(10000, new Callable<Boolean>() {
				public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
			}));
		} finally {
			// Stopped in finally, so the server ends even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * G3/P3: Genband users who subscribe to the account's presence appear in the friends tab's
	 * requests; Accept there reaches the SOPI stand-in, whose presence server then lets the watcher
	 * in, and adds the watcher to Friends; the list then holds the other request alone, declined.
	 */
	@Test
	public void aGenbandWatcherIsAskedForInTheRequestsAndAcceptedThroughSopi() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", new HttpHandler() {
			public void handle(HttpExchange aExchange) throws IOException {
				// One SIP account "alice" with IM presence off, the presence watcher on, a
				// presence server set, and the personal address book on.
				byte[] body = ("<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response><core_data_list><account_list>"
						+ "<account protocol=\"sip\"><data name=\"accountName\" value=\"alice\"/><data name=\"username\" value=\"alice\"/>"
						+ "<data name=\"domain\" value=\"example.test\"/><data name=\"IsIMPresence\" value=\"false\"/>"
						+ "<data name=\"GenbandAccEnablePresenceWatcher\" value=\"true\"/><data name=\"GenbandAccSopiServer\" value=\"sopi.example.test\"/>"
						+ "<data name=\"GenbandAccEnablePersonalAddressBook\" value=\"true\"/></account>"
						+ "</account_list></core_data_list></cpc_mobile>").getBytes("UTF-8");
				aExchange.sendResponseHeaders(200, body.length);
				aExchange.getResponseBody().write(body);
				aExchange.close();
			}
		});
		server.start();
		List<SipAccount> phones = new ArrayList<SipAccount>();
		try {
			Controllers.get().settings.set(ESetting.FeatureGenband, true);
			Controllers.get().settings.set(ESetting.ImPresence, true);
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
			Controllers.get().settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:" + server.getAddress().getPort() + "/login");
			// Genband is a feature of the build: the app starts with it
			mHost.tearDown();
			// The feature setting is written first, and the host restart then starts the app with
			// it.
			mHost.setUp();
			logInThroughTheDialog("alice");
			assertTrue(MainActivityTest.pump(10000, new Callable<Boolean>() {
				public Boolean call() {
					// Waits for exactly one account, alice, to be registered.
					return Controllers.get().accounts.getAccountsSize() == 1 && Controllers.get().accounts.getAccount("alice").isRegistered();
				}
			}));

			// bob's and carol's phones watch alice
			final List<Integer> states = new CopyOnWriteArrayList<Integer>();
			for (String user : new String[] { "bob", "carol" }) {
				// Each watcher is a new SDK account on the same device at example.test, with no
				// registrar.
				SipAccount phone = SipAccountApi.get(PhoneHolder.get()).newAccount(
						new com.rendator.sdk.pb.Account.AccountSettings().setUsername(user).setDomain("example.test").setUseRegistrar(false));
				phone.enable();
				phones.add(phone);
				// Records each subscription state change of both watchers in a thread-safe list,
				// which the test waits on after the accept.
				SipPresenceApi.get(phone).addSubscriptionHandler(new SipPresenceSubscriptionHandler() {
					public void onNewPresenceSubscriptionEvent(SipPresenceSubscription aSub, PresenceEvents.NewPresenceSubscriptionEvent aEvent) {}
					public void onPresenceSubscriptionEndedEvent(SipPresenceSubscription aSub, PresenceEvents.PresenceSubscriptionEndedEvent aEvent) {}
					public void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription aSub, PresenceEvents.PresenceSubscriptionStateChangedEvent aEvent) {
						states.add(aEvent.getSubscriptionState());
					}
					public void onIncomingPresenceStatusEvent(SipPresenceSubscription aSub, PresenceEvents.IncomingPresenceStatusEvent aEvent) {}
					public void onPresenceReadyToSendEvent(SipPresenceSubscription aSub, PresenceEvents.PresenceReadyToSendEvent aEvent) {}
				});
				SipPresenceSubscription watch = SipPresenceApi.get(phone).createSubscription();
				// Each watcher subscribes to alice's presence and appears in the requests list.
				watch.addParticipant("sip:alice@example.test");
				watch.start();
			}

			openContactsTab();
			details().getScreenLayout().findViewById(R.id.unified_contacts_screen_friends_tab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			final RecyclerView list = (RecyclerView) details().getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view);
			assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
				// The friends tab is expected to show the requests adapter with two rows, one per
				// watcher.
				public Boolean call() { return list.getAdapter() instanceof BuddyRequestsListAdapter && list.getAdapter().getItemCount() == 2; }
			}));
			// bob accepted: the list keeps carol alone, whom decline answers
			assertEquals("sip:bob@example.test", answerRequest(list, 0));
			assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
				public Boolean call() { return states.contains(1420); }
			}));
			// The second argument is the choice, not the row: Decline on the first row, which now
			// shows carol.
			assertEquals("sip:carol@example.test", answerRequest(list, 1));
			// No requests are left once both have been answered.
			assertEquals(0, Controllers.get().presence.getBuddyRequestsCount());
			// Friends lists bob alone
			assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
				public Boolean call() { return list.getAdapter().getItemCount() == 1; }
			}));
			// After carol's row is declined, Friends holds bob alone.
			assertEquals("sip:bob@example.test", rowName(list));
		} finally {
			server.stop(0);
			for (SipAccount phone : phones)
				phone.destroy();
		}
	}

	/** The name on the list's only row, laid out as on screen. */
	private static String rowName(RecyclerView aList) {
		// Lays out the list so that its rows exist, and requires exactly one.
		aList.measure(0, 0);
		aList.layout(0, 0, 360, 640);
		assertEquals(1, aList.getChildCount());
		return ((TextView) aList.getChildAt(0).findViewById(R.id.buddy_list_item_first_name1)).getText().toString();
	}

	/** Taps the first request row, picks Accept (0) or Decline (1) and returns the name that the row showed. */
	private static String answerRequest(RecyclerView aList, int aChoice) {
		aList.measure(0, 0);
		aList.layout(0, 0, 360, 640);
		// The name is read before the click, because answering the request can remove the row.
		String name = ((TextView) aList.getChildAt(0).findViewById(R.id.buddy_request_item_uri)).getText().toString();
		// The click opens a dialog whose list items 0 and 1 are Accept and Decline.
		aList.getChildAt(0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, aChoice, aChoice);
		shadowOf(Looper.getMainLooper()).idle();
		return name;
	}

	/** B4 then B3: the buddies tab lists the buddy, its spinner shows only online ones, and its menu deletes it. */
	@Test
	public void theBuddiesTabFiltersOnlineBuddiesAndDeletesOne() throws Exception {
		Controllers.get().settings.set(ESetting.ImPresence, true);
		AccTemplate template = new AccTemplate("xdora", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccSetting.AccountName, "xdora");
		template.set(EAccSetting.UserName, "alice");
		template.set(EAccSetting.Domain, "example.test");
		final Account account = MainActivityTest.register(template);
		final String nickname = account.getStr(EAccSetting.Nickname);
		// dora is added under the account's nickname before the activity opens, so the buddies tab
		// is expected to list one row.
		assertTrue(Controllers.get().buddy.addNewBuddyWithName(nickname, "dora@example.test", -1, "Dora", "", EAccountType.Xmpp));

		mMain = MainActivityTest.openMainActivity();
		openContactsTab();
		details().getScreenLayout().findViewById(R.id.unified_contacts_screen_buddies_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final RecyclerView list = (RecyclerView) details().getScreenLayout().findViewById(R.id.unified_contacts_screen_recycler_view);
		assertTrue("rows: " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount()), MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return list.getAdapter() != null && list.getAdapter().getItemCount() == 1; }
		}));

		Toolbar toolbar = (Toolbar) details().getScreenLayout().findViewById(R.id.screen_toolbar_left);
		// Spinner position 1 selects the ONLINE filter, which the controller then reports.
		toolbar.getSpinner().setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EBuddyFilterType.ONLINE, Controllers.get().buddy.getBuddyFilterType());
		Presence presence = Controllers.get().buddy.getBuddy("dora@example.test", nickname).getPresence();
		// The expected count follows dora's presence: 0 when offline or unknown, otherwise 1.
		assertEquals(Presence.isOfflineOrUnknown(presence.getStatus()) ? 0 : 1, list.getAdapter().getItemCount());
		// Position 0 sets the filter back and shows the one buddy again.
		toolbar.getSpinner().setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getItemCount());

		list.measure(0, 0);
		list.layout(0, 0, 360, 640);
		// A long press on the row opens its menu, where item 2 deletes the buddy.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 2, 2);
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().buddy.getBuddy("dora@example.test", nickname) == null; }
		}));
		// Once the buddy is gone, the list has no rows.
		assertEquals(0, list.getAdapter().getItemCount());
	}
}
