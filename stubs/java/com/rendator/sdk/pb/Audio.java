// Stands in for the SDK's pb.Audio messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holders for audio codec, device, gain and event data. Each field starts as zero, false,
 * an empty string or a new nested holder. Each setter changes the object in place and returns it,
 * so calls can be chained. The two list-bearing events return their live ArrayList, so edits made
 * through getCodecInfoList or getDeviceInfoList change the event itself. Their index getters throw
 * IndexOutOfBoundsException past the count. Several event classes carry no fields at all.
 */
public final class Audio {
    private Audio() {}
    public static class AudioCodecInfo {
        private int id = 0;
        private String codecName = "";
        private int payloadType = 0;
        public int getId() { return this.id; }
        public AudioCodecInfo setId(int value) { this.id = value; return this; }
        public String getCodecName() { return this.codecName; }
        public AudioCodecInfo setCodecName(String value) { this.codecName = value; return this; }
        public int getPayloadType() { return this.payloadType; }
        public AudioCodecInfo setPayloadType(int value) { this.payloadType = value; return this; }
    }
    public static class AudioDeviceInfo {
        private int id = 0;
        private String friendlyName = "";
        private int role = 0;
        public int getId() { return this.id; }
        public AudioDeviceInfo setId(int value) { this.id = value; return this; }
        public String getFriendlyName() { return this.friendlyName; }
        public AudioDeviceInfo setFriendlyName(String value) { this.friendlyName = value; return this; }
        public int getRole() { return this.role; }
        public AudioDeviceInfo setRole(int value) { this.role = value; return this; }
    }
    public static final class AudioEvents {
        private AudioEvents() {}
        public static class AudioCodecListUpdatedEvent {
            private final List<AudioCodecInfo> codecInfo = new ArrayList<AudioCodecInfo>();
            public List<AudioCodecInfo> getCodecInfoList() { return this.codecInfo; }
            public int getCodecInfoCount() { return this.codecInfo.size(); }
            public AudioCodecInfo getCodecInfo(int index) { return this.codecInfo.get(index); }
            public AudioCodecListUpdatedEvent addCodecInfo(AudioCodecInfo value) { this.codecInfo.add(value); return this; }
            public AudioCodecListUpdatedEvent clearCodecInfo() { this.codecInfo.clear(); return this; }
        }
        public static class AudioDeviceLevelChangeEvent {
        }
        public static class AudioDeviceListUpdatedEvent {
            private final List<AudioDeviceInfo> deviceInfo = new ArrayList<AudioDeviceInfo>();
            public List<AudioDeviceInfo> getDeviceInfoList() { return this.deviceInfo; }
            public int getDeviceInfoCount() { return this.deviceInfo.size(); }
            public AudioDeviceInfo getDeviceInfo(int index) { return this.deviceInfo.get(index); }
            public AudioDeviceListUpdatedEvent addDeviceInfo(AudioDeviceInfo value) { this.deviceInfo.add(value); return this; }
            public AudioDeviceListUpdatedEvent clearDeviceInfo() { this.deviceInfo.clear(); return this; }
        }
        public static class AudioDeviceVolumeEvent {
            private boolean micMuted = false;
            public boolean getMicMuted() { return this.micMuted; }
            public AudioDeviceVolumeEvent setMicMuted(boolean value) { this.micMuted = value; return this; }
        }
        public static class PlaySoundCompleteEvent {
        }
        public static class PlaySoundFailureEvent {
        }
    }
    public static class GainSettings {
        private GainSettings.GainConfig rxConfig = new GainSettings.GainConfig();
        private GainSettings.GainConfig txConfig = new GainSettings.GainConfig();
        private GainSettings.SpeakerGainConfig spkConfig = new GainSettings.SpeakerGainConfig();
        public GainSettings.GainConfig getRxConfig() { return this.rxConfig; }
        public GainSettings setRxConfig(GainSettings.GainConfig value) { this.rxConfig = value; return this; }
        public GainSettings.GainConfig getTxConfig() { return this.txConfig; }
        public GainSettings setTxConfig(GainSettings.GainConfig value) { this.txConfig = value; return this; }
        public GainSettings.SpeakerGainConfig getSpkConfig() { return this.spkConfig; }
        public GainSettings setSpkConfig(GainSettings.SpeakerGainConfig value) { this.spkConfig = value; return this; }
        public static class GainConfig {
            private int mode = 0;
            private int targetLeveldB = 0;
            private int compressionGaindB = 0;
            public int getMode() { return this.mode; }
            public GainConfig setMode(int value) { this.mode = value; return this; }
            public int getTargetLeveldB() { return this.targetLeveldB; }
            public GainConfig setTargetLeveldB(int value) { this.targetLeveldB = value; return this; }
            public int getCompressionGaindB() { return this.compressionGaindB; }
            public GainConfig setCompressionGaindB(int value) { this.compressionGaindB = value; return this; }
        }
        public static class SpeakerGainConfig {
            private boolean enabled = false;
            public boolean getEnabled() { return this.enabled; }
            public SpeakerGainConfig setEnabled(boolean value) { this.enabled = value; return this; }
        }
    }
}
