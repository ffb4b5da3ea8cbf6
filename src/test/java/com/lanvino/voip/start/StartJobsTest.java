/*
 * Drives the app's start and exit paths under Robolectric through a Host that setUp creates as a
 * new process for each test and tearDown ends. Tests launch the app and move through its screens
 * by pressing visible labels, or they send system broadcasts such as boot completed and shutdown.
 * Each test then runs the main looper with settle or settleUntil before it checks the settings,
 * the running service, the open screen and the exit status. The Controllers singleton and the
 * service instance are read statically, so each test depends on setUp and tearDown giving it its
 * own Host.
 */
package com.lanvino.voip.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;

import com.good.gd.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The start jobs: launch through the EULA, auto-start on boot, device shutdown, exit (menu, EULA declined). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class StartJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Replaced in the push test by a second process, so tearDown always ends whichever Host is
     * current.
     */
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        mHost = Host.newProcess();
    }

    @After
    public void tearDown() {
        mHost.end();
    }

    @Test
    public void launchShowsTheEulaAndAcceptingItLeadsToTheMainScreen() {
        assertTrue(mHost.launch() instanceof SplashScreenActivity);
        // The on-screen texts are the failure message, so a missing header shows what was on
        // screen instead.
        assertTrue(mHost.texts().toString(), mHost.texts().contains(mApp.getString(R.string.tEulaHeader)));
        // A fresh process starts with the EULA not accepted, which is why the splash screen comes
        // first.
        assertFalse(Controllers.get().settings.getBool(ESetting.EulaAccepted));

        assertTrue(mHost.passFirstStart());

        assertTrue(Controllers.get().settings.getBool(ESetting.EulaAccepted));
        assertTrue(String.valueOf(mHost.top()), mHost.top() instanceof MainActivity);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAutoStartIsOn() {
        // The off case runs first so that the null check sees no started service; the on case then
        // uses the same process and the option stored by this call.
        bootWithAutoStart(false);
        assertNull(mHost.running(BriaVoipService.class));

        bootWithAutoStart(true);
        assertNotNull(mHost.running(BriaVoipService.class));
        assertEquals(BriaVoipService.EServiceState.RUNNING, BriaVoipService.Instance().getServiceState());
        // headless: no screen is opened
        assertNull(mHost.top());
    }

    /**
     * Writes the option straight into the shared-preferences store, not through the settings
     * controller, so the boot path has to read the stored value.
     */
    private void bootWithAutoStart(boolean on) {
        // as the settings store it when the user sets the option
        SharedPreferencesSettingsPersister store = new SharedPreferencesSettingsPersister("settings", "");
        // A value of the setting's own type, filled from its text form, e.g. {"true"}, the same
        // shape the store keeps.
        SettingValue value = ESetting.AutoStartOnBoot.getType().getInstance();
        value.deserialize(new String[] { String.valueOf(on) });
        store.writeSettingValue(ESetting.AutoStartOnBoot, value);
        // Flushed before the broadcast so the value is already written when the boot receiver
        // reads it.
        store.flush();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        mHost.settle();
    }

    @Test
    public void theServiceStaysInTheForegroundWithItsAccountNotification() {
        // Started directly, with no activity, so the check covers the service's own foreground
        // notification.
        mApp.startService(new Intent(mApp, BriaVoipService.class));
        mHost.settle();

        // The shadow keeps the last notification given to startForeground; null would mean the
        // service never entered the foreground.
        Notification notification = shadowOf(mHost.running(BriaVoipService.class)).getLastForegroundNotification();
        assertNotNull(notification);
        // tapping it opens the splash screen while the EULA is not accepted
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void deviceShutdownUnregistersTheAccounts() throws Exception {
        mApp.startService(new Intent(mApp, BriaVoipService.class));
        mHost.settle();
        // Final so the Callable below can read it; registered first so the shutdown has a
        // registered account to drop.
        final Account alice = mHost.registerSipAccount("alice");

        // Shutdown handling is asynchronous, so the result is polled with settleUntil and not
        // asserted once.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));

        assertTrue(mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return !alice.isRegistered(); }
        }));
    }

    @Test
    public void duringACallAVolumeChangeOfAnotherStreamSetsTheInCallVolume() throws Exception {
        mApp.startService(new Intent(mApp, BriaVoipService.class));
        mHost.settle();
        mHost.registerSipAccount("alice");
        // The test treats a zero result from call as a failed dial.
        assertTrue(Controllers.get().phone.call("5550100", "alice", "", CallData.ECallType.Generic) != 0);
        // the audio manager that the app's sound manager sets
        AudioManager audio = SipStackManager.getInstance().getSoundManager().getAudioManager();
        // The in-call volume is set low first, so a rise to its maximum can only come from
        // handling the broadcast below.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);

        // the volume keys turned the music stream all the way up
        mApp.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        mHost.settle();

        // The expected value is the voice stream's own maximum, not the music value sent in the
        // extra.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // The call is hung up and awaited so that it does not outlast the test.
        Controllers.get().phone.hangupAll();
        assertTrue(mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return Controllers.get().phone.getCallCount() == 0; }
        }));
    }

    @Test
    public void exitFromTheMenuShutsTheAppDown() {
        mHost.launch();
        mHost.passFirstStart();
        assertTrue(mHost.top() instanceof MainActivity);

        // press returns whether the label was found on screen and pressed.
        assertTrue(mHost.press(mApp.getString(R.string.tExitMenuItem)));

        // An exit status of 0 means the app exited normally; null, as polled below, means it has
        // not exited yet.
        assertEquals(Integer.valueOf(0), mHost.exitStatus());
        assertNull(BriaVoipService.Instance());
        assertTrue(Controllers.isDestroyed());
    }

    @Test
    public void exitWithPushHandsTheAccountToThePushServerThenShutsTheAppDown() throws Exception {
        final List<String> posted = new ArrayList<String>();
        // Port 0 lets the system choose a free loopback port, and the URL is built from the bound
        // address. The \A delimiter makes the scanner return each request body whole as one token.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/push", new HttpHandler() {
            public void handle(HttpExchange aExchange) throws IOException {
                posted.add(new Scanner(aExchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                aExchange.sendResponseHeaders(200, -1);
                aExchange.close();
            }
        });
        server.start();
        try {
            mHost.launch();
            mHost.passFirstStart();
            // Push is switched on in the first process, and the app is then started again for the
            // exit path to use it.
            Controllers.get().settings.set(ESetting.FeaturePush, true);
            Controllers.get().settings.set(ESetting.PushServerUrl, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/push");
            // the app starts again with push
            mHost.end();
            mHost = Host.newProcess();
            mHost.launch();
            // This launch shows a dialog that the test dismisses with the platform Cancel label.
            mHost.press(mApp.getString(android.R.string.cancel));
            // the token that the device's push registration gives
            Controllers.get().push.saveGcmRegistrationId("token-1", 1);
            Account alice = mHost.registerSipAccount("alice");
            alice.set(EAccSetting.UsePushNotifications, true);

            // The first Exit press opens the push-on-exit prompt instead of exiting; the second
            // press, on that prompt, confirms.
            assertTrue(mHost.press(mApp.getString(R.string.tExitMenuItem)));
            assertTrue(mHost.texts().contains(mApp.getString(R.string.tUsePushOnExit)));
            assertTrue(mHost.press(mApp.getString(R.string.tExitMenuItem)));

            // The account is posted to the push server before the app stops, so the test waits for
            // an exit status and then expects exactly one body naming the account.
            assertTrue(mHost.settleUntil(new Callable<Boolean>() {
                public Boolean call() { return mHost.exitStatus() != null; }
            }));
            assertEquals(1, posted.size());
            assertTrue(posted.get(0), posted.get(0).contains("alice"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void decliningTheEulaShutsTheAppDown() {
        mHost.launch();
        // The service already exists while the EULA is on screen, so declining has to stop it.
        assertNotNull(BriaVoipService.Instance());

        assertTrue(mHost.press(mApp.getString(R.string.tDecline)));

        assertEquals(Integer.valueOf(0), mHost.exitStatus());
        assertNull(BriaVoipService.Instance());
        assertTrue(Controllers.isDestroyed());
    }
}
