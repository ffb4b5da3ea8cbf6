/*
 * Turns conference operations for one SipPhone into request messages: each public method fills one
 * sub-message of a fresh VccsConferenceApi, and send stamps the phone handle on it, wraps it in a
 * Message.Api and passes it to SipSdk.send. Each method returns the handle field of that send
 * result. Instances come only from get, whose builder creates one after
 * ApiModule.isModuleAvailable accepts a probe message for the phone. addHandler does two things:
 * it registers a listener in the local set and sends an attachAccount request. The dispatcher
 * later reads that set through getHandlers to deliver incoming events.
 */
package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipVccsConferenceHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Vccsconference;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class SipVccsConferenceApi extends ApiModule {

	/**
	 * Participant type codes carried in the participantType field of Subscribe and Subscribe2; the
	 * short overloads of both send ParticipantType_BriaMobile, value 4.
	 */
	public static final int ParticipantType_Unknown = 0;
	public static final int ParticipantType_DialIn = 1;
	public static final int ParticipantType_Web = 2;
	public static final int ParticipantType_BriaDesktop = 3;
	public static final int ParticipantType_BriaMobile = 4;
	public static final int ParticipantType_BriaTablet = 5;

	/**
	 * The client is Bria.
	 */
	public static final int CAPABILITY_CLIENT_IS_BRIA = 1 << 0;
	/**
	 * The device can send audio to the conference.
	 */
	public static final int CAPABILITY_SUPPORTS_SEND_AUDIO = 1 << 1;
	/**
	 * The device can send video to the conference.
	 */
	public static final int CAPABILITY_SUPPORTS_SEND_VIDEO = 1 << 2;
	/**
	 * The device can operate as screen sharing presenter.
	 */
	public static final int CAPABILITY_SUPPORTS_SEND_SCREENSHARE = 1 << 3;
	/**
	 * The device can send instant messages.
	 */
	public static final int CAPABILITY_SUPPORTS_SEND_IM = 1 << 4;

	/**
	 * The phone whose handle send writes into every outgoing request.
	 */
	private final SipPhone phone;
	/**
	 * Listeners added by addHandler; being a set, adding the same handler twice keeps a single
	 * entry, so one removeHandler call drops it.
	 */
	private final Collection<SipVccsConferenceHandler> handlers = new HashSet<SipVccsConferenceHandler>();

	/**
	 * Private so that instances are made only by the builder in get, after the availability check.
	 */
	private SipVccsConferenceApi(SipPhone phone) {
		this.phone = phone;
	}

	/**
	 * Returns whatever phone.getModule yields for this class; the builder below is handed over for
	 * when a module has to be created, and it produces null when the probe is rejected.
	 */
	public static SipVccsConferenceApi get(final SipPhone phone) {
		return (SipVccsConferenceApi) phone.getModule(SipVccsConferenceApi.class,
				new ApiModule.ModuleBuilder<SipVccsConferenceApi>() {
					@Override
					public SipVccsConferenceApi build() {
						// check whether the vccsConference module is available for this phone
						Log.w("VCCS", "SipVccsAccountApi build ");
						// Probe request: an otherwise empty VccsConferenceApi carrying only the
						// phone handle, which is what isModuleAvailable inspects.
						Message.Api api = new Message.Api();
						api.vccsConference = new Vccsconference.VccsConferenceApi();
						api.vccsConference.phoneHandle = phone.handle();

						// Stays null unless the probe succeeds, so an unavailable module makes the
						// builder return null instead of an instance.
						SipVccsConferenceApi module = null;
						if (ApiModule.isModuleAvailable(api)) {
							Log.w("VCCS",
									"SipVccsConferenceApi module available ");
							module = new SipVccsConferenceApi(phone);
						}
						return module;
					}
				});
	}

	protected SipPhone getPhone() {
		return phone;
	}

	/**
	 * Common exit for every request: it overwrites phoneHandle with this phone's handle, so
	 * callers never set it, and each call wraps the given sub-message in a new Message.Api.
	 */
	private Message.Result send(Vccsconference.VccsConferenceApi vccsConferenceApi) {
		Message.Api api = new Message.Api();
		api.vccsConference = vccsConferenceApi;
		api.vccsConference.phoneHandle = phone.handle();
		return SipSdk.send(api);
	}

	/**
	 * The dispatcher iterates the returned copy, so a handler may add or remove handlers during a
	 * callback without disturbing that loop; the change is seen on the next getHandlers call.
	 */
	public HashSet<SipVccsConferenceHandler> getHandlers() {
		// return a copy to decouple the iterator
		return new HashSet<SipVccsConferenceHandler>(handlers);
	}

	/**
	 * The handler goes into the set and an attachAccount request for accountHandle is sent on
	 * every call, even when the handler was already present. The returned registration's
	 * removeHandler only takes the handler out of the local set and sends no request.
	 */
	public HandlerRegistration addHandler(int accountHandle,
			final SipVccsConferenceHandler handler) {
		handlers.add(handler);

		HandlerRegistration result = new HandlerRegistration() {
			@Override
			public void removeHandler() {
				SipVccsConferenceApi.this.removeHandler(handler);
			}
		};

		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.attachAccount = new Vccsconference.VccsConferenceApi.AttachAccount();
		vccsConferenceApi.attachAccount.vccsAccountHandle = accountHandle;
		// The result of the attach request is discarded; the registration is returned whatever
		// send reports.
		send(vccsConferenceApi);
		return result;
	}

	public void removeHandler(SipVccsConferenceHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * Maps null to the empty string so these string fields of a request are never null; any
	 * non-null input, including an empty string, passes through unchanged.
	 */
	private String CONVERT_IF_NULL(String in) {
		return in == null ? "" : in;
	}

	/**
	 * Defaults to participant type 4 (BriaMobile) and capabilities 1|2|4|8 = 15, meaning client is
	 * Bria plus send audio, video and screenshare; the IM bit 16 is left clear.
	 */
	public int Subscribe(int accountHandle, String bridge, String pin) {
		return Subscribe(
				accountHandle,
				bridge,
				pin,
				ParticipantType_BriaMobile,
				CAPABILITY_CLIENT_IS_BRIA | CAPABILITY_SUPPORTS_SEND_AUDIO
						| CAPABILITY_SUPPORTS_SEND_VIDEO
						| CAPABILITY_SUPPORTS_SEND_SCREENSHARE);
	}

	/**
	 * A null bridge or pin is sent as an empty string. The participant type and the capabilities
	 * bits are sent exactly as given. The returned int is the result handle.
	 */
	public int Subscribe(int accountHandle, String bridge, String pin,
			int participantType, int capabilities) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.subscribe = new Vccsconference.VccsConferenceApi.Subscribe();
		vccsConferenceApi.subscribe.vccsAccountHandle = accountHandle;
		vccsConferenceApi.subscribe.bridge = CONVERT_IF_NULL(bridge);
		vccsConferenceApi.subscribe.pin = CONVERT_IF_NULL(pin);
		vccsConferenceApi.subscribe.participantType = participantType;
		vccsConferenceApi.subscribe.capabilities = capabilities;
		Message.Result subResult = send(vccsConferenceApi);
		return subResult.handle;
	}

	/**
	 * Same defaults as the short Subscribe: participant type 4 and capability mask 15.
	 */
	public int Subscribe2(int accountHandle, String conferenceCode) {
		return Subscribe2(
				accountHandle,
				conferenceCode,
				ParticipantType_BriaMobile,
				CAPABILITY_CLIENT_IS_BRIA | CAPABILITY_SUPPORTS_SEND_AUDIO
						| CAPABILITY_SUPPORTS_SEND_VIDEO
						| CAPABILITY_SUPPORTS_SEND_SCREENSHARE);
	}

	/**
	 * Variant of Subscribe that identifies the conference by one conferenceCode instead of bridge
	 * and pin; a null code is sent as an empty string, and type and capabilities go out as given.
	 */
	public int Subscribe2(int accountHandle, String conferenceCode,
			int participantType, int capabilities) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.subscribe2 = new Vccsconference.VccsConferenceApi.Subscribe2();
		vccsConferenceApi.subscribe2.vccsAccountHandle = accountHandle;
		vccsConferenceApi.subscribe2.conferenceCode = CONVERT_IF_NULL(conferenceCode);
		vccsConferenceApi.subscribe2.participantType = participantType;
		vccsConferenceApi.subscribe2.capabilities = capabilities;
		Message.Result subResult = send(vccsConferenceApi);
		return subResult.handle;
	}

	/**
	 * Identifies the subscription by account and bridge only; a null bridge becomes an empty
	 * string, the same conversion Subscribe applies.
	 */
	public int Unsubscribe(int accountHandle, String bridge) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.unsubscribe = new Vccsconference.VccsConferenceApi.Unsubscribe();
		vccsConferenceApi.unsubscribe.vccsAccountHandle = accountHandle;
		vccsConferenceApi.unsubscribe.bridge = CONVERT_IF_NULL(bridge);
		Message.Result unsubResult = send(vccsConferenceApi);
		return unsubResult.handle;
	}

	/**
	 * Only the result handle comes back here; conference list contents reach handlers through the
	 * dispatcher's onConferenceListUpdated callback.
	 */
	public int QueryConferenceList(int accountHandle) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.queryConferenceList = new Vccsconference.VccsConferenceApi.QueryConferenceList();
		vccsConferenceApi.queryConferenceList.vccsAccountHandle = accountHandle;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	/**
	 * Conference-scoped requests from here on carry both the account handle and the conference
	 * handle, and none of them check either value locally.
	 */
	public int QueryConferenceDetails(int accountHandle, int conferenceHandle) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.queryConferenceDetails = new Vccsconference.VccsConferenceApi.QueryConferenceDetails();
		vccsConferenceApi.queryConferenceDetails.vccsAccountHandle = accountHandle;
		vccsConferenceApi.queryConferenceDetails.vccsConferenceHandle = conferenceHandle;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	public int QueryConferenceInvite(int accountHandle, int conferenceHandle) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.queryConferenceInvite = new Vccsconference.VccsConferenceApi.QueryConferenceInvite();
		vccsConferenceApi.queryConferenceInvite.vccsAccountHandle = accountHandle;
		vccsConferenceApi.queryConferenceInvite.vccsConferenceHandle = conferenceHandle;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	/**
	 * Each setter below sends its boolean unchanged in a single request, so turning a setting off
	 * is the same call with false.
	 */
	public int SetParticipantLock(int accountHandle, int conferenceHandle,
			boolean lock) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.setParticipantLock = new Vccsconference.VccsConferenceApi.SetParticipantLock();
		vccsConferenceApi.setParticipantLock.vccsAccountHandle = accountHandle;
		vccsConferenceApi.setParticipantLock.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.setParticipantLock.locked = lock;

		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	public int SetHosted(int accountHandle, int conferenceHandle, boolean hosted) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.setHosted = new Vccsconference.VccsConferenceApi.SetHosted();
		vccsConferenceApi.setHosted.vccsAccountHandle = accountHandle;
		vccsConferenceApi.setHosted.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.setHosted.hosted = hosted;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	public int SetMuteOthers(int accountHandle, int conferenceHandle,
			boolean mute) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.setMuteOthers = new Vccsconference.VccsConferenceApi.SetMuteOthers();
		vccsConferenceApi.setMuteOthers.vccsAccountHandle = accountHandle;
		vccsConferenceApi.setMuteOthers.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.setMuteOthers.mute = mute;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	public int SetMuteLock(int accountHandle, int conferenceHandle,
			boolean mute) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.setMuteLock = new Vccsconference.VccsConferenceApi.SetMuteLock();
		vccsConferenceApi.setMuteLock.vccsAccountHandle = accountHandle;
		vccsConferenceApi.setMuteLock.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.setMuteLock.mute = mute;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	/**
	 * Participant-scoped requests add the participant handle as a third identifier next to account
	 * and conference.
	 */
	public int KickParticipant(int accountHandle, int conferenceHandle,
			int participantHandle) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.kickParticipant = new Vccsconference.VccsConferenceApi.KickParticipant();
		vccsConferenceApi.kickParticipant.vccsAccountHandle = accountHandle;
		vccsConferenceApi.kickParticipant.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.kickParticipant.vccsConferenceParticipantHandle = participantHandle;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	public int MuteParticipant(int accountHandle, int conferenceHandle,
			int participantHandle, boolean mute) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.muteParticipant = new Vccsconference.VccsConferenceApi.MuteParticipant();
		vccsConferenceApi.muteParticipant.vccsAccountHandle = accountHandle;
		vccsConferenceApi.muteParticipant.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.muteParticipant.vccsConferenceParticipantHandle = participantHandle;
		vccsConferenceApi.muteParticipant.mute = mute;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	public int SetIsRecording(int accountHandle, int conferenceHandle,
			int participantHandle, boolean isRecording) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.setIsRecording = new Vccsconference.VccsConferenceApi.SetIsRecording();
		vccsConferenceApi.setIsRecording.vccsAccountHandle = accountHandle;
		vccsConferenceApi.setIsRecording.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.setIsRecording.vccsConferenceParticipantHandle = participantHandle;
		vccsConferenceApi.setIsRecording.isRecording = isRecording;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	/**
	 * guestAccount is sent as given; the int returned is the send result handle, while account
	 * info events are delivered to handlers by the dispatcher's onXMPPAccountInfo callback.
	 */
	public int GetXMPPAccountInfo(int accountHandle, int conferenceHandle,
			boolean guestAccount) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.getXMPPAccountInfo = new Vccsconference.VccsConferenceApi.GetXMPPAccountInfo();
		vccsConferenceApi.getXMPPAccountInfo.vccsAccountHandle = accountHandle;
		vccsConferenceApi.getXMPPAccountInfo.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.getXMPPAccountInfo.guestAccount = guestAccount;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	/**
	 * infoList must be non-null because its size is read; it is copied into a new array of exactly
	 * that size, so an empty list sends an empty array and later changes to the list do not alter
	 * the request.
	 */
	public int SetScreenSharePresenter(int accountHandle, int conferenceHandle,
			int participantHandle, List<Vccsconference.ScreenSharingInfo> infoList) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.setScreenSharePresenter = new Vccsconference.VccsConferenceApi.SetScreenSharePresenter();
		vccsConferenceApi.setScreenSharePresenter.vccsAccountHandle = accountHandle;
		vccsConferenceApi.setScreenSharePresenter.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.setScreenSharePresenter.vccsConferenceParticipantHandle = participantHandle;
		vccsConferenceApi.setScreenSharePresenter.infoList = infoList
				.toArray(new Vccsconference.ScreenSharingInfo[infoList.size()]);
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	/**
	 * screenSharingURL is assigned as given, without the null-to-empty conversion applied to
	 * bridge and pin; infoList is copied into an array as in SetScreenSharePresenter.
	 */
	public int StartScreenShare(int accountHandle, int conferenceHandle,
			int participantHandle, String screenSharingURL,
			List<Vccsconference.ScreenSharingInfo> infoList) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.startScreenShare = new Vccsconference.VccsConferenceApi.StartScreenShare();
		vccsConferenceApi.startScreenShare.vccsAccountHandle = accountHandle;
		vccsConferenceApi.startScreenShare.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.startScreenShare.vccsConferenceParticipantHandle = participantHandle;
		vccsConferenceApi.startScreenShare.screenSharingURL = screenSharingURL;
		vccsConferenceApi.startScreenShare.infoList = infoList
				.toArray(new Vccsconference.ScreenSharingInfo[infoList.size()]);
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}

	/**
	 * Carries only the three handles, with no URL or info list.
	 */
	public int StopScreenShare(int accountHandle, int conferenceHandle,
			int participantHandle) {
		Vccsconference.VccsConferenceApi vccsConferenceApi = new Vccsconference.VccsConferenceApi();
		vccsConferenceApi.stopScreenShare = new Vccsconference.VccsConferenceApi.StopScreenShare();
		vccsConferenceApi.stopScreenShare.vccsAccountHandle = accountHandle;
		vccsConferenceApi.stopScreenShare.vccsConferenceHandle = conferenceHandle;
		vccsConferenceApi.stopScreenShare.vccsConferenceParticipantHandle = participantHandle;
		Message.Result result = send(vccsConferenceApi);
		return result.handle;
	}
}
