/*
 * Robolectric tests that drive the main activity's call log from end to end. Each test places
 * calls through Controllers.get().phone between SIP accounts on the same device and ends them with
 * hangupAll. It then acts on the first row of the call log through the row's context menu, its
 * detail screen, or an action of the missed-call notification. setUp clears the call log helper's
 * static instance, starts the service and adds account "alice", and tearDown stops the service
 * again. Every step that counts calls first waits for the earlier calls to end, because several
 * checks expect exactly one call.
 */
package com.lanvino.voip.ui.calllog;

import static com.lanvino.voip.ui.MainActivityTest.addSipAccount;
import static com.lanvino.voip.ui.MainActivityTest.openMainActivity;
import static com.lanvino.voip.ui.MainActivityTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.settings.SettingsJobsTest;
import com.good.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The call log jobs of the main activity: acting on an entry, deleting, and the missed-call notification. */
@RunWith(RobolectricTestRunner.class)
public class CallLogJobsTest {

	@Before
	public void setUp() throws Exception {
		// the call log helper is one per process: open this application's database
		Field callLog = CallLogDBHelper.class.getDeclaredField("sInstance");
		callLog.setAccessible(true);
		// sInstance is static, so it is set on a null target; this must run before startService so
		// the service starts without the helper that an earlier test left in the process.
		callLog.set(null, null);
		SettingsJobsTest.startService();
		// "alice" is the local account in every test; tests that need a second local party add
		// "bob" themselves.
		addSipAccount("alice");
	}

	@After
	public void tearDown() {
		// Pairs with SettingsJobsTest.startService in setUp, so each test brackets its own
		// service.
		SettingsJobsTest.stopService();
	}

