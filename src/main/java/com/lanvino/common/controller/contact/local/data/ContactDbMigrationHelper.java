/*
 * Packs contact database data (softphone entries, extension data and favourite flags) into Android
 * Parcelable records so it can be carried out of ContactsDB and written back in.
 * migrateContactsRead asks ContactsDB.get() for a filled ContactDbParcel, and migrateContactsWrite
 * hands one back to it. The outer parcel holds three typed lists of the small per-contact records.
 * Each record writes its fields in a fixed order, and its Parcel constructor reads them in that
 * same order, which keeps the round trip intact.
 */
package com.lanvino.common.controller.contact.local.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactDbMigrationHelper {
	/**
	 * Holds one favourite flag per contact id, kept as an int rather than a boolean.
	 */
	static class FavouritesParcel implements Parcelable{
		int contactId;
		int favourite;
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order here must match the read order in the Parcel constructor; swapping
			// the two writes would make contactId and favourite trade values on the way back.
			dest.writeInt(contactId);
			dest.writeInt(favourite);
		}
		
		public FavouritesParcel(){
			
		}
		
		protected FavouritesParcel(Parcel in) {
			contactId = in.readInt();
			favourite = in.readInt();
		}
		/**
		 * ContactDbParcel passes this Creator to createTypedArrayList to rebuild each element of
		 * its favourites list.
		 */
		public static final Creator<FavouritesParcel> CREATOR = new Creator<FavouritesParcel>() {
			@Override
			public FavouritesParcel createFromParcel(Parcel source) {
				return new FavouritesParcel(source);
			}

			@Override
			public FavouritesParcel[] newArray(int size) {
				return new FavouritesParcel[size];
			}
		};
	}
	
	static class ExtensionParcel implements Parcelable{
		int contactId;
		String extensionNumber;
		String extensionDomain;
		String accountId;
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(contactId);
			// writeString accepts null and readString gives null back, so an extension record with
			// unset strings still survives the round trip.
			dest.writeString(extensionNumber);
			dest.writeString(extensionDomain);
			dest.writeString(accountId);
		}
		
		public ExtensionParcel(){}
		
		protected ExtensionParcel(Parcel in) {
			contactId = in.readInt();
			extensionNumber = in.readString();
			extensionDomain = in.readString();
			accountId = in.readString();
		}
		public static final Creator<ExtensionParcel> CREATOR = new Creator<ExtensionParcel>() {
			@Override
			public ExtensionParcel createFromParcel(Parcel source) {
				return new ExtensionParcel(source);
			}

			@Override
			public ExtensionParcel[] newArray(int size) {
				return new ExtensionParcel[size];
			}
		};
	}
	
	static class SoftphoneParcel implements Parcelable{
		int contactId;
		String softphone;
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(contactId);
			dest.writeString(softphone);
		}
		
		public SoftphoneParcel(){
			
		}
		
		protected SoftphoneParcel(Parcel in) {
			contactId = in.readInt();
			softphone = in.readString();
		}
		public static final Creator<SoftphoneParcel> CREATOR = new Creator<SoftphoneParcel>() {
			@Override
			public SoftphoneParcel createFromParcel(Parcel source) {
				return new SoftphoneParcel(source);
			}

			@Override
			public SoftphoneParcel[] newArray(int size) {
				return new SoftphoneParcel[size];
			}
		};
	}
	
	public static class ContactDbParcel implements Parcelable {
		ArrayList<SoftphoneParcel> softphoneParcels;
		ArrayList<ExtensionParcel> extensionParcels;
		ArrayList<FavouritesParcel> favouritesParcels;
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Each typed list is written as a count followed by its elements, and the Parcel
			// constructor must read the three lists in this same order: softphone, extension,
			// favourites.
			dest.writeTypedList(softphoneParcels);
			dest.writeTypedList(extensionParcels);
			dest.writeTypedList(favouritesParcels);
		}
		
		/**
		 * Because the lists start empty, a new parcel can be filled with add calls and serialized
		 * without null lists.
		 */
		public ContactDbParcel(){
			softphoneParcels = new ArrayList<SoftphoneParcel>();
			extensionParcels = new ArrayList<ExtensionParcel>();
			favouritesParcels = new ArrayList<FavouritesParcel>();
		}
		
		protected ContactDbParcel(Parcel in) {
			softphoneParcels = in.createTypedArrayList(SoftphoneParcel.CREATOR);
			extensionParcels = in.createTypedArrayList(ExtensionParcel.CREATOR);
			favouritesParcels = in.createTypedArrayList(FavouritesParcel.CREATOR);
		}
		public static final Creator<ContactDbParcel> CREATOR = new Creator<ContactDbParcel>() {
			@Override
			public ContactDbParcel createFromParcel(Parcel source) {
				return new ContactDbParcel(source);
			}

			@Override
			public ContactDbParcel[] newArray(int size) {
				return new ContactDbParcel[size];
			}
		};
	}
	
	public static ContactDbParcel migrateContactsRead(){
		return ContactsDB.get().migrationReadContacts();
	}
	
	public static void migrateContactsWrite(ContactDbParcel contactParcel){
		ContactsDB.get().migrationWriteContacts(contactParcel);
	}
}
