// Stands in for the SDK's pb.Rcscapability messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Rcscapability {
    private Rcscapability() {}
    public static final class RcsCapabilityEvents {
        private RcsCapabilityEvents() {}
        public static class CapabilityStatusEvent {
            private String address = "";
            private final List<Integer> capabilities = new ArrayList<Integer>();
            public String getAddress() { return this.address; }
            public CapabilityStatusEvent setAddress(String value) { this.address = value; return this; }
            public List<Integer> getCapabilitiesList() { return this.capabilities; }
            public CapabilityStatusEvent addCapabilities(int value) { this.capabilities.add(value); return this; }
        }
    }
}
