// Stands in for the SDK handler interface RcsCapabilityHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.RcsCapabilityApi;
import com.rendator.sdk.pb.Rcscapability;

public interface RcsCapabilityHandler {
    void onCapabilityStatusEvent(RcsCapabilityApi source, Rcscapability.RcsCapabilityEvents.CapabilityStatusEvent event);
}
