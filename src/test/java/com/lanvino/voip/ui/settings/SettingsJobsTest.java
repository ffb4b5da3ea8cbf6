/*
 * Drives the settings pages of MainActivity's More tab end to end under Robolectric, with the VoIP
 * service created before each test and its controllers shut down after it. Each test opens the
 * main activity through MainActivityTest and moves to a screen in the details container. It then
 * acts on that screen's views or dialogs and idles the main looper so that posted work runs.
 * Finally it checks the settings, accounts, licence or billing state held by Controllers.get().
 * startService is public and static so that the call screen tests can start the service the same
 * way. Two tests run a local HTTP server or socket on a loopback port to answer the app's network
 * calls.
 */
package com.lanvino.voip.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTest;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.lanvino.voip.ui.settings.core.SettingsListAdapter;
import com.good.gd.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The settings jobs from the More tab of the main activity, over the service and the loopback SDK. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The activity under test, set by each test; the helpers below read its screen manager, so
	 * they must only run after it is set.
	 */
	private MainActivity mMain;

	/** Starts the service as an installed app does: the native stand-ins lie in the lib folder beside its files. */
	public static void startService() throws IOException {
		// RECORD_AUDIO is granted before the service is created, so the permission is already in
		// place when the service starts.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// lib is resolved as a sibling of the files folder (the parent of getFilesDir), not inside
		// it.
		File lib = new File(app.getFilesDir().getParentFile(), "lib");
		// Scans each java.library.path entry, and the first entry that holds libcpcapi2.so gets a
		// symbolic link named lib. The exists check keeps later entries, or a link left from an
		// earlier run, from linking again, which Files.createSymbolicLink would refuse with
		// FileAlreadyExistsException.
		for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
			if (!lib.exists() && new File(dir, "libcpcapi2.so").exists())
				Files.createSymbolicLink(lib.toPath(), new File(dir).getAbsoluteFile().toPath());
		}
		// Only create() is called, so onCreate runs but no start command or bind reaches the
		// service.
		Robolectric.buildService(BriaVoipService.class).create();
	}

	/** Shuts the app's controllers down, as the service's end does. */
	public static void stopService() {
		// Instance() is checked before GetController, so a service that was never created is not
		// dereferenced.
		IController controller = BriaVoipService.Instance() == null ? null : BriaVoipService.Instance().GetController();
		if (controller != null)
			((Controller) controller).shutDown();
		// Runs the work that the shut-down posted to the main thread before the registry is
		// dropped.
		shadowOf(Looper.getMainLooper()).idle();
		// an SDK event handled after the shut-down rebuilds the registry over the old controller
		Controllers.destroy();
	}

	@Before
	public void setUp() throws IOException {
		// Every test gets a fresh service, and tearDown ends it, so state in Controllers does not
		// carry over between tests.
		startService();
	}

	@After
	public void tearDown() {
		stopService();
	}

	private BaseScreen details() {
		// Read again after each step rather than cached, since navigation changes which screen the
		// details container holds.
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private BaseScreen show(EScreen aScreen) {
		// Idling after showScreen lets the screen's posted set-up finish before its layout is
		// read.
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, aScreen);
		shadowOf(Looper.getMainLooper()).idle();
		return details();
	}

	private static void clickItem(ListView aList, int aPosition) {
		// getView builds a fresh row for the position, and the position is also passed as the row
		// id. performItemClick reaches the list's click listener, and the idle then runs whatever
		// that click posted.
		aList.performItemClick(aList.getAdapter().getView(aPosition, null, aList), aPosition, aPosition);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickRow(ESettingsListItemType aRow) {
		// The row is looked up by its type through the adapter rather than by a fixed index.
		ListView list = (ListView) details().getScreenLayout().findViewById(R.id.settings_screen_list);
		clickItem(list, ((SettingsListAdapter) list.getAdapter()).getPositionOfItemType(aRow));
	}

	/**
	 * Casts without a check, so an id that is missing or not an EditText fails the test at once.
	 */
	private static void type(BaseScreen aScreen, int aId, String aText) {
		((EditText) aScreen.getScreenLayout().findViewById(aId)).setText(aText);
	}

	@Test
	public void anAccountAddedFromTheMoreTabRegisters() throws Exception {
		mMain = MainActivityTest.openMainActivity();
		ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.navigation_screen_tabs);
		// The tab is picked by the ordinal of ENavigation.More, so the tab bar's children must
		// follow the enum's order.
		tabs.getChildAt(ENavigation.More.ordinal()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// with no account the main activity has opened the account list of the More tab already
		if (details().getScreen() == EScreen.SettingsScreen)
			clickRow(ESettingsListItemType.ACCOUNTS);
		// Whichever path was taken above, the account list must be showing now.
		assertEquals(EScreen.AccountListScreen, details().getScreen());

		// The add button of the empty list is used, because no account exists yet.
		details().getScreenLayout().findViewById(R.id.account_list_no_accounts_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// If the app offers account templates, the first one is taken; otherwise the add button
		// has already opened the details page.
		if (details().getScreen() == EScreen.AccountTemplateListScreen)
			clickItem((ListView) details().getScreenLayout().findViewById(R.id.account_template_list), 0);
		assertEquals(EScreen.AccountDetailsScreen, details().getScreen());
		type(details(), R.id.account_details_user_name, "carol");
		type(details(), R.id.account_details_password, "secret");
		type(details(), R.id.account_details_domain, "example.test");
		details().getScreenLayout().findViewById(R.id.account_details_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Saving returns to the account list.
		assertEquals(EScreen.AccountListScreen, details().getScreen());
		// Exactly one account must exist: the one just saved.
		assertEquals(1, Controllers.get().accounts.getAccountsSize());
		final Account carol = Controllers.get().accounts.getAccounts().get(0);
		assertEquals("carol", carol.getStr(EAccSetting.UserName));
		// saved without a name, it is listed under its address
		assertEquals("carol@example.test", carol.getStr(EAccSetting.AccountName));
		// Registration goes over the loopback SDK asynchronously, so it is polled through pump
		// with a limit of 10000.
		assertTrue(MainActivityTest.pump(10000, new Callable<Boolean>() {
			public Boolean call() { return carol.isRegistered(); }
		}));
	}

	@Test
	public void anAccountOpenedFromTheListIsDisabledOnSave() throws Exception {
		// The account is added before the activity opens, so the list already shows alice at
		// position 0.
		final Account alice = MainActivityTest.addSipAccount("alice");
		mMain = MainActivityTest.openMainActivity();
		BaseScreen accounts = show(EScreen.AccountListScreen);
		clickItem((ListView) accounts.getScreenLayout().findViewById(R.id.account_list_full_list), 0);
		assertEquals(EScreen.AccountDetailsScreen, details().getScreen());
		assertEquals("alice", ((EditText) details().getScreenLayout().findViewById(R.id.account_details_user_name)).getText().toString());
		((CheckBox) details().getScreenLayout().findViewById(R.id.account_details_enabled)).setChecked(false);
		// The enabled box and a text field change in one save, so both must reach the account from
		// the same save.
		type(details(), R.id.account_details_display_name, "Alice A.");
		details().getScreenLayout().findViewById(R.id.account_details_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(alice.isEnabled());
		assertEquals("Alice A.", alice.getStr(EAccSetting.DisplayName));
		assertEquals(EScreen.AccountListScreen, details().getScreen());
		// the SDK accounts of the change and of the disabling have both left the server
		assertTrue(MainActivityTest.pump(10000, new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: a Disabled status alone is not enough, the registration manager
				// must also have dropped its SDK account for alice.
				return alice.getAccountStatus() == EAccountStatus.Disabled
						&& SipStackManager.getInstance().getRegistrationManager().getSipAccount(alice) == null;
			}
		}));
	}

	@Test
	public void theAccountPickedOnTheDialerBecomesPrimary() throws Exception {
		MainActivityTest.addSipAccount("alice");
		// alice is added first and bob second; the order decides their rows in the chooser below.
		Account bob = MainActivityTest.addSipAccount("bob");
		mMain = MainActivityTest.openMainActivity();
		assertEquals(EScreen.DialerScreen, details().getScreen());
		details().getScreenLayout().findViewById(R.id.dialer_account_icon).performClick();
		// Tapping the account icon opens a chooser, and getLatestDialog returns the last dialog
		// shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Row 1 is expected to be bob, the second account added, and picking it makes bob primary.
		clickItem((ListView) dialog.findViewById(android.R.id.list), 1);
		assertEquals(bob, Controllers.get().accounts.getPrimaryAccount());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aPreferenceChangedIsStoredWhenThePageCloses() {
		mMain = MainActivityTest.openMainActivity();
		// ForwardCalls must start off, so that checking the box below is a real change.
		assertFalse(Controllers.get().settings.getBool(ESetting.ForwardCalls));
		show(EScreen.SettingsScreen);
		clickRow(ESettingsListItemType.PREFS);
		assertEquals(EScreen.PreferencesScreen, details().getScreen());
		// The preference page is a fragment inside preferences_container, found through the
		// activity's fragment manager.
		PreferenceFragment page = (PreferenceFragment) mMain.getFragmentManager().findFragmentById(R.id.preferences_container);
		((CheckBoxPreference) page.findPreference(mMain.getString(R.string.ForwardCalls_PrefKey))).setChecked(true);
		// Showing another screen closes the preferences page; only then is the value checked in
		// the settings store.
		show(EScreen.SettingsScreen);
		assertTrue(Controllers.get().settings.getBool(ESetting.ForwardCalls));
	}

	@Test
	public void advancedSettingsLockTheUnlicensedCodecAndStoreChanges() {
		mMain = MainActivityTest.openMainActivity();
		// The current value is read first and then flipped, so the test holds whatever the default
		// is.
		boolean verify = Controllers.get().settings.getBool(ESetting.VerifyTlsCert);
		show(EScreen.SettingsScreen);
		clickRow(ESettingsListItemType.ADVANCED);
		assertEquals(EScreen.AdvancedSettingsScreen, details().getScreen());
		PreferenceFragment page = (PreferenceFragment) mMain.getFragmentManager().findFragmentById(R.id.advanced_settings_container);
		CheckBoxPreference g729 = (CheckBoxPreference) page.findPreference(mMain.getString(R.string.G729_PrefKey));
		// With no licence, the G.729 row is expected to be locked and unchecked.
		assertFalse(g729.isEnabled());
		assertFalse(g729.isChecked());
		((CheckBoxPreference) page.findPreference(mMain.getString(R.string.VerifyTLSCert_PrefKey))).setChecked(!verify);
		show(EScreen.SettingsScreen);
		assertEquals(!verify, Controllers.get().settings.getBool(ESetting.VerifyTlsCert));
	}

	@Test
	public void aColourIsSetAndAWrongOneRefused() {
		mMain = MainActivityTest.openMainActivity();
		BaseScreen picker = show(EScreen.ColorPickerScreen);
		ListView list = (ListView) picker.getScreenLayout().findViewById(R.id.color_picker_list);
		// navBar keeps -1 only if no row holds ColorNavBar; if several did, the loop would keep
		// the last.
		int navBar = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == ESetting.ColorNavBar)
				navBar = i;
		// The valid colour goes in first and the malformed one second, so the final check shows
		// that the refused entry left the first value in place.
		for (String colour : new String[] { "#FF8800", "orange-ish" }) {
			clickItem(list, navBar);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(colour);
			// The positive button submits the text typed into the dialog's EditText.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("#FF8800", Controllers.get().settings.getStr(ESetting.ColorNavBar));
	}

	@Test
	public void anEmptyColourIsRefused() {
		mMain = MainActivityTest.openMainActivity();
		// The value is kept from before, so the test holds whatever the default colour is.
		String before = Controllers.get().settings.getStr(ESetting.ColorNavBar);
		ListView list = (ListView) show(EScreen.ColorPickerScreen).getScreenLayout().findViewById(R.id.color_picker_list);
		// The row is clicked inside the loop where it is found, so no index is kept.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == ESetting.ColorNavBar)
				clickItem(list, i);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty entry must leave the stored colour unchanged.
		assertEquals(before, Controllers.get().settings.getStr(ESetting.ColorNavBar));
	}

	@Test
	public void aLicenceKeyIsRefusedWithoutTheLicenceServer() {
		mMain = MainActivityTest.openMainActivity();
		BaseScreen licence = show(EScreen.G729LicenceKey);
		TextView result = (TextView) licence.getScreenLayout().findViewById(R.id.license_screen_result);
		type(licence, R.id.license_screen_key, "not a key!");
		licence.getScreenLayout().findViewById(R.id.license_screen_activate).performClick();
		// The malformed key is checked without idling, so its refusal must happen synchronously on
		// the click.
		assertEquals(mMain.getString(R.string.tInvalidLicenseKey), result.getText().toString());

		((CheckBox) licence.getScreenLayout().findViewById(R.id.license_screen_g729)).setChecked(true);
		// A well-formed key, with G.729 ticked, goes on to verification. With no licence server to
		// answer, the result must begin with the verification-failed text and no licence is
		// granted.
		type(licence, R.id.license_screen_key, "ABCD1234EFGH");
		licence.getScreenLayout().findViewById(R.id.license_screen_activate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The actual text is passed as the assertion message, so a failure shows it.
		assertTrue(result.getText().toString(), result.getText().toString().startsWith(mMain.getString(R.string.tLicenseVerificationFailed)));
		assertFalse(Controllers.get().license.isLicensed(ELicenseType.eG729License));
	}

	@Test
	public void aPremiumFeatureStaysUnpaidWithoutAStore() {
		mMain = MainActivityTest.openMainActivity();
		BaseScreen premium = show(EScreen.InAppBillingPremiumFeaturesMoreScreen);
		ListView list = (ListView) premium.getScreenLayout().findViewById(R.id.premium_features_list);
		// The premium list is expected to hold three features.
		assertEquals(3, list.getAdapter().getCount());
		clickItem(list, 0);
		assertFalse(Controllers.get().billing.isPurchased(com.lanvino.common.controller.billing.EBillingItem.G729Codec));
		// Row 0 must show the formatted state of "G.729 codec" with the not-purchased text, since
		// no store completed a purchase.
		assertEquals(mMain.getString(R.string.tPremiumFeatureState, "G.729 codec", mMain.getString(R.string.tNotPurchased)), list.getAdapter().getItem(0));
	}

	@Test
	public void theShareScreenHandsItsTextToAChooser() {
		mMain = MainActivityTest.openMainActivity();
		BaseScreen share = show(EScreen.ShareScreen);
		share.getScreenLayout().findViewById(R.id.share_screen_button).performClick();
		// The share intent is wrapped in a chooser, so the inner send intent is read from
		// EXTRA_INTENT and its text compared with the screen's.
		android.content.Intent chooser = shadowOf(mMain).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(((TextView) share.getScreenLayout().findViewById(R.id.share_screen_text)).getText().toString(),
				send.getStringExtra(android.content.Intent.EXTRA_TEXT));
	}

	@Test
	public void aNotificationIsShownInAnAlertDialog() {
		mMain = MainActivityTest.openMainActivity();
		// The notification is built by hand with only a title and a message, and shown with id 0.
		com.lanvino.voip.uicontroller.tab.SimpleNotification note = new com.lanvino.voip.uicontroller.tab.SimpleNotification();
		note.mNotificationTitle = "Title";
		note.mNotificationMessage = "Something happened";
		mMain.getUIController().showNotification(0, note);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theAboutRowShowsTheVersionAndSevenLogoTapsAllowDevMode() {
		mMain = MainActivityTest.openMainActivity();
		show(EScreen.SettingsScreen);
		clickRow(ESettingsListItemType.ABOUT);
		assertEquals(EScreen.AboutScreen, details().getScreen());
		// The mode is read first, because it may already be on in this build.
		boolean debug = ClientConfig.get().isDebugMode();
		View logo = details().getScreenLayout().findViewById(R.id.about_screen_company_logo);
		// Six taps must leave the mode as it was, and the seventh must turn it on: taps 1 to 6
		// change nothing, tap 7 sets it true.
		for (int i = 0; i < 6; i++)
			logo.performClick();
		assertEquals(debug, ClientConfig.get().isDebugMode());
		logo.performClick();
		assertTrue(ClientConfig.get().isDebugMode());
	}

	@Test
	public void theHelpDeskRowConnectsToTheConsole() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		auth.createContext("/auth", new HttpHandler() {
			// Every request under /auth gets a 200 with no body (length -1) and a session cookie.
			public void handle(HttpExchange aExchange) throws IOException {
				aExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
				aExchange.sendResponseHeaders(200, -1);
				aExchange.close();
			}
		});
		auth.start();
		// A plain ServerSocket with a backlog of 1 plays the console, since the test only needs
		// the first line the app sends, not a reply.
		ServerSocket console = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			// These settings are stored before the activity opens, so the screens built afterwards
			// see them.
			Controllers.get().settings.set(ESetting.ProvisioningUsername, "alice");
			Controllers.get().settings.set(ESetting.RemoteDebugAuthUrl, "http://127.0.0.1:" + auth.getAddress().getPort() + "/auth");
			Controllers.get().settings.set(ESetting.RemoteDebugUrl, "ws://127.0.0.1:" + console.getLocalPort() + "/hda");
			Controllers.get().settings.set(ESetting.FeatureRemoteDebug, true);
			mMain = MainActivityTest.openMainActivity();
			show(EScreen.SettingsScreen);
			clickRow(ESettingsListItemType.HELP_DESK);
			assertEquals(EScreen.HdaScreen, details().getScreen());
			View connect = details().getScreenLayout().findViewById(R.id.more_hda_screen_connection_button);
			connect.performClick();
			// The button must be disabled right after the click, while the connection is under
			// way.
			assertFalse(connect.isEnabled());
			// accept waits at most 20000 ms for the app to connect and then throws
			// SocketTimeoutException.
			console.setSoTimeout(20000);
			Socket socket = console.accept();
			// The first line the app sends must be a GET for the path given in RemoteDebugUrl.
			String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			assertTrue(request, request.startsWith("GET /hda"));
			socket.close();
		} finally {
			// Both servers are closed in finally, so a failed assertion does not leave their ports
			// open.
			console.close();
			auth.stop(0);
		}
	}

	@Test
	public void aCallManagementRowOpensItsPortalPage() {
		// The call management feature and its portal base URL are set before the activity opens.
		Controllers.get().settings.set(ESetting.FeatureRogersCallManagement, true);
		Controllers.get().settings.set(ESetting.RogersPortalApiBaseURL, "http://portal.example.test/api");
		mMain = MainActivityTest.openMainActivity();
		show(EScreen.SettingsScreen);
		clickRow(ESettingsListItemType.DND);
		assertEquals(EScreen.CustomWebViewScreen, details().getScreen());
		WebView page = (WebView) details().getScreenLayout().findViewById(R.id.custom_webview_screen_webview);
		// The page loaded is the base URL with /call_management_DoNotDisturb appended.
		assertEquals("http://portal.example.test/api/call_management_DoNotDisturb", shadowOf(page).getLastLoadedUrl());
		assertEquals(mMain.getString(R.string.tDoNotDisturb),
				((TextView) details().getScreenLayout().findViewById(R.id.screen_toolbar_title)).getText().toString());
	}

	@Test
	public void theHelpRowOpensTheHelpPageInTheLanguageOfTheApp() {
		Controllers.get().settings.set(ESetting.FeatureWebHelp, true);
		Controllers.get().settings.set(ESetting.HelpServerUrl, "http://help.example.test/${langCode}/index.html");
		mMain = MainActivityTest.openMainActivity();
		show(EScreen.SettingsScreen);
		clickRow(ESettingsListItemType.HELP);
		android.content.Intent chooser = shadowOf(mMain).getNextStartedActivity();
		android.content.Intent view = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("http://help.example.test/" + mMain.getResources().getConfiguration().locale.getLanguage() + "/index.html",
				view.getDataString());
	}

	@Test
	public void theRatePromptIsNotShownAgainOnceDeclined() {
		mMain = MainActivityTest.openMainActivity();
		// The first call must show the rate prompt.
		mMain.onGoodQualityProven();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The negative button declines the prompt.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		mMain.onGoodQualityProven();
		// The second call shows no new dialog: the latest dialog is still the first prompt, and it
		// stays closed.
		assertEquals(prompt, ShadowDialog.getLatestDialog());
		assertFalse(prompt.isShowing());
	}
}
