/*
 * Shares helpers, and tests the main activity over the VoIP service that SettingsJobsTest starts
 * in setUp and stops in tearDown. pump runs the main looper in a polling loop, because
 * registration and call state change asynchronously. addSipAccount, register and openMainActivity
 * are public and static, so other screen tests can create a registered account and open the
 * activity the same way. Each test reads the details container through the activity's screen
 * manager to see which screen a click or tab led to. A test that needs other service features
 * restarts the service with tearDown and setUp.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.rogers.phone.dialer.DialerScreenRogers;
import com.lanvino.voip.ui.v2.call.CallActivity;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.good.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The main activity over the service and root controller, as the service creates them: its phone
 * tab, a call dialled from it, and the call log tab. Other screen tests may open it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		SettingsJobsTest.startService();
	}

	@After
	public void tearDown() {
		SettingsJobsTest.stopService();
	}

	/**
	 * Idles the main looper and then tests the condition, sleeping 20 ms between rounds, until it
	 * holds (true) or aMs of wall time pass (false). Work done on other threads shows up only
	 * after a later idle, which is why it loops. With aMs of 10000 the condition is tried about
	 * every 20 ms, plus idle time, for ten seconds. The condition is checked only after an idle,
	 * so even one that already holds costs one round.
	 */
	public static boolean pump(long aMs, Callable<Boolean> aUntil) throws Exception {
		long end = System.currentTimeMillis() + aMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (aUntil.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Adds an enabled SIP account and waits for it to register with the loopback SDK. */
	public static Account addSipAccount(String aUser) throws Exception {
		AccTemplate template = new AccTemplate(aUser, EAccountType.Sip, EAccTemplateType.Generic);
		template.set(EAccSetting.AccountName, aUser);
		template.set(EAccSetting.UserName, aUser);
		template.set(EAccSetting.Domain, "example.test");
		// The template starts disabled; register enables the account only after createAccount
		// succeeds.
		template.set(EAccSetting.Enabled, false);
		return register(template);
	}

	/** Creates the account of the template, enables it and waits for it to register with the loopback SDK. */
	public static Account register(AccTemplate aTemplate) throws Exception {
		assertEquals(EAccountResult.Success, Controllers.get().accounts.createAccount(aTemplate));
		// The new account's key is read from the shared Success constant's details right after the
		// create, before another create can replace it.
		final Account account = Controllers.get().accounts.getAccount((String) EAccountResult.Success.getResultDetails());
		Controllers.get().accounts.enableAccount(account);
		// Registration with the loopback SDK is asynchronous; the test fails if it does not happen
		// within 10 s.
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return account.isRegistered(); }
		}));
		return account;
	}

	/** Opens the main activity, as the splash screen does once the service runs. */
	public static MainActivity openMainActivity() {
		// setup runs create, start and resume; the idle then runs posted work, such as showing the
		// first screen, before callers inspect the activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static BaseScreen details(MainActivity aMain) {
		return aMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	@Test
	public void theMainActivityOpensOnTheDialer() throws Exception {
		addSipAccount("alice");
		MainActivity main = openMainActivity();
		// The details container opens on the dialer, and the navigation container is filled as
		// well.
		assertEquals(EScreen.DialerScreen, details(main).getScreen());
		assertNotNull(main.getScreenManager().getScreen(EScreenContainer.NavigationScreen));
	}

	@Test
	public void aNumberDialledOnTheDialerShowsTheCallScreenThatEndsIt() throws Exception {
		addSipAccount("alice");
		BaseScreen dialer = details(openMainActivity());
		((EditText) dialer.getScreenLayout().findViewById(R.id.dialer_edit)).setText("5551234");
		dialer.getScreenLayout().findViewById(R.id.dialer_button_call).performClick();
		// The call is counted as soon as the button is clicked, before any call screen exists.
		assertEquals(1, Controllers.get().phone.getCallCount());

		// Robolectric records each started activity; other starts are skipped until the call
		// activity's intent appears, or null is reached if none was started.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		while (started != null && !CallActivity.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(mApp).getNextStartedActivity();
		assertNotNull("no call screen started", started);
		// The recorded intent is not turned into an activity on its own, so the call activity is
		// built from it here to check its UI.
		final CallActivity call = Robolectric.buildActivity(CallActivity.class, started).setup().get();
		// The call screen fills in asynchronously; it is ready once its name field starts with the
		// dialled number.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() {
				return call.getCallScreen() != null && call.getCallScreen().callNameNumber.getText().toString().startsWith("5551234");
			}
		}));
		// with a Bluetooth device the output chooser takes the speaker button's place
		Controllers.get().phone.setBluetoothConnected(true);
		// The idle lets the Bluetooth change reach the call panel's views before the visibilities
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, call.getCallScreen().callPanel.output.getVisibility());
		assertEquals(View.GONE, call.getCallScreen().callPanel.speaker.getVisibility());
		// the call screen's end button ends it
		call.getCallScreen().hangup.performClick();
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
		}));
	}

	@Test
	public void theOperatorDialerShowsTheEmergencyAddressFooterAndCalls() throws Exception {
		// the feature's UI controller comes with the service's start
		Controllers.get().settings.set(ESetting.FeatureRogersE911Address, true);
		// The flag is set before the service restarts, because the feature's controller is created
		// when the service starts.
		tearDown();
		setUp();
		addSipAccount("alice");
		// the operator's brand picks its dialer when the screens are first listed
		java.lang.reflect.Field dialerClass = EScreen.class.getDeclaredField("mScreenClass");
		dialerClass.setAccessible(true);
		dialerClass.set(EScreen.DialerScreen, DialerScreenRogers.class);
		try {
			MainActivity main = openMainActivity();
			BaseScreen dialer = details(main);
			assertTrue(dialer instanceof DialerScreenRogers);
			// The footer shows the loading prompt while no emergency address is known yet.
			assertEquals(main.getString(R.string.tDialerE911LoadingPrompt),
					((TextView) dialer.getScreenLayout().findViewById(R.id.phone_dialer_e911_current_location)).getText().toString());
			((EditText) dialer.getScreenLayout().findViewById(R.id.dialer_edit)).setText("5551234");
			dialer.getScreenLayout().findViewById(R.id.dialer_button_call).performClick();
			assertEquals(1, Controllers.get().phone.getCallCount());
			// its edit button opens the address page of the operator's portal
			dialer.getScreenLayout().findViewById(R.id.phone_dialer_e911_edit).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(EScreen.CustomWebViewScreen, details(main).getScreen());
			// The call placed from the footer dialer is ended here and awaited, so that it does
			// not outlive the test.
			Controllers.get().phone.hangup(Controllers.get().phone.getCallListCopy().get(0).getCallId());
			assertTrue(pump(10000, new Callable<Boolean>() {
				public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
			}));
		} finally {
			dialerClass.set(EScreen.DialerScreen, DialerScreen.class);
		}
	}

	@Test
	public void theCallLogTabListsAnEndedCallThatOpensItsDetails() throws Exception {
		addSipAccount("alice");
		assertTrue(Controllers.get().phone.call("5550100", "alice", "", CallData.ECallType.Generic) != 0);
		// The test waits for the call to reach the confirmed state, then hangs it up so it becomes
		// an ended call in the log.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() {
				return Controllers.get().phone.getCallCount() == 1
						&& Controllers.get().phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED;
			}
		}));
		Controllers.get().phone.hangup(Controllers.get().phone.getCallListCopy().get(0).getCallId());
		// Log writing is asynchronous, so the test polls until the newest entry holds the dialled
		// number.
		assertTrue(pump(10000, new Callable<Boolean>() {
			public Boolean call() {
				return Controllers.get().localCommLog.getListSize() > 0
						&& Controllers.get().localCommLog.getAllCallLogs().get(0).getNumber().startsWith("5550100");
			}
		}));

		MainActivity main = openMainActivity();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.navigation_screen_tabs);
		// Tabs are reached by index, which relies on the tab views being in the same order as the
		// ENavigation constants.
		tabs.getChildAt(ENavigation.CallLog.ordinal()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EScreen.CallLogMainScreen, details(main).getScreen());
		ListView list = (ListView) details(main).getScreenLayout().findViewById(R.id.call_log_list);
		// The list shows every entry of the local call log.
		assertEquals(Controllers.get().localCommLog.getListSize(), list.getAdapter().getCount());
		// the newest entry comes first
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.call_log_item_name);
		assertTrue(name.getText().toString(), name.getText().toString().startsWith("5550100"));

		// an entry opens its details
		list.performItemClick(null, 0, 0);
		assertEquals(EScreen.CallLogDetailScreen, details(main).getScreen());
		TextView number = (TextView) details(main).getScreenLayout().findViewById(R.id.call_log_details_number);
		assertTrue(number.getText().toString(), number.getText().toString().startsWith("5550100"));
	}
}
