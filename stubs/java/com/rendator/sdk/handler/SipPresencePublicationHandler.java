// Stands in for the SDK handler interface SipPresencePublicationHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipPresencePublication;
import com.rendator.sdk.pb.Presence;

public interface SipPresencePublicationHandler {
    void onPublicationSuccess(SipPresencePublication source, Presence.PresenceEvents.PresencePublicationSuccessEvent event);
    void onPublicationFailure(SipPresencePublication source, Presence.PresenceEvents.PresencePublicationFailureEvent event);
    void onPublicationRemove(SipPresencePublication source, Presence.PresenceEvents.PresencePublicationRemoveEvent event);
}
