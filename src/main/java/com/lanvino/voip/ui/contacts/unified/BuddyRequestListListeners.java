/*
 * Handles taps on a recycler list of IBuddyRequest rows and on the accept-all and decline-all
 * buttons. A tap on a BuddyRequest stores it and opens an accept/decline dialog, titled with the
 * display name or with the URI when the name is null or empty. Rows of other IBuddyRequest types
 * are ignored. The answer takes and clears the stored request and hands it to the presence
 * controller: Genband requests as approve-and-add or decline, others as accept or block. The
 * adapter is then told to redraw.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.good.gd.R;

/**
 * Answers buddy (presence subscription) requests: a tap on a request asks whether to accept or
 * decline it; the accept-all and decline-all buttons answer every request.
 */
public class BuddyRequestListListeners implements OnRecyclerItemClickListener, View.OnClickListener, DialogInterface.OnClickListener {

	private final MainActivity mMainActivity;
	private final AbstractRecyclerAdapter<IBuddyRequest, ?> mAdapter;
	/**
	 * Set by a tap and cleared by the first dialog answer, so a repeated answer finds null and
	 * does nothing.
	 */
	private BuddyRequest mRequestForMenu;

	public BuddyRequestListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<IBuddyRequest, ?> adapter) {
		mMainActivity = mainActivity;
		mAdapter = adapter;
	}

	@Override
	public void onItemClick(View view, int position) {
		IBuddyRequest request = mAdapter.getDataProvider().getItemAt(position);
		if (!(request instanceof BuddyRequest))
			return;
		mRequestForMenu = (BuddyRequest) request;
		new android.support.v7.app.AlertDialog.Builder(mMainActivity)
				.setTitle(request.getDisplayName() == null || request.getDisplayName().isEmpty() ? request.getUri() : request.getDisplayName())
				.setItems(new CharSequence[] {LocalString.getStr(R.string.tAccept), LocalString.getStr(R.string.tDecline)}, this)
				.create().show();
	}

	/** 0 accepts the request, 1 declines it. */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		BuddyRequest request = mRequestForMenu;
		mRequestForMenu = null;
		if (request == null)
			return;
		// Genband requests go through handleGenbandResponse; every other request type is answered
		// over XMPP below.
		if (request.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
			Controllers.get().presence.handleGenbandResponse(request,
					which == 0 ? IBuddyRequest.EGenbandResponseType.ApproveAndAdd : IBuddyRequest.EGenbandResponseType.Decline);
			// ApproveAndAdd leaves the friend to its caller: added as acceptAllBuddyRequests adds it
			if (which == 0 && Controllers.get().genbandContact.getContactByAddress(request.getUri(), request.getAccountNickname()).isEmpty()) {
				GenbandContactDataObject contact = new GenbandContactDataObject();
				contact.setAccountId(request.getAccountNickname());
				contact.setPrimaryContact(request.getUri());
				contact.setName(TextUtils.isEmpty(request.getDisplayName()) ? request.getUri() : request.getDisplayName());
				contact.setType(GenbandContactDataObject.ContactType.ePab);
				contact.setBuddy(true);
				Controllers.get().genbandContact.addAddressBookEntry(contact);
			}
		} else {
			// Here a decline (index 1) blocks the requester rather than just ignoring the request.
			Controllers.get().presence.handleXmppResponse(request,
					which == 0 ? IBuddyRequest.EXmppResponseType.Accept : IBuddyRequest.EXmppResponseType.Block);
		}
		// the answered request has left the list
		mAdapter.notifyDataChanged();
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other view change nothing, but the list is still redrawn.
		if (v.getId() == R.id.unified_contacts_screen_accept_all)
			Controllers.get().presence.acceptAllBuddyRequests();
		else if (v.getId() == R.id.unified_contacts_screen_decline_all)
			Controllers.get().presence.declineAllBuddyRequests();
		mAdapter.notifyDataChanged();
	}
}
