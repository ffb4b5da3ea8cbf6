/*
 * Builds Account objects from generic AccTemplates and checks the IAccountsFilter constants,
 * account matching by type, domain and user, copying an account's values into a provisioned
 * template, and reading an unset map setting. The account helper sets nickname and enabled on a
 * template and can apply a status. The pass helper lists, in input order, the nicknames of the
 * accounts a filter accepts, so each assertion compares an ordered list.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Accounts as the controllers select and provision them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A null status skips setAccountStatus and leaves the status the account starts with; the
     * disabled "sipOff" account relies on this.
     */
    private static Account account(String nickname, EAccountType type, boolean enabled, EAccountStatus status) {
        AccTemplate template = new AccTemplate("t", type, EAccTemplateType.Generic);
        template.set(EAccSetting.Nickname, nickname);
        template.set(EAccSetting.Enabled, enabled);
        Account account = new Account(template);
        if (status != null)
            account.setAccountStatus(status, 0, 0);
        return account;
    }

    /**
     * Names are added in input order, so assertions compare exact sequences, not sets.
     */
    private static List<String> pass(IAccountsFilter filter, List<Account> accounts) {
        List<String> names = new ArrayList<String>();
        for (Account a : accounts)
            if (filter.pass(a))
                names.add(a.getStr(EAccSetting.Nickname));
        return names;
    }

    @Test
    public void filtersSelectActiveAndEnabledAccounts() {
        List<Account> accounts = Arrays.asList(
                account("sipReg", EAccountType.Sip, true, EAccountStatus.Registered),
                account("sipOutbound", EAccountType.Sip, true, EAccountStatus.RegisteredOutboundOnly),
                account("sipTrying", EAccountType.Sip, true, EAccountStatus.TryingToRegister),
                account("sipOff", EAccountType.Sip, false, null),
                account("xmppReg", EAccountType.Xmpp, true, EAccountStatus.Registered));

        // ACTIVE accepts Registered and RegisteredOutboundOnly accounts of both types and rejects
        // TryingToRegister and disabled ones. ACTIVE_SIP applies the same rule without the XMPP
        // account. ENABLED_SIP accepts every enabled SIP account whatever its status, so
        // "sipTrying" passes and "sipOff" does not.
        assertEquals(Arrays.asList("sipReg", "sipOutbound", "xmppReg"), pass(IAccountsFilter.ACTIVE, accounts));
        assertEquals(Arrays.asList("sipReg", "sipOutbound"), pass(IAccountsFilter.ACTIVE_SIP, accounts));
        assertEquals(Arrays.asList("sipReg", "sipOutbound", "sipTrying"), pass(IAccountsFilter.ENABLED_SIP, accounts));
        // A disabled account starts as Disabled, not as an unregistered one.
        assertEquals(EAccountStatus.Disabled, accounts.get(3).getAccountStatus());
    }

    @Test
    public void provisionedUpdateKeepsTheAccountsValuesAndMatchesByTypeDomainAndUser() {
        Account account = account("work", EAccountType.Sip, true, EAccountStatus.Registered);
        account.set(EAccSetting.Domain, "Example.COM");
        account.set(EAccSetting.UserName, "1001");

        // The stored domain "Example.COM" matches "example.com", so domain comparison ignores
        // case. A different user ("1002") or type (Xmpp) fails the match.
        assertTrue(account.isMatching(EAccountType.Sip, "example.com", "1001"));
        assertFalse(account.isMatching(EAccountType.Sip, "example.com", "1002"));
        assertFalse(account.isMatching(EAccountType.Xmpp, "example.com", "1001"));

        AccTemplate update = new AccTemplate("prov", EAccountType.Sip, EAccTemplateType.Provisioned);
        // The provisioned template receives the account's values, so the nickname "work" carries
        // over. The password is then changed in the template only.
        account.copyValuesToTemplate(update);
        update.set(EAccSetting.Password, "new");
        Account updated = new Account(update);
        assertEquals("work", updated.getStr(EAccSetting.Nickname));
        assertEquals("new", updated.getStr(EAccSetting.Password));
        // The template holds copies: changing it leaves the account as it was.
        assertEquals("", account.getStr(EAccSetting.Password));
    }

    @Test
    public void missingDialPlanReadsAsEmptyMap() {
        Account account = account("a", EAccountType.Sip, true, null);
        // DialPlan1 was never set on this account, and getMapEmptyIfNull returns an empty map for
        // it rather than null.
        assertTrue(account.getMapEmptyIfNull(EAccSetting.DialPlan1, EDialPlanElem.class, String.class).isEmpty());
    }
}
