// Stands in for the SDK handler interface SipVccsConferenceHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.pb.VccsConference;

public interface SipVccsConferenceHandler {
    int onSubscribe(SipVccsConferenceApi source, VccsConference.OnSubscribe event);
    int onSubscribeFailure(SipVccsConferenceApi source, VccsConference.OnSubscribeFailure event);
    int onUnsubscribe(SipVccsConferenceApi source, VccsConference.OnUnsubscribe event);
    int onUnsubscribeFailure(SipVccsConferenceApi source, VccsConference.OnUnsubscribeFailure event);
    int onConferenceListUpdated(SipVccsConferenceApi source, VccsConference.OnConferenceListUpdated event);
    int onQueryConferenceListFailure(SipVccsConferenceApi source, VccsConference.OnQueryConferenceListFailure event);
    int onParticipantListUpdated(SipVccsConferenceApi source, VccsConference.OnParticipantListUpdated event);
    int onSetConferenceModeFailure(SipVccsConferenceApi source, VccsConference.OnSetConferenceModeFailure event);
    int onKickParticipantFailure(SipVccsConferenceApi source, VccsConference.OnKickParticipantFailure event);
    int onMuteParticipantFailure(SipVccsConferenceApi source, VccsConference.OnMuteParticipantFailure event);
    int onSetIsRecordingFailure(SipVccsConferenceApi source, VccsConference.OnSetIsRecordingFailure event);
    int onXMPPAccountInfo(SipVccsConferenceApi source, VccsConference.OnXMPPAccountInfo event);
    int onXMPPAccountInfoFailure(SipVccsConferenceApi source, VccsConference.OnXMPPAccountInfoFailure event);
    int onSetScreenSharePresenter(SipVccsConferenceApi source, VccsConference.OnSetScreenSharePresenter event);
    int onScreenShareConfigChanged(SipVccsConferenceApi source, VccsConference.OnScreenShareConfigChanged event);
    int onScreenShareCommandFailure(SipVccsConferenceApi source, VccsConference.OnScreenShareCommandFailure event);
}
