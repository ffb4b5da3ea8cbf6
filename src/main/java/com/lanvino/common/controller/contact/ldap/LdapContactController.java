/*
 * Keeps the directory search results shown to the UI and refreshes them from LdapManager searches
 * in two ways. setDirectorySearchString runs a search on a worker thread and applies the result on
 * the main thread. The inner LdapDataProvider is an Android Filter whose results replace the same
 * list. Both paths sort the results, store them in mDirectorySearchData and notify observers.
 * onStartCtrl must run first, since it supplies the settings used by every search.
 */
package com.lanvino.common.controller.contact.ldap;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.LdapManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.ldap.LdapException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LdapContactController extends RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents>
implements ILdapContactCtrlEvents{
	
	private static final String TAG = "LdapContactController";
	/**
	 * The live list read by the size, item and key lookups; it is only ever replaced whole, so a
	 * reader sees either the old result or the new one.
	 */
	private List<LdapContactDataObject> mDirectorySearchData = new ArrayList<LdapContactDataObject>();
	private ISettingsCtrlActions mSettingsCtrl;
	private IController mController;
	
	private String errorMessage = null;
	
	/**
	 * mIsSearching stops a second worker from starting; calls made meanwhile set mRestartSearch
	 * and keep only their latest string in mReSearchString.
	 */
	private boolean mIsSearching = false;
	private boolean mRestartSearch = false;
	private String mReSearchString = null;
	private List<LdapContactDataObject> mPendingSearchData = null;
	
	private LdapDataProvider mDataProvider;
	/**
	 * True only while performFiltering runs; isLdapSearchInProgress reports this flag, not
	 * mIsSearching.
	 */
	private boolean isFiltering;
	
	
	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		// LdapManager is obtained with mSettingsCtrl, and getDataProvider returns null until
		// mDataProvider is created here.
		mController = aController;
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mDataProvider = new LdapDataProvider();
	}
	
	@Override
	public IFilterableSimpleDataProvider<LdapContactDataObject> getDataProvider() {
		return mDataProvider;
	}
	
	@Override
	public void onReadyCtrl() {		
	}
	
	@Override
	public void onDestroyCtrl() {
	}
	
	@Override
	public ILdapContactCtrlEvents getEvents() {
		return this;
	}

	@Override
	public LdapContactDataObject getContact(String key) throws LdapException {
		return getContactByKey(key);
	}
	
	@Override
	public int getDirectoryListSize() throws LdapException {
		return mDirectorySearchData.size();
	}
	
	@Override
	public LdapContactDataObject getDirectoryContactItem(int index) throws LdapException {
		return mDirectorySearchData.get(index);
	}

	@Override
	public void setDirectorySearchString(final String searchString) {
		Log.d(TAG, "setDirectorySearchString " + searchString);
		// While a search runs, a new request is only recorded: typing a, ab, abc quickly searches
		// for a, then reruns once for abc, because ab is overwritten.
		if(!mIsSearching)
		{
			// An empty query clears the list and notifies at once, with no directory search.
			if (searchString == null || searchString.equals("")){
				mDirectorySearchData = new ArrayList<LdapContactDataObject>();
				fireOnDirectoryContactListUpdated();
			} else {
				synchronized (this) {
					mIsSearching = true;
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								loadDirectoryContactData(searchString);
								errorMessage = null;

								// Calls made during the search set mRestartSearch; the worker
								// reruns with the newest string until none arrive, each run
								// overwriting mPendingSearchData.
								while (mRestartSearch) {
									Log.d(TAG, "LdapSearch Restart Started ");
									mRestartSearch = false;
									loadDirectoryContactData(mReSearchString);
									Log.d(TAG, "LdapSearch Restart Ended ");
									errorMessage = null;
								}
							} catch (Exception e) {
								// Any failure ends the restart loop. The list keeps its previous
								// contents because loadDirectoryContactData assigns only after a
								// search returns and the result is applied on the main thread.
								errorMessage = "Directory searching has failed.";
								Log.e(TAG, "Directory searching has failed. " + e.getMessage());
							}
							// mIsSearching is cleared only here, so every call before this point
							// queues a rerun instead of starting another worker.
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									mIsSearching = false;
									if (mPendingSearchData != null) {
										mDirectorySearchData = mPendingSearchData;
										mPendingSearchData = null;
									}
									fireOnDirectoryContactListUpdated();
									// A request that arrived after the worker loop ended is
									// started as a fresh search.
									if (mRestartSearch) {
										mRestartSearch = false;
										setDirectorySearchString(mReSearchString);
									}
								}
							});
						}
					};
					Thread worker = new Thread(runnable);
					worker.start();
				}
			}
		} else {
			mRestartSearch = true;
			mReSearchString = searchString;
			Log.d(TAG, "new search started before last one finished");
		}
	}
	
	/**
	 * Synchronized so that one search at a time writes mPendingSearchData; the sorted list waits
	 * there until the main thread swaps it into the live list.
	 */
	private synchronized void loadDirectoryContactData(String searchString) throws LdapException {
		Log.d(TAG, "loadDirectoryContactData " + searchString);
		List<LdapContactDataObject> ldapContacts = new ArrayList<LdapContactDataObject>();
		if (!TextUtils.isEmpty(searchString)) {
			ldapContacts = LdapManager.getInstance(mSettingsCtrl).search(searchString);
		} else {
			Log.w(TAG, " Search text doesn't exist or is empty!");
		}
		
		Collections.sort(ldapContacts);
		mPendingSearchData = ldapContacts;
	}
	
	/**
	 * Linear scan that returns the first contact whose name equals key exactly; contacts without a
	 * name are skipped, and null is returned when nothing matches, including for a null key.
	 */
	private LdapContactDataObject getContactByKey(String key) {
		Log.d(TAG, "getContactByKey " + key);
		LdapContactDataObject searchedContact = null;
		boolean notFound = true;
		int i = 0;
		while (notFound && i < mDirectorySearchData.size()) {
			searchedContact = mDirectorySearchData.get(i);
			if (searchedContact.getName() != null && searchedContact.getName().equals(key))
				notFound = false;
			i++;
		}
		if (notFound)
			return null;
		else
			return searchedContact;
	}
	
	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
			@Override
			public void execute(ILdapContactCtrlObserver aObserver) {
				aObserver.onDirectoryContactListUpdated();
			}
		});
	}
	

	@Override
	public String getAndEraseErrorMessage() {
		// Clears the message as it is read, so each failure reaches one caller once; null means no
		// failure since the last call.
		String prevErrorMessage = errorMessage;
		errorMessage = null;
		return prevErrorMessage;
	}

	@Override
	public boolean isLdapSearchInProgress() {
		return isFiltering;
	}
	
	/**
	 * performFiltering runs off the UI thread and publishResults runs on it; the item accessors
	 * read the same mDirectorySearchData that the controller fills.
	 */
	public class LdapDataProvider extends Filter implements Filterable, IFilterableSimpleDataProvider<LdapContactDataObject> {
		
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			isFiltering = true;
			FilterResults results = new FilterResults();
			// A null or empty constraint gives an empty result without searching; after a failed
			// search, values stays null and count stays 0.
			if (constraint != null && constraint.length() != 0) {
				try {
					Log.d(TAG, "loadDirectoryContactData " + constraint);
					List<LdapContactDataObject> ldapContacts = LdapManager.getInstance(mSettingsCtrl).search(constraint.toString());
					Collections.sort(ldapContacts);
					results.values = ldapContacts;
					results.count = ldapContacts.size();
				} catch (Exception e) {
					errorMessage = "Directory searching has failed.";
					Log.e(TAG, "Directory searching has failed. " + e.getMessage());
				}
			} else {
				results.values = new ArrayList<LdapContactDataObject>();
				results.count = 0;
			}
			isFiltering = false;
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A failed search leaves no values; keep the list non-null
			mDirectorySearchData = results.values != null
					? (ArrayList<LdapContactDataObject>)results.values
					: new ArrayList<LdapContactDataObject>();
			fireOnDirectoryContactListUpdated();
		}
	
		@Override
		public Filter getFilter() {
			return this;
		}
		
		// ==============================
		// IFilterableSimpleDataProvider
		// ==============================
		@Override
		public int getItemsCount() {
			return mDirectorySearchData.size();
		}

		@Override
		public LdapContactDataObject getItemAt(int pPosition) {
			return mDirectorySearchData.get(pPosition);
		}

		@Override
		public void clean() {	
		}
	}
}
