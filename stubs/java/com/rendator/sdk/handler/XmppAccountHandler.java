// Stands in for the SDK handler interface XmppAccountHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.pb.Xmpp;

public interface XmppAccountHandler {
    void onAccountStatusChanged(XmppAccount source, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event);
}
