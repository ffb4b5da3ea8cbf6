/*
 * Binds each row of a device-contacts cursor to a buddy-list row. setCursor stores the cursor,
 * getItemCount reports its row count, and onUpdateNeeded moves the cursor to the row's position
 * and reads the name and thumbnail URI from it. The adapter never closes the cursor; a null or
 * closed cursor counts as zero rows. The presence views are hidden once, when the holder is
 * created, because device contacts carry no presence.
 */
package com.lanvino.common.controller.contact.local.provider;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.good.gd.R;

/**
 * The device's contacts, one row per row of a {@link ContactsQuery} cursor: the display name and
 * the contact's thumbnail, which the image loader reads from its URI.
 */
public class ContactListAdapter extends AbstractRecyclerAdapter<ContactListItem, ContactListAdapter.ViewHolder> {

	private final ImageLoader mImageLoader;
	private Cursor mCursor;

	public ContactListAdapter(RecyclerView recyclerView, ImageLoader imageLoader) {
		super(recyclerView, R.layout.buddy_list_item_new);
		mImageLoader = imageLoader;
	}

	/**
	 * @param notify whether the rows are bound again at once
	 */
	public void setCursor(Cursor cursor, boolean notify) {
		// With notify false, the rows already bound keep showing the old cursor's data until the
		// caller notifies the adapter.
		mCursor = cursor;
		if (notify) {
			notifyDataSetChanged();
		}
	}

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public int getItemCount() {
		return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
	}

	@Override
	protected ViewHolder provideNewViewHolder(View itemView, int viewType) {
		return new ViewHolder(itemView);
	}

	@Override
	protected void onNewViewHolderReady(ViewHolder viewHolder, int viewType) {
		// device contacts have no presence
		viewHolder.presenceStatus.setVisibility(View.INVISIBLE);
		viewHolder.presenceNote.setVisibility(View.GONE);
		viewHolder.lastName.setText("");
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position) {
		// A position past the cursor's end leaves the recycled views with whatever they showed
		// before.
		if (mCursor == null || mCursor.isClosed() || !mCursor.moveToPosition(position)) {
			return;
		}
		// Column 2 is the display name and column 3 is the thumbnail URI, following the order of
		// ContactsQuery.PROJECTION. Reordering that projection breaks these reads.
		holder.name.setText(mCursor.getString(2));
		String photoUri = mCursor.getString(3);
		if (TextUtils.isEmpty(photoUri)) {
			// Setting the default avatar here also replaces a photo left over from the row this
			// holder showed before.
			holder.avatar.setImageResource(R.drawable.default_avatar);
		} else {
			mImageLoader.loadImage(photoUri, holder.avatar);
		}
	}

	/**
	 * Holds the views of the buddy_list_item_new layout. The presence and last-name views stay in
	 * the layout but are blanked in onNewViewHolderReady.
	 */
	public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		public ImageView avatar;
		public ImageView presenceStatus;
		public TextView name;
		public TextView lastName;
		public TextView presenceNote;

		public ViewHolder(View itemView) {
			super(itemView);
			avatar = (ImageView) itemView.findViewById(R.id.buddy_list_item_avatar1);
			presenceStatus = (ImageView) itemView.findViewById(R.id.buddy_list_item_presence1);
			name = (TextView) itemView.findViewById(R.id.buddy_list_item_first_name1);
			lastName = (TextView) itemView.findViewById(R.id.buddy_list_item_last_name1);
			presenceNote = (TextView) itemView.findViewById(R.id.buddy_list_item_last_presence_note1);
		}
	}
}
