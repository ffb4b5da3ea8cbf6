package com.lanvino.voip.ui.contacts.all;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of a contact list (layout contact_list_item), kept as the row's tag.
 */
public class ContactsListItemViews {
	public ImageView photo;
	public TextView name;
	public ImageView presence;
	public TextView buddyNote;
}
