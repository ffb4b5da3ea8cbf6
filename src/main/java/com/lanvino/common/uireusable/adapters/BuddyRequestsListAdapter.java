/*
 * Recycler adapter for buddy requests, each tied to an account through its nickname. Genband
 * requests are matched by URI against the Genband contact store to show that contact's avatar and
 * presence, with a pending-authorization icon when nothing matches. Sip and other requests instead
 * show the account's user name and an account-type icon. Visibility of the type, presence and
 * account-name views is reset on every bind before a branch decides what to show, so recycled
 * holders start from one known state.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.good.gd.R;

import java.util.List;

public class BuddyRequestsListAdapter extends AbstractRecyclerAdapter<IBuddyRequest, BuddyRequestsListAdapter.BuddyRequestViewHolder> {

    /**
     * Integer half of the presence dimension in pixels, applied as the avatar container's left
     * margin.
     */
    private int mHalfOfPresenceWidth;

    public BuddyRequestsListAdapter(RecyclerView recyclerView, int layoutResource) {
        super(recyclerView, layoutResource);
        this.mHalfOfPresenceWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
    }

    @Override
    protected BuddyRequestViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new BuddyRequestViewHolder(itemView);
    }

    @Override
    protected void onNewViewHolderReady(BuddyRequestViewHolder viewHolder, int position) {
        // Set once per holder; only the left margin changes and the other margins keep their
        // layout values.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.avatarContainer.getLayoutParams();
        lp.setMargins(mHalfOfPresenceWidth, lp.topMargin, lp.rightMargin, lp.bottomMargin);
    }

    @Override
    protected void onUpdateNeeded(BuddyRequestViewHolder holder, int position) {
        IBuddyRequest item = mDataProvider.getItemAt(position);
        // Looked up for every item but read only in the non-Genband branch, which requires it to
        // be non-null to get the user name.
        Account account = Controllers.get().accounts.getAccount(item.getAccountNickname());
        // Per-bind defaults: type and account name shown, presence hidden. The branches below
        // adjust these.
        holder.type.setVisibility(View.VISIBLE);
        holder.presence.setVisibility(View.GONE);
        holder.accountName.setVisibility(View.VISIBLE);
        if (item.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
            List<GenbandContactDataObject> contacts = Controllers.get().genbandContact.getContactByAddress(item.getUri(), item.getAccountNickname());
            // When several contacts match the URI and account, only the first is used.
            if (!contacts.isEmpty()) {
                GenbandContactDataObject contact = contacts.get(0);
                contact.setAvatarToImageView(this, position, holder.avatar, R.drawable.default_avatar);

                // The presence icon is set only when the contact has presence; otherwise it is cleared.
                if (contact.getPresence() != null) {
                    holder.presence.setImageResource(contact.getPresence().getStatus().getIconResourceId());
                } else {
                    holder.presence.setImageDrawable(null);
                }
                // The type icon is hidden only when a contact was found; an unmatched request
                // keeps it visible beside the pending-authorization icon.
                holder.type.setVisibility(View.GONE);
            } else {
                holder.presence.setImageResource(Presence.EPresenceStatus.ePendingAuthorization.getIconResourceId());
            }
            // Genband rows always show the presence view and hide the account name, whether or not
            // a contact matched.
            holder.presence.setVisibility(View.VISIBLE);
            holder.accountName.setVisibility(View.GONE);
            holder.displayName.setText(item.getDisplayName());
            holder.uri.setText(item.getUri());
        } else {
            // Non-Genband rows show the account's user name, and presence stays hidden from the
            // defaults set above.
            String accountName = account.getStr(EAccSetting.UserName);
            holder.accountName.setText(accountName);
            holder.displayName.setText(item.getDisplayName());
            // Sip requests get the generic account icon; every other non-Genband type gets the
            // XMPP icon.
            if (item.getType() == IBuddyRequest.EBuddyRequestType.Sip) {
                holder.type.setImageResource(R.drawable.account_template_generic);
            } else {
                holder.type.setImageResource(R.drawable.account_template_generic_xmpp);
            }
            holder.uri.setText(item.getUri());
        }
    }

    public class BuddyRequestViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        RelativeLayout avatarContainer;
        ImageView type;
        ImageView avatar;
        TextView displayName;
        TextView uri;
        TextView accountName;
        ImageView presence;


        protected BuddyRequestViewHolder(View main) {
            super(main);
            avatarContainer = (RelativeLayout) main.findViewById(R.id.buddy_request_item_image_container);
            type = (ImageView) main.findViewById(R.id.buddy_request_item_image_account_type);
            avatar = (ImageView) main.findViewById(R.id.buddy_request_item_image);
            displayName = (TextView) main.findViewById(R.id.buddy_request_item_display_name);
            uri = (TextView) main.findViewById(R.id.buddy_request_item_uri);
            accountName = (TextView) main.findViewById(R.id.buddy_request_item_account_name);
            presence = (ImageView) main.findViewById(R.id.buddy_request_item_presence);
        }
    }
}
