/*
 * Operations the presence controller offers. These cover reading, saving and updating the user's
 * own presence, and subscribing to or unsubscribing from buddies over SIP or XMPP. They also cover
 * managing the list of incoming buddy requests, including answers, counts and a data provider for
 * list views.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;

import java.util.List;

public interface IPresenceCtrlEvents {
    Presence getPresence();

    void accountIsBeingDisabled(Account account);

    Presence getPresenceFromSettings(Presence.EPresenceStatus presenceStatus);

    void savePresenceToSettings(Presence p);

    void updatePresence(Presence presence, boolean byUser);

    boolean sipSubscribe(String buddyUri, String displayName);

    boolean sipUnsubscribe(String buddyUri, String displayName);

    /**
     * XMPP subscription takes a hash and a group name that the SIP variant lacks.
     */
    boolean xmppSubscribe(String BuddyUri, String hash, String displayName, String groupName);

    boolean xmppUnsubscribe(String BuddyUri, String hash);

    List<BuddyRequest> getBuddyRequestsList();

    List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType aPrefered);

    void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType responseType);

    void handleGenbandResponse(BuddyRequest request, IBuddyRequest.EGenbandResponseType responseType);

    void addNewBuddyRequest(BuddyRequest request, boolean trySending);

    void removeRequestFromList(BuddyRequest request);

    /**
     * Exposes the requests through ISimpleDataProvider, the form that the recycler list framework
     * consumes.
     */
    ISimpleDataProvider<IBuddyRequest> getDataProvider();

    int getNewRequestsCount();

    int getBuddyRequestsCount();

    void setAllBuddyRequestsSeen();

    boolean isPresenceChanged();

    void acceptAllBuddyRequests();

    void declineAllBuddyRequests();

}
