// Stands in for the SDK handler interface RcsProvisionHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.RcsProvision;
import com.rendator.sdk.pb.Provision;

public interface RcsProvisionHandler {
    void onRcsProvisionStatusChangedEvent(RcsProvision source, Provision.ProvisionEvents.RcsProvisionStatusChangedEvent event);
    void onRcsProvisionUserMessageEvent(RcsProvision source, Provision.ProvisionEvents.RcsProvisionUserMessageEvent event);
}
