/*
 * Covers tasks a user starts from the main activity, each with the service started in setUp and
 * stopped in tearDown and the activity opened through MainActivityTest's helpers. Presence is
 * pushed through the activity's UI controllers and awaited with pump. The settings import is
 * driven by answering the recorded service request, through the Messenger it carries, with each
 * reply the import takes. Sending the log posts to a loopback HttpServer whose reply text must
 * then appear in a dialog. The emergency test switches telephony on and checks that the number
 * leaves the app as an ACTION_CALL intent.
 */
package com.lanvino.voip.ui;

import static com.lanvino.voip.ui.MainActivityTest.openMainActivity;
import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.local.data.ContactDbMigrationHelper;
import com.lanvino.common.controller.im.db.ImDbMigrationHelper;
import com.lanvino.common.controller.migrate.MigrateUtil;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.good.gd.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Jobs a user starts from the main activity: buddies' presence, settings import, sending the log, emergency numbers. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

	@Before
	public void setUp() throws Exception {
		SettingsJobsTest.startService();
	}

	@After
	public void tearDown() {
		SettingsJobsTest.stopService();
	}

	/**
	 * Shows a screen in the details container, idles so the switch completes, and asserts that the
	 * container now holds that screen before returning it.
	 */
	private static BaseScreen show(MainActivity aMain, EScreen aScreen) {
		aMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, aScreen);
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen screen = aMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertEquals(aScreen, screen.getScreen());
		return screen;
	}

	@Test
	public void aBuddysStatusIsSeenAsItChanges() throws Exception {
		// Presence is switched on before the accounts are added, so both accounts are created with
		// it on.
		Controllers.get().settings.set(ESetting.ImPresence, true);
		addSipAccount("alice");
		addSipAccount("bob");
		MainActivity main = openMainActivity();
		final IBuddyUICtrlEvents buddies = main.getUIController().getBuddyUICBase().getUICtrlEvents();
		// The buddy is the second account's address, added under the first account; the call
		// returns whether the buddy was added.
		assertTrue(buddies.addNewBuddyWithName("alice", "bob@example.test", -1, "Bob", "Example", EAccountType.Sip));

		// A presence that carries only a busy status. The test passes once the buddy entry on the
		// first account shows busy, within 10 s.
		Presence busy = new Presence(null, null);
		busy.setStatus(EPresenceStatus.eBusy);
		main.getUIController().getPresenceUICBase().getUICtrlEvents().updatePresence(busy);
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() {
				Buddy bob = buddies.getBuddy("bob@example.test", "alice");
				return bob != null && bob.getPresence() != null && bob.getPresence().getStatus() == EPresenceStatus.eBusy;
			}
		}));
	}

	/** An enabled account with IM and presence, registered with the loopback SDK. */
	private static Account addAccount(EAccountType aType, String aName, String aUser) throws Exception {
		// The account is registered through MainActivityTest.register, which enables it and waits
		// for registration; IM presence is on so buddies and presence apply.
		AccTemplate template = new AccTemplate(aName, aType, EAccTemplateType.Generic);
		template.set(EAccSetting.AccountName, aName);
		template.set(EAccSetting.IsIMPresence, true);
		template.set(EAccSetting.UserName, aUser);
		template.set(EAccSetting.Domain, "example.test");
		return MainActivityTest.register(template);
	}

	private static Account addSipAccount(String aUser) throws Exception {
		return addAccount(EAccountType.Sip, aUser, aUser);
	}

	/** The last request of the kind that the import started. */
	private static Intent lastMigrateRequest(String aRequest) {
		// Drains Robolectric's list of started services and keeps the last one whose request extra
		// matches. Draining also consumes the other starts, so a later call sees only newer ones.
		Intent last = null;
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (aRequest.equals(started.getStringExtra("request")))
				last = started;
		assertNotNull("no " + aRequest, last);
		return last;
	}

	/** Answers the request as the other app of the family does, through the messenger that came with it. */
	private static void answer(Intent aRequest, int aWhat, Bundle aData) throws Exception {
		// Each reply carries the request's session id, goes through the messenger sent with the
		// request, and is handled when the main looper idles.
		aData.putString("response_session_id", aRequest.getStringExtra("migrate_session_id"));
		Message reply = Message.obtain();
		reply.what = aWhat;
		reply.setData(aData);
		((Messenger) aRequest.getParcelableExtra("migrate_messenger")).send(reply);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theDeveloperScreenImportsTheSettingsOfAnotherAppOfTheFamily() throws Exception {
		Controllers.get().settings.set(ESetting.SettingsImportEnabled, true);
		// the other app's account, as its settings store it
		Account other = addSipAccount("carol");
		// The account setting is serialized as the other app would report it. The account is then
		// removed, so only the import can bring it back.
		MigrateUtil.GetSettingsResponse carol = new MigrateUtil.GetSettingsResponse();
		carol.setting = ESetting.Account0.name();
		carol.type = ESetting.Account0.getType().getTypeId();
		carol.value = Controllers.get().settings.getSettingValue(ESetting.Account0).serialize();
		Controllers.get().accounts.removeAccount(other);
		MainActivity main = openMainActivity();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DeveloperScreen);
		BaseScreen developer = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// the letter index sizes its font by measuring glyphs, which never grow without real graphics
		developer.getScreenLayout().findViewById(R.id.developer_screen_scroller).setVisibility(android.view.View.GONE);
		// Hiding the letter index lets the idle finish without the index's sizing loop.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) developer.getScreenLayout().findViewById(R.id.developer_screen_list);
		// The list is measured and laid out by hand at 360 by 640 so that its view holders exist
		// before the first item is clicked.
		list.measure(0, 0);
		list.layout(0, 0, 360, 640);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();

		// the other app of the family gets the discover request, with the messenger for its replies
		Intent request = lastMigrateRequest("request_discover");
		// The discover request targets the package named here with the migrate action, and it
		// carries the messenger and session id that the replies need.
		assertEquals("com.lanvino.voip", request.getComponent().getPackageName());
		assertEquals("migrate", request.getAction());
		assertNotNull(request.getParcelableExtra("migrate_messenger"));
		assertNotNull(request.getStringExtra("migrate_session_id"));
		// The progress dialog reports each step of the import by its text.
		assertEquals("DiscoverRequestSent", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressText)).getText().toString());

		// it answers each request of the session in turn: its settings bring its account
		Bundle data = new Bundle();
		// Replies go out with what values 1, 2, 4, 5 and 3, carrying discover, settings, IM,
		// contact and call log data. Only the settings reply holds data, the account; the others
		// are empty.
		data.putParcelable("response_data", new MigrateUtil.DiscoverResponse());
		answer(request, 1, data);
		data = new Bundle();
		data.putParcelableArrayList("response_data", new ArrayList<MigrateUtil.GetSettingsResponse>(Arrays.asList(carol)));
		answer(request, 2, data);
		data = new Bundle();
		data.putParcelableArrayList("response_data", new ArrayList<ImDbMigrationHelper.ImDbParcel>());
		answer(request, 4, data);
		data = new Bundle();
		data.putParcelable("response_data", new ContactDbMigrationHelper.ContactDbParcel());
		answer(request, 5, data);
		data = new Bundle();
		data.putParcelableArrayList("response_data", new ArrayList<CallLogDbMigrationHelper.CallLogParcel>());
		answer(request, 3, data);
		// After the last reply the dialog reports success.
		assertEquals("ImportSuccess", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressText)).getText().toString());

		// the imported account is listed at once, and registers
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() {
				Account imported = Controllers.get().accounts.getAccount("carol");
				return imported != null && imported.isRegistered();
			}
		}));
	}

	@Test
	public void theLogIsSentFromTheAdvancedSettings() throws Exception {
		final ByteArrayOutputStream posted = new ByteArrayOutputStream();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/logs", new HttpHandler() {
			public void handle(HttpExchange aExchange) throws IOException {
				InputStream in = aExchange.getRequestBody();
				byte[] buffer = new byte[4096];
				// The body is copied until read returns no more bytes; the reply text is what the
				// app should then show.
				for (int read; (read = in.read(buffer)) > 0; )
					posted.write(buffer, 0, read);
				byte[] reply = "REF-7".getBytes("UTF-8");
				aExchange.sendResponseHeaders(200, reply.length);
				OutputStream out = aExchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		try {
			// the app's log as file logging leaves it
			Log.closeFile();
			// File logging is closed first so the log file can be written over, and its directory
			// is created if absent. One SIP line stands in place of real logging.
			new File(Log.getFilePath()).getParentFile().mkdirs();
			FileOutputStream log = new FileOutputStream(Log.getFilePath());
			log.write("[I]\t[Log]\tREGISTER sip:example.test SIP/2.0\n".getBytes("UTF-8"));
			log.close();
			// The post URL points at the loopback server's bound port.
			Controllers.get().settings.set(ESetting.LogCustomerPostUrl, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/logs");
			addSipAccount("alice");
			MainActivity main = openMainActivity();
			show(main, EScreen.AdvancedSettingsScreen);
			PreferenceFragment page = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.advanced_settings_container);
			Preference send = page.findPreference(main.getString(R.string.SendLog_PrefKey));
			// The Send Log preference is tapped through the preference screen's item click, at the
			// adapter position that indexOf finds.
			page.getPreferenceScreen().onItemClick(null, null, indexOf(page, send), 0);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The upload is asynchronous; the test waits for a showing dialog whose message
			// contains the server's reply text.
			assertTrue(pump(10000, new Callable<Boolean>() {
				public Boolean call() {
					Dialog shown = ShadowDialog.getLatestDialog();
					TextView message = shown == null ? null : (TextView) shown.findViewById(android.R.id.message);
					return message != null && shown.isShowing() && message.getText().toString().contains("REF-7");
				}
			}));
			// ISO-8859-1 maps every byte to a character, so any posted bytes decode; the body must
			// contain the account name.
			assertTrue(posted.toString("ISO-8859-1").contains("alice"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theLoginOptionsPromptTurnsProvisioningOff() throws Exception {
		// The EULA is marked accepted and both provisioning flags are set, so opening the activity
		// shows the login options prompt.
		Controllers.get().settings.set(ESetting.EulaAccepted, true);
		Controllers.get().settings.set(ESetting.FeatureProvisioningLoginOptions, true);
		Controllers.get().settings.set(ESetting.ShowProvisioningLoginOptionsDialog, true);
		MainActivity main = openMainActivity();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tPhytterLoginOptionsMsg), String.valueOf(shadowOf(prompt).getMessage()));
		// The negative button turns provisioning off and stops the prompt from being shown again.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Controllers.get().settings.getBool(ESetting.FeatureProvisioning));
		assertFalse(Controllers.get().settings.getBool(ESetting.ShowProvisioningLoginOptionsDialog));
		// nothing covers the main screen, and its tabs are back
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.getClass().getSimpleName(), dialog.isShowing());
		assertEquals(android.view.View.VISIBLE, main.getScreenManager().getScreen(EScreenContainer.NavigationScreen).getScreenLayout().getVisibility());
	}

	/**
	 * Finds the preference's position in the root adapter by identity, or throws an AssertionError
	 * naming its key when it is absent.
	 */
	private static int indexOf(PreferenceFragment aPage, Preference aPref) {
		android.widget.ListAdapter adapter = aPage.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == aPref)
				return i;
		throw new AssertionError("no " + aPref.getKey());
	}

	@Test
	public void anEmergencyNumberGoesToTheNativeDialler() throws Exception {
		// The package manager reports GSM telephony so that the app treats the device as a phone.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		// sHasTelephony is a static field of Utils and so outlives a single test; it is written
		// with -1 here after the feature is switched on, and again at the end.
		Field telephony = Utils.class.getDeclaredField("sHasTelephony");
		telephony.setAccessible(true);
		telephony.setInt(null, -1);
		// ACTION_CALL needs the CALL_PHONE permission, so it is granted before dialling.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		addSipAccount("alice");
		MainActivity main = openMainActivity();
		BaseScreen dialer = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		((EditText) dialer.getScreenLayout().findViewById(R.id.dialer_edit)).setText("911");
		dialer.getScreenLayout().findViewById(R.id.dialer_button_call).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No call is placed in the app; the number goes out as an intent instead.
		assertEquals(0, Controllers.get().phone.getCallCount());
		// Other started activities are skipped until the ACTION_CALL intent, or null if none was
		// started.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (started != null && !Intent.ACTION_CALL.equals(started.getAction()))
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the native dialler was not asked", started);
		// The intent carries the number as a tel URI.
		assertEquals("tel:911", started.getDataString());
		// the phone's dialler takes it, not this app
		assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0));
		telephony.setInt(null, -1);
	}
}
