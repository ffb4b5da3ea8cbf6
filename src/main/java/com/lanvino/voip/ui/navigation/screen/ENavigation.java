package com.lanvino.voip.ui.navigation.screen;

import com.lanvino.voip.ui.base.EScreenGroup;
import com.good.gd.R;

/**
 * The tabs of the navigation screen, in the order they are shown, each with the group of the
 * details screens it leads to, its label and its icon.
 */
public enum ENavigation {
	Phone(EScreenGroup.Phone, R.string.tPhone, R.drawable.btn_dialpad_call_normal),
	Contacts(EScreenGroup.Contact, R.string.tContacts, R.drawable.contact_default_picture),
	CallLog(EScreenGroup.CallLog, R.string.tCallLog, R.drawable.btn_call__comm_log_details),
	Im(EScreenGroup.Im, R.string.tMessages, R.drawable.im_sms_icon),
	More(EScreenGroup.Settings, R.string.tMore, R.drawable.btn_dialpad_more_oprions);

	private final EScreenGroup mScreenGroup;
	private final int mLabelResId;
	private final int mIconResId;

	private ENavigation(EScreenGroup aScreenGroup, int aLabelResId, int aIconResId) {
		mScreenGroup = aScreenGroup;
		mLabelResId = aLabelResId;
		mIconResId = aIconResId;
	}

	public EScreenGroup getScreenGroup() {
		return mScreenGroup;
	}

	public int getLabelResId() {
		return mLabelResId;
	}

	public int getIconResId() {
		return mIconResId;
	}

	/**
	 * @return the tab whose details screens are of the group
	 */
	public static ENavigation getByScreenGroup(EScreenGroup aScreenGroup) {
		for (ENavigation tab : values()) {
			if (tab.mScreenGroup == aScreenGroup) {
				return tab;
			}
		}
		return null;
	}
}
