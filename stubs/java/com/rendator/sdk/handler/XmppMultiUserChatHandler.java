// Stands in for the SDK handler interface XmppMultiUserChatHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.pb.Xmppmultiuserchat;

public interface XmppMultiUserChatHandler {
    void onServiceAvailability(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent event);
    void onMultiUserChatReady(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent event);
    void onMultiUserChatError(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent event);
    void onMultiUserChatInvitationReceived(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event);
    void onMultiUserChatInvitationDeclined(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent event);
    void onMultiUserChatNewMessage(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event);
    void onMultiUserChatRoomStateChanged(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent event);
    void onMultiUserChatSubjectChanged(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent event);
    void onParticipantAdded(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent event);
    void onParticipantRemoved(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent event);
    void onParticipantUpdated(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantUpdatedEvent event);
    void onParticipantSelfUpdated(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent event);
    void onParticipantChatStateReceived(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent event);
    void onLocalUserLeft(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.LocalUserLeftEvent event);
    void onSendMessageSuccess(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent event);
    void onSendMessageFailure(XmppMultiUserChat source, Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent event);
    void onRoomListRetrieved(XmppAccount source, Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent event);
}
