// Stands in for the SDK handler interface SipAudioHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipAudio;
import com.rendator.sdk.pb.Audio;

public interface SipAudioHandler {
    void onAudioDeviceListUpdatedEvent(SipAudio source, Audio.AudioEvents.AudioDeviceListUpdatedEvent event);
    void onAudioCodecListUpdatedEvent(SipAudio source, Audio.AudioEvents.AudioCodecListUpdatedEvent event);
    void onAudioDeviceVolumeEvent(SipAudio source, Audio.AudioEvents.AudioDeviceVolumeEvent event);
    void onAudioDeviceLevelChangeEvent(SipAudio source, Audio.AudioEvents.AudioDeviceLevelChangeEvent event);
    void onPlaySoundCompleteEvent(SipAudio source, Audio.AudioEvents.PlaySoundCompleteEvent event);
    void onPlaySoundFailureEvent(SipAudio source, Audio.AudioEvents.PlaySoundFailureEvent event);

    class SipAudioHandlerAdapter implements SipAudioHandler {
        @Override public void onAudioDeviceListUpdatedEvent(SipAudio source, Audio.AudioEvents.AudioDeviceListUpdatedEvent event) {}
        @Override public void onAudioCodecListUpdatedEvent(SipAudio source, Audio.AudioEvents.AudioCodecListUpdatedEvent event) {}
        @Override public void onAudioDeviceVolumeEvent(SipAudio source, Audio.AudioEvents.AudioDeviceVolumeEvent event) {}
        @Override public void onAudioDeviceLevelChangeEvent(SipAudio source, Audio.AudioEvents.AudioDeviceLevelChangeEvent event) {}
        @Override public void onPlaySoundCompleteEvent(SipAudio source, Audio.AudioEvents.PlaySoundCompleteEvent event) {}
        @Override public void onPlaySoundFailureEvent(SipAudio source, Audio.AudioEvents.PlaySoundFailureEvent event) {}
    }
}
