/*
 * Represents one contact in the buddy lists, holding an IM address, names, an account ID and a
 * Presence object, and deriving list values from them. compareTo builds a sort key from first and
 * last name following Utils.getContactSortOrder(), falling back to the display name. The
 * presence-backed getters return null, or "" for the note, while no Presence is set. Subclasses
 * only supply the buddy type.
 */
package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.Utils;

public abstract class Buddy implements IBuddyListItem, Comparable<Buddy> {
    
    public static enum EBuddyType {SIP, XMPP}

	private String mAddress = "";
	private String mDisplayName = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mAccount = "";
	private Presence mPresence;
	
	public final void setImAddress(String addr) {
		mAddress = addr;
	}

	public final String getImAddress() {
		return mAddress;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Null becomes "", so the name concatenation in getName4Compare never produces the text
	 * "null". Only code in this package can set the first and last names.
	 */
	final void setFirstName(String firstName) {
		mFirstName = firstName != null ? firstName : "";
	}
	
	@Override
	public String getFirstName() {
		return mFirstName;
	}

	final void setLastName(String lastName) {
		mLastName = lastName != null ? lastName : "";
	}
	
	@Override
	public String getLastName() {
		return mLastName;
	}
	
	public final void setAccount(String accId) {
		mAccount = accId;
	}

	public final String getAccount() {
		return mAccount;
	}

	public void setPresence(Presence presence) {
		mPresence = presence;
	}
	
	public final Presence getPresence() {
		return mPresence;
	}
	
	@Override
	public int compareTo(Buddy comparedBuddy) {
		String src4Compare = getName4Compare(this);
		String dest4Compare = getName4Compare(comparedBuddy);

		return src4Compare.compareToIgnoreCase(dest4Compare);
	}
	
	/**
	 * With sort order 1, first "Ann" and last "Lee" give "Ann Lee"; with any other order they give
	 * "Lee,Ann". If the leading name is empty, only the other name is used.
	 */
	private String getName4Compare(Buddy buddy) {
		String ret = null;
		// sort order 1: by first name
		if (Utils.getContactSortOrder() == 1) {
			String firstName = buddy.getFirstName();
			if(TextUtils.isEmpty(firstName)) {
				ret = buddy.getLastName();
			} else { 
				ret = firstName + " " + buddy.getLastName();
			}
		} else {
			String lastName = buddy.getLastName();
			if(TextUtils.isEmpty(lastName)) {
				ret = buddy.getFirstName();
			} else {
				ret = lastName + "," + buddy.getFirstName();
			}
		}

		  
		// Both names empty: the buddy sorts by its display name instead.
		if(TextUtils.isEmpty(ret)) {
			ret = buddy.getDisplayName();
		}
		// setDisplayName stores null unchanged, so this keeps compareToIgnoreCase from receiving
		// null.
		if(ret == null) {
			ret = "";
		}
		return ret;
	}
	
	@Override
	public Drawable getPresenceIcon() {
		return (getPresence() != null && getPresence().getStatus() != null) ? getPresence().getStatus().getIcon() : null;
	}

	@Override
	public Bitmap getAvatarIcon() {
		return getPresence() != null ? getPresence().getImage() : null;
	}
	
	public abstract EBuddyType getBuddyType();

	@Override
	public String getNote() {
		// Returns "" rather than null when no presence is set.
		return getPresence() != null ? getPresence().getPresenceNote() : "";
	}

	@Override
	public Buddy getBuddy() {
		return this;
	}

	@Override
	public char getIndexLetter() {
		char firstLetter = ' ';
		if (!TextUtils.isEmpty(getDisplayName())) {
			firstLetter = getDisplayName().charAt(0);
			firstLetter = Character.isLetter(firstLetter) ? Character.toUpperCase(firstLetter) : firstLetter;  
		}				  
		return firstLetter;
    }
}
