/*
 * RecyclerView adapter for LDAP contacts that inflates ldap_list_item rows through
 * AbstractRecyclerAdapter and fills two name lines per row. initSearch passes a query to the data
 * provider's filter when the provider is Filterable.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

public class LdapListAdapter extends AbstractRecyclerAdapter<LdapContactDataObject, LdapListAdapter.ViewHolder> {

	public LdapListAdapter( RecyclerView rv ) {

		super(rv, R.layout.ldap_list_item);
	}

	@Override
	protected ViewHolder provideNewViewHolder(View row, int viewType) {

		return new ViewHolder(row);

	}

	@Override
	protected void onNewViewHolderReady(ViewHolder vh, int viewType) {
		
	}

	
	@Override
	protected void onUpdateNeeded(ViewHolder vh, int position) {

		// Blank or whitespace-only names are ignored; the rest are trimmed before they are shown.
		LdapContactDataObject item = mDataProvider.getItemAt(position);
		String name1 = "";
		String name2 = "";
		
		if (item.getLastName() != null && !item.getLastName().trim().equals("")) {
			// When Utils.mDisplayOrder is 2, name1 holds the last name followed by a comma and
			// name2 holds the first name. Any other value puts the first name in name1 and the
			// last name in name2. For example, last name " X " and first name "Y" give "X," and
			// "Y" in the first case, and "Y" and "X" in the other.
			if (Utils.mDisplayOrder == 2)  {
				name1 = item.getLastName().trim() + ",";
			} else {
				name2 = item.getLastName().trim();
			}
		}
		if (item.getFirstName() != null && !item.getFirstName().trim().equals("")) {
			if (Utils.mDisplayOrder == 2) {
				name2 = item.getFirstName().trim();
			} else {
				name1 = item.getFirstName().trim();
			}
		}
		    
		// Falls back to getName() only when neither branch above assigned a name, so both fields
		// still hold their initial literal.
		if (name1 == "" && name2 == ""){
			name1 = item.getName();
		}
		
		vh.name1.setText(name1);
		vh.name2.setText(name2);
		
	}

	public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		public ImageView contactImage;
		public TextView name1;
		public TextView name2;
		public TextView buddyNote;
		public ImageView presenceStatus;

		public ViewHolder(View v) {

			super(v);
			contactImage = (ImageView) v.findViewById(R.id.ldap_list_photo);
			name1 = (TextView) v.findViewById(R.id.ldap_list_name1);
			name2 = (TextView) v.findViewById(R.id.ldap_list_name2);
			buddyNote = (TextView) v.findViewById(R.id.ldap_list_other_info);
			presenceStatus = (ImageView) v.findViewById(R.id.ldap_list_status);

		}

	}

    /**
     *  Initiates the filtering of the Ldap list.
     *
     * @param query The filter query
     */
    public void initSearch(String query) {
        if (mDataProvider instanceof Filterable) {
            ((Filterable) mDataProvider).getFilter().filter(query);
        }
    }

}
