/*
 * Holds one contact's fields, tagged with a ContactType, and derives from them a display name, an
 * index letter and two orderings for lists. Its photo is fetched lazily from photoURL on a
 * background thread and kept in photoBitmap: setAvatarToImageView serves recycler lists, while
 * getPhotoBitmap and loadPhotoBitmapOnDifferentThread serve BaseAdapter lists or callers with no
 * adapter, who block on this object's monitor until the loader thread calls notifyAll. Both paths
 * read the loadingPhotoInProgress flag to avoid starting a second fetch while one is under way,
 * and a static counter tracks fetches in flight across all contacts.
 */
package com.lanvino.common.controller.contact.genband;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.util.genband.PabAvatarCache;

import java.lang.ref.WeakReference;

public class GenbandContactDataObject implements IndexedItem, Comparable<GenbandContactDataObject> {
	public enum ContactType { ePab, eGab, eSip, eXmpp}

	/**
	 * Stays -1 until setId or clone assigns one; id and accountId both take part in equals and
	 * hashCode.
	 */
	private int id = -1;
	private String accountId = null;

	private ContactType type = null;
	private String name;
	private boolean buddy;
	private boolean subscribed = false;
	/**
	 * String fields start as "" so the compare methods meet no null on a fresh object unless a
	 * setter stores one.
	 */
	private String businessPhoneNumber = "";
	private String emailAddress = "";
	private String fax = "";
	private String firstName = "";
	private String homePhoneNumber = "";
	private String lastName = "";
	private String mobile = "";
	private String pager = "";
	private String photoURL = "";
	private String primaryContact = "";
	private Presence presence;
	/**
	 * Static and package-visible, so every contact shares it; changePhotoThreadCount adjusts it
	 * under the class lock, and the BaseAdapter loader reads the new value to decide when to
	 * redraw.
	 */
	static int numOfGetPhotoBitmapThreads = 0;
	/**
	 * True while a fetch for this contact runs; both loaders check it before starting another
	 * fetch, and getPhotoBitmap waits while it is set.
	 */
	private boolean loadingPhotoInProgress = false;
	private static boolean refreshAdapter;
	/**
	 * Filled by the background fetch, by setPhotoBitmap or by clone; once non-null, both loaders
	 * hand it back at once without fetching.
	 */
	private Bitmap photoBitmap;

	/**
	 * Joins first and last name in the order set by Utils.mDisplayOrder (2 puts the last name
	 * first), trims, and appends " | " plus name when name is non-null; with order 1, first "Ann",
	 * last "Lee" and name "alee" this gives "Ann Lee | alee".
	 */
	public String getDisplayName() {
		String fullName = null;
		if (Utils.mDisplayOrder == 2) {
			fullName = (getLastName() + " " + getFirstName()).trim();
			fullName += getName() == null ? "" : ( " | " + getName() );
		}
		else {
			fullName = (getFirstName() + " " + getLastName()).trim();
			fullName += getName() == null ? "" : ( " | " + getName() );
		}

		// With both name parts and name empty the string is " | ", which trims to "|"; in that
		// case, or when nothing was built because name is null, the bare name is returned, which
		// may itself be "" or null.
		if (TextUtils.isEmpty(fullName) || fullName.trim().equals("|")) {
			fullName = getName();
		}
		
		// Both name parts empty and name "bob" give " | bob". Dropping the prefix leaves "bob".
		if (fullName != null && fullName.startsWith(" | ")) {
			fullName = fullName.substring(3);
		}
		return fullName;
	}

	public String getName() {
		return name;
	}

