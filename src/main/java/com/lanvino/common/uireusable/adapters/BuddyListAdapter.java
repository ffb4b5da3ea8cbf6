/*
 * Recycler adapter that renders IBuddyListItem rows with an avatar, a presence icon, two name
 * fields and a presence note. Global contact preferences decide which name appears first and which
 * one is bold. A missing avatar falls back to a default bitmap decoded once in the constructor.
 * The avatar margin is set once per holder, while all text, images and styles are written on every
 * bind.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

public class BuddyListAdapter extends AbstractRecyclerAdapter<IBuddyListItem, BuddyListAdapter.BuddyViewHolder> {

    /**
     * Decoded once and shared by every row that has no avatar of its own.
     */
    private Bitmap mDefaultAvatar;
    /**
     * Integer half of the presence dimension in pixels, e.g. 25 px gives 12; used as the avatar's
     * left margin.
     */
    private int mHalfOfPresenceWidth;

    public BuddyListAdapter(RecyclerView recyclerView, int layoutResource) {
        super(recyclerView, layoutResource);
        this.mHalfOfPresenceWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
        this.mDefaultAvatar = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.default_avatar);
    }

    @Override
    protected BuddyViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new BuddyViewHolder(itemView);
    }

    @Override
    protected void onNewViewHolderReady(BuddyViewHolder viewHolder, int position) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.avatar.getLayoutParams();
        // Only the left margin changes; top, right and bottom keep their layout values. It is set
        // once per holder because the value is the same for every row.
        lp.setMargins(mHalfOfPresenceWidth, lp.topMargin, lp.rightMargin, lp.bottomMargin);
    }

    @Override
    protected void onUpdateNeeded(BuddyViewHolder holder, int position) {
        IBuddyListItem listItem = mDataProvider.getItemAt(position);
        holder.setAvatar(listItem.getAvatarIcon());
        // Display order 2 puts the last name in the first field. In both arrangements sort order 1
        // bolds the first name and any other value bolds the last name. For example, with order 2
        // and sort 1, "Lee" shows first and "Ann" shows second in bold.
        if (Utils.getContactDisplayOrder() == 2) {
            // With no last name, the first name alone fills the first field in normal style,
            // whatever the sort order.
            if (TextUtils.isEmpty(listItem.getLastName())) {
                holder.firstName.setText(listItem.getFirstName());
                holder.secondName.setText(null);
                holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
            } else {
                holder.firstName.setText(listItem.getLastName());
                holder.secondName.setText(listItem.getFirstName());
                if (Utils.getContactSortOrder() == 1) {
                    holder.secondName.setTypeface(holder.secondName.getTypeface(), Typeface.BOLD);
                } else {
                    holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            holder.firstName.setText(listItem.getFirstName());
            holder.secondName.setText(listItem.getLastName());
            if (Utils.getContactSortOrder() == 1) {
                holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                // A lone first name is set back to normal style right after being bolded.
                if (TextUtils.isEmpty(listItem.getLastName())) {
                    holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
                }
            } else {
                holder.secondName.setTypeface(holder.secondName.getTypeface(), Typeface.BOLD);
            }
        }
        holder.presence.setImageDrawable(listItem.getPresenceIcon());
        holder.note.setText(listItem.getNote());
    }

    public class BuddyViewHolder extends AbstractViewHolder {
        ImageView presence;
        ImageView avatar;
        TextView firstName;
        TextView secondName;
        TextView note;


        protected BuddyViewHolder(View main) {
            super(main);
            presence = (ImageView) main.findViewById(R.id.buddy_list_item_presence1);
            avatar = (ImageView) main.findViewById(R.id.buddy_list_item_avatar1);
            firstName = (TextView) main.findViewById(R.id.buddy_list_item_first_name1);
            secondName = (TextView) main.findViewById(R.id.buddy_list_item_last_name1);
            note = (TextView) main.findViewById(R.id.buddy_list_item_last_presence_note1);
        }

        /**
         * Null falls back to the shared default bitmap, so the view never keeps a previous row's
         * avatar.
         */
        public void setAvatar(Bitmap aBitmap) {
            Bitmap result;
            if (aBitmap != null) {
                result = aBitmap;
            } else {
                result = mDefaultAvatar;
            }
            avatar.setImageBitmap(result);
        }
    }
}
