// Stands in for the SDK's pb.nano.Vccsconference messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb.nano;

/**
 * Holds conference API requests and conference events as classes with public fields and no
 * methods. Handles start at 0, strings at "", nested request and event fields at null and repeated
 * fields at empty arrays. A caller fills a request by assigning the fields directly.
 */
public final class Vccsconference {
    private Vccsconference() {}
    public static class ScreenSharingInfo {
        public int vccsConferenceParticipantHandle = 0;
    }
    public static class VccsConferenceApi {
        public int phoneHandle = 0;
        public VccsConferenceApi.AttachAccount attachAccount = null;
        public VccsConferenceApi.Subscribe subscribe = null;
        public VccsConferenceApi.Subscribe2 subscribe2 = null;
        public VccsConferenceApi.Unsubscribe unsubscribe = null;
        public VccsConferenceApi.QueryConferenceList queryConferenceList = null;
        public VccsConferenceApi.QueryConferenceDetails queryConferenceDetails = null;
        public VccsConferenceApi.QueryConferenceInvite queryConferenceInvite = null;
        public VccsConferenceApi.SetParticipantLock setParticipantLock = null;
        public VccsConferenceApi.SetHosted setHosted = null;
        public VccsConferenceApi.SetMuteOthers setMuteOthers = null;
        public VccsConferenceApi.SetMuteLock setMuteLock = null;
        public VccsConferenceApi.KickParticipant kickParticipant = null;
        public VccsConferenceApi.MuteParticipant muteParticipant = null;
        public VccsConferenceApi.SetIsRecording setIsRecording = null;
        public VccsConferenceApi.GetXMPPAccountInfo getXMPPAccountInfo = null;
        public VccsConferenceApi.SetScreenSharePresenter setScreenSharePresenter = null;
        public VccsConferenceApi.StartScreenShare startScreenShare = null;
        public VccsConferenceApi.StopScreenShare stopScreenShare = null;
        public static class AttachAccount {
            public int vccsAccountHandle = 0;
        }
        public static class Subscribe {
            public int vccsAccountHandle = 0;
            public String bridge = "";
            public String pin = "";
            public int participantType = 0;
            public int capabilities = 0;
        }
        public static class Subscribe2 {
            public int vccsAccountHandle = 0;
            public String conferenceCode = "";
            public int participantType = 0;
            public int capabilities = 0;
        }
        public static class Unsubscribe {
            public int vccsAccountHandle = 0;
            public String bridge = "";
        }
        public static class QueryConferenceList {
            public int vccsAccountHandle = 0;
        }
        public static class QueryConferenceDetails {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
        }
        public static class QueryConferenceInvite {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
        }
        public static class SetParticipantLock {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public boolean locked = false;
        }
        public static class SetHosted {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public boolean hosted = false;
        }
        public static class SetMuteOthers {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public boolean mute = false;
        }
        public static class SetMuteLock {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public boolean mute = false;
        }
        public static class KickParticipant {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public int vccsConferenceParticipantHandle = 0;
        }
        public static class MuteParticipant {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public int vccsConferenceParticipantHandle = 0;
            public boolean mute = false;
        }
        public static class SetIsRecording {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public int vccsConferenceParticipantHandle = 0;
            public boolean isRecording = false;
        }
        public static class GetXMPPAccountInfo {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public boolean guestAccount = false;
        }
        public static class SetScreenSharePresenter {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public int vccsConferenceParticipantHandle = 0;
            public ScreenSharingInfo[] infoList = new ScreenSharingInfo[0];
        }
        public static class StartScreenShare {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public int vccsConferenceParticipantHandle = 0;
            public String screenSharingURL = "";
            public ScreenSharingInfo[] infoList = new ScreenSharingInfo[0];
        }
        public static class StopScreenShare {
            public int vccsAccountHandle = 0;
            public int vccsConferenceHandle = 0;
            public int vccsConferenceParticipantHandle = 0;
        }
    }
    public static class VccsConferenceEvents {
        public int phoneHandle = 0;
        /**
         * Every event field starts null, and nothing in this stub sets any of them or checks how
         * many are set.
         */
        public OnSubscribe onSubscribe = null;
        public OnSubscribeFailure onSubscribeFailure = null;
        public OnUnsubscribe onUnsubscribe = null;
        public OnUnsubscribeFailure onUnsubscribeFailure = null;
        public OnConferenceListUpdated onConferenceListUpdated = null;
        public OnQueryConferenceListFailure onQueryConferenceListFailure = null;
        public OnParticipantListUpdated onParticipantListUpdated = null;
        public OnSetConferenceModeFailure onSetConferenceModeFailure = null;
        public OnKickParticipantFailure onKickParticipantFailure = null;
        public OnMuteParticipantFailure onMuteParticipantFailure = null;
        public OnSetIsRecordingFailure onSetIsRecordingFailure = null;
        public OnXMPPAccountInfo onXMPPAccountInfo = null;
        public OnXMPPAccountInfoFailure onXMPPAccountInfoFailure = null;
        public OnSetScreenSharePresenter onSetScreenSharePresenter = null;
        public OnScreenShareConfigChanged onScreenShareConfigChanged = null;
        public OnScreenShareCommandFailure onScreenShareCommandFailure = null;
    }
    public static class OnSubscribe {
        public int vccsAccountHandle = 0;
        public int vccsConferenceHandle = 0;
        public String bridge = "";
    }
    /**
     * This stub defines no fields, so whatever data the SDK's failure event carries has no
     * counterpart here.
     */
    public static class OnSubscribeFailure {
    }
    public static class OnUnsubscribe {
        public int vccsAccountHandle = 0;
        public String bridge = "";
    }
    public static class OnUnsubscribeFailure {
    }
    public static class OnConferenceListUpdated {
        public int vccsAccountHandle = 0;
        public int[] vccsConferenceHandles = new int[0];
    }
    public static class OnQueryConferenceListFailure {
    }
    public static class OnParticipantListUpdated {
    }
    public static class OnSetConferenceModeFailure {
    }
    public static class OnKickParticipantFailure {
    }
    public static class OnMuteParticipantFailure {
    }
    public static class OnSetIsRecordingFailure {
    }
    public static class OnXMPPAccountInfo {
    }
    public static class OnXMPPAccountInfoFailure {
    }
    public static class OnSetScreenSharePresenter {
    }
    public static class OnScreenShareConfigChanged {
    }
    public static class OnScreenShareCommandFailure {
    }
}
