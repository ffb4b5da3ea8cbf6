// Stands in for the SDK handler interface SipVccsAccountHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsAccount;

public interface SipVccsAccountHandler {
    int onAccountStateChanged(SipVccsAccountApi source, VccsAccount.VccsAccountStateChangedEvent event);
    int onError(SipVccsAccountApi source, VccsAccount.onErrorEvent event);
}
