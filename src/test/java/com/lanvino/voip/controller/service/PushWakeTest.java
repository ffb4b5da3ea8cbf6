/*
 * Checks that a push message brings back an account that was unregistered while push was active
 * for it. The test starts the VoIP service, turns on the push feature, registers an account, marks
 * push active for it and disables it. It then waits until the account is no longer registered,
 * delivers the push receive broadcast, and waits until the account registers again and is no
 * longer listed with active push. Each test gets a new Host in setUp and ends it in tearDown.
 */
package com.lanvino.voip.controller.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** Wake on push: a push message brings back the accounts that were handed over to the push server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class PushWakeTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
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
    public void aCallPushEnablesThePushAccountAgain() throws Exception {
        // The service is started and settled before any push setting or account exists, so the
        // account is created in a running app.
        mApp.startService(new Intent(mApp, BriaVoipService.class));
        mHost.settle();
        Controllers.get().settings.set(ESetting.FeaturePush, true);
        final Account bob = mHost.registerSipAccount("bob");
        // handed over to the push server: the account is unregistered while push is active for it
        Controllers.get().accounts.updateAccountPushState(bob, true);
        Controllers.get().accounts.disableAccount(bob, false);
        // Disabling runs on the app's loopers, so the test settles until the account reports that
        // it is unregistered.
        assertTrue(mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return !bob.isRegistered(); }
        }));

        // A call-type push, with the action and extras of a message from the push service.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("Call", "1");
        mApp.sendOrderedBroadcast(push, null);

        assertTrue(mHost.settleUntil(new Callable<Boolean>() {
            public Boolean call() { return bob.isRegistered(); }
        }));
        // Once the account is back, push handling for it must be over, so it must not still be
        // listed with active push.
        assertFalse(Controllers.get().accounts.getAccountsWithActivePush(EAccountType.Sip).contains(bob));
    }
}
