// Stands in for the SDK handler interface SipAccountHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipAccount;
import com.rendator.sdk.pb.Account;

public interface SipAccountHandler {
    void onSipAccountStatusChangedEvent(SipAccount source, Account.AccountEvents.AccountStatusChangedEvent event);
    void onLicensingError(SipAccount source, Account.AccountEvents.LicensingErrorEvent event);

    class SipAccountHandlerAdapter implements SipAccountHandler {
        @Override public void onSipAccountStatusChangedEvent(SipAccount source, Account.AccountEvents.AccountStatusChangedEvent event) {}
        @Override public void onLicensingError(SipAccount source, Account.AccountEvents.LicensingErrorEvent event) {}
    }
}
