/*
 * Robolectric tests that build a Controller and a UIController over it in the same order as the
 * service does, then drive single UI sub-controllers and check what reaches the screen observers,
 * the shared settings or the recorded broadcasts. Each test gets a fresh controller from setUp.
 * tearDown closes the UI controller before shutting the controller down, then drains the main
 * looper so work posted during shutdown runs inside the test. The observers are anonymous classes
 * that record each callback into a local list, and the assertions read that list.
 */
package com.lanvino.voip.uicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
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

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The UI controller hub as the service builds it over the root controller, and the jobs run through it. */
@RunWith(RobolectricTestRunner.class)
public class UIControllerTest {

    /**
     * Rebuilt for every test: mUi is built over mController, which needs the application and the
     * Threading and UtilsController setup done first.
     */
    private Application mApp;
    private Controller mController;
    private UIController mUi;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Threading and UtilsController are initialised and the string context is set before the
        // Controller is constructed, following the service's startup order.
        Threading.Initialize(mApp);
        UtilsController.init(mApp, true);
        // as BriaVoipService.onCreate
        LocalString.setContext(mApp);
        mController = new Controller(mApp);
        // CallManager holds its controller statically, so each test points it at its own fresh
        // controller.
        CallManager.setController(mController);
        GuiKeyMap keys = new GuiKeyMap(mApp);
        ClientConfig.get().setGuiKeyMap(keys);
        // ClientConfig hands the keys to the settings of the first controller of the process only
        Controllers.get().settings.initializeGuiKeys(keys);
        mUi = new UIController(mController);
        // Hooks the UI controller to the root controller's lifetime observable so it hears that
        // controller's lifecycle events.
        mUi.attachRToCobserver(mController.getLifeTimeObservable().getObservable());
    }

    @After
    public void tearDown() {
        // Teardown runs in reverse order of construction: the UI layer is closed while the
        // controller it observes still exists.
        mUi.close();
        mController.shutDown();
        // the stopped call manager hands its last queued feature to the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpDeskConnectionRefusedByTheServerReachesTheScreenAsDisconnected() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the setting below builds its URL
        // from the port actually bound.
        HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        auth.createContext("/auth", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Every request to /auth is refused with 401 and no body, since a length of -1
                // means no response body follows.
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
        });
        auth.start();
        final List<String> heard = new ArrayList<String>();
        // Each callback is stored as a string so both the kind and the order of events can be
        // checked with one toString comparison.
        IRemoteDebugUICtrlObserver screen = new IRemoteDebugUICtrlObserver() {
            public void onConnected(String message, EHdaConnectionStatus status) { heard.add("connected " + message); }
            public void onDisconnected(String message) { heard.add("disconnected " + message); }
            public void onAppExit() { heard.add("exit"); }
        };
        try {
            Controllers.get().settings.set(ESetting.RemoteDebugAuthUrl, "http://127.0.0.1:" + auth.getAddress().getPort() + "/auth");
            mUi.getRemoteDebugUICBase().getObservable().attachObserver(screen);
            mUi.getRemoteDebugUICBase().getUICtrlEvents().connect();
            // Polls for at most 250 rounds of 20 ms, about 5 seconds, idling the main looper each
            // round so callbacks posted to it are delivered, and stops at the first event heard.
            for (int i = 0; i < 250 && heard.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The 401 is expected to reach the screen only as a disconnect with the "not
            // authorised" message, and to leave the status UNAUTHORIZED.
            assertEquals("[disconnected Remote debug is not authorised]", heard.toString());
            assertEquals(EHdaConnectionStatus.UNAUTHORIZED, mUi.getRemoteDebugUICBase().getUICtrlEvents().getCurrentConnectionStatus());

            // the console asks the app to exit
            Controllers.get().remoteDebug.appExit();
            shadowOf(Looper.getMainLooper()).idle();
            // The exit is the second entry because the disconnect is already at index 0.
            assertEquals("exit", heard.get(1));
        } finally {
            // Stopped in finally with no delay so the port is released even when an assertion
            // fails.
            auth.stop(0);
        }
    }

    @Test
    public void licenceChecksStayInForceThroughTheUiAndTheirErrorsAreWorded() {
        // A freshly built controller reports no G729 licence.
        assertFalse(mUi.getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eG729License));

        final List<ProvisioningError> errors = new ArrayList<ProvisioningError>();
        IProvisioningUiCtrlObserver dialog = new IProvisioningUiCtrlObserver() {
            public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {}
            public void onProvisioningError(ProvisioningError error) { errors.add(error); }
            public void showRegEventDialog() {}
        };
        mUi.getProvisioningUICBase().getObservable().attachObserver(dialog);
        ProvisioningError error = new ProvisioningError(EProvisioningError.LicenseVerificationError);
        error.setMoreDetails(ELicenseVerificationError.eNone);
        ((ProvisioningUiCtrl) mUi.getProvisioningUICBase()).onProvisioningError(error);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getErrorMsg(), errors.get(0).getErrorMsg().startsWith(mApp.getString(R.string.tLicenseVerificationFailed)));
    }

    @Test
    public void backgroundEntersTheBatterySaverAndForegroundLeavesIt() {
        // With the saver mode Always, going to the background clears the last activity and puts
        // the accounts into battery saver, and returning to the foreground takes them out.
        Controllers.get().settings.set(ESetting.BatterySaver, EBatterySaverMode.Always);
        mUi.setStartedActivity(IUIController.EBriaActivity.MAIN, null);
        mUi.apkGoesToBackground(true);
        assertNull(mUi.getLastActivity());
        assertTrue(Controllers.get().accounts.getInBatterySaver());
        mUi.apkGoesToForeground();
        assertFalse(Controllers.get().accounts.getInBatterySaver());
    }

    @Test
    public void aNotificationWaitsForTheMainActivity() {
        SimpleNotification first = new SimpleNotification();
        SimpleNotification second = new SimpleNotification();
        // Under the register-state dialog id the notification is marked for a background alert,
        // while under id 0 it is not. The pending notification afterwards is the later one.
        mUi.showNotification(R.id.dlgIdRegisterStateChange, first);
        mUi.showNotification(0, second);
        assertSame(second, mUi.getNotificationsToShow());
        assertTrue(first.mForBGAlert);
        assertFalse(second.mForBGAlert);
    }

    @Test
    public void aDialogShownUnderATagReplacesTheEarlierOne() {
        // A Robolectric activity gives the dialogs a window to show in. show and dismiss take
        // effect only after the main looper is idled.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Dialog first = new AlertDialog.Builder(activity).setMessage("1").create();
        Dialog second = new AlertDialog.Builder(activity).setMessage("2").create();
        mUi.getDialogUICBase().getUICtrlEvents().show(first, "options");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isShowing());
        // A second show under the same tag "options" hides the first dialog and shows the new one.
        mUi.getDialogUICBase().getUICtrlEvents().show(second, "options");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        mUi.getDialogUICBase().getUICtrlEvents().dismiss(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }

    @Test
    public void theWidgetHearsTheStartAndWhetherImIsOn() {
        // The shadow application records every broadcast. The last one sent during setup is the
        // widget's start update, and its IMPSFeature flag is read.
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals("ACTION_WIDGET_SMP_UPDATE_AT_START", sent.get(sent.size() - 1).getAction());
        boolean imps = sent.get(sent.size() - 1).getBooleanExtra("IMPSFeature", false);
        Controllers.get().settings.set(ESetting.FeatureImps, !imps);
        sent = shadowOf(mApp).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("ACTION_WIDGET_SMP_SETTINGS_CHANGED", changed.getAction());
        // Flipping FeatureImps sends a settings-changed broadcast. Its flag is expected to be the
        // new FeatureImps value and (ImPresence or Sms). For example, imps false becomes true, and
        // with ImPresence on the flag is true.
        assertEquals(!imps && (Controllers.get().settings.getBool(ESetting.ImPresence) || Controllers.get().settings.getBool(ESetting.Sms)),
                changed.getBooleanExtra("IMPSFeature", true));
    }

    @Test
    public void aCrashRecordedByTheUiIsCountedForTheNextReport() {
        AnalyticsDatabaseHelper db = AnalyticsDatabaseHelper.getInstance(mController);
        String before = db.getMiscDataValue("numCrashes");
        mUi.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
        // An empty stored value counts as no crashes, so "" expects 1 afterwards and "3" expects
        // 4.
        assertEquals((before.isEmpty() ? 0 : Integer.parseInt(before)) + 1, Integer.parseInt(db.getMiscDataValue("numCrashes")));
    }

    @Test
    public void aCallManagementRuleIsActiveWhileOneOfItsPagesIs() {
        ICallManagementUICtrlActions callManagement = mUi.getCallManagementUICBase().getUICtrlEvents();
        CallManagementItem dnd = callManagement.getItem("call_management_DoNotDisturb");
        // getItem returns the same item for the same key, so activating it is what hasActiveRule
        // then sees.
        assertSame(dnd, callManagement.getItem("call_management_DoNotDisturb"));
        assertFalse(callManagement.hasActiveRule());
        dnd.setActive(true);
        assertTrue(callManagement.hasActiveRule());
    }
}
