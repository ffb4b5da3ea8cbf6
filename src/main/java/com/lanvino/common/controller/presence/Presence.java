package com.lanvino.common.controller.presence;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;

/**
 * Presence of a party (the user's own or a buddy's) seen through one account: status, note,
 * nickname and picture, and whether it is subscribed to.
 */
public class Presence {

	/** EAccSetting.GenbandPresenceMode values for which the note is replaced (TELEFONICA_DND_TEXT). */
	public static final int GENBAND_PRESENCE_MODE_TELEFONICA = 1;
	public static final int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 2;
	public static final String TELEFONICA_DND_TEXT = "DND";

	/**
	 * Presence statuses, each with the names of its text (string resource) and icon (drawable).
	 * Stored in the settings by ordinal.
	 */
	public enum EPresenceStatus {
		eAvailable("tPresenceAvailable", "presence_available"),
		eAway("tPresenceAway", "presence_away"),
		eIdle("tPresenceIdle", "presence_away"),
		eBeRightBack("tPresenceBeRightBack", "presence_away"),
		eOutToLunch("tPresenceOutToLunch", "presence_away"),
		eOnVacation("tPresenceOnVacation", "presence_away"),
		eOnHoliday("tPresenceOnHoliday", "presence_away"),
		eBusy("tPresenceBusy", "presence_busy"),
		eOnThePhone("tPresenceOnThePhone", "presence_busy"),
		eDoNotDisturb("tPresenceDoNotDisturb", "presence_dnd"),
		eConnected("tPresenceConnected", "presence_available"),
		eAppearOffline("tPresenceAppearOffline", "presence_offline"),
		eOffline("tPresenceOffline", "presence_offline"),
		eBlocked("tPresenceBlocked", "presence_blocked"),
		ePendingAuthorization("tPresencePendingAuthorization", "presence_pending"),
		eOther("tPresenceOther", "presence_unknown"),
		eUnknown("tPresenceUnknown", "presence_unknown");

		private final String mStringName;
		private final String mIconName;

		EPresenceStatus(String aStringName, String aIconName) {
			mStringName = aStringName;
			mIconName = aIconName;
		}

		/** The status as shown to the user. */
		public String getString() {
			return Utils.getResourceString(mStringName);
		}

		public Drawable getIcon() {
			return Utils.getResourceDrawable(mIconName);
		}

		public int getIconResourceId() {
			return Utils.getResourceDrawableId(mIconName);
		}
	}

	private String mAddress;
	private final String mAccountId;
	private final EAccountType mAccountType;
	private String mNickname;
	private Bitmap mImage;
	private String mPresenceNote;
	private EPresenceStatus mStatus = EPresenceStatus.eUnknown;
	private boolean mSubscribed;

	/**
	 * Presence of aAddress seen through aAccount; both are null for the user's own presence.
	 */
	public Presence(String aAddress, Account aAccount) {
		mAddress = aAddress;
		mAccountId = aAccount == null ? null : aAccount.getStr(EAccSetting.Nickname);
		mAccountType = aAccount == null ? null : aAccount.getType();
	}

	public Presence(Presence aOther) {
		mAddress = aOther.mAddress;
		mAccountId = aOther.mAccountId;
		mAccountType = aOther.mAccountType;
		mNickname = aOther.mNickname;
		mImage = aOther.mImage;
		mPresenceNote = aOther.mPresenceNote;
		mStatus = aOther.mStatus;
		mSubscribed = aOther.mSubscribed;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String aAddress) {
		mAddress = aAddress;
	}

	/** Nickname of the account the presence is seen through. */
	public String getAccountId() {
		return mAccountId;
	}

	public EAccountType getAccountType() {
		return mAccountType;
	}

	/** Whether this is the presence of aAddress seen through account aAccountId. */
	public boolean isPresenceEqual(String aAccountId, String aAddress) {
		return TextUtils.equals(mAccountId, aAccountId) && TextUtils.equals(mAddress, aAddress);
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String aNickname) {
		mNickname = aNickname;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void setImage(Bitmap aImage) {
		mImage = aImage;
	}

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	public void setStatus(EPresenceStatus aStatus) {
		mStatus = aStatus;
	}

	public boolean isStatusOffline() {
		return mStatus == EPresenceStatus.eOffline || mStatus == EPresenceStatus.eAppearOffline;
	}

	/** Whether aStatus shows the party as not online: offline, appearing offline or unknown. */
	public static boolean isOfflineOrUnknown(EPresenceStatus aStatus) {
		return aStatus == null || aStatus == EPresenceStatus.eOffline || aStatus == EPresenceStatus.eAppearOffline
				|| aStatus == EPresenceStatus.eUnknown;
	}

	/** The note as set, possibly null or empty. */
	public String getRealPresenceNote() {
		return mPresenceNote;
	}

	/** The note to show and publish: the note as set, or the status text when there is none. */
	public String getPresenceNote() {
		return TextUtils.isEmpty(mPresenceNote) ? mStatus.getString() : mPresenceNote;
	}

	public void setPresenceNote(String aNote) {
		mPresenceNote = aNote;
	}

	public boolean isSubscribed() {
		return mSubscribed;
	}

	public void setSubscription(boolean aSubscribed) {
		mSubscribed = aSubscribed;
	}
}
