// Stands in for the SDK's pb.nano.Media messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb.nano;

public final class Media {
    private Media() {}
    public static class MediaStackSettings {
        public int streamType = 0;
    }
}
