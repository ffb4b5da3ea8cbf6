// Stands in for the SDK handler interface SipPresenceSubscriptionHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.pb.Presence;

public interface SipPresenceSubscriptionHandler {
    void onNewPresenceSubscriptionEvent(SipPresenceSubscription source, Presence.PresenceEvents.NewPresenceSubscriptionEvent event);
    void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription source, Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent event);
    void onIncomingPresenceStatusEvent(SipPresenceSubscription source, Presence.PresenceEvents.IncomingPresenceStatusEvent event);
    void onPresenceReadyToSendEvent(SipPresenceSubscription source, Presence.PresenceEvents.PresenceReadyToSendEvent event);
    void onPresenceSubscriptionEndedEvent(SipPresenceSubscription source, Presence.PresenceEvents.PresenceSubscriptionEndedEvent event);
}
