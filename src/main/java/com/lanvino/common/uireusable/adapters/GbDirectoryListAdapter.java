/*
 * Binds Genband directory search results into the buddy row layout shared with
 * GbFriendsListAdapter and its view holder. Presence views are hidden once, when each holder is
 * created. Each bind fills the two name fields and the avatar from the data provider's item at
 * that position.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

/**
 * Genband directory search results in the buddy row layout: the name and the avatar; directory
 * entries carry no presence.
 */
public class GbDirectoryListAdapter extends AbstractRecyclerAdapter<GenbandContactDataObject, GbFriendsListAdapter.GbFriendViewHolder> {

    public GbDirectoryListAdapter(RecyclerView recyclerView) {
        super(recyclerView, R.layout.buddy_list_item_new);
    }

    @Override
    protected GbFriendsListAdapter.GbFriendViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new GbFriendsListAdapter.GbFriendViewHolder(itemView);
    }

    @Override
    protected void onNewViewHolderReady(GbFriendsListAdapter.GbFriendViewHolder viewHolder, int viewType) {
        // Runs once for each new holder, so the presence views stay hidden through every rebind.
        // INVISIBLE keeps the view's space in the layout; GONE gives up its space.
        viewHolder.presenceStatus.setVisibility(View.INVISIBLE);
        viewHolder.presenceNote.setVisibility(View.GONE);
    }

    @Override
    protected void onUpdateNeeded(GbFriendsListAdapter.GbFriendViewHolder holder, int position) {
        GenbandContactDataObject item = mDataProvider.getItemAt(position);
        // Without first and last name, the full name stands alone; display order 2 puts the last
        // name first.
        if (TextUtils.isEmpty(item.getFirstName()) && TextUtils.isEmpty(item.getLastName())) {
            // For example, an empty first name and a null last name put the full name in the first
            // field. The second field is cleared so that a recycled row shows no leftover text.
            holder.firstName.setText(item.getName());
            holder.lastName.setText("");
        } else if (Utils.getContactDisplayOrder() == 2) {
            holder.firstName.setText(item.getLastName());
            holder.lastName.setText(item.getFirstName());
        } else {
            holder.firstName.setText(item.getFirstName());
            holder.lastName.setText(item.getLastName());
        }
        // The avatar is set on every bind, like the names, because holders move between positions.
        item.setAvatarToImageView(this, position, holder.avatar, R.drawable.default_avatar);
    }
}
