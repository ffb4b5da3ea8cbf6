// Stands in for the SDK's pb.Media messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

public final class Media {
    private Media() {}
    public static class MediaStackSettings {
        private final com.rendator.sdk.pb.nano.Media.MediaStackSettings nano = new com.rendator.sdk.pb.nano.Media.MediaStackSettings();
        public com.rendator.sdk.pb.nano.Media.MediaStackSettings getNano() { return nano; }
        public int getStreamType() { return nano.streamType; }
        public MediaStackSettings setStreamType(int value) { nano.streamType = value; return this; }
    }
}
