/*
 * Adapts one contact's phone numbers into the alternates dropdown of a recipient chip. The
 * constructor loads the contact's numbers and drops those the RecipientsEditor already lists as
 * added, except the number whose id equals dataId. getView shows the name and photo on the first
 * row only, formats each number through the phone controller, and highlights the row matching
 * mDataId. It also reports that row's position to the editor. getRecipientEntry builds a
 * RecipientEntry from a row, top-level for position 0 and second-level otherwise.
 */
package com.lanvino.voip.ui.im.chips;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ex.chips.IAlternatesAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ChipsAlternatesAdapter extends BaseAdapter implements IAlternatesAdapter
{
	private Context mContext;
	private IContactsUICtrlEvents mContacts;
	private IPhoneUIEvents mPhone;
	/**
	 * Replaced in the constructor by the contact's own list, which the constructor then filters in
	 * place.
	 */
	private ArrayList<ContactDataPhoneNumberPair> mEntries = new ArrayList<ContactDataPhoneNumberPair>();
	/**
	 * Data id of the number that survives filtering and is drawn as the checked row.
	 */
	private long mDataId;
	/**
	 * Supplies the ids already added and receives onCheckedItemChanged when the checked row is
	 * bound.
	 */
	private RecipientsEditor mListener;
	
	public ChipsAlternatesAdapter(
			Context context, IContactsUICtrlEvents contacts, IPhoneUIEvents phone,
			int contactId, long dataId, RecipientsEditor listener)
	{
		mContext = context;
		mContacts = contacts;
		mPhone = phone;
		mDataId = dataId;
		mListener = listener;
		
		mEntries = mContacts.getPhoneNumbersForContact(contactId);
		HashSet<Long> addedNumbersIds = mListener.getAddedNumberDataIDs();
		
		// Removing through the iterator avoids a ConcurrentModificationException. Example: added
		// ids {5,7}, mDataId 7, entries 5, 7 and 9 leave 7 and 9.
		for (Iterator<ContactDataPhoneNumberPair> iterator = mEntries.iterator(); iterator.hasNext();) {
			
			ContactDataPhoneNumberPair pair = iterator.next();
			Long numberDataId = pair.phoneNumber.getDataId();
			
		    // Comparing a Long with a long unboxes it, so this compares values. Entries without a
		    // data id are always kept.
		    if (numberDataId != null && addedNumbersIds.contains(numberDataId) && numberDataId != mDataId) {
		        iterator.remove();
		    }
		}
	}

	@Override
	public int getCount()
	{
		return mEntries.size();
	}

	@Override
	public ContactDataPhoneNumberPair getItem(int position)
	{
		// A position at or past the end yields null instead of throwing.
		return mEntries.size() > position ? mEntries.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// Rows without a data id report 0.
		return mEntries.size() > position && mEntries.get(position).phoneNumber.getDataId() != null ? mEntries.get(position).phoneNumber.getDataId(): 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewWrapper wrapper;
		
		// A recycled row keeps its ViewWrapper in the tag, so findViewById runs only on a row's
		// first use.
		if(rowView == null) 
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			rowView = inflater.inflate(R.layout.chips_recipient_dropdown_item, null);
			wrapper = new ViewWrapper(rowView); 
			rowView.setTag(wrapper);
		}
		else
		{
			wrapper = (ViewWrapper) rowView.getTag();
		}
		
		ContactDataPhoneNumberPair pair = mEntries.get(position);
		
		// Only the first row carries the contact's name and photo, so the list reads as one
		// heading followed by numbers.
		if(position == 0)
		{
			wrapper.getDisplay().setText(pair.contactData.getDisplayNameForAutocomplete());
			wrapper.getDisplay().setVisibility(View.VISIBLE);
			wrapper.getImageView().setVisibility(View.VISIBLE);
			pair.contactData.getPhotoAsync(wrapper.getImageView());
		}
		else
		{
			wrapper.getDisplay().setVisibility(View.GONE);
			wrapper.getImageView().setVisibility(View.GONE);
		}
		
		wrapper.getDestination().setText(mPhone.getFormattedNumber(pair.phoneNumber.getNumber(), false));	
		// The layout may lack the type field, in which case the subtype is not shown.
		if(wrapper.getDestinationType() != null)
			wrapper.getDestinationType().setText(pair.phoneNumber.getSubTypeString());
		
		 //when list item is being selected/checked
		if(pair.phoneNumber.getDataId() != null && mDataId == pair.phoneNumber.getDataId() && mListener != null){
			 mListener.onCheckedItemChanged(position);
		     // Above API 10, the activated state is used. Older versions fall back to the selected
		     // state with an explicit background color.
		     if ( Build.VERSION.SDK_INT > 10 ) 
		     {	 
		    	setActivated((LinearLayout) wrapper.getImageView().getParent(), true);
		     }	       
		     else 
		     { 	
		    	setSelected((LinearLayout) wrapper.getImageView().getParent(), true);
		     }
		 }
		 else	
		 {
			 if ( Build.VERSION.SDK_INT > 10 )
			 {	
				// Recycled rows must be reset here, or a view that once showed the checked row
				// would stay highlighted.
				setActivated((LinearLayout) wrapper.getImageView().getParent(), false);
			 }		
			 else 
			 {
				setSelected((LinearLayout) wrapper.getImageView().getParent(), false);
			 }
		 }
		return rowView;
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setActivated(LinearLayout view, boolean selected)
	{
		view.setActivated(selected);
	}
	
	private void setSelected(LinearLayout view, boolean selected)
	{
		view.setSelected(selected);
		int bckgColor =  Color.parseColor("#ff33b5e5");
		
		if(selected) 
		{
			view.setBackgroundColor(bckgColor);
		}	
		else 
		{
			view.setBackgroundColor(Color.TRANSPARENT);
		}	
			
	}
	
	 /**
     * Hold a view in View.tag. The view wrapper minimizes calls to
     * findViewById as much as possible.
     */
    private class ViewWrapper
    {
        View view;
        TextView display;
        TextView destination;
        TextView destinationType;
        ImageView imageView;

        public ViewWrapper(View base)
        {
            this.view = base;
        }

        public TextView getDisplay()
        {
            // Looked up on first use and cached. The other getters follow the same pattern.
            if (display == null)
            {
                display = (TextView) view.findViewById(android.R.id.title);
            }
            return display;
        }

        public TextView getDestination()
        {
            if (destination == null)
            {
                destination = (TextView) view.findViewById(android.R.id.text1);
            }
            return destination;
        }

        public TextView getDestinationType()
        {
            if (destinationType == null)
            {
                destinationType = (TextView) view.findViewById(android.R.id.text2);
            }
            return destinationType;
        }

        public ImageView getImageView()
        {
            if (imageView == null)
            {
                imageView = (ImageView) view.findViewById(android.R.id.icon);
            }
            return imageView;
        }
    }

	@Override
	public RecipientEntry getRecipientEntry(int position) {
		
		// Out-of-range positions, including negative ones, return null.
		if(position <  mEntries.size() && position >= 0)  {
			ContactDataPhoneNumberPair pair = mEntries.get(position);
			
			String destination = mPhone.getFormattedNumber(pair.phoneNumber.getNumber(), false);
			String displayName = pair.contactData.getDisplayNameForAutocomplete();
			int source = pair.contactData.getDisplayNameForAutocompleteSource();
			String type = pair.phoneNumber.getSubTypeString();
			long contactId = pair.contactData.getId();
			// A missing data id becomes 0, matching getItemId.
			long dataId = pair.phoneNumber.getDataId() == null ? 0 : pair.phoneNumber.getDataId();
			String thumbnailUri = pair.contactData.getPhotoURI().toString();
			
			// Position 0 becomes the top-level entry and every other row a second-level entry of
			// the same contact.
			if(position == 0)
			{
				return RecipientEntry.constructTopLevelEntry(displayName, source, destination, 
						0, type, contactId, null, dataId, thumbnailUri, true, null);
			}
			else
			{
				return RecipientEntry.constructSecondLevelEntry(displayName, source, destination, 
						0, type, contactId, null, dataId, thumbnailUri, true, null);
			}
		}
		else
		{
			return null;
		}
	}
}
