// Stands in for the SDK's pb.nano.Presence messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb.nano;

public final class Presence {
    private Presence() {}
    public static class StatusUpdate {
        public String note = "";
    }
}
