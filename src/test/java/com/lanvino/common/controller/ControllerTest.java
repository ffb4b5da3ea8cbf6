/*
 * Robolectric tests that boot the full Controller on the test Application and check what it
 * publishes. Reflection over the IController getters confirms that each controller returning an
 * IRealCtrlBase exposes an events object. Further checks confirm that the Controllers and
 * Observables registries hold those same instances and are destroyed by shutDown. Accounts created
 * through the published actions are read back after restart() rebuilds the controller, so names,
 * the primary choice, the enabled flag and removals must outlive the old instance. setUp
 * initialises Threading and UtilsController before building the Controller. tearDown shuts it down
 * and drains the main looper.
 */
package com.lanvino.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** The root controller: the start of every controller, the account list, the licence and purchase gates. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private Application mApp;
    /**
     * Set to null by a test that has already shut the controller down, so tearDown does not call
     * shutDown a second time.
     */
    private Controller mController;

    @Before
    public void setUp() throws Exception {
        // Threading and UtilsController are set up on this Application before the Controller is
        // constructed; restart() reuses the same Application.
        mApp = RuntimeEnvironment.getApplication();
        Threading.Initialize(mApp);
        UtilsController.init(mApp, true);
        mController = new Controller(mApp);
    }

    @After
    public void tearDown() {
        // everyControllerIsBuiltStartedAndPublished shuts down and nulls the field itself, so the
        // check avoids a second shutDown.
        if (mController != null)
            mController.shutDown();
        // the stopped call manager hands its last queued feature to the main looper
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh Controller on the same Application, so anything the new instance still
     * reports was kept outside the old one's objects. Callers must fetch controllers again from
     * the returned instance, because the old ones belong to a stopped controller.
     */
    private Controller restart() throws Exception {
        mController.shutDown();
        mController = new Controller(mApp);
        return mController;
    }

    @Test
    public void everyControllerIsBuiltStartedAndPublished() throws Exception {
        // Each public IController method returning an IRealCtrlBase subtype is invoked with no
        // arguments. The getter name is the failure message, so a null events object names the
        // controller that lacks it.
        for (Method getter : IController.class.getMethods()) {
            if (IRealCtrlBase.class.isAssignableFrom(getter.getReturnType()))
                assertNotNull(getter.getName(), ((IRealCtrlBase<?, ?>) getter.invoke(mController)).getEvents());
        }
        // assertSame checks identity: the registry must hand out the very objects the controller's
        // getters return, not copies.
        assertSame(mController, Controllers.get().base);
        assertSame(mController.getAccountsCtrl().getEvents(), Controllers.get().accounts);
        assertSame(mController.getAnalyticsCtrl().getEvents(), Controllers.get().analytics);
        assertSame(mController.getPhoneCtrl().getObservable(), Observables.get().phone);

        // After shutDown both registries report themselves destroyed; the field is nulled so
        // tearDown skips its own shutDown.
        mController.shutDown();
        mController = null;
        assertTrue(Controllers.isDestroyed());
        assertTrue(Observables.isDestroyed());
    }

    @Test
    public void accountsAreNamedUniquelyAndKeptInTheirOrderAcrossRestarts() throws Exception {
        IAccountsCtrlActions accounts = Controllers.get().accounts;
        AccTemplate template = new AccTemplate("Office", EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccSetting.AccountName, "Office");
        // The account is created disabled so the restart below can show the enabled flag was kept.
        template.set(EAccSetting.Enabled, false);
        assertEquals(EAccountResult.Success, accounts.createAccount(template));
        // The same template again: "Office" is taken, so the new account is named "Office (2)".
        // The name is read from the details carried by the Success constant.
        assertEquals(EAccountResult.Success, accounts.createAccount(template));
        assertEquals("Office (2)", EAccountResult.Success.getResultDetails());
        // The first account created becomes primary until setPrimaryAccount switches it to "Office
        // (2)".
        assertEquals("Office", accounts.getPrimaryAccount().getStr(EAccSetting.Nickname));
        accounts.setPrimaryAccount(accounts.getAccount("Office (2)"));

        // The accounts actions are fetched again from the restarted controller; the earlier
        // reference belongs to the stopped one.
        accounts = (IAccountsCtrlActions) restart().getAccountsCtrl().getEvents();
        assertEquals(2, accounts.getAccountsSize());
        Account primary = accounts.getPrimaryAccount();
        assertEquals("Office (2)", primary.getStr(EAccSetting.Nickname));
        assertFalse(primary.isEnabled());

        // Removing the primary "Office (2)" leaves one account, and after the next restart the
        // remaining "Office" is primary.
        accounts.removeAccount(primary);
        accounts = (IAccountsCtrlActions) restart().getAccountsCtrl().getEvents();
        assertEquals(1, accounts.getAccountsSize());
        assertEquals("Office", accounts.getPrimaryAccount().getStr(EAccSetting.Nickname));
    }

    @Test
    public void licencesAndPurchasesStayClosed() {
        // With default settings the G729 licence is not granted.
        assertFalse(Controllers.get().license.isLicensed(ELicenseType.eG729License));
        // With TrialDays set to "-1" the base licence also reads as unlicensed.
        Controllers.get().settings.set(ESetting.TrialDays, "-1");
        assertFalse(Controllers.get().license.isLicensed(ELicenseType.eBaseLicense));
        // Every billing item must read as not purchased; the item name is the failure message.
        for (EBillingItem item : EBillingItem.values())
            assertFalse(item.name(), Controllers.get().billing.isPurchased(item));
    }
}
