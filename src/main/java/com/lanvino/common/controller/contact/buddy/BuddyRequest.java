/*
 * Holds one buddy request: its URI, display name, account nickname, request type, and a changeable
 * "new" flag. equals and hashCode use only the account nickname, type and URI. As a result, two
 * requests for the same URI on the same account with the same type are equal even if their display
 * names or new flags differ.
 */
package com.lanvino.common.controller.contact.buddy;

public class BuddyRequest implements IBuddyRequest {
	private String mUri;
	private String mDisplayName;
	private String mAccountNickname;
	private EBuddyRequestType mType;
	/**
	 * The only field with a setter. It is left out of equals and hashCode, so flipping it does not
	 * change where the request sits in a hash-based collection.
	 */
	private boolean mIsNewRequest;

	public BuddyRequest(String uri, String displayName, String accountNickname, EBuddyRequestType type, boolean isNewRequest) {
		mUri = uri;
		mDisplayName = displayName;
		mAccountNickname = accountNickname;
		mType = type;
		mIsNewRequest = isNewRequest;
	}

	@Override
	public String getUri() {
		return mUri;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public EBuddyRequestType getType() {
		return mType;
	}
	
	public boolean isNewRequest() {
		return mIsNewRequest;
	}
	
	public void setIsNewRequest(boolean isNew) {
		mIsNewRequest = isNew;
	}
	
	@Override
	public String getAccountNickname() {
		return mAccountNickname;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, each null counting as 0, which keeps the hash
		// consistent with equality.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAccountNickname == null) ? 0 : mAccountNickname.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BuddyRequest other = (BuddyRequest) obj;
		if (mAccountNickname == null) {
			if (other.mAccountNickname != null)
				return false;
		} else if (!mAccountNickname.equals(other.mAccountNickname))
			return false;
		// The type is an enum, so comparing by identity is enough.
		if (mType != other.mType)
			return false;
		if (mUri == null) {
			if (other.mUri != null)
				return false;
		} else if (!mUri.equals(other.mUri))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BuddyRequest [uri=" + mUri + ", displayName=" + mDisplayName + ", accId=" + mAccountNickname + ", type="
				+ mType + ", isNew=" + mIsNewRequest + "]";
	}
}
