package com.lanvino.voip.ui.im.chips;

import android.content.Context;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The suggestions of the SMS recipients field: the phone numbers of the device contacts that match
 * the typed text (the chips library's own contacts query), less the numbers that are chips already.
 */
public class ChipsRecipientAdapter extends BaseRecipientAdapter {
	private RecipientsEditor mEditor;

	public ChipsRecipientAdapter(Context context, IContactsUICtrlEvents contacts, ISettingsUiCtrlActions settings,
			IPhoneUIEvents phone, RecipientsEditor editor) {
		super(QUERY_TYPE_PHONE, context);
		mEditor = editor;
	}

	@Override
	protected List<RecipientEntry> getEntries() {
		List<RecipientEntry> entries = super.getEntries();
		if (entries == null) {
			return null;
		}
		HashSet<Long> added = mEditor.getAddedNumberDataIDs();
		List<RecipientEntry> left = new ArrayList<RecipientEntry>();
		for (RecipientEntry entry : entries) {
			if (!added.contains(entry.getDataId())) {
				left.add(entry);
			}
		}
		return left;
	}
}
