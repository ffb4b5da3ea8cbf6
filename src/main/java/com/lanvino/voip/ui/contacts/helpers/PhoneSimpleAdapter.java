package com.lanvino.voip.ui.contacts.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The phone types of PhoneTypeDialogChooser, one text row each showing the type's name.
 */
public class PhoneSimpleAdapter extends ArrayAdapter<PhoneSubType> {

	public PhoneSimpleAdapter(Context context, int textViewResourceId, List<PhoneSubType> subTypes) {
		super(context, textViewResourceId, subTypes);
	}
}
