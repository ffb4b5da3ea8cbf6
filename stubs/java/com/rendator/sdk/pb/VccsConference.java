// Stands in for the SDK's pb.VccsConference event wrappers, each around its nano event.

package com.rendator.sdk.pb;

import com.rendator.sdk.pb.nano.Vccsconference;

public final class VccsConference {
    private VccsConference() {}

    public static class OnSubscribe {
        private final Vccsconference.OnSubscribe nano;
        public OnSubscribe(Vccsconference.OnSubscribe nano) { this.nano = nano; }
        public Vccsconference.OnSubscribe getNano() { return nano; }
    }

    public static class OnSubscribeFailure {
        private final Vccsconference.OnSubscribeFailure nano;
        public OnSubscribeFailure(Vccsconference.OnSubscribeFailure nano) { this.nano = nano; }
        public Vccsconference.OnSubscribeFailure getNano() { return nano; }
    }

    public static class OnUnsubscribe {
        private final Vccsconference.OnUnsubscribe nano;
        public OnUnsubscribe(Vccsconference.OnUnsubscribe nano) { this.nano = nano; }
        public Vccsconference.OnUnsubscribe getNano() { return nano; }
    }

    public static class OnUnsubscribeFailure {
        private final Vccsconference.OnUnsubscribeFailure nano;
        public OnUnsubscribeFailure(Vccsconference.OnUnsubscribeFailure nano) { this.nano = nano; }
        public Vccsconference.OnUnsubscribeFailure getNano() { return nano; }
    }

    public static class OnConferenceListUpdated {
        private final Vccsconference.OnConferenceListUpdated nano;
        public OnConferenceListUpdated(Vccsconference.OnConferenceListUpdated nano) { this.nano = nano; }
        public Vccsconference.OnConferenceListUpdated getNano() { return nano; }
    }

    public static class OnQueryConferenceListFailure {
        private final Vccsconference.OnQueryConferenceListFailure nano;
        public OnQueryConferenceListFailure(Vccsconference.OnQueryConferenceListFailure nano) { this.nano = nano; }
        public Vccsconference.OnQueryConferenceListFailure getNano() { return nano; }
    }

    public static class OnParticipantListUpdated {
        private final Vccsconference.OnParticipantListUpdated nano;
        public OnParticipantListUpdated(Vccsconference.OnParticipantListUpdated nano) { this.nano = nano; }
        public Vccsconference.OnParticipantListUpdated getNano() { return nano; }
    }

    public static class OnSetConferenceModeFailure {
        private final Vccsconference.OnSetConferenceModeFailure nano;
        public OnSetConferenceModeFailure(Vccsconference.OnSetConferenceModeFailure nano) { this.nano = nano; }
        public Vccsconference.OnSetConferenceModeFailure getNano() { return nano; }
    }

    public static class OnKickParticipantFailure {
        private final Vccsconference.OnKickParticipantFailure nano;
        public OnKickParticipantFailure(Vccsconference.OnKickParticipantFailure nano) { this.nano = nano; }
        public Vccsconference.OnKickParticipantFailure getNano() { return nano; }
    }

    public static class OnMuteParticipantFailure {
        private final Vccsconference.OnMuteParticipantFailure nano;
        public OnMuteParticipantFailure(Vccsconference.OnMuteParticipantFailure nano) { this.nano = nano; }
        public Vccsconference.OnMuteParticipantFailure getNano() { return nano; }
    }

    public static class OnSetIsRecordingFailure {
        private final Vccsconference.OnSetIsRecordingFailure nano;
        public OnSetIsRecordingFailure(Vccsconference.OnSetIsRecordingFailure nano) { this.nano = nano; }
        public Vccsconference.OnSetIsRecordingFailure getNano() { return nano; }
    }

    public static class OnXMPPAccountInfo {
        private final Vccsconference.OnXMPPAccountInfo nano;
        public OnXMPPAccountInfo(Vccsconference.OnXMPPAccountInfo nano) { this.nano = nano; }
        public Vccsconference.OnXMPPAccountInfo getNano() { return nano; }
    }

    public static class OnXMPPAccountInfoFailure {
        private final Vccsconference.OnXMPPAccountInfoFailure nano;
        public OnXMPPAccountInfoFailure(Vccsconference.OnXMPPAccountInfoFailure nano) { this.nano = nano; }
        public Vccsconference.OnXMPPAccountInfoFailure getNano() { return nano; }
    }

    public static class OnSetScreenSharePresenter {
        private final Vccsconference.OnSetScreenSharePresenter nano;
        public OnSetScreenSharePresenter(Vccsconference.OnSetScreenSharePresenter nano) { this.nano = nano; }
        public Vccsconference.OnSetScreenSharePresenter getNano() { return nano; }
    }

    public static class OnScreenShareConfigChanged {
        private final Vccsconference.OnScreenShareConfigChanged nano;
        public OnScreenShareConfigChanged(Vccsconference.OnScreenShareConfigChanged nano) { this.nano = nano; }
        public Vccsconference.OnScreenShareConfigChanged getNano() { return nano; }
    }

    public static class OnScreenShareCommandFailure {
        private final Vccsconference.OnScreenShareCommandFailure nano;
        public OnScreenShareCommandFailure(Vccsconference.OnScreenShareCommandFailure nano) { this.nano = nano; }
        public Vccsconference.OnScreenShareCommandFailure getNano() { return nano; }
    }
}
