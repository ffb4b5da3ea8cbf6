/*
 * Builds a read-only contact card each time the screen starts, from the buddy that the buddy UI
 * controller holds for display. The basic fields come from the buddy itself. For an XMPP buddy
 * with a vCard, a non-empty formatted name and an avatar then replace them, and each phone number
 * gets its own text row. Nothing is saved or restored, so every start rebuilds the card.
 */
package com.lanvino.voip.ui.im.misc;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.good.gd.R;

/**
 * Shows the vCard of the XMPP buddy that a chat is with (the buddy set for display): avatar, name,
 * address and phone numbers.
 */
public class ImVCardScreen extends IMBaseScreen {

	@Inject(R.id.im_vcard_screen_ivAvatar)
	private ImageView mAvatar;

	@Inject(R.id.im_vcard_screen_tvName)
	private TextView mName;

	@Inject(R.id.im_vcard_screen_tvAddress)
	private TextView mAddress;

	@Inject(R.id.im_vcard_screen_llPhones)
	private LinearLayout mPhones;

	public ImVCardScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_vcard_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImVCardScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Old rows are cleared first so that a restart never shows phone rows twice. With no buddy
		// the list stays empty, while the name, address and avatar keep whatever they held before.
		mPhones.removeAllViews();
		Buddy buddy = mBuddyUICtrl.getBuddyForDisplay();
		if (buddy == null) {
			return;
		}
		mName.setText(buddy.getDisplayName());
		mAddress.setText(buddy.getImAddress());
		mAvatar.setImageBitmap(buddy.getAvatarIcon());
		// Only an XMPP buddy can carry a vCard; any other buddy stops after the basic fields.
		VCard vCard = buddy instanceof XmppBuddy ? ((XmppBuddy) buddy).getVCard() : null;
		if (vCard == null) {
			return;
		}
		// A null or empty formatted name keeps the display name set above.
		if (vCard.getFormattedName() != null && vCard.getFormattedName().length() > 0) {
			mName.setText(vCard.getFormattedName());
		}
		if (vCard.getAvatar() != null) {
			mAvatar.setImageBitmap(vCard.getAvatar());
		}
		for (VCard.PhoneNumberType phone : vCard.getPhoneList()) {
			// The row is inflated with no parent and cast to TextView, so that layout's root must
			// be a TextView. Each row reads as the phone type and the number joined by a colon and
			// a space.
			TextView row = (TextView) View.inflate(getMainActivity(), R.layout.dialog_list_item, null);
			row.setText(phone.phoneType + ": " + phone.number);
			mPhones.addView(row);
		}
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {}
}
