/*
 * Checks SettingsCtrl over the application's SharedPreferences and branding resources, building a
 * fresh controller for each step that needs to look like a restart. The tests cover where defaults
 * come from, persistence across controllers, observer notification by group, and a feature write
 * that is held back without a licence. They also cover how the traversal strategy and its switches
 * keep each other consistent, account templates stored as a setting, and a value that is stored
 * encrypted.
 */
package com.lanvino.common.controller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Settings through SettingsCtrl over the app's SharedPreferences and the branding files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCtrlTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Utils.init(mApp, true);
        // Utils and Threading are initialised before any test builds a controller.
        Threading.Initialize(mApp);
    }

    /** A new controller over the same storage, as after a restart of the app. */
    private SettingsCtrl newSettingsCtrl() {
        // onStartCtrl follows construction at once, so every controller a test touches is started;
        // all of them share the same preferences, so a new one sees earlier writes.
        SettingsCtrl ctrl = new SettingsCtrl(mApp);
        ctrl.onStartCtrl(null, mApp);
        return ctrl;
    }

    /**
     * Keeps each change set in the order it was delivered, so a test can count notifications and
     * see which settings each one carried.
     */
    private static class Recorder implements ISettingsObserver {
        final List<Set<ESetting>> changes = new ArrayList<Set<ESetting>>();

        @Override
        public void onSettingsChanged(Set<ESetting> changedSettings) {
            changes.add(changedSettings);
        }
    }

    @Test
    public void defaultsComeFromBrandingAndSetValuesSurviveRestart() {
        SettingsCtrl ctrl = newSettingsCtrl();
        // FeatureVideo has no hardcoded default: only res/raw/generic defines it
        assertTrue(ctrl.getBool(ESetting.FeatureVideo));
        assertFalse(ctrl.getBool(ESetting.FeatureAutoBuyBW));
        // The branded list default comes back as strings in the branded order.
        assertEquals(Arrays.asList("911", "112"), ctrl.<String>getList(ESetting.EmergencyNumbers, String.class));
        // the hardcoded default of ColorNavBar names ColorBrandDefault, whose value is branded
        assertEquals("FF1565C0", ctrl.getStr(ESetting.ColorNavBar));

        ctrl.set(ESetting.ForwardToNumber, "5551234");
        // An enum value written here comes back as the same constant from a restarted controller.
        ctrl.set(ESetting.BatterySaver, EBatterySaverMode.Always);

        SettingsCtrl restarted = newSettingsCtrl();
        assertEquals("5551234", restarted.getStr(ESetting.ForwardToNumber));
        assertEquals(EBatterySaverMode.Always, restarted.getEnum(ESetting.BatterySaver, EBatterySaverMode.class));
        // After these writes, a freshly started controller over the same storage reports
        // SettingsRevision 1.
        assertEquals(1, restarted.getInt(ESetting.SettingsRevision));
    }

    @Test
    public void observersHearChangesOfTheirGroupsOnly() {
        SettingsCtrl ctrl = newSettingsCtrl();
        Recorder forwarding = new Recorder();
        Recorder media = new Recorder();
        ctrl.attachObserver(forwarding, ESettingGroup.CallForwarding);
        ctrl.attachObserver(media, ESettingGroup.MediaSettings);

        // The second identical write changes nothing, so the forwarding observer hears exactly one
        // change, and the media group observer hears none.
        ctrl.set(ESetting.ForwardToNumber, "100");
        ctrl.set(ESetting.ForwardToNumber, "100");

        assertEquals(1, forwarding.changes.size());
        assertEquals(ESetting.ForwardToNumber, forwarding.changes.get(0).iterator().next());
        assertTrue(media.changes.isEmpty());
    }

    @Test
    public void settingOfAnUnlicensedFeatureStaysOff() {
        SettingsCtrl ctrl = newSettingsCtrl();
        // branded on, but no licence controller vouches for the base licence
        assertTrue(ctrl.getBool(ESetting.FeatureVideo));
        assertFalse(ctrl.checkAppFeature(ESetting.FeatureVideo));

        // Writing false and then true leaves the value false, because the write of true does not
        // take effect for a feature that fails checkAppFeature.
        ctrl.set(ESetting.VideoEnabled, false);
        ctrl.set(ESetting.VideoEnabled, true);
        assertFalse(ctrl.getBool(ESetting.VideoEnabled));
    }

    @Test
    public void traversalSwitchesAndStrategyStayConsistent() {
        SettingsCtrl ctrl = newSettingsCtrl();
        // With nothing written, the strategy is Server.
        assertEquals(ETravStrategy.Server, ctrl.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));

        // a switch that no fixed strategy has selects Custom; later switches are kept as the user's
        ctrl.set(ESetting.UseStun, true);
        assertEquals(ETravStrategy.Custom, ctrl.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));
        // While Custom is selected, each switch written is also recorded in the TravStrategyUser
        // map; for example, UseIce set to true gives Ice mapped to true.
        ctrl.set(ESetting.UseIce, true);
        Map<ETravStrategyElem, Boolean> user = ctrl.getMap(ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class);
        assertEquals(Boolean.TRUE, user.get(ETravStrategyElem.Ice));

        // a chosen strategy sets its switches, and Custom brings the user's back
        ctrl.set(ESetting.NetworkTravStrategy, ETravStrategy.Application);
        assertTrue(ctrl.getBool(ESetting.UseIce3G));
        assertFalse(ctrl.getBool(ESetting.UseDnsSrv));
        // Going back to Custom restores the switches saved in the user map, undoing the values
        // Application had set: UseIce3G off, UseIce on, UseDnsSrv on.
        ctrl.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
        assertFalse(ctrl.getBool(ESetting.UseIce3G));
        assertTrue(ctrl.getBool(ESetting.UseIce));
        assertTrue(ctrl.getBool(ESetting.UseDnsSrv));
    }

    @Test
    public void brandedAccountTemplateGivesAStoredAccount() {
        SettingsCtrl ctrl = newSettingsCtrl();
        // The copy of the generic XMPP template keeps the template's other values, which are
        // checked at the end once only user name and domain have been set here.
        AccTemplate template = new AccTemplate(ctrl.getGenericTemplate(EAccountType.Xmpp));
        template.set(EAccSetting.UserName, "alice");
        template.set(EAccSetting.Domain, "example.org");
        ctrl.set(ESetting.Account0, template.getAccountSettings());

        // A new controller reads the stored Account0 and converts it to an Account, so the type
        // and template values survive a restart.
        Account account = (Account) newSettingsCtrl().getSettingValue(ESetting.Account0).convert(null, Account.class);
        assertEquals(EAccountType.Xmpp, account.getType());
        assertEquals("alice", account.getStr(EAccSetting.UserName));
        assertEquals("example.org", account.getStr(EAccSetting.Domain));
        // from the branded XMPP template
        assertTrue(account.getBool(EAccSetting.IsIMPresence));
        assertEquals("softphone", account.getStr(EAccSetting.XmppResource));
    }

    @Test
    public void encryptedSettingIsStoredUnreadableAndReadBack() {
        newSettingsCtrl().set(ESetting.ProvisioningPassword, "s3cret-pass");

        Map<String, ?> stored = mApp.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll();
        // The preference key is the group, an underscore and the name; the stored value does not
        // contain the plain password, yet a new controller reads it back in plain text.
        assertTrue(stored.containsKey(ESetting.ProvisioningPassword.getGroup() + "_" + ESetting.ProvisioningPassword.getName()));
        assertFalse(stored.toString().contains("s3cret-pass"));
        assertEquals("s3cret-pass", newSettingsCtrl().getStr(ESetting.ProvisioningPassword));
    }
}
