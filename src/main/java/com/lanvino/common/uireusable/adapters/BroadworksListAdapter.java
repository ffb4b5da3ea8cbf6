/*
 * Recycler adapter listing BWContactDataObject items, each with a fixed avatar and a display name
 * built from first and last name. The one-argument constructor uses the
 * broadworks_contact_list_item layout. The other accepts any layout that contains the same avatar
 * and name view ids.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.good.gd.R;

public class BroadworksListAdapter extends AbstractRecyclerAdapter<BWContactDataObject, BroadworksListAdapter.BroadworksItemViewHolder> {

    public BroadworksListAdapter(RecyclerView recyclerView) {
        this(recyclerView, R.layout.broadworks_contact_list_item);
    }

    public BroadworksListAdapter(RecyclerView recyclerView, int layoutResource) {
        super(recyclerView, layoutResource);
    }

    @Override
    protected BroadworksItemViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new BroadworksItemViewHolder(itemView);
    }

    @Override
    protected void onNewViewHolderReady(BroadworksItemViewHolder viewHolder, int position) {
        // The avatar is set once when a holder is created and is never touched on bind, so every
        // row shows the same more_broadband drawable.
        Drawable defaultDrawable;
        // The getDrawable overload with a theme argument exists from Lollipop on; older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            defaultDrawable = mContext.get().getResources().getDrawable(R.drawable.more_broadband, null);
        } else {
            defaultDrawable = mContext.get().getResources().getDrawable(R.drawable.more_broadband);
        }

        viewHolder.avatar.setImageDrawable(defaultDrawable);
    }

    @Override
    protected void onUpdateNeeded(BroadworksItemViewHolder holder, int position) {
        BWContactDataObject bwContactDataObject = mDataProvider.getItemAt(position);
        // First and last name are joined with one space, e.g. "Ann" and "Lee" give "Ann Lee".
        String displayName = bwContactDataObject.getFirstName() + " " + bwContactDataObject.getLastName();
        holder.displayName.setText(displayName);
    }

    /**
     * Inner, non-static class, so each holder keeps a reference to its enclosing adapter.
     */
    public class BroadworksItemViewHolder extends AbstractViewHolder {

        public ImageView avatar;
        public TextView displayName;

        protected BroadworksItemViewHolder(View main) {
            super(main);
            avatar = (ImageView) main.findViewById(R.id.broadworks_list_item_avatar);
            displayName = (TextView) main.findViewById(R.id.broadworks_list_item_display_name);
        }
    }
}
