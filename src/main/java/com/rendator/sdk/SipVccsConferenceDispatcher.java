/*
 * Routes one Message.Events batch to the conference handlers of the phone it names. When the batch
 * has a vccsConference part, the phone is found from its phoneHandle and the module from
 * SipVccsConferenceApi.get. Then each event field is tested in a fixed order. Every field that is
 * set is wrapped in its VccsConference class and passed, with the module, to every registered
 * handler. A batch with several fields set produces several callbacks, in the order of the checks
 * below.
 */
package com.rendator.sdk;

import com.rendator.sdk.handler.SipVccsConferenceHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.VccsConference;
import com.rendator.sdk.pb.nano.Vccsconference;

class SipVccsConferenceDispatcher implements HandlerDispatcher.ModuleDispatcher {
	@Override
	public void dispatch(Message.Events events) {
		// Batches without a conference part are ignored entirely.
		if (events.vccsConference != null) {
			Vccsconference.VccsConferenceEvents vccsConferenceEvents = events.vccsConference;
			// The lookup happens once per batch, and every event field below is delivered through
			// this one module and its handlers.
			final SipVccsConferenceApi sipVccsConference = SipVccsConferenceApi
					.get(SipPhone.find(vccsConferenceEvents.phoneHandle));

			// The wrapper is built inside the loop, so each handler gets its own instance around
			// the same nano message. getHandlers is called again for each field, so a handler
			// added or removed during a callback takes effect from the next field's loop.
			if (vccsConferenceEvents.onSubscribe != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onSubscribe(sipVccsConference,
							new VccsConference.OnSubscribe(vccsConferenceEvents.onSubscribe));
				}
			}

			// Success and failure fields are checked independently rather than as else-if, so a
			// batch setting both would deliver both callbacks, success first.
			if (vccsConferenceEvents.onSubscribeFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onSubscribeFailure(
							sipVccsConference,
							new VccsConference.OnSubscribeFailure(
									vccsConferenceEvents.onSubscribeFailure));
				}
			}
			if (vccsConferenceEvents.onUnsubscribe != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onUnsubscribe(sipVccsConference,
							new VccsConference.OnUnsubscribe(
									vccsConferenceEvents.onUnsubscribe));
				}
			}
			if (vccsConferenceEvents.onUnsubscribeFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onUnsubscribeFailure(
							sipVccsConference,
							new VccsConference.OnUnsubscribeFailure(
									vccsConferenceEvents.onUnsubscribeFailure));
				}
			}
			// A batch carrying both a list update and a participant update calls
			// onConferenceListUpdated on every handler before any onParticipantListUpdated,
			// because the checks run in this order.
			if (vccsConferenceEvents.onConferenceListUpdated != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onConferenceListUpdated(
							sipVccsConference,
							new VccsConference.OnConferenceListUpdated(
									vccsConferenceEvents.onConferenceListUpdated));
				}
			}
			if (vccsConferenceEvents.onQueryConferenceListFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onQueryConferenceListFailure(
							sipVccsConference,
							new VccsConference.OnQueryConferenceListFailure(
									vccsConferenceEvents.onQueryConferenceListFailure));
				}
			}
			if (vccsConferenceEvents.onParticipantListUpdated != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onParticipantListUpdated(
							sipVccsConference,
							new VccsConference.OnParticipantListUpdated(
									vccsConferenceEvents.onParticipantListUpdated));
				}
			}
			if (vccsConferenceEvents.onSetConferenceModeFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onSetConferenceModeFailure(
							sipVccsConference,
							new VccsConference.OnSetConferenceModeFailure(
									vccsConferenceEvents.onSetConferenceModeFailure));
				}
			}
			if (vccsConferenceEvents.onKickParticipantFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onKickParticipantFailure(
							sipVccsConference,
							new VccsConference.OnKickParticipantFailure(
									vccsConferenceEvents.onKickParticipantFailure));
				}
			}
			if (vccsConferenceEvents.onMuteParticipantFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onMuteParticipantFailure(
							sipVccsConference,
							new VccsConference.OnMuteParticipantFailure(
									vccsConferenceEvents.onMuteParticipantFailure));
				}
			}
			if (vccsConferenceEvents.onSetIsRecordingFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onSetIsRecordingFailure(
							sipVccsConference,
							new VccsConference.OnSetIsRecordingFailure(
									vccsConferenceEvents.onSetIsRecordingFailure));
				}
			}
			if (vccsConferenceEvents.onXMPPAccountInfo != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onXMPPAccountInfo(sipVccsConference,
							new VccsConference.OnXMPPAccountInfo(
									vccsConferenceEvents.onXMPPAccountInfo));
				}
			}
			if (vccsConferenceEvents.onXMPPAccountInfoFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onXMPPAccountInfoFailure(
							sipVccsConference,
							new VccsConference.OnXMPPAccountInfoFailure(
									vccsConferenceEvents.onXMPPAccountInfoFailure));
				}
			}
			// Screen-share events come last. A batch carrying a presenter change and a config
			// change calls onSetScreenSharePresenter on every handler before any
			// onScreenShareConfigChanged.
			if (vccsConferenceEvents.onSetScreenSharePresenter != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onSetScreenSharePresenter(
							sipVccsConference,
							new VccsConference.OnSetScreenSharePresenter(
									vccsConferenceEvents.onSetScreenSharePresenter));
				}
			}
			if (vccsConferenceEvents.onScreenShareConfigChanged != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onScreenShareConfigChanged(
							sipVccsConference,
							new VccsConference.OnScreenShareConfigChanged(
									vccsConferenceEvents.onScreenShareConfigChanged));
				}
			}
			if (vccsConferenceEvents.onScreenShareCommandFailure != null) {
				for (SipVccsConferenceHandler handler : sipVccsConference
						.getHandlers()) {
					handler.onScreenShareCommandFailure(
							sipVccsConference,
							new VccsConference.OnScreenShareCommandFailure(
									vccsConferenceEvents.onScreenShareCommandFailure));
				}
			}
		}
	}

}
