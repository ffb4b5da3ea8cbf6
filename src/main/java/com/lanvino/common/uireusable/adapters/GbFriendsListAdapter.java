/*
 * Recycler adapter listing Genband contacts in the buddy_list_item_new layout. Name order and
 * bolding follow the global contact preferences, and when both name parts are empty the contact's
 * general name is shown instead. Presence appears only for buddies. Each bind first resets both
 * name fields to normal style and then applies bold where the rules require it, so styles from a
 * recycled row never carry over. Avatar assignment is handed to the contact object together with
 * this adapter and the row position.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

public class GbFriendsListAdapter extends AbstractRecyclerAdapter<GenbandContactDataObject, GbFriendsListAdapter.GbFriendViewHolder> {

    private ImageLoader mImageLoader;
    private int mHalfOfPresenceWidth;

    public GbFriendsListAdapter(RecyclerView recyclerView, ImageLoader imageLoader) {
        super(recyclerView, R.layout.buddy_list_item_new);
        mImageLoader = imageLoader;
        // Integer half of the presence dimension in pixels, e.g. 25 px gives 12; used as the
        // avatar's left margin.
        mHalfOfPresenceWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
    }

    @Override
    protected GbFriendViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new GbFriendViewHolder(itemView);
    }

    @Override
    protected void onNewViewHolderReady(GbFriendViewHolder viewHolder, int position) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.avatar.getLayoutParams();
        lp.setMargins(mHalfOfPresenceWidth, lp.topMargin, lp.rightMargin, lp.bottomMargin);
    }

    @Override
    protected void onUpdateNeeded(GbFriendViewHolder holder, int position) {
        GenbandContactDataObject item = mDataProvider.getItemAt(position);
        // Both fields are reset to normal first, so every bold below starts from a clean state.
        holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        holder.lastName.setTypeface(Typeface.create(holder.lastName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

        // When both name parts are empty, getName() fills the first field in bold and the second
        // is blanked; e.g. first "" and last null show only the general name.
        if (TextUtils.isEmpty(item.getFirstName()) && TextUtils.isEmpty(item.getLastName())) {
            holder.firstName.setText(item.getName());
            holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
            holder.lastName.setText("");
        } else if (Utils.getContactDisplayOrder() == 2) {
            // A lone first name stays in normal style, whatever the sort order.
            if (TextUtils.isEmpty(item.getLastName())) {
                holder.firstName.setText(item.getFirstName());
                holder.lastName.setText(null);
                holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
            } else {
                holder.firstName.setText(item.getLastName());
                holder.lastName.setText(item.getFirstName());
                if (Utils.getContactSortOrder() == 1) {
                    holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
                } else {
                    holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            holder.firstName.setText(item.getFirstName());
            holder.lastName.setText(item.getLastName());
            if (Utils.getContactSortOrder() == 1) {
                holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                // With no last name, the first name is set back to normal right after being
                // bolded.
                if (TextUtils.isEmpty(item.getLastName())) {
                    holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
                }
            } else {
                holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
            }
        }
        // Presence is shown only for a buddy with known presence. Otherwise the icon becomes
        // INVISIBLE, which keeps its space, while the note becomes GONE and frees its space.
        if (item.isBuddy() && item.getPresence() != null) {
            holder.presenceStatus.setVisibility(View.VISIBLE);
            holder.presenceNote.setVisibility(View.VISIBLE);
            holder.presenceStatus.setImageResource(item.getPresence().getStatus().getIconResourceId());
            holder.presenceNote.setText(item.getPresence().getPresenceNote() + " ");
        } else {
            holder.presenceStatus.setVisibility(View.INVISIBLE);
            holder.presenceNote.setVisibility(View.GONE);
        }
        // Avatar handling is delegated to the contact, which is given this adapter, the row
        // position, the target view and the default_avatar resource.
        item.setAvatarToImageView(this, position, holder.avatar, R.drawable.default_avatar);
    }

    /**
     * Static nested class, so it holds no reference to the adapter. Its views come from the
     * buddy_list_item_new ids.
     */
    public static class GbFriendViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public ImageView avatar;
        public ImageView presenceStatus;
        public TextView firstName;
        public TextView lastName;
        public TextView presenceNote;

        public GbFriendViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.buddy_list_item_avatar1);
            presenceStatus = (ImageView) itemView.findViewById(R.id.buddy_list_item_presence1);
            firstName = (TextView) itemView.findViewById(R.id.buddy_list_item_first_name1);
            lastName = (TextView) itemView.findViewById(R.id.buddy_list_item_last_name1);
            presenceNote = (TextView) itemView.findViewById(R.id.buddy_list_item_last_presence_note1);
        }
    }
}
