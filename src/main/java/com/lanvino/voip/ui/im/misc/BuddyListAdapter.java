/*
 * Copies the given buddies into mAllBuddies and shows mBuddies, which starts as that same list and
 * is replaced by each filter result. As with any android.widget.Filter, performFiltering runs off
 * the UI thread and reads only mAllBuddies. publishResults swaps mBuddies and redraws on the UI
 * thread, so getCount, getItem and getView index whichever list was published last.
 */
package com.lanvino.voip.ui.im.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The buddies that can join a group chat, for the buddy chooser dialog. An item is the buddy's
 * presence, which names its account and address. The search field narrows the rows to the buddies
 * whose name or address holds the typed text.
 */
public class BuddyListAdapter extends BaseAdapter implements Filterable {
	private Context mContext;
	private List<Buddy> mAllBuddies;
	/**
	 * Either mAllBuddies itself or a filter result list; the code here never changes its contents.
	 */
	private List<Buddy> mBuddies;
	private Filter mFilter;

	/**
	 * @param sms whether SMS is enabled; the chooser lists IM buddies either way
	 */
	public BuddyListAdapter(Context context, ArrayList<Buddy> buddies, boolean sms) {
		mContext = context;
		// A copy, so later changes to the caller's list alter neither the rows nor the filter's
		// source.
		mAllBuddies = new ArrayList<Buddy>(buddies);
		mBuddies = mAllBuddies;
	}

	@Override
	public int getCount() {
		return mBuddies.size();
	}

	@Override
	public Object getItem(int position) {
		return mBuddies.get(position).getPresence();
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the current list, so they change when the filter narrows it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A row is inflated only when no recycled one is offered. All five views are reset below,
		// so nothing from a recycled row's earlier buddy remains.
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.buddy_list_item_new, parent, false);
		}
		Buddy buddy = mBuddies.get(position);
		((TextView) row.findViewById(R.id.buddy_list_item_first_name1)).setText(buddy.getFirstName());
		((TextView) row.findViewById(R.id.buddy_list_item_last_name1)).setText(buddy.getLastName());
		((TextView) row.findViewById(R.id.buddy_list_item_last_presence_note1)).setText(buddy.getImAddress());
		((ImageView) row.findViewById(R.id.buddy_list_item_presence1)).setImageDrawable(buddy.getPresenceIcon());
		((ImageView) row.findViewById(R.id.buddy_list_item_avatar1)).setImageBitmap(buddy.getAvatarIcon());
		return row;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null or blank constraint becomes "", which every string contains, so
					// clearing the search shows all buddies again. Matching ignores case by the
					// default locale: "ann" matches the display name "Annabel".
					String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					List<Buddy> found = new ArrayList<Buddy>();
					for (Buddy buddy : mAllBuddies) {
						// A null name or address counts as "", so it matches only an empty search.
						String name = buddy.getDisplayName() == null ? "" : buddy.getDisplayName().toLowerCase(Locale.getDefault());
						String address = buddy.getImAddress() == null ? "" : buddy.getImAddress().toLowerCase(Locale.getDefault());
						if (name.contains(text) || address.contains(text)) {
							found.add(buddy);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Replaces the reference instead of the contents, leaving mAllBuddies whole
					// for the next search.
					mBuddies = (List<Buddy>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
