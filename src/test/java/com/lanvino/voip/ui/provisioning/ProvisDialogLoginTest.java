/*
 * Drives the provisioning login dialog of the main activity against a JDK HTTP server on a free
 * loopback port. The /login handler records the request body and reports success only for dave and
 * pass1. Its reply appends mAppData, which a test may set beforehand. The /start handler serves an
 * HTML page with a cookie and flags that it was requested. setUp starts the server and the
 * service, then points the provisioning URL at the server. Tests open the main activity, log in
 * through the dialog, and wait on the controller's login state through pump.
 */
package com.lanvino.voip.ui.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.MainActivityTest;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.lanvino.voip.ui.settings.core.SettingsListAdapter;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;

/** The provisioning login dialog of the main activity against a provisioning server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ProvisDialogLoginTest {

	private HttpServer mServer;
	/**
	 * Written on the server thread and read on the test thread, hence volatile; holds the last
	 * /login request body.
	 */
	private volatile String mRequest = "";
	/**
	 * Set by the /start handler; the onboarding test polls it.
	 */
	private volatile boolean mOnboardingRequested;
	/**
	 * Appended to each /login reply after core_data_list. It is empty unless a test sets it before
	 * logging in.
	 */
	private volatile String mAppData = "";

	@Before
	public void setUp() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/login", new HttpHandler() {
			public void handle(HttpExchange aExchange) throws IOException {
				InputStream in = aExchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				mRequest = body.toString("UTF-8");
				// Success needs both dave and pass1 anywhere in the body; "dave" with "wrong"
				// gives false.
				boolean known = mRequest.contains("dave") && mRequest.contains("pass1");
				// The same account, including its SIP password, is sent whether or not the login
				// succeeds; only the status differs.
				byte[] answer = ("<cpc_mobile version=\"1.0\"><login_response><status success=\"" + known + "\" error_text=\"Wrong password\"/>"
						+ "</login_response><core_data_list><account_list><account protocol=\"sip\">"
						+ "<data name=\"accountName\" value=\"Office\"/><data name=\"username\" value=\"dave\"/>"
						+ "<data name=\"domain\" value=\"example.test\"/><data name=\"password\" value=\"sippw\"/>"
						+ "</account></account_list></core_data_list>" + mAppData + "</cpc_mobile>").getBytes("UTF-8");
				aExchange.sendResponseHeaders(200, answer.length);
				OutputStream out = aExchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		mServer.createContext("/start", new HttpHandler() {
			public void handle(HttpExchange aExchange) throws IOException {
				mOnboardingRequested = true;
				byte[] page = "<html><body>Sign up</body></html>".getBytes("UTF-8");
				aExchange.getResponseHeaders().add("Content-Type", "text/html");
				// The cookie carries Path and HttpOnly attributes, which the onboarding test
				// expects to be dropped from the stored cookie.
				aExchange.getResponseHeaders().add("Set-Cookie", "visit=1; Path=/; HttpOnly");
				aExchange.sendResponseHeaders(200, page.length);
				aExchange.getResponseBody().write(page);
				aExchange.close();
			}
		});
		mServer.start();
		// The service starts after the server, so the provisioning URL can use the server's live
		// port.
		SettingsJobsTest.startService();
		Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
		Controllers.get().settings.set(ESetting.ProvisioningServerUrl, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login");
	}

	@After
	public void tearDown() {
		SettingsJobsTest.stopService();
		mServer.stop(0);
	}

	/**
	 * True if pump sees the provisioning state equal aState within the limit 10000.
	 */
	private static boolean loginState(final EProvisioningLoginState aState) throws Exception {
		return MainActivityTest.pump(10000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().provisioning.getLoginState() == aState; }
		});
	}

	private static void logIn(Dialog aDialog, String aUser, String aPassword) {
		((EditText) aDialog.findViewById(R.id.provisioning_login_username)).setText(aUser);
		((EditText) aDialog.findViewById(R.id.provisioning_login_password)).setText(aPassword);
		aDialog.findViewById(R.id.provisioning_login_login_btn).performClick();
	}

	@Test
	public void aLoginThroughTheDialogProvisionsTheAccount() throws Exception {
		MainActivityTest.openMainActivity();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProvisDialog);
		assertTrue(dialog.isShowing());

		// A wrong password must leave the state LoggedOut and bring the login dialog back.
		logIn(dialog, "dave", "wrong");
		assertTrue(loginState(EProvisioningLoginState.LoggedOut));
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return ShadowDialog.getLatestDialog() instanceof ProvisDialog && ShadowDialog.getLatestDialog().isShowing(); }
		}));
		// Fetched again because the dialog showing now may be a different instance.
		dialog = ShadowDialog.getLatestDialog();
		// The shown error is the server's error_text, word for word.
		assertEquals("Wrong password", ((android.widget.TextView) dialog.findViewById(R.id.provisioning_loginError)).getText().toString());

		logIn(dialog, "dave", "pass1");
		assertTrue(loginState(EProvisioningLoginState.LoggedIn));
		assertTrue(mRequest, mRequest.contains("dave"));
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return Controllers.get().accounts.getAccountsSize() == 1; }
		}));
		assertEquals("example.test", Controllers.get().accounts.getAccounts().get(0).getStr(EAccSetting.Domain));
		assertEquals("Office", Controllers.get().accounts.getAccounts().get(0).getStr(EAccSetting.AccountName));
		// The first dialog instance is closed after the successful login.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aMonthlyAnalyticsPeriodLeavesTheLoginWorking() throws Exception {
		// 30 * 24 * 60 * 60 = 2,592,000 is the frequency value under test.
		Controllers.get().settings.set(ESetting.AnalyticsReportingFrequency, 30 * 24 * 60 * 60);
		MainActivityTest.openMainActivity();
		logIn(ShadowDialog.getLatestDialog(), "dave", "pass1");
		assertTrue(loginState(EProvisioningLoginState.LoggedIn));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theUserTraversalSwitchesOfTheAppDataAreAllKept() throws Exception {
		// Both traversal switches come in the app data; after login, the user traversal map must
		// hold both as true.
		mAppData = "<app_data_list><data name=\"customUseStun\" value=\"true\"/><data name=\"customUseICE\" value=\"true\"/></app_data_list>";
		MainActivityTest.openMainActivity();
		logIn(ShadowDialog.getLatestDialog(), "dave", "pass1");
		assertTrue(loginState(EProvisioningLoginState.LoggedIn));
		Map<ETravStrategyElem, Boolean> user = Controllers.get().settings.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class);
		assertEquals(Boolean.TRUE, user.get(ETravStrategyElem.Stun));
		assertEquals(Boolean.TRUE, user.get(ETravStrategyElem.Ice));
	}

	@Test
	public void theSignOutRowLogsOutToTheLoginDialog() throws Exception {
		Controllers.get().settings.set(ESetting.ShowLogOutOnSettingsAndSystemMenu, true);
		MainActivity main = MainActivityTest.openMainActivity();
		logIn(ShadowDialog.getLatestDialog(), "dave", "pass1");
		assertTrue(loginState(EProvisioningLoginState.LoggedIn));
		main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen);
		ListView list = (ListView) main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.settings_screen_list);
		// The sign-out row is found by item type, so the test doesn't depend on the row order.
		int row = ((SettingsListAdapter) list.getAdapter()).getPositionOfItemType(ESettingsListItemType.SIGN_OUT);
		list.performItemClick(null, row, row);
		// Signing out must return the state to LoggedOut and show the login dialog again.
		assertTrue(loginState(EProvisioningLoginState.LoggedOut));
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return ShadowDialog.getLatestDialog() instanceof ProvisDialog && ShadowDialog.getLatestDialog().isShowing(); }
		}));
	}

	@Test
	public void theOnboardingPageLogsInThroughItsLink() throws Exception {
		Controllers.get().settings.set(ESetting.OnboardingForce, true);
		Controllers.get().settings.set(ESetting.ExternalOnboarding, true);
		Controllers.get().settings.set(ESetting.UrlToOnboardingWebPage, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/start");
		MainActivityTest.openMainActivity();
		// With forced external onboarding, the latest dialog is the onboarding dialog, not the
		// plain login dialog.
		CcsOnboardingProvisDialog onboarding = (CcsOnboardingProvisDialog) ShadowDialog.getLatestDialog();
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return mOnboardingRequested; }
		}));
		// the page's cookie is kept as one cookie, its attributes not taken for cookies
		assertTrue(MainActivityTest.pump(5000, new Callable<Boolean>() {
			public Boolean call() { return CookieUtils.getCookies(Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage)) != null; }
		}));
		// Only "visit=1" is stored for the page's URL.
		assertEquals("visit=1", CookieUtils.getCookies(Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage)));
		// the page's last step leads to the app's own scheme with the new credentials
		assertTrue(onboarding.shouldOverrideUrlLoading("softphone://login?username=dave&password=pass1"));
		assertTrue(loginState(EProvisioningLoginState.LoggedIn));
		assertEquals("dave", Controllers.get().settings.getStr(ESetting.ProvisioningUsername));
	}

	@Test
	public void theLogoOfTheLoginDialogShowsTheAboutBox() throws Exception {
		MainActivityTest.openMainActivity();
		ShadowDialog.getLatestDialog().findViewById(R.id.provisioning_login_logo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof com.lanvino.voip.ui.dialogs.CustomNotificDlg);
		assertTrue(about.isShowing());
		String text = ((android.widget.TextView) about.findViewById(R.id.tvText1_aboutDlg)).getText().toString();
		// The about text must contain the app's full version string.
		assertTrue(text, text.contains(com.lanvino.common.util.Utils.getFullVersion()));
	}
}
