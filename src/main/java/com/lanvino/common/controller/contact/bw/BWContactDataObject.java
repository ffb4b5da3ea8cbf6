/*
 * Represents one BroadWorks directory entry: first name, last name, number and user ID. The
 * natural order compares last names ignoring case, which is what Collections.sort uses in the
 * controller. The index letter comes from the last or first name depending on Utils.mDisplayOrder.
 */
package com.lanvino.common.controller.contact.bw;

import android.text.TextUtils;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.util.Utils;

public class BWContactDataObject implements IndexedItem, Comparable<BWContactDataObject>  {
	private String 
	firstName, lastName, number, userID;
	public BWContactDataObject(String firstName, String lastName, String number, String userID) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.number = number;
		this.userID = userID;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getNumber() {
		return number;
	}
	public String getUserID() {
		return userID;
	}
	
	@Override
	public int compareTo (BWContactDataObject anotherObject) {
		return lastName.compareToIgnoreCase(anotherObject.lastName); 
	}
	
	@Override
	public char getIndexLetter() {
		char firstLetter = ' ';
		// display order 2: by last name
		if (Utils.mDisplayOrder == 2) {
			if (!TextUtils.isEmpty(getLastName())) {
				firstLetter = getLastName().charAt(0);
			}
		} else {
			if (!TextUtils.isEmpty(getFirstName())) {
				firstLetter = getFirstName().charAt(0);
			}
		}
		
		firstLetter = Character.isLetter(firstLetter) ? Character.toUpperCase(firstLetter) : firstLetter;
		return firstLetter;
    }
}