	/**
	 * Returns pump's answer for the condition "no calls left" with a limit of 10000; callers
	 * assert it, so a call that fails to end fails the test rather than skewing the next call
	 * count.
	 */
	private static boolean callsEnd() throws Exception {
		return pump(10000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
		});
	}

	/** Bob calls Alice on the same phone, and the call ends unanswered. */
	private static void missedCallFromBob() throws Exception {
		// bob must exist as a local account before missedCall can use it as the caller.
		addSipAccount("bob");
		missedCall("bob", "alice");
	}

	/** The caller's account calls the callee's on the same phone, and the call ends unanswered. */
	private static void missedCall(String aCaller, String aCallee) throws Exception {
		// Calls the callee's user at example.test from the caller's account; an id of 0 means no
		// call was placed, which the next line rejects.
		final int id = Controllers.get().phone.call(aCallee + "@example.test", aCaller, "", CallData.ECallType.Generic);
		assertTrue(id != 0);
		// The call is left ringing until the log counts exactly one missed call, and only then is
		// it hung up; because the count must be exactly 1, a second missed call needs the earlier
		// ones marked read first, as the SMS test does with markAllRead.
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().localCommLog.getMissedCallCount() == 1; }
		}));
		Controllers.get().phone.hangupAll();
		assertTrue(callsEnd());
	}

	/**
	 * Clicks the tab at the index of ENavigation.CallLog's ordinal, so the tab order in the layout
	 * must follow the enum; idling the main looper runs the queued screen change before the
	 * details container is read.
	 */
	private static ListView openCallLog(MainActivity aMain) {
		ViewGroup tabs = (ViewGroup) aMain.findViewById(R.id.navigation_screen_tabs);
		tabs.getChildAt(ENavigation.CallLog.ordinal()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BaseScreen screen = aMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// Fails at this point if the click did not put the call log list into the details
		// container.
		assertEquals(EScreen.CallLogMainScreen, screen.getScreen());
		return (ListView) screen.getScreenLayout().findViewById(R.id.call_log_list);
	}

	@Test
	public void anEntryIsCalledBackFromItsMenuAndTheLogDeleted() throws Exception {
		missedCallFromBob();
		MainActivity main = openMainActivity();
		ListView list = openCallLog(main);
		assertTrue(list.getAdapter().getCount() > 0);
		CallLogListScreen screen = (CallLogListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);

		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		// Builds the context menu as a long press on row 0 would, with position 0 and id 0.
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
		MenuItem call = menu.getItem(0);
		// The first item's title is the callLog string followed by " bob", which ties row 0 to
		// bob's missed call; the title itself serves as the failure message.
		assertTrue(call.getTitle().toString(), call.getTitle().toString().startsWith(main.getString(R.string.callLog) + " bob"));
		// The call count is read at once, with no pump, so the test expects the menu action to
		// have placed the call before it returns.
		menu.performItemAction(call, 0);
		assertEquals(1, Controllers.get().phone.getCallCount());
		assertTrue(Controllers.get().phone.getCallListCopy().get(0).getRemoteUser().startsWith("bob"));
		Controllers.get().phone.hangupAll();
		assertTrue(callsEnd());

		// The options handler gets a RoboMenuItem that carries only the remove-all id; the empty
		// log is then awaited, because it may not be empty at once.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.miCallLogRemoveAllEntries));
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().localCommLog.getListSize() == 0; }
		}));
	}

	/**
	 * Looks for an exact title match over every item; an absent title throws an AssertionError
	 * that names it, so a missing action fails with a clear message.
	 */
	private static MenuItem item(ContextMenuBuilder aMenu, String aTitle) {
		for (int i = 0; i < aMenu.size(); i++)
			if (aMenu.getItem(i).getTitle().toString().equals(aTitle))
				return aMenu.getItem(i);
		throw new AssertionError("no " + aTitle);
	}

	@Test
	public void anEntryIsAddedToTheContactsOrDeleted() throws Exception {
		// With this setting off and both contacts permissions granted, the test expects the
		// add-to-contacts item to open the local contact editor.
		Controllers.get().settings.set(ESetting.BroadWorksEnabled, false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
		missedCallFromBob();
		MainActivity main = openMainActivity();
		ListView list = openCallLog(main);
		// Count taken before the delete, so the last check expects exactly one row fewer, for
		// example 1 before and 0 after.
		int entries = list.getAdapter().getCount();
		CallLogListScreen screen = (CallLogListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
		menu.performItemAction(item(menu, main.getString(R.string.addLogToContacts)), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EScreen.ContactEditScreen, main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		// The editor's contact holds bob's address with its domain as its first phone number.
		assertEquals("bob@example.test", main.getUIController().getContactsUICBase().getUICtrlEvents().getContactForScreens().getPhones().get(0).getNumber());

		// The editor has replaced the call log in the details container, so the list is reopened
		// and a new menu built before the delete item can be used.
		list = openCallLog(main);
		screen = (CallLogListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		menu = new ContextMenuBuilder(main);
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
		menu.performItemAction(item(menu, main.getString(R.string.deletLog)), 0);
		assertTrue(pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().localCommLog.getMissedCallCount() == 0; }
		}));
		assertEquals(entries - 1, Controllers.get().localCommLog.getListSize());
	}

	@Test
	public void anEntryDialledWithItsDomainIsCalledVideoCalledAndAddedWithItOnce() throws Exception {
		Controllers.get().settings.set(ESetting.BroadWorksEnabled, false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
		// The number is dialled with its domain, so the log entry records both the number and the
		// domain.
		assertTrue(Controllers.get().phone.call("5550100@example.test", "alice", "", CallData.ECallType.Generic) != 0);
		Controllers.get().phone.hangupAll();
		assertTrue(callsEnd());
		MainActivity main = openMainActivity();
		for (int action : new int[] { R.string.callLog, R.string.videoCallLog }) {
			ListView list = openCallLog(main);
			ContextMenuBuilder menu = new ContextMenuBuilder(main);
			((CallLogListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen)).onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
			menu.performItemAction(item(menu, main.getString(action) + " 5550100"), 0);
			// Exactly one call, because the loop's previous call was awaited to its end.
			assertEquals(1, Controllers.get().phone.getCallCount());
			assertEquals("5550100@example.test", Controllers.get().phone.getCallListCopy().get(0).getRemoteUserWithDomain());
			Controllers.get().phone.hangupAll();
			assertTrue(callsEnd());
		}
		ListView list = openCallLog(main);
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		((CallLogListScreen) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen)).onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
		menu.performItemAction(item(menu, main.getString(R.string.addLogToContacts)), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5550100@example.test", main.getUIController().getContactsUICBase().getUICtrlEvents().getContactForScreens().getPhones().get(0).getNumber());
	}

	@Test
	public void theMissedCallNotificationCallsBackAndMarksTheLogRead() throws Exception {
		missedCallFromBob();
		// Keeps the last posted notification that has any action, taken to be the missed-call one.
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification missed = null;
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (n.actions != null && n.actions.length > 0)
				missed = n;
		assertNotNull("no missed-call notification", missed);
		// One missed call gives the tSingleMissedCall title.
		assertEquals(main().getString(R.string.tSingleMissedCall), missed.extras.getString(Notification.EXTRA_TITLE));

		// Bob is away from this phone now: the call back reaches him elsewhere
		Controllers.get().accounts.disableAccount(Controllers.get().accounts.getAccount("bob"), false);
		// The first action's pending intent is unwrapped to its saved intent and passed as the
		// start intent of a new main activity, as a tap on the action would do.
		Intent dial = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, dial).setup();
		// The call exists as soon as the activity setup returns, and the missed count has dropped
		// to 0, so the same action also marks the log read.
		assertEquals(1, Controllers.get().phone.getCallCount());
		assertTrue(Controllers.get().phone.getCallListCopy().get(0).getRemoteUser().startsWith("bob"));
		assertEquals(0, Controllers.get().localCommLog.getMissedCallCount());
		Controllers.get().phone.hangupAll();
		assertTrue(callsEnd());
	}

	@Test
	public void theSmsActionOfAMissedCallTextsTheCallerFromTheCalledAccount() throws Exception {
		addSipAccount("bob");
		// Turns SMS on for every account, both alice and bob.
		for (Account account : Controllers.get().accounts.getAccounts())
			account.set(EAccSetting.IsSMS, true);
		// The first call goes from alice to bob and is then marked read, so the count returns to
		// zero before the bob-to-alice call, which missedCall requires to reach exactly 1.
		missedCall("alice", "bob");
		Controllers.get().localCommLog.markAllRead();
		missedCall("bob", "alice");
		Notification missed = null;
		// Keeps the last notification with at least two actions; the second action is the text
		// one.
		for (Notification n : shadowOf((NotificationManager) main().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (n.actions != null && n.actions.length > 1)
				missed = n;
		Intent sms = shadowOf(missed.actions[1].actionIntent).getSavedIntent();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, sms).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EScreen.ImConversationScreen, activity.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
		ImSession session = activity.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession();
		// alice was the called account of the latest missed call, while bob was the called account
		// of the earlier call; the check shows the text goes from alice.
		assertEquals("alice", session.getAccountId());
		assertTrue(session.getRemoteAddress(), session.getRemoteAddress().startsWith("bob"));
	}

	@Test
	public void afterACallFromAnEntrysDetailsTheTabShowsTheListWithTheNewEntry() throws Exception {
		// Dialled without a domain, unlike the other tests.
		assertTrue(Controllers.get().phone.call("5550100", "alice", "", CallData.ECallType.Generic) != 0);
		Controllers.get().phone.hangupAll();
		assertTrue(callsEnd());
		MainActivity main = openMainActivity();
		// A click on row 0 with a null view opens that entry's detail screen.
		openCallLog(main).performItemClick(null, 0, 0);
		BaseScreen details = main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		assertEquals(EScreen.CallLogDetailScreen, details.getScreen());
		details.getScreenLayout().findViewById(R.id.call_log_details_call).performClick();
		assertEquals(1, Controllers.get().phone.getCallCount());
		Controllers.get().phone.hangupAll();
		assertTrue(callsEnd());
		// Two rows: the first call and the call placed from the details.
		assertEquals(2, openCallLog(main).getAdapter().getCount());
	}

	/**
	 * Returns the application context, not a MainActivity; the tests use it only for strings and
	 * system services.
	 */
	private static Context main() {
		return RuntimeEnvironment.getApplication();
	}
}
