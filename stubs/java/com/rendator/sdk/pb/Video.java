// Stands in for the SDK's pb.Video messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Video {
    private Video() {}
    public static class VideoCodecInfo {
        private int id = 0;
        private String codecName = "";
        private int payloadType = 0;
        public int getId() { return this.id; }
        public VideoCodecInfo setId(int value) { this.id = value; return this; }
        public String getCodecName() { return this.codecName; }
        public VideoCodecInfo setCodecName(String value) { this.codecName = value; return this; }
        public int getPayloadType() { return this.payloadType; }
        public VideoCodecInfo setPayloadType(int value) { this.payloadType = value; return this; }
    }
    public static class VideoDeviceInfo {
        private int cameraIndex = 0;
        private int orientation = 0;
        public int getCameraIndex() { return this.cameraIndex; }
        public VideoDeviceInfo setCameraIndex(int value) { this.cameraIndex = value; return this; }
        public int getOrientation() { return this.orientation; }
        public VideoDeviceInfo setOrientation(int value) { this.orientation = value; return this; }
    }
    public static final class VideoEvents {
        private VideoEvents() {}
        public static class VideoCodecListUpdatedEvent {
            private final List<VideoCodecInfo> codecInfo = new ArrayList<VideoCodecInfo>();
            /**
             * Returns the stub's own ArrayList, so a caller can add to or clear the codec list
             * through it. A protobuf-generated message returns an unmodifiable list here, which
             * throws on such changes.
             */
            public List<VideoCodecInfo> getCodecInfoList() { return this.codecInfo; }
            public int getCodecInfoCount() { return this.codecInfo.size(); }
            public VideoCodecInfo getCodecInfo(int index) { return this.codecInfo.get(index); }
            public VideoCodecListUpdatedEvent addCodecInfo(VideoCodecInfo value) { this.codecInfo.add(value); return this; }
            public VideoCodecListUpdatedEvent clearCodecInfo() { this.codecInfo.clear(); return this; }
        }
        public static class VideoDeviceListUpdatedEvent {
            private final List<VideoDeviceInfo> deviceInfo = new ArrayList<VideoDeviceInfo>();
            public List<VideoDeviceInfo> getDeviceInfoList() { return this.deviceInfo; }
            public int getDeviceInfoCount() { return this.deviceInfo.size(); }
            public VideoDeviceInfo getDeviceInfo(int index) { return this.deviceInfo.get(index); }
            public VideoDeviceListUpdatedEvent addDeviceInfo(VideoDeviceInfo value) { this.deviceInfo.add(value); return this; }
            public VideoDeviceListUpdatedEvent clearDeviceInfo() { this.deviceInfo.clear(); return this; }
        }
    }
}
