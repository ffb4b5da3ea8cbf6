/*
 * Carries display data for one account row, with public fields set once by the constructor.
 * Equality and hashing ignore the error text, primary flag and icons and compare only name, status
 * and id, joined into one string.
 */
package com.lanvino.common.uireusable.datatypes;

import com.lanvino.common.controller.accounts.EAccountStatus;

/**
 * 
 * This object holds data to be shown in UI for an account list item.
 * 
 */
public class AccountListItemData {
	public AccountListItemData(int id, String name, String error, boolean isPrimary, EAccountStatus status, int mainIcon, int overlayIcon) {
		super();
		this.id = id;
		this.name = name;
		this.error = error;
		this.isPrimary = isPrimary;
		this.status = status;
		this.mainIcon = mainIcon;
		this.overlayIcon = overlayIcon;
	}
	public int id;
	public String name;
	public String error;
	public boolean isPrimary;
	public EAccountStatus status;
	public int mainIcon;
	public int overlayIcon;
	@Override
	public boolean equals(Object o)
	{ 
		// The key is name, then the status constant's name, then the id. For example, name "Work",
		// a status named ONLINE and id 3 give "WorkONLINE3". A null name becomes "null", but a
		// null status on either side throws NullPointerException.
		return  o instanceof AccountListItemData && (""+((AccountListItemData) o).name + ((AccountListItemData) o).status.name() + String.valueOf(((AccountListItemData) o).id)).equals(""+name + status.name() + String.valueOf(id));
	}
	
	@Override
	public int hashCode(){	
		// Hashes the same key string that equals compares, so equal items always hash alike.
		return (""+name + status.name() + String.valueOf(id)).hashCode();
	}
	
}