	public boolean isBuddy() {
		return buddy;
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

	public String getPhotoURL() {
		return photoURL;
	}

	/**
	 * Shows the cached bitmap straight away; otherwise shows the placeholder and, when photoURL is
	 * non-empty and no fetch is running, fetches on a new thread, then asks the adapter to rebind
	 * this position so the next bind finds photoBitmap set.
	 */
	public void setAvatarToImageView( final AbstractRecyclerAdapter adapter, final int position, final ImageView imageView, int avatarPlaceholderResId) {
		if (imageView != null) {
			// Tags the view, keyed by its own id, with this contact's name.
			imageView.setTag(imageView.getId(), name);

			if (photoBitmap != null) {
				imageView.setImageBitmap(photoBitmap);
			} else {
				// show avatar placeholder and load the photo from the server, unless loading is already in progress
				imageView.setImageResource(avatarPlaceholderResId);
				if (!TextUtils.isEmpty(photoURL)) {
					if (loadingPhotoInProgress) {
						refreshAdapter = true;
					} else {
						final WeakReference<ImageView> imageViewRef = new WeakReference<>(imageView);

						final GenbandContactDataObject gcdo = this;
						Runnable photoLoader = new Runnable() {
							@Override
							public void run() {
								// The shared count is raised for the fetch's duration, and this
								// object is written to PabAvatarCache even when the fetch returned
								// null.
								loadingPhotoInProgress = true;
								changePhotoThreadCount(1);
								photoBitmap = GenbandUtils.getBitmapFromURLv2(photoURL);
								changePhotoThreadCount(-1);
								loadingPhotoInProgress = false;
								PabAvatarCache.savePabAvatar2Cache(gcdo);
								// Skip the redraw if the fetch gave no bitmap or the list has
								// shrunk so that position no longer exists.
								if (photoBitmap != null && adapter != null && adapter.getItemCount() > position) {
									// notifyItemChanged is posted to the main thread because
									// RecyclerView adapter updates belong on the UI thread, not
									// this loader thread.
									Threading.executeOnMainThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyItemChanged(position);
										}
									});
								}
							}
						};
						Thread thread = new Thread(photoLoader);
						thread.start();
					}
				}
			}
		}
	}

	/**
	 * Returns the cached bitmap, else starts a load; with an adapter it returns photoBitmap as it
	 * stands, usually null, and the adapter redraws once the fetch lands.
	 */
	public Bitmap getPhotoBitmap(BaseAdapter adapter) {
		Bitmap photoGenBmp = null;
		if (photoBitmap != null) {
			photoGenBmp = photoBitmap;
		} else {
			loadPhotoBitmapOnDifferentThread(adapter);

			// Without an adapter to notify, wait for the loading to complete
			if (adapter == null && loadingPhotoInProgress) {
				try {
					synchronized (this) {
						final int TIMEOUT_IN_MS = 5000;
						if (loadingPhotoInProgress)
							wait(TIMEOUT_IN_MS);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			photoGenBmp = photoBitmap;
		}
		return photoGenBmp;
	}

	public Bitmap getLoadedPhotoBitmap()
	{
		return photoBitmap;
	}

	/**
	 * Starts a fetch only when no bitmap is cached, photoURL is non-empty and no fetch is running;
	 * the flag is set here, before the thread starts, so a call right after sees it. It returns
	 * photoBitmap as it stands, so the fetched result reaches callers only through the adapter
	 * redraw or the notifyAll below.
	 */
	public Bitmap loadPhotoBitmapOnDifferentThread(BaseAdapter adapter) {
		if (photoBitmap == null && !TextUtils.isEmpty(photoURL) && !loadingPhotoInProgress) {
			loadingPhotoInProgress = true;
			final BaseAdapter bAdapter = adapter;
			Runnable photoLoader = new Runnable() {
				@Override
				public void run() {
					try {
						photoBitmap = GenbandUtils.getBitmapFromURLv2(photoURL);
						if (bAdapter != null) {
							int remaining = changePhotoThreadCount(-1);
							// Redraws are batched to when the count falls to zero or a multiple of
							// 10: with 25 fetches in flight, notifyDataSetChanged runs as the
							// count reaches 20, 10 and 0.
							if (remaining < 1 || remaining % 10 == 0)
								Threading.executeOnMainThread(new Runnable() {
									@Override
									public void run() {
										bAdapter.notifyDataSetChanged();
									}
								});
						}
					} catch (Exception ex) {

					}
					// Reached whether or not the fetch threw, so the flag is cleared and any
					// waiter woken in both cases.
					loadingPhotoInProgress = false;

					// Only the no-adapter path has a caller waiting in getPhotoBitmap, so only it
					// notifies.
					if (bAdapter == null) {
						synchronized (GenbandContactDataObject.this) {
							GenbandContactDataObject.this.notifyAll();
						}
					}
				}
			};

			Thread thread = new Thread(photoLoader);
			// Counted only when an adapter is given, matching the conditional decrement in run;
			// the increment comes before start so the decrement cannot run first.
			if (adapter != null)
				changePhotoThreadCount(1);
			thread.start();
		}

		return photoBitmap;
	}

	/**
	 * Synchronized on the class, so fetch threads of all contacts update the shared count one at a
	 * time and each gets the value right after its own change.
	 */
	private static synchronized int changePhotoThreadCount(int delta) {
		numOfGetPhotoBitmapThreads += delta;
		return numOfGetPhotoBitmapThreads;
	}

	public String getPrimaryContact() {
		return primaryContact;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBuddy(boolean isBuddy) {
		this.buddy = isBuddy;
	}

	public void setBusinessPhoneNumber(String businessPhoneNumber) {
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	public void setPrimaryContact(String primaryContact) {
		this.primaryContact = primaryContact;
	}

	public Presence getPresence() {
		return presence;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	/**
	 * Orders case-insensitively by last then first name when Utils.getContactSortOrder() is 2,
	 * else first then last, with name as the tie-breaker; a null field on this object skips that
	 * key. The sort setting is read separately from the Utils.mDisplayOrder used for display. With
	 * sort order 2, "Lee, Ann" precedes "lee, Bob" since the last names tie ignoring case and
	 * "Ann" sorts before "Bob".
	 */
	@Override
	public int compareTo(GenbandContactDataObject anotherData) {

		int result = 0;

		boolean lastNameFirstOrder = Utils.getContactSortOrder() == 2;
		if (lastNameFirstOrder) {
			if (lastName != null) {
				result = lastName.compareToIgnoreCase(anotherData.getLastName());
				if (result != 0) {
					return result;
				}
			}
			if (firstName != null) {
				result = firstName.compareToIgnoreCase(anotherData.getFirstName());
				if (result != 0) {
					return result;
				}
			}
		}
		else {
			if (firstName != null) {
				result = firstName.compareToIgnoreCase(anotherData.getFirstName());
				if (result != 0) {
					return result;
				}
			}
			if (lastName != null) {
				result = lastName.compareToIgnoreCase(anotherData.getLastName());
				if (result != 0) {
					return result;
				}
			}
		}

		if (name != null) {
			result = name.compareToIgnoreCase(anotherData.getName());
		}

		return result;
	}

	/**
	 * Compares the contact fields case-insensitively in a fixed order, business phone through
	 * primary contact, returning the first non-zero result, then orders by buddy; id, accountId,
	 * type, name and presence are not compared, so zero means a match on the listed fields and the
	 * buddy flag only.
	 */
	public int compareFull(GenbandContactDataObject anotherObject) {

		int result = 0;

		if (businessPhoneNumber != null) {
			result = businessPhoneNumber.compareToIgnoreCase(anotherObject.businessPhoneNumber);
			if (result != 0) {
				return result;
			}
		}

		if (emailAddress != null) {
			result = emailAddress.compareToIgnoreCase(anotherObject.emailAddress);
			if (result != 0) {
				return result;
			}
		}

		if (fax != null) {
			result = fax.compareToIgnoreCase(anotherObject.fax);
			if (result != 0) {
				return result;
			}
		}

		if (firstName != null) {
			result = firstName.compareToIgnoreCase(anotherObject.firstName);
			if (result != 0) {
				return result;
			}
		}

		if (homePhoneNumber != null) {
			result = homePhoneNumber.compareToIgnoreCase(anotherObject.homePhoneNumber);
			if (result != 0) {
				return result;
			}
		}

		if (lastName != null) {
			result = lastName.compareToIgnoreCase(anotherObject.lastName);
			if (result != 0) {
				return result;
			}
		}

		if (mobile != null) {
			result = mobile.compareToIgnoreCase(anotherObject.mobile);
			if (result != 0) {
				return result;
			}
		}

		if (pager != null) {
			result = pager.compareToIgnoreCase(anotherObject.pager);
			if (result != 0) {
				return result;
			}
		}

		if (photoURL != null) {
			result = photoURL.compareToIgnoreCase(anotherObject.photoURL);
			if (result != 0) {
				return result;
			}
		}

		if (primaryContact != null) {
			result = primaryContact.compareToIgnoreCase(anotherObject.primaryContact);
			if (result != 0) {
				return result;
			}
		}

		// buddies are ordered after non-buddies
		if (buddy) {
			if (!anotherObject.buddy) {
				return 1;
			}
		} else {
			if (anotherObject.buddy) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Copies the fields of pabData into this object, leaving the photo-loading flag and
	 * sopiObjectString untouched; presence is copied through Presence's copy constructor only when
	 * cloneSopiEntry is true and the source has one, and is cleared otherwise.
	 */
	public void clone(GenbandContactDataObject pabData, boolean cloneSopiEntry) {
		id = pabData.id;
		this.accountId = pabData.accountId;
		this.type = pabData.type;
		name = pabData.name;
		buddy = pabData.buddy;
		businessPhoneNumber = pabData.businessPhoneNumber;
		emailAddress = pabData.emailAddress;
		fax = pabData.fax;
		firstName = pabData.firstName;
		homePhoneNumber = pabData.homePhoneNumber;
		lastName = pabData.lastName;
		mobile = pabData.mobile;
		pager = pabData.pager;
		// keep the loaded photo if the URL is unchanged and the source has no photo
		if (TextUtils.isEmpty(photoURL) || !TextUtils.equals(photoURL, pabData.photoURL) || photoBitmap == null || pabData.photoBitmap != null) {
			photoBitmap = pabData.photoBitmap;
		}
		// photoURL is overwritten only after the bitmap check, because that check compares the old
		// URL with the new one.
		photoURL = pabData.photoURL;
		primaryContact = pabData.primaryContact;
		this.subscribed = pabData.subscribed;
		if (cloneSopiEntry && pabData.presence != null) {
			this.presence = new Presence(pabData.presence);
		} else {
			this.presence = null;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ContactType getType() {
		return type;
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	private String sopiObjectString = null;

	public void setPhotoBitmap(Bitmap photoBitmap) {
		this.photoBitmap = photoBitmap;
	}

	/**
	 * 31-based hash over the same fields equals compares, with 1231 and 1237 standing for true and
	 * false as in Boolean.hashCode; subscribed, presence and the bitmap are left out, so objects
	 * differing only there hash the same and compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
		result = prime * result + (buddy ? 1231 : 1237);
		result = prime * result + ((businessPhoneNumber == null) ? 0 : businessPhoneNumber.hashCode());
		result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
		result = prime * result + id;
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + (loadingPhotoInProgress ? 1231 : 1237);
		result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pager == null) ? 0 : pager.hashCode());
		result = prime * result + ((photoURL == null) ? 0 : photoURL.hashCode());
		result = prime * result + ((primaryContact == null) ? 0 : primaryContact.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());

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
		GenbandContactDataObject other = (GenbandContactDataObject) obj;
		if (accountId == null) {
			if (other.accountId != null)
				return false;
		} else if (!accountId.equals(other.accountId))
			return false;
		if (buddy != other.buddy)
			return false;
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
		if (id != other.id)
			return false;

		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		if (loadingPhotoInProgress != other.loadingPhotoInProgress)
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

		if (type != other.type)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GenbandContactDataObject [id=" + id + ", accountId=" + accountId + ", name=" + name + ", buddy=" + buddy + ", subscribed=" + subscribed
				+ ", businessPhoneNumber=" + businessPhoneNumber + ", emailAddress=" + emailAddress + ", fax=" + fax + ", firstName=" + firstName
				+ ", homePhoneNumber=" + homePhoneNumber + ", lastName=" + lastName + ", mobile=" + mobile + ", pager=" + pager + ", photoURL=" + photoURL
				+ ", primaryContact=" + primaryContact + ", presence=" + presence + ", sopiObjectString=" + sopiObjectString + ", type=" + type
				+ ", loadingPhotoInProgress=" + loadingPhotoInProgress + "]";
	}

	/**
	 * Takes the first non-blank character of the last name when Utils.mDisplayOrder is 2, else of
	 * the first name, upper-casing it only if it is a letter; a blank or empty name part gives '
	 * '. First name "  anna" gives 'A', while "7up" gives '7'.
	 */
	@Override
	public char getIndexLetter() {
		char firstChar = ' ';
		if (Utils.mDisplayOrder == 2) {
			if(!TextUtils.isEmpty(getLastName()) && !getLastName().trim().isEmpty())
				firstChar = getLastName().trim().charAt(0);
		}
		else {
			if(!TextUtils.isEmpty(getFirstName()) && !getFirstName().trim().isEmpty())
				firstChar = getFirstName().trim().charAt(0);
		}
		if (Character.isLetter(firstChar)) {
			firstChar = Character.toUpperCase(firstChar);
		}
		return firstChar;
	}
}
