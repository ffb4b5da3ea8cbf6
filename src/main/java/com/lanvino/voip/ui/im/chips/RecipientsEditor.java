package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.Editable;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The recipients field of the SMS compose screen: each recipient is a chip, picked from the
 * suggestions or added from a contact; text typed after the last chip counts as more recipients.
 */
public class RecipientsEditor extends RecipientEditTextView {
	private static final String LOG_TAG = RecipientsEditor.class.getSimpleName();

	private static final String KEY_ENTRIES = "RecipientsEditorEntries";
	private static final String KEY_TEXT = "RecipientsEditorText";

	private OnSelectChipRunnable mOnSelectChipRunnable;
	private OnShowContactRunnable mOnShowContactRunnable;
	private OnClearRunnable mOnClearRunnable;
	private IContactsUICtrlEvents mContactsUICtrlEvents;
	private IPhoneUIEvents mPhoneUIEvents;

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(new Rfc822Tokenizer());
		// Every chip stays in the text, so the count and the numbers include them all.
		setOnFocusListShrinkRecipients(false);
		setPostSelectedAction(new ItemSelectedListener() {
			@Override
			public void onItemSelected() {
				if (mOnSelectChipRunnable != null) {
					mOnSelectChipRunnable.run();
				}
			}
		});
	}

	public void setOnSelectChipRunnable(OnSelectChipRunnable runnable) {
		mOnSelectChipRunnable = runnable;
	}

	public void setOnShowContactRunnable(OnShowContactRunnable runnable) {
		mOnShowContactRunnable = runnable;
	}

	public void setOnClearRunnable(OnClearRunnable runnable) {
		mOnClearRunnable = runnable;
	}

	public void setControllerReferences(IContactsUICtrlEvents contacts, IPhoneUIEvents phone) {
		mContactsUICtrlEvents = contacts;
		mPhoneUIEvents = phone;
	}

	public int getRecipientsCount() {
		return getRecipients().length;
	}

	/** The data ids of the numbers that are chips already. */
	public HashSet<Long> getAddedNumberDataIDs() {
		HashSet<Long> ids = new HashSet<Long>();
		for (DrawableRecipientChip chip : getRecipients()) {
			ids.add(chip.getDataId());
		}
		return ids;
	}

	/** The chips' addresses, then each comma or semicolon separated entry typed after them. */
	public List<String> getNumbers() {
		List<String> numbers = new ArrayList<String>();
		Editable text = getText();
		int end = 0;
		for (DrawableRecipientChip chip : getRecipients()) {
			numbers.add(chip.getEntry().getDestination());
			end = Math.max(end, text.getSpanEnd(chip));
		}
		for (String typed : text.subSequence(end, text.length()).toString().split("[,;]")) {
			if (typed.trim().length() > 0) {
				numbers.add(typed.trim());
			}
		}
		return numbers;
	}

	/** Adds the entry, whose address is {@code address}, as a chip at the end. */
	public void createChip(String address, RecipientEntry entry) {
		Log.d(LOG_TAG, "createChip: " + address);
		addRecipient(entry);
	}

	public void clear() {
		setText("");
		if (mOnClearRunnable != null) {
			mOnClearRunnable.run();
		}
	}

	public void clearPopups() {
		dismissDropDown();
	}

	public void onSaveScreenState(ScreenState aState) {
		ArrayList<RecipientEntry> entries = new ArrayList<RecipientEntry>();
		Editable text = getText();
		int end = 0;
		for (DrawableRecipientChip chip : getSortedRecipients()) {
			entries.add(chip.getEntry());
			end = Math.max(end, text.getSpanEnd(chip));
		}
		aState.setData(KEY_ENTRIES, entries);
		aState.setData(KEY_TEXT, text.subSequence(end, text.length()).toString().trim());
	}

	@SuppressWarnings("unchecked")
	public void onRestoreScreenState(ScreenState aState) {
		Object entries = aState.getData(KEY_ENTRIES);
		if (entries == null) {
			return;
		}
		setText("");
		for (RecipientEntry entry : (List<RecipientEntry>) entries) {
			addRecipient(entry);
		}
		Object typed = aState.getData(KEY_TEXT);
		if (typed instanceof String) {
			append((String) typed);
		}
	}

	/** A long press on a chip shows its contact, or offers to create one for its address. */
	@Override
	public void onLongPress(MotionEvent event) {
		int offset = getOffsetForPosition(event.getX(), event.getY());
		DrawableRecipientChip[] chips = offset < 0 ? new DrawableRecipientChip[0]
				: getText().getSpans(offset, offset, DrawableRecipientChip.class);
		if (chips.length == 0 || mOnShowContactRunnable == null) {
			super.onLongPress(event);
			return;
		}
		RecipientEntry entry = chips[0].getEntry();
		long contactId = isGeneratedContact(chips[0]) || entry.getContactId() < 0 ? -1 : entry.getContactId();
		mOnShowContactRunnable.run(contactId, entry.getDestination());
	}
}
