// Stands in for the SDK handler interface XmppVCardHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.XmppVCard;
import com.rendator.sdk.pb.Xmppvcard;

public interface XmppVCardHandler {
    void onVCardFetched(XmppVCard source, Xmppvcard.XmppVCardEvents.VCardFetchedEvent event);
    void onVCardOperationResult(XmppVCard source, Xmppvcard.XmppVCardEvents.VCardOperationResultEvent event);
    void onError(XmppVCard source, Xmppvcard.XmppVCardEvents.ErrorEvent event);
}
