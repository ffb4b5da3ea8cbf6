/*
 * Holds one directory contact's names, numbers, addresses and photo fields, and decides how
 * contacts sort and which index letter they appear under. compareTo orders by first name then last
 * name, or by last name first when Utils.getContactSortOrder() returns 2, with the full name as
 * the tie-breaker. getIndexLetter picks the first character of the chosen name, with the choice
 * made by Utils.mDisplayOrder. getPhotoBitmap can block until the thread started by
 * loadPhotoBitmapOnDifferentThread signals it.
 */
package com.lanvino.common.controller.contact.ldap;

import android.graphics.Bitmap;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.util.Utils;

public class LdapContactDataObject implements IndexedItem, Comparable<LdapContactDataObject> {
	/**
	 * Stays -1 unless the five-argument constructor sets it.
	 */
	private int id = -1;
	
	private String name;
	private String businessPhoneNumber;
	private String emailAddress;
	private String fax;
	private String firstName;
	private String homePhoneNumber;
	private String lastName;
	private String mobile;
	private String pager;
	private String softphone;
	private String department;
	private String jabber;
	
	private String primaryContact;
	
	private String photoURL;	
	private Bitmap photoBitmap;
	
	/**
	 * True while a photo thread is pending; getPhotoBitmap waits on this object's monitor while it
	 * is set.
	 */
	private boolean loadingPhotoInProgress = false;
	
	public LdapContactDataObject(){
		
	}
	
	/**
	 * Primary contact, department and jabber start as empty strings, while the other numbers,
	 * email, fax, pager and photo URL stay null.
	 */
	public LdapContactDataObject(String name, int id, String firstName, String lastName, String mobile) {
		super();
		this.id = id;
		this.name = name;
		
		this.firstName = firstName;
		this.lastName = lastName;
		
		this.photoBitmap = null;
		this.mobile = mobile;
		
		this.primaryContact = "";
		
		this.department = "";
		this.jabber = "";
	}

	public String getName() {
		return name;
	}
	
