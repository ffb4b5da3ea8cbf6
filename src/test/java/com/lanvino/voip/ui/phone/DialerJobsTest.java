/*
 * Exercises dialer jobs on a running service, using accounts made directly in the SDK as the far
 * ends of calls. setUp starts the service through SettingsJobsTest. tearDown hangs up every call,
 * waits for the call count to reach zero, shuts the controller down, idles the main looper and
 * destroys Controllers. Helpers reach the details container's screen, press call, read the one
 * placed call's remote user, make a missed call and pick a quick-start item. Tests check the
 * dialed number with startsWith, so only its leading digits are fixed. Two tests also check the
 * voicemail notification, the callback request sent to a local HTTP server, and the number rung
 * when a call is moved to the mobile.
 */
package com.lanvino.voip.ui.phone;

import static com.lanvino.voip.ui.MainActivityTest.addSipAccount;
import static com.lanvino.voip.ui.MainActivityTest.openMainActivity;
import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.lanvino.voip.ui.v2.call.CallActivity;
import com.lanvino.voip.uicontroller.statusbar.NotificationsUiController.ENotificationType;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.good.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The dialer's voicemail, callback, prefix call and pull call jobs, over the service and the loopback SDK. */
@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest {

	@Before
	public void setUp() throws Exception {
		SettingsJobsTest.startService();
	}

	@After
	public void tearDown() throws Exception {
		// No service instance, for example when setUp failed, skips the hang-up and shutdown; the
		// looper idle and Controllers.destroy still run.
		IController controller = BriaVoipService.Instance() == null ? null : BriaVoipService.Instance().GetController();
		if (controller != null) {
			// Calls are hung up, and their end awaited, before the controller shuts down. The
			// result of callsEnd is ignored here.
			Controllers.get().phone.hangupAll();
			callsEnd();
			((Controller) controller).shutDown();
		}
		// Runs work already posted on the main looper before Controllers is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		Controllers.destroy();
	}

	/**
	 * Returns what pump gives for the condition "no calls remain", with the limit 10000 passed.
	 */
	private static boolean callsEnd() throws Exception {
		return pump(10000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
		});
	}

	private static BaseScreen details(MainActivity aMain) {
		return aMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/**
	 * Idling after the click runs the work the button posted, so a call it starts is counted
	 * before the caller checks.
	 */
	private static void dial(BaseScreen aDialer) {
		aDialer.getScreenLayout().findViewById(R.id.dialer_button_call).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The remote user of the call being placed. */
	private static String called() {
		// Precondition for every caller: exactly one call exists. This helper is called twice per
		// assertion, once for the message and once for the check.
		assertEquals(1, Controllers.get().phone.getCallCount());
		return Controllers.get().phone.getCallListCopy().get(0).getRemoteUser();
	}

	@Test
	public void theVoicemailNumberTypedInTheAccountEditorIsCalledFromTheDialer() throws Exception {
		Account alice = addSipAccount("alice");
		MainActivity main = openMainActivity();
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
		ListView accounts = (ListView) details(main).getScreenLayout().findViewById(R.id.account_list_full_list);
		// getView builds a row for position 0, the only account added, so the click opens that
		// account's editor.
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) details(main).getScreenLayout().findViewById(R.id.account_details_vm_number)).setText("8100");
		details(main).getScreenLayout().findViewById(R.id.account_details_save).performClick();
		// The saved value is read back from the account's stored setting, not from the editor
		// field.
		assertEquals("8100", alice.getStr(EAccSetting.VMNumber));

		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
		shadowOf(Looper.getMainLooper()).idle();
		// With no number typed, the voicemail button fills in the account's VMNumber, and dial
		// then places the call.
		details(main).getScreenLayout().findViewById(R.id.dialer_button_vm).performClick();
		dial(details(main));
		assertTrue(called(), called().startsWith("8100"));
	}

	/** A caller outside the app rings Alice, then hangs up unanswered, or Alice declines. */
	private static void missedCall(boolean aDeclined) throws Exception {
		// Carol, with no registrar, is the caller from outside the app. It is created in the same
		// SDK instance as the app's accounts.
		SipAccount far = SipAccountApi.get(PhoneHolder.get()).newAccount(
				new com.rendator.sdk.pb.Account.AccountSettings().setUsername("carol").setDomain("remote.test").setUseRegistrar(false));
		far.enable();
		SipConversation call = SipConversationApi.get(far).newConversation();
		call.addParticipant("sip:alice@example.test");
		call.start();
		// Waits until the app sees the incoming call, so the hang-up that follows acts on a
		// ringing call.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().phone.getIncomingCall() != null; }
		}));
		// Declining hangs up from Alice's side; otherwise the caller ends the call before it is
		// answered.
		if (aDeclined)
			Controllers.get().phone.hangupAll();
		else
			call.end();
		assertTrue(callsEnd());
		// Destroys the far account, so each missed call uses a fresh caller.
		far.destroy();
	}

	private static Notification voicemailNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the VoiceMail type's ordinal; the result is null while none is
		// posted under that id.
		return shadowOf(manager).getNotification(ENotificationType.VoiceMail.ordinal());
	}

	@Test
	public void unansweredCallsShowTheVoicemailNotificationWhoseActionDialsTheVoicemail() throws Exception {
		Account alice = addSipAccount("alice");
		alice.set(EAccSetting.VMNumber, "8100");
		Controllers.get().accounts.changeAccount(alice, true);
		MainActivity main = openMainActivity();
		// Two missed calls, one unanswered and one declined, give the count 2 in the expected
		// tMultipleVoiceMessages text.
		missedCall(false);
		missedCall(true);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return voicemailNotification() != null; }
		}));
		assertEquals(main.getString(R.string.tMultipleVoiceMessages, 2), voicemailNotification().extras.getString(Notification.EXTRA_TEXT));

		// Builds a fresh MainActivity from the intent saved in the notification's content
		// PendingIntent, as tapping the notification would.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(voicemailNotification().contentIntent).getSavedIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen dialer = details(main);
		assertEquals(EScreen.DialerScreen, dialer.getScreen());
		// The notification's action leaves 8100, the account's VMNumber, in the dial box.
		assertEquals("8100", ((EditText) dialer.getScreenLayout().findViewById(R.id.dialer_edit)).getText().toString());
		// listening to the voicemail leaves no new message
		dial(dialer);
		assertTrue(called(), called().startsWith("8100"));
		// The notification must disappear once the voicemail number has been called.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return voicemailNotification() == null; }
		}));
	}

	/** Opens the quick start from the dialer's voicemail button, with the number typed, and picks the item. */
	private static void quickStart(MainActivity aMain, String aNumber, int aItem) {
		aMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) details(aMain).getScreenLayout().findViewById(R.id.dialer_edit)).setText(aNumber);
		details(aMain).getScreenLayout().findViewById(R.id.dialer_button_vm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With a number typed, the voicemail button leads to the quick start list instead of
		// calling voicemail.
		assertEquals(EScreen.eQuickStart, details(aMain).getScreen());
		ListView items = (ListView) details(aMain).getScreenLayout().findViewById(R.id.quick_start_list);
		// Picks the first row whose item equals the text of aItem. A missing item fails through
		// the AssertionError below.
		for (int i = 0; i < items.getCount(); i++)
			if (aMain.getString(aItem).equals(items.getItemAtPosition(i))) {
				// No row view is passed; the position doubles as the id.
				items.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + aMain.getString(aItem));
	}

	@Test
	public void theQuickStartCallsBackTheTypedNumberOrCallsItWithThePrefix() throws Exception {
		// A one-element array lets the handler, which runs on the server's thread, hand the query
		// back to the test.
		final String[] requested = { null };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/callback", new HttpHandler() {
			public void handle(HttpExchange aExchange) throws IOException {
				// getQuery gives the decoded query, so spaces and parentheses in the number arrive
				// as typed.
				requested[0] = aExchange.getRequestURI().getQuery();
				// Length -1 sends the 200 with no body.
				aExchange.sendResponseHeaders(200, -1);
				aExchange.close();
			}
		});
		server.start();
		try {
			// on Wi-Fi, where the quick start's calls are available
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// The broadcast tells connectivity receivers about the Wi-Fi network just set.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Controllers.get().settings.set(ESetting.FeatureCallBack, true);
			// The placeholder is expected to be replaced by the typed number as is: "+1 (555)
			// 777-0002" must give the query "to=+1 (555) 777-0002".
			Controllers.get().settings.set(ESetting.CallBackUrl, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
					+ "/callback?to=%callbackremotenumber%");
			Controllers.get().settings.set(ESetting.FeatureCustomPrefixCalling, true);
			Controllers.get().settings.set(ESetting.CustomPrefixCallingEnabled, true);
			Controllers.get().settings.set(ESetting.CustomPrefixCallingNumber, "9");
			addSipAccount("alice");
			MainActivity main = openMainActivity();
			quickStart(main, "+1 (555) 777-0002", R.string.tCallBack);
			assertTrue(pump(5000, new Callable<Boolean>() {
				public Boolean call() { return requested[0] != null; }
			}));
			assertEquals("to=+1 (555) 777-0002", requested[0]);
			// After the callback request, the details container is back on the dialer.
			assertEquals(EScreen.DialerScreen, details(main).getScreen());

			quickStart(main, "5550001", R.string.tPrefixCall);
			// The prefix "9" is put before the typed "5550001", so the number called starts
			// "95550001".
			assertTrue(called(), called().startsWith("95550001"));
			Controllers.get().phone.hangupAll();
			assertTrue(callsEnd());
			// as the dialer's own prefix call: an empty box takes the last number, an invalid entry is refused
			quickStart(main, "", R.string.tPrefixCall);
			assertEquals(0, Controllers.get().phone.getCallCount());
			// Dashes are stripped before comparing, so the check holds whether or not the box
			// shows the number with them.
			assertEquals("5550001", ((EditText) details(main).getScreenLayout().findViewById(R.id.dialer_edit)).getText().toString().replace("-", ""));
			quickStart(main, "bob@example.test", R.string.tPrefixCall);
			assertEquals(0, Controllers.get().phone.getCallCount());
			// shown 300 ms later
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			// The latest dialog must be an AlertDialog showing tDialNumberIncorrect1.
			assertEquals(main.getString(R.string.tDialNumberIncorrect1), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void thePullCallAndTheMoveToMobileGoToTheHandOffNumber() throws Exception {
		// the mobile that calls are handed to: a phone outside the app
		SipAccount mobile = SipAccountApi.get(PhoneHolder.get()).newAccount(
				new com.rendator.sdk.pb.Account.AccountSettings().setUsername("5550900").setDomain("example.test").setUseRegistrar(false));
		mobile.enable();
		// Written by the SDK handler with the remote address of each new conversation the mobile
		// receives; reset before the move to the mobile.
		final String[] ringing = { null };
		SipConversationApi.get(mobile).addHandler(new SipConversationHandler.SipConversationHandlerAdapter() {
			@Override
			public void onNewConversationEvent(SipConversation aSource, Conversation.ConversationEvents.NewConversationEvent aEvent) {
				ringing[0] = aEvent.getRemoteAddress();
			}
		});
		Controllers.get().settings.set(ESetting.FeaturePullCall, true);
		Account alice = addSipAccount("alice");
		alice.set(EAccSetting.PullCallEnabled, true);
		// The hand-off number matches the mobile account's username, so a call to it reaches that
		// account.
		alice.set(EAccSetting.HandOffNumber, "5550900");
		Controllers.get().accounts.changeAccount(alice, false);
		MainActivity main = openMainActivity();
		// With an empty box, the pull call dials the hand-off number.
		quickStart(main, "", R.string.tPullCall);
		assertTrue(called(), called().startsWith("5550900"));
		Controllers.get().phone.hangupAll();
		assertTrue(callsEnd());

		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		// Telephony reports in-service before the call that will be moved is placed.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
		ringing[0] = null;
		// A non-zero result means the call was placed.
		assertTrue(Controllers.get().phone.call("5550004", "alice", "", CallData.ECallType.Generic) != 0);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() {
				// Waits for exactly one call, confirmed, before the call screen is opened.
				return Controllers.get().phone.getCallCount() == 1 && Controllers.get().phone.getCallListCopy().get(0).getCallState() == ECallStates.STATE_CONFIRMED;
			}
		}));
		// Skips the other activities started so far until reaching the intent for CallActivity.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (!CallActivity.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		screen.getCallScreen().callPanel.menu.performClick();
		// The popup menu opened by the menu button is read from a private field of the activity
		// through reflection.
		PopupMenu menu = ReflectionHelpers.getField(screen, "mPopupOptionsMenu");
		screen.onMenuItemClick(menu.getMenu().findItem(R.id.miPushToCell));
		// the other party is asked to call the mobile
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return ringing[0] != null; }
		}));
		// The mobile must be rung from the other party's number, 5550004, not from Alice.
		assertTrue(ringing[0], ringing[0].startsWith("sip:5550004@"));
		mobile.destroy();
	}
}
