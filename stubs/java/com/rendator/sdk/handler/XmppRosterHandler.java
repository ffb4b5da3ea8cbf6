// Stands in for the SDK handler interface XmppRosterHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.pb.Xmpproster;

public interface XmppRosterHandler {
    void onXmppRosterUpdateEvent(XmppRoster source, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event);
    void onXmppRosterPresenceEvent(XmppRoster source, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event);
    void onXmppRosterSubscriptionRequestEvent(XmppRoster source, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event);
    void onXmppRosterUnsubscriptionRequestEvent(XmppRoster source, Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent event);
    void onXmppRosterUpdateFailedEvent(XmppRoster source, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event);
    void onXmppRosterErrorEvent(XmppRoster source, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent event);
}