	public String getBusinessPhoneNumber() {
		return businessPhoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getFax() {
		return fax;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPager() {
		return pager;
	}

	public String getSoftphone() {
		return softphone;
	}
	
	public String getDepartment() {
		return department;
	}
	
	public String getJabber() {
		return jabber;
	}

	public Bitmap getPhotoBitmap() {
		// Waits at most 5000 ms for the photo thread's notifyAll; after a timeout or an interrupt
		// it returns whatever bitmap is stored, possibly null.
		if (loadingPhotoInProgress) {
			try {
				synchronized(this) {
						this.wait(5000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return photoBitmap;
	}
	
	public Bitmap loadPhotoBitmapOnDifferentThread() {
		// A thread starts only when no bitmap is held and a non-empty photo URL exists; otherwise
		// the current bitmap is returned at once.
		if (photoBitmap == null && photoURL != null && !photoURL.equals("")){
			loadingPhotoInProgress  = true;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Clearing the flag before notifyAll means a caller that enters getPhotoBitmap
					// afterwards does not wait at all.
					loadingPhotoInProgress = false;
					synchronized (LdapContactDataObject.this) {
						LdapContactDataObject.this.notifyAll();				
					}
				}
			};
			Thread worker = new Thread(runnable);
			worker.start();	
		}
		return photoBitmap;
	}
	
	public String getPrimaryContact(){
		return primaryContact;
	}
	
	public void setBusinessPhoneNumber(String businessPhoneNumber) {
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setSoftphone(String softphone) {
		this.softphone = softphone;
	}
	
	public void setDepartment(String dept) {
		this.department = dept;
	}

	public void setJabber(String jabber) {
		this.jabber = jabber;
	}

	/**
	 * Folds eleven text fields as result = 31 * result + fieldHash, using 0 for a null field;
	 * these are the same fields equals compares, so equal contacts hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((businessPhoneNumber == null) ? 0 : businessPhoneNumber
						.hashCode());
		result = prime * result
				+ ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result
				+ ((firstName == null) ? 0 : firstName.hashCode());
		result = prime
				* result
				+ ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
		result = prime * result
				+ ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pager == null) ? 0 : pager.hashCode());
		result = prime * result
				+ ((photoURL == null) ? 0 : photoURL.hashCode());
		result = prime * result
				+ ((primaryContact == null) ? 0 : primaryContact.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals this one.
		if (getClass() != obj.getClass())
			return false;
		LdapContactDataObject other = (LdapContactDataObject) obj;
		if (businessPhoneNumber == null) {
			if (other.businessPhoneNumber != null)
				return false;
		} else if (!businessPhoneNumber.equals(other.businessPhoneNumber))
			return false;
		if (emailAddress == null) {
			if (other.emailAddress != null)
				return false;
		} else if (!emailAddress.equals(other.emailAddress))
			return false;
		if (fax == null) {
			if (other.fax != null)
				return false;
		} else if (!fax.equals(other.fax))
			return false;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (homePhoneNumber == null) {
			if (other.homePhoneNumber != null)
				return false;
		} else if (!homePhoneNumber.equals(other.homePhoneNumber))
			return false;
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		if (mobile == null) {
			if (other.mobile != null)
				return false;
		} else if (!mobile.equals(other.mobile))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (pager == null) {
			if (other.pager != null)
				return false;
		} else if (!pager.equals(other.pager))
			return false;
		if (photoURL == null) {
			if (other.photoURL != null)
				return false;
		} else if (!photoURL.equals(other.photoURL))
			return false;
		if (primaryContact == null) {
			if (other.primaryContact != null)
				return false;
		} else if (!primaryContact.equals(other.primaryContact))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LdapContactDataObject [name=" + name + ", businessPhoneNumber="
				+ businessPhoneNumber + ", emailAddress=" + emailAddress
				+ ", fax=" + fax + ", firstName=" + firstName
				+ ", homePhoneNumber=" + homePhoneNumber + ", lastName="
				+ lastName + ", mobile=" + mobile + ", pager=" + pager
				+ ", photoURL=" + photoURL + ", primaryContact="
				+ primaryContact + "]";
	}

	@Override
	public int compareTo(LdapContactDataObject another) {
		int result;
		// firstName, lastName and name must be non-null on both objects, because
		// compareToIgnoreCase is called on them. Example with order 2: Smith/Ann against smith/Bob
		// ties on last name ignoring case, then Ann against Bob gives a negative result.
		if(Utils.getContactSortOrder() == 2) {
			result = lastName.compareToIgnoreCase(another.getLastName());
			if (result !=  0) return result;
			result = firstName.compareToIgnoreCase(another.getFirstName());
			if (result !=  0) return result;
		} else {
			result = firstName.compareToIgnoreCase(another.getFirstName());
			if (result !=  0) return result;
			result = lastName.compareToIgnoreCase(another.getLastName());
			if (result !=  0) return result;
		}
		result = name.compareToIgnoreCase(another.getName());
		return result;
	}

	public int getId () {
		return id;
	}
	
	// =================
	// Indexed Item 
	// =================

	@Override
	public char getIndexLetter() {
		// A space is returned when the chosen name is blank after trimming.
		char _firstLetter = ' ';
		if (Utils.mDisplayOrder == 2) {
			String _lastName = getLastName().trim();
			if (!_lastName.isEmpty()) {
				_firstLetter = _lastName.charAt(0);
			}
		} else {
			String _firstName = getFirstName().trim();
			if (!_firstName.isEmpty()) {
				_firstLetter  = _firstName.charAt(0);
			}
		}
		// Letters are upper-cased and other characters are returned unchanged: a first name of "
		// anna" gives 'A', and "3rd" gives '3'.
		return (Character.isLetter(_firstLetter)) ? Character.toUpperCase(_firstLetter) : _firstLetter;
	}
}
