// Stands in for the SDK's pb.VccsAccount messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

public final class VccsAccount {
    private VccsAccount() {}
    public static class VccsAccountStateChangedEvent {
    }
    public static class onErrorEvent {
    }
}
